/*
 * Wires the library together in one main method. DEVICE_INFO is parsed into device descriptions
 * for the resolver, and a DeviceBean aimed at a loopback HTTP route is resolved into a Device. An
 * anonymous DeviceProvider returns that Device for location "living" and device "tv". The handler
 * gets an executor whose executeSendCommand runs the task's Device.sendCommand on one worker
 * thread and passes the resulting event to the printing callback. main drains that thread before
 * stopping the route, so the request is made while the TV still answers.
 */
package example;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.bean.DeviceBean;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.device.IFDeviceInfoResolverImpl;
import com.jalsavik.aiocore.device.IFDeviceResolverImpl;
import com.jalsavik.aiocore.device.ipdevice.gateways.Gateway;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.HttpDevice;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.Cam;
import com.jalsavik.aiocore.handler.BasicCommandHandler;
import com.jalsavik.aiocore.handler.GetStatesTask;
import com.jalsavik.aiocore.handler.SendCommandTask;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.dfb.DFBClientFactoryImpl;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;
import com.jalsavik.aiocore.transmission.mjpeg.MjpegClientFactoryImpl;
import com.jalsavik.aiocore.transmission.soap.SoapClientFactoryImpl;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactoryImpl;
import com.jalsavik.aiocore.transmission.udp.UdpClientFactoryImpl;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.HttpStandIn;

/**
 * How a program uses the library: it reads the device descriptions, builds a configured TV
 * through the resolver and switches it on through the command handler, handing in its own logger,
 * device list, code list and executor. The TV is an HTTP stand-in on loopback.
 */
public class LibraryExample {

	/**
	 * One device with id "tv" and a single key, "on", whose code is KEY_POWER; the command sent
	 * below ends in that key id.
	 */
	static final String DEVICE_INFO = "<deviceinfo><device id=\"tv\" controlurl=\"/remote?key=%@\"><key id=\"on\" code=\"KEY_POWER\"/></device></deviceinfo>";

	public static void main(String[] args) throws Exception {
		// Prints each request with its Authorization header, so the run shows what the bean's
		// admin/secret credentials turned into, and answers 200 "ok".
		HttpStandIn tv = new HttpStandIn("127.0.0.1", 0).route("/", request -> {
			System.out.println("TV got " + request + " " + request.header("Authorization"));
			return new HttpStandIn.Reply(200, "ok");
		});

		// Ignores the logger type and names each logger after the class it was asked for.
		LoggerFactory loggerFactory = (type, clazz) -> new ConsoleLogger(clazz.getSimpleName());
		IFDeviceResolverImpl resolver = new IFDeviceResolverImpl(loggerFactory, new HttpClientFactoryImpl(), new TcpClientFactoryImpl(),
				new UdpClientFactoryImpl(), new SoapClientFactoryImpl(), new DFBClientFactoryImpl(), new MjpegClientFactoryImpl(), null, "00-00-00-00-00-00");
		resolver.setDeviceInfoList(new IFDeviceInfoResolverImpl().resolve(new ByteArrayInputStream(DEVICE_INFO.getBytes("UTF-8"))));

		DeviceBean bean = new DeviceBean();
		bean.setType("tv");
		bean.setId("tv");
		// Host and port go together in address, using whatever port the route reports; the bean's
		// port field stays unset.
		bean.setAddress("127.0.0.1:" + tv.port());
		bean.setUsername("admin");
		bean.setPassword("secret");
		Device livingTv = resolver.resolve(bean);

		// A single thread runs queued sends one at a time, off the main thread.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		BasicCommandHandler handler = new BasicCommandHandler(new BasicCommandHandler.DeviceProvider() {
			public Cam getCam(String camId) {
				return null;
			}

			public Device getDevice(String location, String device) {
				// Only the pair "living"/"tv" yields the TV; any other location or device gives
				// null, as do the cam, gateway and HTTP-device lookups.
				return "living".equals(location) && "tv".equals(device) ? livingTv : null;
			}

			public Gateway getGateway(String gatewayName) {
				return null;
			}

			public HttpDevice getHttpDevice() {
				return null;
			}
		}, new BasicCommandHandler.CommandCodeProvider() {
			public String getCode(String data, String function) {
				// Every code and RGB-program lookup returns null.
				return null;
			}

			public String getRGBProgram(String function) {
				return null;
			}
		}, new BasicCommandHandler.BasicCommandExecutor() {
			public void executeSendCommand(SendCommandTask task) {
				// The device's result event reaches the callback from the worker thread, not from
				// main.
				pool.execute(() -> task.getCommandCallback().onFinishExecuteCommand(task.getDevice().sendCommand(task.getCommand())));
			}

			public void executeGetStates(GetStatesTask task) {
			}
		});

		// Prints e.g. "… through <device class>: done", or "failed" with the event's error; the
		// third argument is null.
		handler.sendCommand(new Command("living.tv.on", false), result -> System.out.println(
				result.command + " through " + result.getSource().getClass().getSimpleName() + ": " + (result.success ? "done" : "failed " + result.error)), null);
		// Waits up to 10 seconds for the queued send before tv.stop(); stopping first would leave
		// the request nothing to reach.
		pool.shutdown();
		pool.awaitTermination(10, TimeUnit.SECONDS);
		tv.stop();
	}

	/** Prints each message with its level and source. */
	static class ConsoleLogger implements Logger {
		/**
		 * The simple class name given by the logger factory.
		 */
		private final String name;

		ConsoleLogger(String name) {
			this.name = name;
		}

		/**
		 * Formats "LEVEL name: msg", adding the throwable's toString when one is given; e.g.
		 * warn("late", e) prints "WARN Foo: late " followed by e's text.
		 */
		private void log(String level, String msg, Throwable throwable) {
			System.out.println(level + " " + name + ": " + msg + (throwable == null ? "" : " " + throwable));
		}

		public void trace(String msg) { log("TRACE", msg, null); }
		public void trace(String msg, Throwable throwable) { log("TRACE", msg, throwable); }
		public void info(String msg) { log("INFO", msg, null); }
		public void info(String msg, Throwable throwable) { log("INFO", msg, throwable); }
		public void debug(String msg) { log("DEBUG", msg, null); }
		public void debug(String msg, Throwable throwable) { log("DEBUG", msg, throwable); }
		public void warn(String msg) { log("WARN", msg, null); }
		public void warn(String msg, Throwable throwable) { log("WARN", msg, throwable); }
		public void error(String msg) { log("ERROR", msg, null); }
		public void error(String msg, Throwable throwable) { log("ERROR", msg, throwable); }
	}
}
