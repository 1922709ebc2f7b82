/*
 * Exercises IFDeviceResolverImpl, which turns configuration beans for devices, gateways, cams and
 * sysvars into driver objects. A device driver is chosen first by its type key and, when no key
 * matches, by which connection fields its DeviceInfo sets. Gateways are chosen by type. Cams are
 * chosen by type, or through catalogue entries marked as cams together with the bean's selected
 * type and version. setDeviceInfoList changes what later resolve calls without a DeviceInfo find.
 */
package com.jalsavik.aiocore.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.bean.CamBean;
import com.jalsavik.aiocore.bean.DeviceBean;
import com.jalsavik.aiocore.bean.GatewayBean;
import com.jalsavik.aiocore.bean.SysvarBean;
import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.device.ipdevice.gateways.AIOGateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.DigitalStrom;
import com.jalsavik.aiocore.device.ipdevice.gateways.Gateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.IRTrans;
import com.jalsavik.aiocore.device.ipdevice.gateways.led.LEDController;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.HttpGetDevice;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.HttpPostDevice;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.ToshibaTV;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.AxisCam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.Cam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.FoscamFI8904;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.IPCam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.KonineCam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.MjpegCam;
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
import com.jalsavik.aiocore.device.ipdevice.urldevice.PanasonicTV;
import com.jalsavik.aiocore.device.ipdevice.urldevice.PhilipsTVNew;
import com.jalsavik.aiocore.device.ipdevice.urldevice.SonyBD;
import com.jalsavik.aiocore.transmission.dfb.DFBClientFactoryImpl;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;
import com.jalsavik.aiocore.transmission.mjpeg.MjpegClientFactoryImpl;
import com.jalsavik.aiocore.transmission.soap.SoapClientFactoryImpl;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactoryImpl;
import com.jalsavik.aiocore.transmission.udp.UdpClientFactoryImpl;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IFDeviceResolverImplTest {

	/**
	 * JUnit builds a new test instance for each test, so each test gets its own resolver and the
	 * setDeviceInfoList calls below do not carry over between tests.
	 */
	private final IFDeviceResolverImpl resolver = new IFDeviceResolverImpl(null, new HttpClientFactoryImpl(),
			new TcpClientFactoryImpl(), new UdpClientFactoryImpl(), new SoapClientFactoryImpl(), new DFBClientFactoryImpl(),
			new MjpegClientFactoryImpl(), null, "00-11-22-33-44-55");

	/**
	 * Gives only an id and controlPort 9000, the port a driver takes when the address carries
	 * none.
	 */
	private static DeviceInfo info(String id) {
		DeviceInfo info = new DeviceInfo();
		info.id = id;
		info.controlPort = "9000";
		return info;
	}

	/**
	 * The bean always has id "tv" and location "living". With an info, resolve(bean, info) is
	 * used; otherwise resolve(bean) looks the bean's type up in the resolver's DeviceInfoList.
	 */
	private Device device(String type, String address, DeviceInfo info) {
		DeviceBean bean = new DeviceBean();
		bean.setType(type);
		bean.setId("tv");
		bean.setAddress(address);
		bean.setLocation("living");
		return info == null ? resolver.resolve(bean) : resolver.resolve(bean, info);
	}

	@Test
	public void picksTheDriverByTypeOrElseByTheDeviceInfo() {
		Map<String, Class<?>> byType = new HashMap<>();
		byType.put("appletv2", AppleTV2.class);
		byType.put("lg_tv", LGTV.class);
		byType.put("lg_av", LGAV.class);
		byType.put("samsung_tv", SamsungDevice2.class);
		byType.put("panasonic_tv", PanasonicTV.class);
		byType.put("philips_tv2k11", PhilipsTVNew.class);
		byType.put("panasonic_bdp", PanasonicBlueRayPlayer.class);
		byType.put("toshiba_tv", ToshibaTV.class);
		byType.put("mce", Windows7MCE.class);
		// A known type key wins, even though this DeviceInfo sets no connection fields at all.
		for (Map.Entry<String, Class<?>> entry : byType.entrySet())
			assertEquals(entry.getKey(), entry.getValue(), device(entry.getKey(), "127.0.0.1", info("x")).getClass());

		// From here a single DeviceInfo is changed step by step. Each assertion shows which field
		// now decides the driver for the unknown type "amp".
		DeviceInfo info = info("x");
		info.tcpType = "text";
		assertEquals(TcpDevice.class, device("amp", "127.0.0.1", info).getClass());
		// With the same text TCP type, the id "AV7005" selects its own TCP driver. A tcpType of
		// "onkyo" then outranks that id.
		info.id = "AV7005";
		assertEquals(Marantz.class, device("amp", "127.0.0.1", info).getClass());
		info.tcpType = "onkyo";
		assertEquals(Onkyo.class, device("amp", "127.0.0.1", info).getClass());
		// Clearing tcpType lets the UDP type decide. A control URL then outranks UDP while udpType
		// is still set, post data turns GET into POST, and an IRCC control URL outranks all of
		// these.
		info.udpType = "text";
		info.tcpType = null;
		assertEquals(UdpDevice.class, device("amp", "127.0.0.1", info).getClass());
		info.controlUrl = "/key?%@";
		assertEquals(HttpGetDevice.class, device("amp", "127.0.0.1", info).getClass());
		info.controlPostdata = "key=%@";
		assertEquals(HttpPostDevice.class, device("amp", "127.0.0.1", info).getClass());
		info.irccControlUrl = "/ircc";
		assertEquals(SonyBD.class, device("amp", "127.0.0.1", info).getClass());
		// With no matching type and no connection fields, the resolver falls back to a plain
		// Device rather than null.
		assertEquals(Device.class, device("amp", "127.0.0.1", info("x")).getClass());

		// Once a list is set, resolve(bean) finds the entry under the bean's type and hands that
		// same instance to the driver. A type missing from the list again gives a plain Device.
		Map<String, DeviceInfo> list = new HashMap<>();
		list.put("amp", info);
		resolver.setDeviceInfoList(new DeviceInfoList(list));
		assertSame(info, ((IPDevice) device("amp", "127.0.0.1", null)).getDeviceInfo());
		assertEquals(Device.class, device("radio", "127.0.0.1", null).getClass());
	}

	@Test
	public void splitsTheAddressAndStripsLeadingZeros() {
		// Leading zeros are dropped from each octet, and the part after the colon becomes the
		// port.
		IPDevice withPort = (IPDevice) device("lg_tv", "127.000.000.001:8080", info("x"));
		assertEquals("127.0.0.1", withPort.ipAddress);
		assertEquals("8080", withPort.port);
		IPDevice withoutPort = (IPDevice) device("lg_tv", "127.0.0.1", info("x"));
		// When the address has no port, the DeviceInfo's controlPort of 9000 is used.
		assertEquals("9000", withoutPort.port);
		AppleTV2 appleTV = (AppleTV2) device("appletv2", "127.0.0.1:80", info("x"));
		// This driver ignores port 80 from the address and uses 3689. Its udn joins the location,
		// the id and a fixed suffix.
		assertEquals("3689", appleTV.port);
		assertEquals("living.tv.appleTV2", appleTV.udn);

		DeviceBean bean = new DeviceBean();
		bean.setType("lg_tv");
		bean.setAddress("127.000.000.001:80");
		// A port set on the bean outranks the one in the address: the address says 80, the bean
		// says 8080, and 8080 is used.
		bean.setPort("8080");
		IPDevice withBeanPort = (IPDevice) resolver.resolve(bean, info("x"));
		assertEquals("127.0.0.1", withBeanPort.ipAddress);
		assertEquals("8080", withBeanPort.port);
	}

	@Test
	public void buildsEachGatewayType() {
		// One bean is reused and only its type changes on each pass. Each gateway keeps that type
		// string and the address with its zeros stripped.
		GatewayBean bean = new GatewayBean();
		bean.setIp("127.000.000.001");
		bean.setPort("80");
		Map<String, Class<?>> byType = new HashMap<>();
		byType.put("aiogateway", AIOGateway.class);
		byType.put("irtrans", IRTrans.class);
		byType.put("dss", DigitalStrom.class);
		byType.put("wifiled", LEDController.class);
		for (Map.Entry<String, Class<?>> entry : byType.entrySet()) {
			bean.setType(entry.getKey());
			Gateway gateway = resolver.resolve(bean);
			assertEquals(entry.getValue(), gateway.getClass());
			assertEquals("127.0.0.1", gateway.ipAddress);
			assertEquals(entry.getKey(), gateway.type);
		}
		// An unknown gateway type gives null, unlike devices, which fall back to a plain Device.
		bean.setType("toaster");
		assertNull(resolver.resolve(bean));
	}

	@Test
	public void buildsCamsFromTheTypeOrFromTheDeviceInfo() {
		CamBean bean = new CamBean();
		bean.setId("door");
		// A cam without a port gets 80, and its IP has its zeros stripped as for devices.
		bean.setIp("127.000.0.1");
		bean.setType("axis");
		Cam axis = resolver.resolve(bean);
		assertEquals(AxisCam.class, axis.getClass());
		assertEquals("80", axis.port);
		assertEquals("127.0.0.1", axis.ipAddress);
		bean.setType("vivotec");
		assertEquals(Vivotec.class, resolver.resolve(bean).getClass());
		bean.setType("toaster");
		assertNull(resolver.resolve(bean));

		// The same cam DeviceInfo is registered under two keys. "tv" is registered too but is not
		// marked as a cam.
		DeviceInfo cam = info("ipcam");
		cam.isCam = true;
		cam.putVersion("v1").isCam = true;
		Map<String, DeviceInfo> list = new HashMap<>();
		list.put("ipcam", cam);
		list.put("konine", cam);
		list.put("tv", info("tv"));
		resolver.setDeviceInfoList(new DeviceInfoList(list));
		// For a catalogue cam, selected type "generic" with version v1 gives the plain IP cam
		// driver. Setting useMJPEG to "true" switches to the MJPEG driver, and the "konine" key
		// maps to its own driver.
		bean.setType("ipcam");
		bean.setSelectedtype("generic");
		bean.setSelectedversion("v1");
		bean.setVersion("v1");
		assertEquals(IPCam.class, resolver.resolve(bean).getClass());
		bean.setUseMJPEG("true");
		assertEquals(MjpegCam.class, resolver.resolve(bean).getClass());
		bean.setUseMJPEG(null);
		bean.setType("konine");
		assertEquals(KonineCam.class, resolver.resolve(bean).getClass());
		// Selected type and version together pick a model-specific driver, even under the "konine"
		// key.
		bean.setSelectedtype("foscam");
		bean.setSelectedversion("FI8904");
		assertEquals(FoscamFI8904.class, resolver.resolve(bean).getClass());
		bean.setSelectedtype("generic");
		// A catalogue entry that is not marked as a cam gives null.
		bean.setType("tv");
		assertNull(resolver.resolve(bean));
	}

	@Test
	public void aSysvarIsAPlainDeviceBehindItsGateway() {
		SysvarBean bean = new SysvarBean();
		bean.setType("INT");
		bean.setId("temperature");
		bean.setGateway("home");
		// A sysvar resolves to a plain Device that reports itself as sitting behind a gateway,
		// because the bean names one.
		Device sysvar = resolver.resolve(bean);
		assertEquals(Device.class, sysvar.getClass());
		assertTrue(sysvar.isGateway());
	}
}
