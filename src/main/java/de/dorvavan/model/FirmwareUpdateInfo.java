package de.dorvavan.model;

/**
 * One firmware of the firmware list: its version, where to download it, its MD5 and its size in
 * bytes.
 */
public class FirmwareUpdateInfo {

	private final String version;
	private final String downloadUrl;
	private final String md5Value;
	/**
	 * Kept as the text the list gives; nothing here parses it.
	 */
	private final String fileSize;

	public FirmwareUpdateInfo(String version, String downloadUrl, String md5Value, String fileSize) {
		this.version = version;
		this.downloadUrl = downloadUrl;
		this.md5Value = md5Value;
		this.fileSize = fileSize;
	}

	public String getVersion() {
		return version;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getMd5Value() {
		return md5Value;
	}

	public String getFileSize() {
		return fileSize;
	}
}
