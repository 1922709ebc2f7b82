package de.dorvavan.gui;

/**
 * Switches the program reads at run time.
 */
public class AppManager {

	/** Shows the KeeLoq key dialog; the -keeloq argument switches it on. */
	public static boolean allowKeeLog = false;
}
