/*
 * Turns parsed configuration beans into live device, gateway and camera objects that are wired to
 * the injected transport client factories. Device beans are matched by type against a DeviceInfo
 * catalogue, or against a DeviceInfo the caller passes in. resolveIPDevice then picks a concrete
 * IPDevice subclass, first by type name and then by which fields the info carries, and
 * resolveParam copies the bean fields and normalises address and port. Gateway and camera beans
 * are matched by case-insensitive type strings; camera beans come in an older format, where the
 * type picks the class directly, and a newer format that looks up a versioned DeviceInfo.
 * setDeviceInfoList must be called before device beans can map to typed devices, and all instances
 * share one static logger.
 */
package com.jalsavik.aiocore.device;

import com.jalsavik.aiocore.bean.CamBean;
import com.jalsavik.aiocore.bean.DeviceBean;
import com.jalsavik.aiocore.bean.GatewayBean;
import com.jalsavik.aiocore.bean.SysvarBean;
import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.device.ipdevice.gateways.AIOGateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.AioServer;
import com.jalsavik.aiocore.device.ipdevice.gateways.BBGateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.DigitalStrom;
import com.jalsavik.aiocore.device.ipdevice.gateways.Gateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.HControl;
import com.jalsavik.aiocore.device.ipdevice.gateways.HYGateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.HomeMatic;
import com.jalsavik.aiocore.device.ipdevice.gateways.IPSGateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.IRTrans;
import com.jalsavik.aiocore.device.ipdevice.gateways.KNXGateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.Miele;
import com.jalsavik.aiocore.device.ipdevice.gateways.PhilipsHUE;
import com.jalsavik.aiocore.device.ipdevice.gateways.RedEye;
import com.jalsavik.aiocore.device.ipdevice.gateways.SyncoLiving;
import com.jalsavik.aiocore.device.ipdevice.gateways.T10;
import com.jalsavik.aiocore.device.ipdevice.gateways.VeraLite;
import com.jalsavik.aiocore.device.ipdevice.gateways.XS1;
import com.jalsavik.aiocore.device.ipdevice.gateways.iTach;
import com.jalsavik.aiocore.device.ipdevice.gateways.led.LEDController;
import com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.LogitecHarmony;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.RWESmartHome;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.HttpGetDevice;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.HttpPostDevice;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.ToshibaTV;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.AxisCam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.Cam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.EdimaxCam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.FoscamFI8904;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.IPCam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.KonineCam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.MjpegCam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.RoboCam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.TFCam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.Vivotec;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.panasonic.PanasonicBlueRayPlayer;
import com.jalsavik.aiocore.device.ipdevice.renderers.AppleTV2;
import com.jalsavik.aiocore.device.ipdevice.tcpdevice.LGAV;
import com.jalsavik.aiocore.device.ipdevice.tcpdevice.Marantz;
import com.jalsavik.aiocore.device.ipdevice.tcpdevice.Onkyo;
import com.jalsavik.aiocore.device.ipdevice.tcpdevice.SamsungDevice2;
import com.jalsavik.aiocore.device.ipdevice.tcpdevice.TcpDevice;
import com.jalsavik.aiocore.device.ipdevice.tcpdevice.Windows7MCE;
import com.jalsavik.aiocore.device.ipdevice.udpdevice.UdpDevice;
import com.jalsavik.aiocore.device.ipdevice.urldevice.LGTV;
import com.jalsavik.aiocore.device.ipdevice.urldevice.LGTV2012;
import com.jalsavik.aiocore.device.ipdevice.urldevice.PanasonicTV;
import com.jalsavik.aiocore.device.ipdevice.urldevice.PhilipsTV;
import com.jalsavik.aiocore.device.ipdevice.urldevice.PhilipsTVNew;
import com.jalsavik.aiocore.device.ipdevice.urldevice.SonyBD;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.dfb.DfbClientFactory;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;
import com.jalsavik.aiocore.transmission.mjpeg.MjpegClientFactory;
import com.jalsavik.aiocore.transmission.soap.SoapClientFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;
import com.jalsavik.aiocore.transmission.udp.UdpClientFactory;
import com.jalsavik.aiocore.utils.IPAddressValidator;

public class IFDeviceResolverImpl implements IFDeviceResolver{
	/**
	 * The client factories are not used by the resolver itself; each one is handed to the
	 * constructors of the devices, gateways and cameras it builds.
	 */
	private LoggerFactory loggerFactory;
	private HttpClientFactory httpClientFactory;
	private TcpClientFactory tcpClientFactory;
	private UdpClientFactory udpClientFactory;
	private SoapClientFactory soapClientFactory;
	private DfbClientFactory dfbClientFactory;
	private MjpegClientFactory mjpegClientFactory;
	/**
	 * Only the PhilipsHUE gateway receives this factory.
	 */
	private PhilipsHUE.IPFactory ipFactory;
	
	/**
	 * Static, so each constructor call with a non-null LoggerFactory replaces the logger for every
	 * instance; every warning below checks it for null first.
	 */
	private static Logger logger;
	
	/**
	 * Stays null until setDeviceInfoList is called; getIPDevice(String) then finds no info, and
	 * device beans resolve to plain Device objects.
	 */
	private DeviceInfoList deviceInfoList;
	
	/**
	 * Passed on to SamsungDevice2 and SonyBD when those are built.
	 */
	private String macAddress;
	
	public IFDeviceResolverImpl(LoggerFactory loggerFactory, 
			HttpClientFactory httpClientFactory, 
			TcpClientFactory tcpClientFactory, 
			UdpClientFactory udpClientFactory, 
			SoapClientFactory soapClientFactory, 
			DfbClientFactory dfbClientFactory, 
			MjpegClientFactory mjpegClientFactory, 
			PhilipsHUE.IPFactory ipFactory,
			String macAddress) {
		this.loggerFactory = loggerFactory;
		this.httpClientFactory = httpClientFactory;
		this.tcpClientFactory = tcpClientFactory;
		this.udpClientFactory = udpClientFactory;
		this.soapClientFactory = soapClientFactory;
		this.dfbClientFactory = dfbClientFactory;
		this.mjpegClientFactory = mjpegClientFactory;
		this.ipFactory = ipFactory;
		
		this.macAddress = macAddress;
		
		// When no factory is given, the static logger keeps whatever an earlier instance set,
		// which may be null.
		if(loggerFactory != null)
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, IFDeviceResolverImpl.class);
	}
	
	public void setDeviceInfoList(DeviceInfoList deviceInfoList) {
		this.deviceInfoList = deviceInfoList;
	}
	
	/**
	 * Returns null for a null bean or a null type. A type with no catalogue entry, or no matching
	 * IPDevice, still yields a plain Device carrying the bean's fields.
	 */
	public Device resolve(DeviceBean db) {
		if(db == null) {
			return null;
		}
		
		String deviceType = db.getType();
		if(deviceType == null) {
			return null;
		}
		
		Device device = getIPDevice(deviceType);
		if(device == null) {
			device = new Device();
		}
		
		return resolveParam(db, device);
	}
	
	/**
	 * Uses the caller's DeviceInfo instead of the list. It goes straight to resolveIPDevice, so
	 * the isCam branch in getIPDevice(type, useMjpeg, info) is not applied here.
	 */
	public Device resolve(DeviceBean db, DeviceInfo deviceInfo) {
		if(db == null) {
			return null;
		}
		
		String deviceType = db.getType();
		if(deviceType == null) {
			return null;
		}
		
		Device device = getIPDevice(deviceType, deviceInfo);
		if(device == null) {
			device = new Device();
		}

		return resolveParam(db, device);
	}
	
	/**
	 * Shared by both DeviceBean overloads, so any field added to Device must be copied here to
	 * reach both paths.
	 */
	private Device resolveParam(DeviceBean db, Device device) {
		String deviceType = db.getType();
		
		// put the value in
		device.id		= db.getId();
		device.address	= db.getAddress();
		device.data		= db.getData();
		// Only IPDevice instances get the address split into ipAddress and port; a plain Device
		// keeps just the raw address.
		if(device instanceof IPDevice) {
			((IPDevice)device).port = db.getPort();
			// An explicit port in the bean wins. Only when it is null is the port taken from the
			// address or from the device info; otherwise ipAddress is the address without any port.
			if(((IPDevice)device).port == null) {
				// address = xx.xx.xx.xx:port
				if(device.address.contains(":")) {
					String[] tmp = device.address.split(":");
					if(tmp.length == 1) {
						((IPDevice)device).ipAddress = tmp[0];
					}
					else if(tmp.length == 2) {
						((IPDevice)device).ipAddress = tmp[0];
						((IPDevice)device).port = tmp[1];
					}
				}
				else {
					((IPDevice)device).ipAddress = device.address;
					((IPDevice)device).port = ((IPDevice)device).getDeviceInfo().controlPort;
				}
			}
			else {
				((IPDevice)device).ipAddress = device.address.split(":")[0];
			}
			
			// strip leading zeros from each octet
			if(((IPDevice)device).ipAddress != null && IPAddressValidator.validate(((IPDevice)device).ipAddress)) {
				String[] strs = ((IPDevice)device).ipAddress.split("\\.");
				((IPDevice)device).ipAddress = "";
				for(int index=0;index<strs.length;++index) {
					int i = Integer.parseInt(strs[index]);
					// Adds a dot after every octet except the last, so the rebuilt address has no
					// trailing dot.
					if(index == strs.length - 1) {
						((IPDevice)device).ipAddress += String.valueOf(i);
					}
					else {
						((IPDevice)device).ipAddress += String.valueOf(i) + ".";
					}
				}
			}
		}
		
		// These fields are copied for every device, IP-based or not.
		device.gateway	= db.getGateway();
		device.type		= deviceType;
		device.user = db.getUsername();
		device.password = db.getPassword();
		device.udn	= db.getUdn();
		
		// Overwrites both the bean's udn and any port parsed above. Example: location "living" and
		// id "5" give udn "living.5.appleTV2", and the port becomes "3689".
		if(device instanceof AppleTV2) {
			device.udn = db.getLocation() + "." + device.id + "." + "appleTV2";
			((AppleTV2)device).port = "3689";
		}
		
		device.upnpdesc = db.getUpnpdesc();
		
		return device;
	}
	
	/**
	 * 
	 * @param g GatewayBean
	 * @return Gateway bean after is resolved
	 */
	public Gateway resolve(GatewayBean g) {
		// Type matching is case-insensitive, and a null type matches nothing, since
		// equalsIgnoreCase(null) is false. Unknown types return null before any field is copied.
		if(g == null) {
			return null;
		}
		
		Gateway gateway = null;
		String type = g.getType();
		
		if("aiogateway".equalsIgnoreCase(type)) {
			gateway = new AIOGateway(httpClientFactory, loggerFactory);
		}
		else if("hmgateway".equalsIgnoreCase(type)) {
			gateway = new HomeMatic(httpClientFactory, loggerFactory);
		}
		else if("irtrans".equalsIgnoreCase(type)) {
			gateway = new IRTrans(tcpClientFactory, loggerFactory);
		}
		else if("xs1".equalsIgnoreCase(type)) {
			gateway = new XS1(httpClientFactory, loggerFactory);
		}
		else if("t10".equalsIgnoreCase(type)) {
			gateway = new T10(httpClientFactory, loggerFactory);
		}
		else if("mcontrol".equalsIgnoreCase(type)) {
			gateway = new HControl(tcpClientFactory, loggerFactory);
		}
		else if("itach".equalsIgnoreCase(type)) {
			gateway = new iTach(tcpClientFactory, loggerFactory);
		}
		else if("redeye".equalsIgnoreCase(type)) {
			gateway = new RedEye(httpClientFactory, loggerFactory);
		}
		else if("hydromander".equalsIgnoreCase(type)) {
			gateway = new HYGateway(httpClientFactory, loggerFactory);
		}
		else if("knx".equalsIgnoreCase(type)) {
			gateway = new KNXGateway(loggerFactory);
		}
		else if("veralite".equalsIgnoreCase(type)) {
			gateway = new VeraLite(httpClientFactory, loggerFactory);
		}
		else if("miele".equalsIgnoreCase(type)) {
			gateway = new Miele(httpClientFactory, loggerFactory);
		}
		else if("ips".equalsIgnoreCase(type)) {
			gateway = new IPSGateway(soapClientFactory, loggerFactory);
		}
		else if("b+b".equalsIgnoreCase(type)) {
			gateway = new BBGateway(udpClientFactory, loggerFactory);
		}
		else if("dmx4all".equalsIgnoreCase(type) || "wifiled".equalsIgnoreCase(type) || "wifiled2".equalsIgnoreCase(type)) {
			gateway = new LEDController(tcpClientFactory, udpClientFactory, loggerFactory);
		}
		else if("hue".equalsIgnoreCase(type)) {
			gateway = new PhilipsHUE(httpClientFactory, loggerFactory, ipFactory);
		}
		else if("aioserver".equalsIgnoreCase(type)) {
			gateway = new AioServer(httpClientFactory, loggerFactory);
		}
		else if("sl".equalsIgnoreCase(type)) {
			gateway = new SyncoLiving(httpClientFactory, loggerFactory);
		}
		else if("rwe".equalsIgnoreCase(type)) {
			// RWE needs the bean's version and configuration, and is built without any client
			// factory.
			gateway = new RWESmartHome(loggerFactory);
			((RWESmartHome)gateway).version			= g.getVersion();
			((RWESmartHome)gateway).configuration	= g.getConfiguration();
		}
		else if("harmony".equalsIgnoreCase(type)) {
			// The Harmony gateway additionally needs the token from the bean.
			gateway = new LogitecHarmony(httpClientFactory, tcpClientFactory, loggerFactory);
			((LogitecHarmony)gateway).token = g.getToken();
		}
		else if("dss".equalsIgnoreCase(type)) {
			gateway = new DigitalStrom(loggerFactory);
		}
		else {
			return null;
		}
		
		// These common fields are set on every gateway that matched a type above.
		gateway.id			= g.getId();
		gateway.ipAddress	= g.getIp();
		gateway.password	= g.getPassword();
		gateway.port		= g.getPort();
		gateway.type		= type;
		gateway.user		= g.getUsername();
		gateway.udn			= g.getUdn();

		// strip leading zeros from each octet
		if(gateway.ipAddress != null && IPAddressValidator.validate(gateway.ipAddress)) {
			String[] strs = gateway.ipAddress.split("\\.");
			gateway.ipAddress = "";
			for(int index=0;index<strs.length;++index) {
				int i = Integer.parseInt(strs[index]);
				if(index == strs.length - 1) {
					gateway.ipAddress += String.valueOf(i);
				}
				else {
					gateway.ipAddress += String.valueOf(i) + ".";
				}
			}
		}
		
		return gateway;
	}

	/**
	 * The id and ip are required, and isEmpty also treats the text "null" as missing. Which format
	 * is used depends on whether selectedtype and selectedversion are present.
	 */
	public Cam resolve(CamBean db) {
		if(db == null) {
			return null;
		}
		
		Cam cam = null;
		String id = db.getId();
		if(isEmpty(id)) {
			if(logger != null) {
				logger.warn("device.xml has cam device with no id");
			}
			return null;
		}
		
		String ip = db.getIp();
		if(isEmpty(ip)) {
			if(logger != null) {
				logger.warn("device.xml has cam " + id + " has no ip address");
			}
			return null;
		}
		
		String selectedType = db.getSelectedtype();
		String selectedVersion = db.getSelectedversion();
		// The old format applies only when both selected fields are null. If just one of them is
		// set, the new branch runs and rejects the bean at the check below.
		if(selectedType ==  null && selectedVersion == null) {
			String type = db.getType();
			if(isEmpty(type)) {
				if(logger != null) {
					logger.warn("device.xml[old] has cam " + id + " has no type");
				}
				return null;
			}
			
			// Only the old format defaults the port to "80"; the new format takes the bean port as
			// it is.
			String port = db.getPort();
			if(isEmpty(port))
				port = "80";
			// Old-format types map directly to camera classes; any other type is logged and
			// returns null.
			if("tfcam".equalsIgnoreCase(type)) {
				cam = new TFCam(httpClientFactory, loggerFactory);
			}
			else if("robocam".equalsIgnoreCase(type)) {
				cam = new RoboCam(httpClientFactory, loggerFactory);
			}
			else if("axis".equalsIgnoreCase(type)) {
				cam = new AxisCam(httpClientFactory, loggerFactory);
			}
			else if("edimax".equalsIgnoreCase(type)) {
				cam = new EdimaxCam(httpClientFactory, loggerFactory);
			}
			else if("VIVOTEC".equalsIgnoreCase(type)) {
				cam = new Vivotec(httpClientFactory, loggerFactory);
			}
			else if("Mjpeg".equalsIgnoreCase(type)) {
				cam = new MjpegCam(httpClientFactory, loggerFactory, mjpegClientFactory);
			}
			else {
				if(logger != null) {
					logger.warn("device.xml has cam " + id + " with unknow type " + type);
				}
				return null;
			}
			
			if(cam != null) {
				cam.id = id;
				cam.ipAddress = ip;
				cam.password = db.getPassword();
				cam.port = port;
				cam.type = type;
				cam.user = db.getUsername();
				cam.version = db.getVersion();
				
				if(cam.ipAddress != null && IPAddressValidator.validate(cam.ipAddress)
						&& cam.ipAddress.contains(".000.")) {
					cam.ipAddress = cam.ipAddress.replace(".000.", ".0.");
				}
			}
		}
		else {
			// use device info xml
			if(isEmpty(selectedType) || isEmpty(selectedVersion)) {
				if(logger != null) {
					logger.warn("device.xml has cam device xml format error");
				}
				return null;
			}

			String type = db.getType();
			if(isEmpty(type)) {
				if(logger != null) {
					logger.warn("device.xml[old] has cam " + id + " has no type");
				}
				return null;
			}
			
			String version = db.getVersion();
			if(isEmpty(version)) {
				if(logger != null) {
					logger.warn("device.xml[new] has cam " + id + " has no version");
				}
				return null;
			}
			
			// Boolean.valueOf is true only for "true" in any case, so a null or other value
			// selects the non-MJPEG camera.
			String mjpeg = db.getUseMJPEG();
			
			// Looks up the catalogue entry by type, then narrows it to the bean's version; either
			// lookup failing gives null.
			Device device = getIPDevice(type, version, Boolean.valueOf(mjpeg).booleanValue());
			
            // Foscam FI8904 replaces whatever the lookup built. It inherits that device's
            // DeviceInfo only when the lookup succeeded.
            if (selectedType != null && selectedType.equalsIgnoreCase("foscam") && selectedVersion != null&& selectedVersion.equalsIgnoreCase("FI8904"))
            {
                IPDevice foscamFI8904 = new FoscamFI8904(httpClientFactory, loggerFactory);
                if (device != null)
                {
                	foscamFI8904.setDeviceInfo(((IPDevice)device).getDeviceInfo());
                }
                
                device = foscamFI8904;
            }
			
			// Anything that is not an IPCam, including a failed lookup, is logged and rejected.
			if(device != null && device instanceof IPCam) {
				cam = (Cam)device;
			}
			else {
				if(logger != null) {
					logger.warn("get cam instance from deviceinfo.xml failed");
				}
				return null;
			}
			
			cam.id = id;
			cam.ipAddress = ip;
			cam.password = db.getPassword();
			// No default port here, so a missing bean port stays null.
			cam.port = db.getPort();
			cam.type = type;
			cam.user = db.getUsername();
			cam.version = version;
			
			if(cam.ipAddress != null && IPAddressValidator.validate(cam.ipAddress)
					&& cam.ipAddress.contains(".000.")) {
				cam.ipAddress = cam.ipAddress.replace(".000.", ".0.");
			}
		}
		
		return cam;
	}

	/**
	 * Variant for a caller-supplied DeviceInfo. It skips the selectedtype/selectedversion handling
	 * and the Foscam override, but keeps the id, ip, type and version checks.
	 */
	public Cam resolve(CamBean db, DeviceInfo deviceInfo) {
		if(db == null) {
			return null;
		}
		
		Cam cam = null;
		String id = db.getId();		
		if(isEmpty(id)) {
			if(logger != null) {
				logger.warn("device.xml has cam device with no id");
			}
			return null;
		}
		
		String ip = db.getIp();
		if(isEmpty(ip)) {
			if(logger != null) {
				logger.warn("device.xml has cam " + id + " has no ip address");
			}
			return null;
		}
		
		String type = db.getType();
		if(isEmpty(type)) {
			if(logger != null) {
				logger.warn("device.xml[old] has cam " + id + " has no type");
			}
			return null;
		}
		
		String version = db.getVersion();
		if(isEmpty(version)) {
			if(logger != null) {
				logger.warn("device.xml[new] has cam " + id + " has no version");
			}
			return null;
		}
		
		String mjpeg = db.getUseMJPEG();
		
		// The caller's info must have isCam set for a camera instance to come back; otherwise
		// resolveIPDevice builds a non-camera device, which the check below rejects.
		Device device = getIPDevice(type, Boolean.valueOf(mjpeg).booleanValue(), deviceInfo);
		if(device != null && device instanceof IPCam) {
			cam = (Cam)device;
		}
		else {
			if(logger != null) {
				logger.warn("get cam instance from deviceinfo.xml failed");
			}
			return null;
		}
		
		cam.id = id;
		cam.ipAddress = ip;
		cam.password = db.getPassword();
		cam.port = db.getPort();
		cam.type = type;
		cam.user = db.getUsername();
		cam.version = version;
		
		if(cam.ipAddress != null && IPAddressValidator.validate(cam.ipAddress)
				&& cam.ipAddress.contains(".000.")) {
			cam.ipAddress = cam.ipAddress.replace(".000.", ".0.");
		}
		
		return cam;
	}

	/**
	 * System variables always become a plain Device, with no address parsing and no credentials
	 * copied.
	 */
	public Device resolve(SysvarBean db) {
		if(db == null) {
			return null;
		}
		
		String deviceType = db.getType();
		if(deviceType == null) {
			return null;
		}
		
		Device device = new Device();
		
		// put the value in
		device.id		= db.getId();
		device.address	= db.getAddress();
		device.data		= db.getData();
		device.gateway	= db.getGateway();
		device.type		= deviceType;
		
		return device;
	}
	
	/**
	 * Looks up the info by type in the list; a null list or a missing entry gives null, which
	 * resolve turns into a plain Device.
	 */
	private IPDevice getIPDevice(String deviceType) {
		DeviceInfo deviceInfo = null;
		
		if(deviceInfoList != null)
			deviceInfo = deviceInfoList.getDeviceInfo(deviceType);
		
		if(deviceInfo == null) {
			return null;
		}
		
		return getIPDevice(deviceType, deviceInfo);
	}
	
	private IPDevice getIPDevice(String type, DeviceInfo deviceInfo) {
		return resolveIPDevice(type, deviceInfo);
	}
	
	/**
	 * DeviceInfo.getVersion selects the versioned entry. A null result makes the next call return
	 * null as well.
	 */
	private IPDevice getIPDevice(String type, String version, boolean useMjpeg) {
		DeviceInfo deviceInfo = deviceInfoList.getDeviceInfo(type);
		if(deviceInfo != null) {
			deviceInfo = deviceInfo.getVersion(version);
			return getIPDevice(type, useMjpeg, deviceInfo);
		}
		
		return null;
	}
	
	/**
	 * Camera info yields MjpegCam when MJPEG is requested, KonineCam for type "konine", and IPCam
	 * otherwise. Non-camera info goes to resolveIPDevice, and null info returns null.
	 */
	private IPDevice getIPDevice(String type, boolean useMjpeg, DeviceInfo deviceInfo) {
		IPDevice device = null;
		
		if(deviceInfo != null) {
			if(deviceInfo.isCam) {
				if(useMjpeg) {
					device = new MjpegCam(httpClientFactory, loggerFactory, mjpegClientFactory);
				}
				else {
					if(type.equalsIgnoreCase("konine"))
						device = new KonineCam(httpClientFactory, loggerFactory);
					else
						device = new IPCam(httpClientFactory, loggerFactory);
				}
				
				device.setDeviceInfo(deviceInfo);
			}
			else {
				device = resolveIPDevice(type, deviceInfo);
			}
		}
		
		return device;
	}
	
	/**
	 * Known type names are checked first. If none matches, the class is chosen from the info:
	 * irccControlUrl gives SonyBD. Otherwise, when srcrControlUrl is null, it tries POST data,
	 * then a control URL, then a TCP type, then a UDP type. When srcrControlUrl is set and
	 * irccControlUrl is not, the result is null without a warning.
	 */
	private IPDevice resolveIPDevice(String type, DeviceInfo deviceInfo) {
		IPDevice device = null;
		
		if(deviceInfo == null) {
			return null;
		}
		
		if("appletv2".equalsIgnoreCase(type)) {
			device = new AppleTV2(loggerFactory);
			device.setDeviceInfo(deviceInfo);
		}
		else if("lg_tv".equalsIgnoreCase(type)) {
			device = new LGTV(httpClientFactory, udpClientFactory, loggerFactory);
			device.setDeviceInfo(deviceInfo);
		}
		else if("lgtv2012".equalsIgnoreCase(type)) {
			device = new LGTV2012(httpClientFactory, udpClientFactory, loggerFactory);
			device.setDeviceInfo(deviceInfo);
		}
		else if("lg_av".equalsIgnoreCase(type)) {
			device = new LGAV(tcpClientFactory, loggerFactory);
			device.setDeviceInfo(deviceInfo);
		}
		
		else if ("samsung_tv".equalsIgnoreCase(type) || "samsung_bdp".equalsIgnoreCase(type))
        {
            // Both Samsung types get the same fixed model string, together with the resolver's MAC
            // address.
            device = new SamsungDevice2(tcpClientFactory, loggerFactory, "UE46C6700", macAddress);
            device.setDeviceInfo(deviceInfo);
        }
        
		else if("panasonic_tv".equalsIgnoreCase(type)) {
			device = new PanasonicTV(soapClientFactory, loggerFactory);
			device.setDeviceInfo(deviceInfo);
		}
		else if("philips_tv".equalsIgnoreCase(type)) {
			device = new PhilipsTV(dfbClientFactory, loggerFactory);
			device.setDeviceInfo(deviceInfo);
		}
		else if("philips_tv2k11".equalsIgnoreCase(type)) {
			device = new PhilipsTVNew(dfbClientFactory, httpClientFactory, loggerFactory);
			device.setDeviceInfo(deviceInfo);
		}
		else if("panasonic_bdp".equalsIgnoreCase(type)) {
			device = new PanasonicBlueRayPlayer(httpClientFactory, loggerFactory);
			device.setDeviceInfo(deviceInfo);
		}
		else if("toshiba_tv".equalsIgnoreCase(type)) {
			device = new ToshibaTV(httpClientFactory, loggerFactory);
			device.setDeviceInfo(deviceInfo);
		}
		else if("MCE".equalsIgnoreCase(type))
		{
			if(device == null) {
				device = new Windows7MCE(tcpClientFactory, loggerFactory);
			}
			device.setDeviceInfo(deviceInfo);
		}
		else {
			if(deviceInfo.irccControlUrl != null) {
				// sony bd player
				device = new SonyBD(soapClientFactory, loggerFactory, macAddress);
				device.setDeviceInfo(deviceInfo);
			}
			else if (deviceInfo.srcrControlUrl == null) {
				// POST data takes precedence over a control URL when the info has both.
				if(deviceInfo.controlPostdata != null) {
					device = new HttpPostDevice(httpClientFactory, loggerFactory);
					device.setDeviceInfo(deviceInfo);
				}
				else if(deviceInfo.controlUrl != null) {
					device = new HttpGetDevice(httpClientFactory, loggerFactory);
					if("toshiba_tv".equalsIgnoreCase(type)) {
						device.authType = 2;
					}
					device.setDeviceInfo(deviceInfo);
				}
				else if(deviceInfo.tcpType != null && !deviceInfo.tcpType.equalsIgnoreCase("")) {
					// The TCP subclass is chosen by tcpType "onkyo" first, then by the info id
					// "AV7005", with a generic TcpDevice as the fallback.
					if(deviceInfo.tcpType.equalsIgnoreCase("onkyo")) {
						device = new Onkyo(tcpClientFactory, loggerFactory);
					}
					else if((deviceInfo.id != null && deviceInfo.id.equalsIgnoreCase("AV7005"))) {
						device = new Marantz(tcpClientFactory, loggerFactory);
					}
					else {
						device = new TcpDevice(tcpClientFactory, loggerFactory);
					}
					device.setDeviceInfo(deviceInfo);
				}
				else if(deviceInfo.udpType != null && !deviceInfo.udpType.equalsIgnoreCase("")) {
					device = new UdpDevice(udpClientFactory, loggerFactory);
					device.setDeviceInfo(deviceInfo);
				}
				else {
					// This branch returns null, so resolve(DeviceBean) falls back to a plain
					// Device.
					if(logger != null) {
						logger.warn("deviceinfo.xml file format error. The id is " + deviceInfo.id);
					}
				}
			}
		}
		
		return device;
	}
	
	/**
	 * Case-insensitive, so null, "", "null" and "NULL" all count as empty; whitespace-only text
	 * does not.
	 */
	private boolean isEmpty(String str) {
		if(str == null || str.equalsIgnoreCase("") || str.equalsIgnoreCase("null")) {
			return true;
		}
		
		return false;
	}
}
