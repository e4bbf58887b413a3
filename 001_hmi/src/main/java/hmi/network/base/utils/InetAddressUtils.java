/*
 * Converts IPv4 addresses between InetAddress, byte arrays, unsigned 32-bit longs, dotted strings
 * and prefix lengths, and derives subnet data from an address and a netmask. getLong and
 * getAddressFromLong are the common bridge: comparisons, range checks and stepping all work on the
 * long form. getNetworkInfo computes network, broadcast and host range into a NetInfo; nextAddress
 * uses it to skip broadcast addresses, and getAddresses uses nextAddress to walk a range. An IPv6
 * byte-array builder and regex strings for DNS names, IPv4, CIDR, IPv6 and hex text are also
 * exposed.
 */
package hmi.network.base.utils;

import com.google.gwt.core.shared.GwtIncompatible;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class InetAddressUtils {

	public static final String DNS_PATTERN = "^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$";
	public static final String IPV4_PATTERN = "^(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[0-9]{1,2})(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[0-9]{1,2})){3}$";
	/**
	 * The suffix alternatives accept a single digit 0 to 9, two digits starting with 0 to 2, or 30
	 * to 32.
	 */
	public static final String IPV4_CIDR_PATTERN = "^(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\/(\\d{1}|[0-2]{1}\\d{1}|3[0-2])$";
	public static final String IPV6_PATTERN = "(?i)^(((?=(?>.*?::)(?!.*::)))(::)?([0-9A-F]{1,4}::?){0,5}|([0-9A-F]{1,4}:){6})(\\2([0-9A-F]{1,4}(::?|$)){0,2}|(((2[0-4]|1\\d|[1-9])?\\d|25[0-5])(\\.|$)){4}|[0-9A-F]{1,4}:[0-9A-F]{1,4})(?<![^:]:|\\.)\\z";
	public static final String HEX_PATTERN = "^([0-9a-fA-F\\s])*$";
	private static final int IPV4_LENGTH = 4;
	private static final int IPV6_LENGTH = 16;

	/**
	 * Built when the class loads through getAddressFromByte, which turns each negative byte into
	 * its unsigned value, so -1 becomes 255 and -2 becomes 254.
	 */
	public static final InetAddress NULL_ADDRESS = getAddressFromByte(new byte[]{0, 0, 0, 0});
	public static final InetAddress BROADCAST_ADDRESS = getAddressFromByte(new byte[]{-1, -1, -1, -1});
	public static final InetAddress PTPNETMASK_ADDRESS = getAddressFromByte(new byte[]{-1, -1, -1, -2});

	public static class NetInfo {
		private final String netClass;
		private final InetAddress network;
		private final InetAddress broadcast;
		public final InetAddress hostMin;
		public final InetAddress hostMax;
		private final int hostsPerNet;

		private NetInfo(final String netClass, final InetAddress network,
				final InetAddress broadcast, final InetAddress hostMin,
				final InetAddress hostMax, final int hostsPerNet) {
			this.netClass = netClass;
			this.network = network;
			this.broadcast = broadcast;
			this.hostMin = hostMin;
			this.hostMax = hostMax;
			this.hostsPerNet = hostsPerNet;
		}

		public final InetAddress getBroadcast() {
			return broadcast;
		}

		public final int getHostsPerNet() {
			return hostsPerNet;
		}

		public final InetAddress getNetwork() {
			return network;
		}

		@Override
		public String toString() {
			// Only broadcast can be null here, hence the check for it alone.
			return "NetClass: " + netClass + ", Network: " + network.getHostAddress() +
					", Broadcast: " + (broadcast == null ? null : broadcast.getHostAddress())
					+ ", HostMin: " + hostMin.getHostAddress() + ", HostMax: " + hostMax.getHostAddress()
					+ ", Hosts/Net: " + hostsPerNet;
		}

		/**
		 * Inclusive test against hostMin and hostMax, so for ordinary masks the network and
		 * broadcast addresses are outside the subnet.
		 */
		public boolean isInSubnet(final InetAddress address) {
			final long a = getLong(address);
			return (a >= getLong(hostMin) && a <= getLong(hostMax));
		}
	}

	private InetAddressUtils() {
		// this constructor is private to prevent this class to be instantiated
	}

	public static final InetAddress getAddressFromByte(final byte[] b) {
		return getAddressFromByte(b, 0);
	}

	public static final InetAddress getAddressFromByte(final byte[] b, final int startPos)
			throws IllegalArgumentException {
		// The array must end exactly four bytes after startPos, so arrays with trailing data are
		// rejected too; the message reports the full array length.
		if (b.length - startPos != IPV4_LENGTH) {
			throw new IllegalArgumentException("invalid length: " + b.length);
		}

		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < IPV4_LENGTH; i++) {
			int v = b[i + startPos];
			if (v < 0) {
				v += 256;
			}
			sb.append(v);
			if (i < IPV4_LENGTH - 1) {
				sb.append(".");
			}
		}

		try {
			// A literal dotted address is parsed by InetAddress.getByName without a name lookup;
			// the checked UnknownHostException is rethrown as a RuntimeException without its
			// cause.
			return InetAddress.getByName(sb.toString());
		} catch (final UnknownHostException e) {
			throw new RuntimeException();
		}
	}

	public static final InetAddress getAddressFromByteIPv6(final byte[] b) {
		return getAddressFromByteIPv6(b, 0);
	}

	/**
	 * 16 byte held in a byte[] to a InetAddress
	 * @param bytes 16 byte held in a byte[] to form an InetAddress or IPv6 address
	 * @param startPos set the startposition of the input array if an offset is needed
	 * @return InetAddress representing an IPv6 address
	 */
	@GwtIncompatible
	public static final InetAddress getAddressFromByteIPv6(final byte[] bytes, final int startPos)
			throws IllegalArgumentException {
		if (bytes.length - startPos != IPV6_LENGTH) {
			throw new IllegalArgumentException("invalid length: " + bytes.length);
		}

		final StringBuilder sb = new StringBuilder();
		// Counts bytes from startPos and appends a colon after every second one, so 16 bytes give
		// eight groups of four hex digits, and the trailing colon is deleted after the loop.
		// String.format prints a negative byte as its unsigned value, e.g. -1 as FF.
		int colonappender = 0;
		for (int i = startPos; i < bytes.length; i++) {
			sb.append(String.format("%02X", bytes[i]));
			colonappender++;
			if (colonappender % 2 == 0) {
				sb.append(":");
			}
		}
		sb.deleteCharAt(sb.length() - 1);

		try {
			return InetAddress.getByName(sb.toString());
		} catch (final UnknownHostException e) {
			throw new RuntimeException();
		}
	}

	public static final InetAddress getAddressFromLong(final long l) {
		final byte[] b = new byte[4];
		b[0] = (byte) (l >>> 24);
		b[1] = (byte) (l >>> 16);
		b[2] = (byte) (l >>> 8);
		b[3] = (byte) l;
		return InetAddressUtils.getAddressFromByte(b);
	}

	public static InetAddress getNetmaskFromSuffix(final int suffix) throws IllegalArgumentException {
		long address = 0;
		if (suffix < 0 || suffix > 32) {
			throw new IllegalArgumentException("CIDR is out of Range");
		}
		for (int i = 1; i <= suffix; i++) {
			address |= (1L << 32) >> i;
		}
		return InetAddressUtils.getAddressFromLong(address);
	}

	private static boolean isBitSet(final long value, final int pos) {
		return ((value >> pos) & 1) == 1;
	}

	public static int getSuffixFromNetmask(final InetAddress netMask) {
		final long lAddress = InetAddressUtils.getLong(netMask);
		int cidr = 0;
		boolean end = false;
		for (int i = 31; i >= 0; i--) {
			if (isBitSet(lAddress, i)) {
				if (end) {
					throw new IllegalArgumentException("invalid CIDR-Address");
				}
				cidr++;
			} else {
				end = true;
			}
		}
		return cidr;
	}

	public static long getLong(final InetAddress address) {
		final byte[] addrByte = address.getAddress();
		long l = ((addrByte[0] & 0xff) << 24) | ((addrByte[1] & 0xff) << 16)
				| ((addrByte[2] & 0xff) << 8) | (addrByte[3] & 0xff);
		if (l < 0) {
			l = l + (1L << 32);
		}
		return l;
	}

	public static InetAddress getFromHostAddress(final String hostAddress) throws UnknownHostException {
		// Validation runs first, so the tokenizer below always finds four numeric tokens within 0
		// to 255.
		if (!isValidHostAddress(hostAddress)) {
			throw new UnknownHostException();
		}

		final byte[] data = new byte[IPV4_LENGTH];
		final StringTokenizer parser = new StringTokenizer(hostAddress.trim(), ".");

		for (int i = 0; i < IPV4_LENGTH; i++) {
			// Values above 127 wrap to negative bytes, which getByAddress reads back as unsigned;
			// four bytes yield an IPv4 address with no name lookup.
			data[i] = (byte) Integer.parseInt(parser.nextToken());
		}
		return InetAddress.getByAddress(data);
	}

	public static boolean isValidHostAddress(final String hostAddress) {
		if (hostAddress == null) {
			return false;
		}
		// The -1 limit keeps trailing empty parts, so 1.2.3.4. splits into five parts and is
		// rejected instead of passing as four.
		final String[] parts = hostAddress.trim().split("\\.", -1);

		try {
			if (IPV4_LENGTH != parts.length) {
				return false;
			}

			for (final String part : parts) {
				final int token = Integer.parseInt(part);
				if (token > 255 || token < 0) {
					return false;
				}
			}
		} catch (final NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the net class for a given address
	 * @return the class
	 */
	public static String getNetClass(final InetAddress address) {
		// The first byte is signed, so 256 is added to negatives; e.g. 192 is read as -64,
		// restored to 192 and classed as C.
		int i = address.getAddress()[0];
		if (i < 0) {
			i = i + 256;
		}

		if (i < 128) {
			return "A";
		} else if (i < 192) {
			return "B";
		} else if (i < 224) {
			return "C";
		} else if (i < 240) {
			return "D";
		} else {
			return "E";
		}
	}

	/**
	 * Returns the default netmask for a given address
	 * @return the netmask, or an empty string for class D and E
	 */
	public static String getNetMask(final InetAddress address) {
		final String netClass = getNetClass(address);
		switch (netClass) {
		case "A":
			return "255.0.0.0";
		case "B":
			return "255.255.0.0";
		case "C":
			return "255.255.255.0";
		default:
			return "";
		}
	}

	/**
	 * Iterator for addresses. Skips network address and broadcast address.
	 */
	public static Iterator<InetAddress> getAddresses(
			final InetAddress startAddress,
			final InetAddress lastAddress, final InetAddress netmask) {
		// Raw Iterator that returns startAddress first, even when it is a network address, then
		// advances with nextAddress until the long value passes lastAddress; each step recomputes
		// the network info for the current address.
		return new Iterator() {
			InetAddress currentAddress = startAddress;

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean hasNext() {
				return lessOrEqual(currentAddress, lastAddress);
			}

			@Override
			public Object next() {
				if (lessOrEqual(currentAddress, lastAddress)) {
					final Object ret = currentAddress;
					currentAddress = nextAddress(currentAddress, netmask);
					return ret;
				} else {
					throw new NoSuchElementException();
				}
			}
		};
	}

	/**
	 * returns if a<=b
	 */
	public static boolean lessOrEqual(final InetAddress a, final InetAddress b) {
		return getLong(a) <= getLong(b);
	}

	/**
	 * returns the next address within the subnetwork (skips broadcast addresses)
	 */
	public static InetAddress nextAddress(final InetAddress address, final InetAddress netmask) {
		long addrLong = getLong(address);

		final NetInfo netInfo = InetAddressUtils.getNetworkInfo(address, netmask);

		// address + 1
		addrLong++;
		InetAddress nextAddress = getAddressFromLong(addrLong);
		if (nextAddress.equals(netInfo.broadcast)) {
			// skip the broadcast and the following network address
			addrLong++;
			addrLong++;
			nextAddress = getAddressFromLong(addrLong);
		}
		return nextAddress;
	}

	/**
	 * returns Network information
	 */
	public static NetInfo getNetworkInfo(final InetAddress address, final InetAddress netmask) {
		final byte[] mask = netmask.getAddress();
		final byte[] addr = address.getAddress();
		final byte[] network = new byte[4];
		byte[] broadcast = new byte[4];
		final byte[] hostMin = new byte[4];
		final byte[] hostMax = new byte[4];
		int hostsPerNet = 0;

		for (int i = 0; i < 4; i++) {
			for (int j = 7; j >= 0; j--) {
				final int addrBit = ((int) addr[i]) >> j;
				final int netmaskBit = ((int) mask[i]) >> j;
				final int bitSet = ((addrBit & netmaskBit)) << j;
				network[i] |= bitSet;
				broadcast[i] |= bitSet;
				if ((netmaskBit & 1) == 0) {
					broadcast[i] |= 1 << j;
					final int shiftLeft = (j + (8 * (3 - i)));
					hostsPerNet |= (1 << shiftLeft);
				}
			}
		}
		System.arraycopy(network, 0, hostMin, 0, 4);

		// One less than 2^hostbits - 1 leaves out network and broadcast, e.g. 255 - 1 = 254 for a
		// /24; the all-ones and point-to-point masks give -1 and 0 here and are overwritten below.
		hostsPerNet--;

		// the netmask can be 11111111111111111111111111111110 (point to point
		// link) or 11111111111111111111111111111111 (single host); neither
		// has a broadcast address
		if (netmask.equals(BROADCAST_ADDRESS)) {
			hostsPerNet = 1;
			System.arraycopy(broadcast, 0, hostMax, 0, 4);
			broadcast = null;
		} else if (netmask.equals(PTPNETMASK_ADDRESS)) {
			System.arraycopy(broadcast, 0, hostMax, 0, 4);
			broadcast = null;
			hostsPerNet = 2;
		} else {
			System.arraycopy(broadcast, 0, hostMax, 0, 4);
			hostMax[3] -= 1;
			hostMin[3] += 1;
		}

		return new NetInfo(getNetClass(address), getAddressFromByte(network),
				(broadcast == null ? null : getAddressFromByte(broadcast)),
				getAddressFromByte(hostMin), getAddressFromByte(hostMax),
				hostsPerNet);
	}

	/**
	 * This methods checks if an IPv4 address is:
	 * -the NULL-address (0.0.0.0)
	 * -the broadcast address (255.255.255.255)
	 * -otherwise it checks if it's a multicast address (224.0.0.0 to 239.255.255.255)
	 * @param inetAddress the address to check
	 * @return true if the address is some special address
	 */
	public static boolean isNullOrMulticastOrSpecialBroadcastAddress(final InetAddress inetAddress) {
		if (!(inetAddress instanceof Inet4Address)) {
			// only IPv4 is supported
			return false;
		}

		final long inetAddressNumeric = getLong(inetAddress);
		final boolean retVal = (
				// 0.0.0.0
				(inetAddressNumeric == 0x00000000L)
				// 255.255.255.255
				|| (inetAddressNumeric == 0xFFFFFFFFL)

				// [224.0.0.0 - 239.255.255.255]
				|| ((inetAddressNumeric & 0xF0000000L) == 0xE0000000L));
		return retVal;
	}
}
