package de.dorvavan.java.platform;

/**
 * Tells which operating system the tool runs on.
 */
public class PlatformManager {

	/** 0 on Mac OS X, 1 on Windows, 2 on any other system. */
	public static int CURRENT_OS;

	/**
	 * Declared before the static block, which runs in text order and needs this instance.
	 */
	private static final PlatformManager instance = new PlatformManager();

	static {
		String osName = instance.getOSName();
		// "Mac OS X" must match exactly; any name containing "Windows" gives 1.
		CURRENT_OS = osName.equals("Mac OS X") ? 0 : osName.contains("Windows") ? 1 : 2;
	}

	public static PlatformManager getInstance() {
		return instance;
	}

	public String getOSName() {
		return System.getProperty("os.name");
	}
}
