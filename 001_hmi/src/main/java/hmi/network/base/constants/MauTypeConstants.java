/*
 * Maps the integer bit positions of a MAU type list to fixed MauType records, each holding an OID,
 * a speed, a duplex mode, a port type and a display alias. Lookups go either straight through the
 * map by bit position or by scanning its values for a matching OID. getPortType builds on the OID
 * scan and falls back to PortType.UNKNOWN when nothing matches. The table is filled once when the
 * class loads, and every method here only reads it.
 */
package hmi.network.base.constants;

import hmi.network.base.asn1.Oid;
import hmi.network.base.constants.MauTypeConstants.MauType.PortType;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MauTypeConstants {

	/**
	 * Holds one MAU type; toString gives only the alias, which several entries share, e.g. keys 21
	 * and 23 both print as 1000 Mbit/s HDX.
	 */
	public static class MauType {
		/**
		 * Shared sentinel: used as a duplex mode by many entries and, for key 0, also as the
		 * speed, so a caller reading either value can get -1.
		 */
		public static final int UNKNOWN = -1;
		public static final int HALF_DUPLEX = 0;
		public static final int FULL_DUPLEX = 1;

		/**
		 * portType
		 */
		public enum PortType {
			/**
			 * Twisted copper pair
			 */
			TX,
			/**
			 * fiber optics
			 */
			FX, UNKNOWN
		}

		/**
		 * Kept as the Oid instance passed in; getMauType(Oid) compares it with equals.
		 */
		private final Oid ifMauType;
		private final int duplexMode;
		/**
		 * Speed in the unit the aliases use for megabits, e.g. 100 for the 100 Mbit/s entries and
		 * 10 * 1000 for those labelled 10 Gbit/s.
		 */
		private final int speed;
		private final String alias;
		/**
		 * Has no getter; getPortType in the enclosing class reads this field directly, which Java
		 * allows for private members of a nested class.
		 */
		private final PortType portType;

		public MauType(final Oid ifMauType, final int speed,
				final int duplexMode, final PortType portType, final String alias) {
			this.ifMauType = ifMauType;
			this.speed = speed;
			this.duplexMode = duplexMode;
			this.portType = portType;
			this.alias = alias;
		}

		@Override
		public String toString() {
			return alias;
		}

		public int getSpeed() {
			return speed;
		}

		public int getDuplexMode() {
			return duplexMode;
		}

		public Oid getMauTypeOid() {
			return ifMauType;
		}

	}

	/**
	 * Built as an anonymous LinkedHashMap subclass whose instance initializer does the puts, so
	 * values() iterates in put order, which is also ascending key order. Key 41 has no entry, so
	 * getMauType(41) returns null, as does any key outside 0 to 42.
	 */
	public static final Map<Integer, MauType> mauTypeMapping = new LinkedHashMap<Integer, MauType>() {
		{
			put(0, new MauType(new Oid("0.0"), MauType.UNKNOWN,
					MauType.UNKNOWN, PortType.UNKNOWN, "2,5 Gbit/s FDX"));
			put(1, new MauType(new Oid("1.3.6.1.2.1.26.4.1"), 10,
					MauType.UNKNOWN, PortType.FX, "AUI"));
			put(2, new MauType(new Oid("1.3.6.1.2.1.26.4.2"), 10,
					MauType.UNKNOWN, PortType.FX, "10Base5"));
			put(3, new MauType(new Oid("1.3.6.1.2.1.26.4.3"), 10,
					MauType.UNKNOWN, PortType.FX, "FOIRL"));
			put(4, new MauType(new Oid("1.3.6.1.2.1.26.4.4"), 10,
					MauType.UNKNOWN, PortType.FX, "10Base_2"));
			put(5, new MauType(new Oid("1.3.6.1.2.1.26.4.5"), 10,
					MauType.UNKNOWN, PortType.TX, "10BASE_T"));
			put(6, new MauType(new Oid("1.3.6.1.2.1.26.4.6"), 10,
					MauType.UNKNOWN, PortType.FX, "10BASE_FP"));
			put(7, new MauType(new Oid("1.3.6.1.2.1.26.4.7"), 10,
					MauType.UNKNOWN, PortType.FX, "10BASE_FB"));
			put(8, new MauType(new Oid("1.3.6.1.2.1.26.4.8"), 10,
					MauType.UNKNOWN, PortType.FX, "10BASE_FL"));
			put(9, new MauType(new Oid("1.3.6.1.2.1.26.4.9"), 10,
					MauType.UNKNOWN, PortType.FX, "10BROAD_36"));
			put(10, new MauType(new Oid("1.3.6.1.2.1.26.4.10"), 10,
					MauType.HALF_DUPLEX, PortType.TX, "10 Mbit/s HDX"));
			put(11, new MauType(new Oid("1.3.6.1.2.1.26.4.11"), 10,
					MauType.FULL_DUPLEX, PortType.TX, "10 Mbit/s FDX"));
			put(12, new MauType(new Oid("1.3.6.1.2.1.26.4.12"), 10,
					MauType.HALF_DUPLEX, PortType.FX, "10 Mbit/s HDX"));
			put(13, new MauType(new Oid("1.3.6.1.2.1.26.4.13"), 10,
					MauType.FULL_DUPLEX, PortType.FX, "10 Mbit/s FDX"));
			put(14, new MauType(new Oid("1.3.6.1.2.1.26.4.14"), 100,
					MauType.UNKNOWN, PortType.FX, "100BASE_T4"));
			put(15, new MauType(new Oid("1.3.6.1.2.1.26.4.15"), 100,
					MauType.HALF_DUPLEX, PortType.TX, "100 Mbit/s HDX"));
			put(16, new MauType(new Oid("1.3.6.1.2.1.26.4.16"), 100,
					MauType.FULL_DUPLEX, PortType.TX, "100 Mbit/s FDX"));
			put(17, new MauType(new Oid("1.3.6.1.2.1.26.4.17"), 100,
					MauType.HALF_DUPLEX, PortType.FX, "100 Mbit/s HDX"));
			put(18, new MauType(new Oid("1.3.6.1.2.1.26.4.18"), 100,
					MauType.FULL_DUPLEX, PortType.FX, "100 Mbit/s FDX"));
			put(19, new MauType(new Oid("1.3.6.1.2.1.26.4.19"), 100,
					MauType.HALF_DUPLEX, PortType.FX, "100BASE_T2HD"));
			put(20, new MauType(new Oid("1.3.6.1.2.1.26.4.20"), 100,
					MauType.FULL_DUPLEX, PortType.FX, "100BASE_T2FD"));
			put(21, new MauType(new Oid("1.3.6.1.2.1.26.4.21"), 1000,
					MauType.HALF_DUPLEX, PortType.FX, "1000 Mbit/s HDX"));
			put(22, new MauType(new Oid("1.3.6.1.2.1.26.4.22"), 1000,
					MauType.FULL_DUPLEX, PortType.FX, "1000 Mbit/s FDX"));
			put(23, new MauType(new Oid("1.3.6.1.2.1.26.4.23"), 1000,
					MauType.HALF_DUPLEX, PortType.FX, "1000 Mbit/s HDX"));
			put(24, new MauType(new Oid("1.3.6.1.2.1.26.4.24"), 1000,
					MauType.FULL_DUPLEX, PortType.FX, "1000 Mbit/s FDX"));
			put(25, new MauType(new Oid("1.3.6.1.2.1.26.4.25"), 1000,
					MauType.HALF_DUPLEX, PortType.TX, "1000 Mbit/s HDX"));
			put(26, new MauType(new Oid("1.3.6.1.2.1.26.4.26"), 1000,
					MauType.FULL_DUPLEX, PortType.TX, "1000 Mbit/s FDX"));
			put(27, new MauType(new Oid("1.3.6.1.2.1.26.4.27"), 1000,
					MauType.HALF_DUPLEX, PortType.FX, "1000 Mbit/s HDX"));
			put(28, new MauType(new Oid("1.3.6.1.2.1.26.4.28"), 1000,
					MauType.FULL_DUPLEX, PortType.FX, "1000 Mbit/s FDX"));
			put(29, new MauType(new Oid("1.3.6.1.2.1.26.4.29"), 1000,
					MauType.HALF_DUPLEX, PortType.TX, "1000 Mbit/s HDX"));
			put(30, new MauType(new Oid("1.3.6.1.2.1.26.4.30"), 1000,
					MauType.FULL_DUPLEX, PortType.TX, "1000 Mbit/s FDX"));
			put(31, new MauType(new Oid("1.3.6.1.2.1.26.4.31"), 10 * 1000,
					MauType.FULL_DUPLEX, PortType.FX, "10 Gbit/s"));
			put(32, new MauType(new Oid("1.3.6.1.2.1.26.4.32"), 10 * 1000,
					MauType.FULL_DUPLEX, PortType.FX, "10 Gbit/s"));
			put(33, new MauType(new Oid("1.3.6.1.2.1.26.4.33"), 10 * 1000,
					MauType.FULL_DUPLEX, PortType.FX, "10 Gbit/s"));
			put(34, new MauType(new Oid("1.3.6.1.2.1.26.4.34"), 10 * 1000,
					MauType.FULL_DUPLEX, PortType.FX, "10 Gbit/s"));
			put(35, new MauType(new Oid("1.3.6.1.2.1.26.4.35"), 10 * 1000,
					MauType.FULL_DUPLEX, PortType.FX, "10 Gbit/s"));
			put(36, new MauType(new Oid("1.3.6.1.2.1.26.4.36"), 10 * 1000,
					MauType.FULL_DUPLEX, PortType.FX, "10 Gbit/s"));
			put(37, new MauType(new Oid("1.3.6.1.2.1.26.4.37"), 10 * 1000,
					MauType.FULL_DUPLEX, PortType.FX, "10 Gbit/s"));
			put(38, new MauType(new Oid("1.3.6.1.2.1.26.4.38"), 10 * 1000,
					MauType.FULL_DUPLEX, PortType.FX, "10 Gbit/s"));
			put(39, new MauType(new Oid("1.3.6.1.2.1.26.4.39"), 10 * 1000,
					MauType.FULL_DUPLEX, PortType.FX, "10 Gbit/s"));
			put(40, new MauType(new Oid("1.3.6.1.2.1.26.4.40"), 10 * 1000,
					MauType.FULL_DUPLEX, PortType.FX, "10 Gbit/s"));
			put(42, new MauType(new Oid("1.3.6.1.2.1.26.4.42"), 10 * 1000,
					MauType.UNKNOWN, PortType.UNKNOWN, "UTP copper"));
		}
	};

	/**
	 * Plain map lookup by bit position; returns null for any position without an entry.
	 */
	public static MauType getMauType(final int ifMauTypeListBitsPosition) {
		return mauTypeMapping.get(ifMauTypeListBitsPosition);
	}

	/**
	 * Linear scan in insertion order that returns the first entry whose OID equals the argument,
	 * or null when none does.
	 */
	public static MauType getMauType(final Oid ifMauType) {
		for (final MauType m : mauTypeMapping.values()) {
			if (m.getMauTypeOid().equals(ifMauType)) {
				return m;
			}
		}
		return null;
	}

	public static MauType.PortType getPortType(final Oid ifMauType) {
		final MauType mauType = getMauType(ifMauType);
		// A null from the OID scan becomes PortType.UNKNOWN, so this method never returns null.
		return mauType != null ? mauType.portType : PortType.UNKNOWN;
	}

}
