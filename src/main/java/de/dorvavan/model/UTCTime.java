package de.dorvavan.model;

/**
 * A gateway's time zone, as its TZ setting holds it: one byte, two hex digits. Bit 5 is the
 * daylight saving flag and bits 4 to 0 the offset code, the index of the offset in
 * {@link #getUTCs()} (0 is UTC-12:00, 12 is UTC+00:00, 26 is UTC+14:00).
 */
public class UTCTime {

	private static final String[] UTCS = { "UTC-12:00", "UTC-11:00", "UTC-10:00", "UTC-09:00", "UTC-08:00",
			"UTC-07:00", "UTC-06:00", "UTC-05:00", "UTC-04:00", "UTC-03:00", "UTC-02:00", "UTC-01:00",
			"UTC+00:00", "UTC+01:00", "UTC+02:00", "UTC+03:00", "UTC+04:00", "UTC+05:00", "UTC+06:00",
			"UTC+07:00", "UTC+08:00", "UTC+09:00", "UTC+10:00", "UTC+11:00", "UTC+12:00", "UTC+13:00",
			"UTC+14:00" };

	/**
	 * Same index as UTCS, 27 entries each; the two lists must stay in step.
	 */
	private static final String[] CITIES = { "Baker Island", "Pago Pago", "Honolulu", "Anchorage",
			"Los Angeles, Vancouver", "Denver, Phoenix", "Chicago, Mexico City", "New York, Toronto",
			"Halifax, Caracas", "Buenos Aires, Sao Paulo", "South Georgia", "Azores, Cape Verde",
			"London, Lisbon, Reykjavik", "Berlin, Paris, Rome", "Athens, Helsinki, Cairo", "Moscow, Istanbul",
			"Dubai, Baku", "Karachi, Tashkent", "Dhaka, Almaty", "Bangkok, Jakarta", "Beijing, Singapore",
			"Tokyo, Seoul", "Sydney, Vladivostok", "Noumea, Magadan", "Auckland, Fiji", "Nuku'alofa, Apia",
			"Kiritimati" };

	private static final int DAYLIGHT_SAVING = 0x20;
	private static final int OFFSET_MASK = 0x1F;

	private final int value;

	private UTCTime(int value) {
		this.value = value;
	}

	/** @return the time zones to choose from, west to east */
	public static String[] getUTCs() {
		// A copy, so callers cannot change the table.
		return UTCS.clone();
	}

	/** @return cities in the time zone, or "" for a zone not in the list */
	public static String getCityNameFromUTC(String utc) {
		int index = indexOf(utc);
		return index < 0 ? "" : CITIES[index];
	}

	/**
	 * @return the offset code of the time zone as five binary digits
	 * @throws IllegalArgumentException for a zone not in the list
	 */
	public static String getBinFromUTC(String utc) {
		int index = indexOf(utc);
		if (index < 0)
			throw new IllegalArgumentException("unknown time zone " + utc);
		String bin = Integer.toBinaryString(index);
		// Padded to five digits: index 5 gives "101", then "00101". The daylight saving flag is
		// not included.
		return "00000".substring(bin.length()) + bin;
	}

	/** @param bin the byte in binary digits, flags first */
	public static UTCTime parseFromBinString(String bin) {
		// Only the low byte is kept.
		return new UTCTime(Integer.parseInt(bin, 2) & 0xFF);
	}

	/** @param hex the byte in hex digits, as the TZ setting holds it */
	public static UTCTime parseFromHexString(String hex) {
		// For example, "2D" is 0x2D = 45: the daylight saving bit is set, and offset code 13 is
		// UTC+01:00.
		return new UTCTime(Integer.parseInt(hex.trim(), 16) & 0xFF);
	}

	/** @return the byte as two upper-case hex digits */
	public String getHexFormat() {
		return String.format("%02X", value);
	}

	public boolean isDaylightSaving() {
		return (value & DAYLIGHT_SAVING) != 0;
	}

	/** @return the time zone as getUTCs() names it, or null for an offset code not in the list */
	public String getUTC() {
		int index = value & OFFSET_MASK;
		// Codes 27 to 31 fit in five bits but name no zone.
		return index < UTCS.length ? UTCS[index] : null;
	}

	private static int indexOf(String utc) {
		for (int i = 0; i < UTCS.length; i++) {
			if (UTCS[i].equals(utc))
				return i;
		}
		return -1;
	}
}
