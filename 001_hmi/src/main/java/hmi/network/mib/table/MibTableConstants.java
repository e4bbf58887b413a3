/*
 * Holds the logger name shared by the MibTable code.
 */
package hmi.network.mib.table;

public class MibTableConstants {
	
	/**
	 * Private constructor prevents instantiating this constants holder.
	 */
	private MibTableConstants(){};

	/**
	 * Default LOGGER name
	 */
	public static String LOGGER_NAME = "MibTable";
}
