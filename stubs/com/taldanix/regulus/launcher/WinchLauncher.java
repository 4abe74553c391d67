// Stand-in for the host program: a short launcher that does the host's part for the winch plug-in. It
// creates the host's services, the expansion port "T1" and the simulated winch installation, injects
// the @Dependency fields, drives the lifecycle, serves the two servlets from an embedded Jetty and
// reads console commands from standard input. With the web server it also serves the weather stand-in and
// points the winch's weatherServiceUrl setting at it.
// Settings (system properties): winch.http.port (8080), winch.latitude (36.8), winch.longitude (-121.8).
package com.taldanix.regulus.launcher;

import com.taldanix.regulus.MapToJSON;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.SimulatedWinchInstallation;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.services.ExpansionPortSwitchMatrixService;
import com.taldanix.regulus.services.InWaterMonitor;
import com.taldanix.regulus.services.LocationService;
import com.taldanix.regulus.services.Service;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.regulus.services.VehicleAlarmReporter;
import com.taldanix.util.Dependency;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;
import com.taldanix.winch.services.WinchDevice;
import com.taldanix.winch.services.WinchMonitor;
import com.taldanix.winch.web.WinchResourcesServlet;
import com.taldanix.winch.web.WinchServlet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import javax.servlet.Servlet;
import javax.servlet.annotation.WebServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WinchLauncher {
	/** The expansion port that powers the winch's AMPS bus. */
	public static class ExpansionPort extends Device {
		@Override
		public void postPowerOnAction() {
			getActualPowerProperty().set(PowerState.ON);
		}
	}

	public final ScheduledExecutorService executor = Executors.newScheduledThreadPool(8);
	public final AMPSManager ampsManager = new AMPSManager();
	public final SimulatedWinchInstallation installation = new SimulatedWinchInstallation(ampsManager);
	public final DeviceManager deviceManager = new DeviceManager();
	public final InWaterMonitor inWaterMonitor = new InWaterMonitor();
	public final WinchMonitor monitor = new WinchMonitor();
	public final WinchDevice winch = new WinchDevice();
	private final List<Object> services = new ArrayList<>(Arrays.asList(executor, ampsManager, deviceManager,
			inWaterMonitor, monitor, new TimeService(), new VehicleAlarmReporter(), new ExpansionPortSwitchMatrixService(),
			new LocationService(Double.parseDouble(System.getProperty("winch.latitude", "36.8")),
					Double.parseDouble(System.getProperty("winch.longitude", "-121.8")))));
	private Server web;

	/** Starts the monitor and the winch as the host does, then the web server on the given port (none if negative). */
	public WinchLauncher start(int httpPort) throws Exception {
		ExpansionPort t1 = new ExpansionPort();
		t1.setName("T1");
		t1.getActualPowerProperty().addListener((oo, was, now) -> installation.setBusPowered(now == Device.PowerState.ON));
		deviceManager.addDevice("T1", t1);
		for (Service s : new Service[] { monitor, winch }) {
			inject(s);
			s.setContext(this);
			s.init();
			s.setState(ServiceState.Running);
			s.setState(s.start());
		}
		winch.setName("Winch_winch");
		deviceManager.addDevice("Winch_winch", winch);
		if (httpPort >= 0) {
			ServletContextHandler handler = new ServletContextHandler();
			for (Servlet servlet : new Servlet[] { new WinchServlet(), new WinchResourcesServlet(), new WeatherServlet() }) {
				inject(servlet);
				for (String pattern : servlet.getClass().getAnnotation(WebServlet.class).urlPatterns())
					handler.addServlet(new ServletHolder(servlet), pattern);
			}
			web = new Server(httpPort);
			web.setHandler(handler);
			web.start();
			setting("weatherServiceUrl").set("http://localhost:" + httpPort + "/data/2.5/weather");
		}
		return this;
	}

	/** Sets every @Dependency field to the service of its type. */
	private void inject(Object target) throws IllegalAccessException {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.isAnnotationPresent(Dependency.class)) {
					f.setAccessible(true);
					for (Object s : services)
						if (f.getType().isInstance(s))
							f.set(target, s);
				}
	}

	public void stop() throws Exception {
		winch.close();
		winch.undeploy();
		monitor.close();
		monitor.undeploy();
		if (web != null)
			web.stop();
		executor.shutdownNow();
	}

	/** One console line: a setting, a simulation switch or a public method of the winch; the answer to print. */
	public String execute(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		if (words[0].isEmpty())
			return "";
		switch (words[0]) {
		case "get":
			return words[1] + " = " + setting(words[1]);
		case "set":
			ObservableObject<?> setting = setting(words[1]);
			return words[1] + " = " + setting.set(parse(setting.get().getClass(), words[2]));
		case "inwater":
			inWaterMonitor.setInWater(Boolean.parseBoolean(words[1]));
			return "in water: " + inWaterMonitor.isInWater();
		case "leak":
			return installation.setLeak(words[1].equals("sinker"), Boolean.parseBoolean(words[2]));
		case "groundfault":
			return installation.setGroundFault(words[1].equals("sinker"), Boolean.parseBoolean(words[2]));
		default:
			return call(words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	private ObservableObject<?> setting(String name) {
		ObservableObject<?> setting = winch.getSettings().get(name);
		if (setting == null)
			throw new IllegalArgumentException("No setting " + name + "; settings: " + winch.getSettings().keySet());
		return setting;
	}

	private String call(String name, String[] args) throws Exception {
		for (Method m : WinchDevice.class.getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++)
					values[i] = parse(m.getParameterTypes()[i], args[i]);
				try {
					Object result = m.invoke(winch, values);
					if (result instanceof Map)
						return MapToJSON.mapToJSON((Map<String, ?>) result);
					return result instanceof double[] ? Arrays.toString((double[]) result) : String.valueOf(result);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		throw new IllegalArgumentException("No command or winch method " + name + " taking " + args.length + " arguments");
	}

	private static Object parse(Class<?> type, String text) {
		if (type == int.class || type == Integer.class)
			return Integer.decode(text);
		if (type == double.class || type == Double.class)
			return Double.valueOf(text);
		if (type == float.class || type == Float.class)
			return Float.valueOf(text);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(text);
		if (type == TimeInterval.class)
			return new TimeInterval(text);
		return text;
	}

	public static void main(String[] args) throws Exception {
		WinchLauncher launcher = new WinchLauncher().start(Integer.getInteger("winch.http.port", 8080));
		System.out.println("Winch plug-in started; type a command (quit to exit).");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			try {
				System.out.println("> " + launcher.execute(line));
			} catch (Exception e) {
				System.out.println("! " + e);
			}
		}
		launcher.stop();
		System.exit(0);
	}
}
