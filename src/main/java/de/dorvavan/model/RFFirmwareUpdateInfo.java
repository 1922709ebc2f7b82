package de.dorvavan.model;

/**
 * One RF chip firmware of the firmware list.
 */
public class RFFirmwareUpdateInfo extends FirmwareUpdateInfo {

	/**
	 * Adds nothing; the type alone marks RF chip firmware.
	 */
	public RFFirmwareUpdateInfo(String version, String downloadUrl, String md5Value, String fileSize) {
		super(version, downloadUrl, md5Value, fileSize);
	}
}
