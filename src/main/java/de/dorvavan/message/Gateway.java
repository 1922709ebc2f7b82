/*
 * Models one discovered network gateway: its network settings, credentials, version strings and a
 * hex feature-flag string, plus the sockets it was found on. Setters store raw values, and the
 * query methods derive everything else when called. getGatewayRevision maps the hardware code hwv
 * (with swv and the firmware version for "f3") to a revision. The isSupport methods combine that
 * revision with bits of ff and firmware comparisons, and getGatewayVersion and
 * getGatewayLedCommands build display text and LED options from those answers. Two instances are
 * equal exactly when their MAC addresses match ignoring case.
 */
package de.dorvavan.message;

import de.dorvavan.java.util.Util;
import de.dorvavan.model.UTCTime;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class Gateway implements Cloneable {

	public String RFM;
	public String TZ;

	public static enum GatewayRevision {
		V1,
		V2,
		V2S,
		V2SE,
		V3,
		V4,
		V_4,
		V_4_2,
		V_4_2_PLUS,
		INTERNORM,
		SIEGENIA,
		INTERNORM_V4_2,
		SIEGENIA_V4_2_PLUS,
		NUEVA_NO_868,
		TEST,
		V5,
		UNKNOWN
	}

	public static enum FWVersionType {
		RELEASE,
		BETA,
		EXPERIMENT
	}
	
	/**
	 * Each mode carries a fixed two-character code, returned by stringValue.
	 */
	public static enum RF868Mode {
		STANDARD("01"),
		FREE_CONTROL("03"),
		HOMEMATIC("0D"),
		FS20("13"),
		KOPP("14"),
		ABUS("15"),
		RS2W("16");
		
		private final String strVal;
		
		RF868Mode(String val) {
			this.strVal = val;
		}
		
		public String stringValue() {
			return this.strVal;
		}
	}
	
	public static enum VendorID {
		JALSAVIK("0001"),
		COLUMBIA("0002"),
		SIRAL("0004");
		
		private final String strVal;
		
		VendorID(String val) {
			this.strVal = val;
		}
		
		public String stringValue() {
			return this.strVal;
		}
		
		public static String[] nameArray() {
			String[] ret = new String[values().length];
			for (int i=0; i < values().length; i++) {
				VendorID item = values()[i];
				ret[i] = item.name();
			}
			
			return ret;
		}
		
		/**
		 * Looks a vendor up by constant name, ignoring case, and returns its code rather than the
		 * constant; for example "siral" yields "0004". A null or unmatched name yields null.
		 */
		public static String getID(String name) {
			if (name == null) {
				return null;
			}
			
			for (int i=0; i < values().length; i++) {
				VendorID item = values()[i];
				if (item.name().equalsIgnoreCase(name)) {
					return item.strVal;
				}
			}
			
			return null;
		}
	}
	
	public static enum GatewayState {
		FW,
		BL
	}

	public static enum RFfrequency {
		NULL,
		F433,
		F868,
		BOTH
	}
	
	/**
	 * ON and WHITE carry the same code, so a code does not map back to a single constant;
	 * resolveString therefore matches on the name and returns null when nothing matches.
	 */
	public static enum GatewayLedColor {
		ON("05"),
		OFF("00"),
		WHITE("05"),
		RED("01"),
		GREEN("03"),
		BLUE("02"),
		YELLOW("04"),
		CYAN("07"),
		PURPLE("06");
		
		private final String strVal;
		
		GatewayLedColor(String val) {
			this.strVal = val;
		}
		
		public String stringValue() {
			return this.strVal;
		}
		
		public static GatewayLedColor resolveString(String value) {
			for (GatewayLedColor item : values()) {
				if (item.name().equalsIgnoreCase(value)) {
					return item;
				}
			}
			
			return null;
		}
	}
	
	public static enum GatewayKoppFreq {
		F00("00"),
		F01("01"),
		F02("02"),
		F03("03"),
		F04("04"),
		F05("05"),
		F06("06"),
		F07("07");
		
		private final String strVal;

		GatewayKoppFreq(String val) {
			this.strVal = val;
		}
		
		public String stringValue() {
			return this.strVal;
		}
		
		public static GatewayKoppFreq resolveString(String value) {
			for (GatewayKoppFreq item : values()) {
				if (item.name().equalsIgnoreCase(value)) {
					return item;
				}
			}
			
			return null;
		}
		
		/**
		 * Returns the codes, not the names, in declaration order, so F00 through F07 become "00"
		 * through "07".
		 */
		public static String[] toStringArray() {
			String[] ret = new String[values().length];
			int i=0;
			for (GatewayKoppFreq item : values()) {
				ret[i] = item.strVal;
				i++;
			}
			
			return ret;
		}
	}
	
	private String eid = "";
	private String ff = "";
	private RF868Mode rf868Mode;
	private GatewayState gatewayState;
	private String adminPassword = "";
	private String hwv = "";
	private String swv;
	private String  rfv;
	private String rff;
	private String name = "";
	private String uPassword = "";
	private String ipAddress = "0.0.0.0";
	private String subMask = "0.0.0.0";
	private String macAddress;
	private String gateway = "0.0.0.0";
	private String dnsServer = "0.0.0.0";
	private String tftpServer = "0.0.0.0";
	private boolean dhcp = false;
	/**
	 * With this "n.a." default, isSupportDhcpAndAdvanced is false, because the split yields only
	 * two parts.
	 */
	private String version = "n.a.";
	private RFfrequency rfConfig;
	/**
	 * Has no setter of its own; it is captured from the socket in setIncomeSocket.
	 */
	private InetAddress bindAddress;
	private UTCTime utcTime;
	private String keeLoqID;
	
	private DatagramSocket incomeSocket;
	
	public void setUTCTime(UTCTime time) {
		this.utcTime = time;
	}
	
	public UTCTime getUTCTime() {
		return this.utcTime;
	}
	
	public void setKeeLoqID(String keeloqID) {
		this.keeLoqID = keeloqID;
	}
	
	public String getKeeLoqID() {
		return this.keeLoqID;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getPassword() {
		return this.uPassword;
	}
	
	public void setPassword(String password) {
		this.uPassword = password;
	}
	
	public String getIpAddress() {
		return this.ipAddress;
	}
	
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public String getSubMask() {
		return this.subMask;
	}
	
	public void setSubMask(String subMask) {
		this.subMask = subMask;
	}
	
	public String getMacAddress() {
		return this.macAddress;
	}
	
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	
	public String getGateway() {
		return this.gateway;
	}
	
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}
	
	public String getDnsServer() {
		return this.dnsServer;
	}
	
	public void setDnsServer(String dnsServer) {
		this.dnsServer = dnsServer;
	}
	
	public void setDhcp(boolean dhcp) {
		this.dhcp = dhcp;
	}
	
	public boolean isDhcp() {
		return this.dhcp;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Lowercases with Locale.ROOT so that MACs which equals treats as equal regardless of case
		// also hash alike; any change to equals must be matched here.
		result = prime * result
				+ ((this.macAddress == null) ? 0 : this.macAddress.toLowerCase(java.util.Locale.ROOT).hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		Gateway other = (Gateway) obj;
		// Identity rests on the MAC alone, so gateways with differing names or IPs but the same
		// MAC are equal, and two with null MACs are equal too.
		if (this.macAddress == null) {
			if (other.macAddress != null) {
				return false;
			}
		} else if (!this.macAddress.equalsIgnoreCase(other.macAddress)) {
			return false;
		}
		
		return true;
	}
	
	public void setFWVersion(String version) {
		this.version = version;
	}
	
	public String getFWVersion() {
		return this.version;
	}
	
	public void setTftpServer(String tftpServer) {
		this.tftpServer = tftpServer;
	}
	
	public String getTftpServer() {
		return this.tftpServer;
	}
	
	@Override
	public String toString() {
		if ("".equals(this.name)) {
			return "n.a.";
		}
		return this.name;
	}
	
	/**
	 * Matches hwv case-insensitively, and an empty hwv counts the same as "f8". Only "f3" looks
	 * further: firmware "2.1.2" gives V3 at once; otherwise swv decides, and a null, empty or "f0"
	 * swv falls back to V2. For example, hwv "F3" with version "2.2.0" and swv "f8" gives V_4. Any
	 * other hwv starting with "e" (e.g. "E1") is V5, and anything unmatched is UNKNOWN.
	 */
	public GatewayRevision getGatewayRevision() {
		if ("".equals(this.hwv)) {
			return GatewayRevision.V1;
		}
		else if ("f8".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.V1;
		}
		else if ("f1".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.V2;
		}
		else if ("f2".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.V2S;
		}
		else if ("f3".equalsIgnoreCase(this.hwv)) {
			if (this.version.equalsIgnoreCase("2.1.2")) {
				return GatewayRevision.V3;
			}
			else if (this.swv != null && this.swv.length() > 0 && !this.swv.equalsIgnoreCase("f0")) {
				if (this.swv.equalsIgnoreCase("f2")) {
					return GatewayRevision.SIEGENIA;
				}
				else if (this.swv.equalsIgnoreCase("f3") || this.swv.equalsIgnoreCase("f6")) {
					return GatewayRevision.V3;
				}
				else if (this.swv.equalsIgnoreCase("f8")) {
					return GatewayRevision.V_4;
				}
				else if (this.swv.equalsIgnoreCase("f5")) {
					return GatewayRevision.INTERNORM;
				}
				else {
					return GatewayRevision.UNKNOWN;
				}
			}
			
			return GatewayRevision.V2;
		}
		else if ("f6".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.V4;
		}
		else if ("f5".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.TEST;
		}
		else if ("f4".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.V2SE;
		}
		else if ("2".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.V2;
		}
		else if ("f9".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.V_4_2;
		}
		else if ("fa".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.V_4_2_PLUS;
		}
		else if ("fb".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.INTERNORM_V4_2;
		}
		else if ("fc".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.SIEGENIA_V4_2_PLUS;
		}
		else if ("fd".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.NUEVA_NO_868;
		}
		else if (this.hwv.toLowerCase().startsWith("e")) {
			return GatewayRevision.V5;
		}
		else {
			return GatewayRevision.UNKNOWN;
		}
	}
	
	public void setHwv(String hwv) {
		this.hwv = hwv;
	}
	
	/**
	 * Returns the same code that getGatewayRevision treats as equivalent, so "" reports as "f8"
	 * and "2" as "f1".
	 */
	public String getHwv() {
		if (this.hwv.equals(""))
			return "f8";
		if (this.hwv.equals("2"))
			return "f1";
		return this.hwv;
	}
	
	/**
	 * For an "F3" gateway on firmware 2.1.2, a missing swv (null, empty or the literal text
	 * "null") is reported as "F3". In every other case the stored value is returned unchanged.
	 */
	public String getSWV() {
		//older version
		if (this.hwv.equalsIgnoreCase("F3") && this.version.equalsIgnoreCase("2.1.2")) {
			if (this.swv == null || this.swv.length() <= 0 || this.swv.equalsIgnoreCase("null")) {
				return "F3";
			}
			else {
				return this.swv;
			}
		}
		else {
			return this.swv;
		}
	}
	
	public void setSWV(String swv) {
		this.swv = swv;
	}
	
	/**
	 * Same fallback pattern as getSWV, with "0101" reported for a missing rfv.
	 */
	public String getRFV() {
		//older version
		if (this.hwv.equalsIgnoreCase("F3") && this.version.equalsIgnoreCase("2.1.2")) {
			if (this.rfv == null || this.rfv.length() <= 0 || this.rfv.equalsIgnoreCase("null")) {
				return "0101";
			}
			else {
				return this.rfv;
			}
		}
		else {
			return this.rfv;
		}
	}
	
	public void setRFV(String rfv) {
		this.rfv = rfv;
	}
	
	/**
	 * Same fallback pattern as getSWV, with "0001" reported for a missing rff.
	 */
	public String getRFF() {
		//older version
		if (this.hwv.equalsIgnoreCase("F3") && this.version.equalsIgnoreCase("2.1.2")) {
			if (this.rff == null || this.rff.length() <= 0 || this.rff.equalsIgnoreCase("null")) {
				return "0001";
			}
			else {
				return this.rff;
			}
		}
		else {
			return this.rff;
		}
	}
	
	public void setRFF(String rff) {
		this.rff = rff;
	}
	
	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}
	
	public String getAdminPassword() {
		return this.adminPassword;
	}
	
	public void setGatewayState(GatewayState gatewayState) {
		this.gatewayState = gatewayState;
	}
	
	public GatewayState getGatewayState() {
		return this.gatewayState;
	}
	
	public void setRFfrequency(RFfrequency config) {
		this.rfConfig = config;
	}
	
	public RFfrequency getRFfrequency() {
		return this.rfConfig;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public void setFwVersionType(FWVersionType fwVersion) {
		this.fwVersionType = fwVersion;
	}
	
	public FWVersionType getFwVersionType() {
		return fwVersionType;
	}
	
	private FWVersionType fwVersionType;
	
	public void setRf868Mode(RF868Mode rf868Mode) {
		this.rf868Mode = rf868Mode;
	}
	
	public RF868Mode getRf868Mode() {
		return this.rf868Mode;
	}
	
	/**
	 * Only a three-part dotted version with a numeric major from 2 to 10 qualifies: "2.1.2" gives
	 * true, "11.0.0" and "n.a." give false, and a non-numeric major falls through to false.
	 */
	public boolean isSupportDhcpAndAdvanced() {
		String[] vers = this.version.split("\\.");
		if (vers.length != 3) {
			return false;
		}
		try {
			int major = Integer.parseInt(vers[0]);
			if (major >= 2 && major <= 10)
				return true;
			return false;
		}
		catch (NumberFormatException e) {
		}
		return false;
	}
	
	/**
	 * Resolves ipAddress and probes it with a 2000 ms timeout, so the call can block for that
	 * long. Any exception, including a failed lookup, is treated as unreachable.
	 */
	public boolean isReachable() {
		try {
			InetAddress addr = InetAddress.getByName(this.ipAddress);
			if (!addr.isReachable(2000)) {
				return false;
			}
			return true;
		}
		catch (Exception e) {
			
		}
		return false;
	}
	
	public void setFf(String ff) {
		this.ff = ff;
	}
	
	public String getFf() {
		return this.ff;
	}
	
	public void setEid(String eid) {
		this.eid = eid;
	}
	
	public String getEid() {
		return this.eid;
	}
	
	/**
	 * Description: Check Gateway Revision isSupport DUGS IR RF Mode
	 * @return
	 * 		true for Support DUGS IR RF Extender Mode, false for not support
	 */
	public boolean isSupportExtender() {
		String bin;
		char bitChar;
		// An empty ff means no feature flags are known, so nothing is enabled from them; f4
		// hardware is an extender regardless.
		if ("".equals(this.ff) && (this.hwv == null || !this.hwv.equalsIgnoreCase("f4"))) {
			return false;
		}

		if (this.hwv != null && this.hwv.equalsIgnoreCase("f3") && this.swv != null && this.swv.equalsIgnoreCase("f5")) {
			return false;
		}

		if (this.hwv != null && this.hwv.equalsIgnoreCase("f4")) {
			return true;
		}
		
		if (isIROnly()) {
			return true;
		}
		
		try {
			// The flag is read from the character at index 6 of the 8-wide binary form of ff; for
			// example, if ff converts to 00000010, index 6 is '1'. A hex string that fails to
			// parse yields false.
			bin = Util.convertHexToBinary(ff, 8);
			bitChar = bin.charAt(6);
			if (bitChar != '1')
				return false;
			return true;
		}
		catch (NumberFormatException e) {
			
		}
		return false;
	}
	
	/**
	 * Apart from the two hardware cases checked first, sensor mode is the complement of IR-only
	 * and extender. "f4" returns true here even though isSupportExtender also reports "f4" as an
	 * extender, because the hardware check comes first.
	 */
	public boolean isSupportSensorMode() {
		if (this.hwv != null && this.hwv.equalsIgnoreCase("f3") && this.swv != null && this.swv.equalsIgnoreCase("f5")) {
			return false;
		}

		if (this.hwv != null && this.hwv.equalsIgnoreCase("f4")) {
			return true;
		}
		
		if (isIROnly()) {
			return false;
		}
		
		if (isSupportExtender()) {
			return false;
		}
		
		
		
		return true;
	}
	
	/**
	 * Same bit-reading pattern as isSupportExtender, using index 7 of the binary form.
	 */
	public boolean isSupportBandO() {
		String bin;
		char bitChar;
		if ("".equals(this.ff)) {
			return false;
		}
		
		try {
			bin = Util.convertHexToBinary(ff, 8);
			bitChar = bin.charAt(7);
			if (bitChar != '1')
				return false;
			return true;
		}
		catch (NumberFormatException e) {
			
		}
		return false;
	}
	
	/**
	 * Uses index 5 of the binary form; isSupportExtender treats a set bit here as an extender.
	 */
	public boolean isIROnly() {
		String bin;
		char bitChar;
		if ("".equals(this.ff)) {
			return false;
		}
		
		try {
			bin = Util.convertHexToBinary(ff, 8);
			bitChar = bin.charAt(5);
			if (bitChar != '1')
				return false;
			return true;
		}
		catch (NumberFormatException e) {
			
		}
		return false;
	}
	
	/**
	 * Uses index 4 of the binary form.
	 */
	public boolean isRFOnly() {
		String bin;
		char bitChar;
		if ("".equals(this.ff)) {
			return false;
		}
		
		try {
			bin = Util.convertHexToBinary(ff, 8);
			bitChar = bin.charAt(4);
			if (bitChar != '1')
				return false;
			return true;
		}
		catch (NumberFormatException e) {
			
		}
		return false;
	}
	
	/**
	 * True only for hwv "f1", "f3" or "f6" with a non-empty ff, except when swv is "f8".
	 */
	public boolean isSupportFeatureFlag() {
		if (this.hwv != null && (this.hwv.toLowerCase().equals("f1") || this.hwv.toLowerCase().equals("f3") || this.hwv.toLowerCase().equals("f6"))) {
			if (this.ff == null || this.ff.equals("")) {
				return false;
			}
			else {
				if (this.swv != null && this.swv.equalsIgnoreCase("f8")) {
					return false;
				}
				
				return true;
			}
		}
		else {
			return false;
		}
	}
	
	/**
	 * Needs all three conditions: not an extender, a revision other than V1, and a major firmware
	 * number from 2 to 10.
	 */
	public boolean isSupportTimeZone() {
		if (!isSupportExtender()) {
			if (getGatewayRevision() != GatewayRevision.V1 && isSupportDhcpAndAdvanced()) {
				return true;
			}
		}
		return false;
	}
	
	public InetAddress getBindAddress() {
		return this.bindAddress;
	}
	
	public void setIncomeSocket(DatagramSocket broadcastSocket) {
		// The local address is taken when the socket is stored, so getBindAddress reflects the
		// socket passed in here.
		this.bindAddress = broadcastSocket.getLocalAddress();
		this.incomeSocket = broadcastSocket;
	}
	
	public DatagramSocket getIncomeSocket() {
		return this.incomeSocket;
	}
	
	public boolean isSupportEasysetup() {
		// A non-negative result from Util.compareRevision against "2.0.5" counts as supported.
		int result = Util.compareRevision(getFWVersion(), "2.0.5");
		if (result >= 0) {
			return true;
		}
		
		return false;
	}
	
	public boolean supportedEEPROMBackup() {
		// "f4" hardware is excluded before the firmware is checked.
		if (this.hwv.toLowerCase().equals("f4")) {
			return false;
		}
		
		int result = Util.compareRevision(getFWVersion(), "2.0.8");
		if (result >= 0) {
			return true;
		}
		
		return false;
	}
	
	public boolean supportedRFEEPROMBackup() {
		// A gateway without an RF version never qualifies, whatever its firmware.
		if (!isSupportRFChip()) {
			return false;
		}
		
		int result = Util.compareRevision(getFWVersion(), "2.5.0");
		if (result >= 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Only V2, V2SE and V3 get text built from the feature flags. V5, TEST and UNKNOWN have no
	 * case and return "n.a".
	 */
	public String getGatewayVersion() {
		GatewayRevision revision = getGatewayRevision();

		switch (revision) {
		case V4:
			return "M-Bus Gateway";
		case V1:
			return "Gateway V1";
		case V2:
			return buildGatewayVersionDetail("V2");
		case V2S:
			return "NORTHWIND-ALPHA Gateway";
		case V2SE:
			return buildF4GatewayVersionDetail("V2SE");
		case V3:
			return buildGatewayVersionDetail("V3");
		case V_4:
			return "Gateway V4";
		case V_4_2:
			return "Gateway V4";
		case V_4_2_PLUS:
			return "Gateway V4+";
		case INTERNORM:
			return "Contoso Gateway";
		case INTERNORM_V4_2:
			return "Gateway V4 (Contoso)";
		case NUEVA_NO_868:
			return "FABRIKAM Gateway";
		case SIEGENIA:
			return "NORTHWIND-ALPHA Gateway";
		case SIEGENIA_V4_2_PLUS:
			return "Gateway V4 (Northwind)";
		}
		return "n.a";
	}
	
	/**
	 * The version argument is not used; the result depends only on whether ff holds a value other
	 * than empty or the literal "null".
	 */
	private String buildF4GatewayVersionDetail(String version) {
		if (this.ff != null && !this.ff.equals("") && !this.ff.equalsIgnoreCase("null")) {
			return "IR/RF Gateway/Extender V2";
		}
		
		return "IR Extender";
	}
	
	private String buildGatewayVersionDetail(String version) {
		String text;
		
		// Builds "<radio> <Extender|Gateway> <version> " followed by an optional parenthesised
		// extension. For example, with no IR-only, RF-only or extender flag but with both the B&O
		// and energy bits set, V2 becomes "IR/RF Gateway V2 (PRE+E)". Without an extension the
		// text keeps its trailing space.
		if (this.ff != null && !this.ff.equals("") && !this.ff.equalsIgnoreCase("null")) {
			text = "";
			if (isIROnly()) {
				text += "IR ";
			}
			else if (isRFOnly()) {
				text += "RF ";
			}
			else {
				text += "IR/RF ";
			}
		
			if (isSupportExtender()) {
				text += "Extender " + version + " ";
			}
			else {
				text += "Gateway " + version + " ";
			}
			String extension = "";
			// The same B&O bit is labelled "PRE" on a plain gateway and "B&O" on an IR-only or
			// extender device.
			if (!isIROnly() && !isSupportExtender() && isSupportBandO()) {
				extension += "PRE";
			}
			else if (isSupportBandO()) {
				extension += "B&O";
			}
			
			// The "+E" suffix is only added for devices that are neither IR-only nor extenders.
			if (!isIROnly() && !isSupportExtender() && isSupportEnergyMeter()) {
				extension += "+E";
			}
		
			if (extension.length() > 0) {
				text += "(" + extension + ")";
			}
		}
		else {
			// Without usable feature flags, only the base label is returned, e.g. "Gateway V3".
			text = "Gateway " + version;
		}
		
		return text;
	}
	
	/**
	 * Check Gateway Revision isSupport EnergyMeter
	 * @return
	 * 		true for Support Energy Meter or false for not support.
	 */
	public boolean isSupportEnergyMeter() {
		String bin;
		char bitChar;
		if ("".equals(this.ff)) {
			return false;
		}
		
		try {
			bin = Util.convertHexToBinary(ff, 8);
			// Uses index 3 of the binary form, following the same pattern as the other flag
			// checks.
			bitChar = bin.charAt(3);
			if (bitChar != '1')
				return false;
			return true;
		}
		catch (NumberFormatException e) {
			
		}
		return false;
	}

	public boolean isSupportRFChip() {
		// Reads the rfv field directly rather than getRFV, so the "0101" fallback that getRFV
		// reports for old "F3" firmware does not count as an RF chip here.
		if (this.rfv != null && this.rfv.length() > 0 && !this.rfv.equalsIgnoreCase("null")) {
			return true;
		}
		
		return false;
	}
	
	public boolean isSupportSetGeolocation() {
		//not supported on f4 hardware
		if (this.hwv.toLowerCase().equals("f4")) {
			return false;
		}
		
		// Uses the same 2.5.0 threshold as supportedRFEEPROMBackup, but with a hardware check
		// instead of an RF-chip check.
		int result = Util.compareRevision(getFWVersion(), "2.5.0");
		if (result >= 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Matches exactly the revisions for which getGatewayLedCommands returns a non-empty list.
	 */
	public boolean isSupportGatewayLed() {
		GatewayRevision revision = getGatewayRevision();
		switch (revision) {
		case V_4_2_PLUS:
		case INTERNORM_V4_2:
		case SIEGENIA_V4_2_PLUS:
			return true;
		default:
			return false;
		}
	}
	
	public boolean isSupportKoppFrequency() {
		GatewayRevision revision = getGatewayRevision();
		switch (revision) {
		case V2:
		case V2S:
		case V2SE:
		case V3:
			//requires fw version 2.8.0 or newer
			int result = Util.compareRevision(getFWVersion(), "2.8.0");
			if (result >= 0) {
				return true;
			}
			else {
				return false;
			}
		default:
			return false;
		}
	}
	
	public boolean isSupportSetNTP() {
		GatewayRevision revision = getGatewayRevision();
		switch (revision) {
		case V4:
		case V_4_2:
		case V_4_2_PLUS:
			//requires fw version 3.4.8 or newer
			int result = Util.compareRevision(getFWVersion(), "3.4.8");
			if (result >= 0) {
				return true;
			}
			else {
				return false;
			}
		default:
			return false;
		}
	}
	
	/**
	 * Returns constant names, not codes, so a caller can map a selection back through
	 * GatewayLedColor.resolveString. The leading "" entry is not a constant name, so resolving it
	 * returns null. The full colour list has nine entries, the on/off list three, and every other
	 * revision gets an empty array.
	 */
	public String[] getGatewayLedCommands() {
		GatewayRevision revision = getGatewayRevision();
		String[] ret;
		switch (revision) {
		case V_4_2_PLUS: {
			ret = new String[9];
			int i=0;
			ret[i++] = "";
			ret[i++] = GatewayLedColor.WHITE.name();
			ret[i++] = GatewayLedColor.RED.name();
			ret[i++] = GatewayLedColor.GREEN.name();
			ret[i++] = GatewayLedColor.BLUE.name();
			ret[i++] = GatewayLedColor.YELLOW.name();
			ret[i++] = GatewayLedColor.CYAN.name();
			ret[i++] = GatewayLedColor.PURPLE.name();
			ret[i++] = GatewayLedColor.OFF.name();
			return ret;
		}
		// The stray ";" is an empty statement, so this case falls through and shares the on/off
		// list with the next one.
		case INTERNORM_V4_2:;
		case SIEGENIA_V4_2_PLUS: {
			ret = new String[3];
			int i=0;
			ret[i++] = "";
			ret[i++] = GatewayLedColor.ON.name();
			ret[i++] = GatewayLedColor.OFF.name();
			return ret;
		}
		default:
			return new String[0];
		}
	}
	
}
