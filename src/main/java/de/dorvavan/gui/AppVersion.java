package de.dorvavan.gui;

/**
 * The version of Gateway ConfigTool.
 */
public class AppVersion {

	/**
	 * Both getters read this one constant, so the label and the update check agree.
	 */
	private static final String VERSION_NUM = "1.0.0";

	/** @return the text of the version label */
	public static String getVersion() {
		return "Version " + VERSION_NUM;
	}

	/** @return the dotted version number, compared with the one on the update server */
	public static String getVersionNum() {
		return VERSION_NUM;
	}
}
