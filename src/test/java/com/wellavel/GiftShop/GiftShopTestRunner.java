/*
 * Extends Robolectric's runner in two ways. Each runner construction first makes sure the local
 * stubs server process is up, started at most once per JVM and destroyed by a shutdown hook. The
 * sandbox also takes org.apache.http classes from the test classpath.
 */
package com.wellavel.GiftShop;

import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app in Robolectric with httpclient 4.5's org.apache.http classes instead of the old
 * ones in android-all, and with the stubs/ replacement server started once for the JVM.
 */
public class GiftShopTestRunner extends RobolectricTestRunner {
	/**
	 * Static, so later runner instances see that the server was already started.
	 */
	private static Process _server;

	public GiftShopTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		startServer();
	}

	/**
	 * Starts the server in a JVM of its own (Robolectric's security provider would break its TLS
	 * in this one), once, unless one already answers on port 443.
	 */
	private static synchronized void startServer() {
		if (_server != null || answers())
			return;
		try {
			// Uses the same java binary and class path as this JVM, so the server class and its
			// dependencies are found.
			List<String> command = new ArrayList<>(Arrays.asList(
					Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path")));
			// Passes the keystore and data locations on from this JVM's system properties.
			for (String key : new String[] {"stubs.keystore", "stubs.data"})
				command.add("-D" + key + "=" + System.getProperty(key));
			command.add("stubs.ReplacementServer");
			_server = new ProcessBuilder(command).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(_server::destroy));
			// Polls for up to 300 × 100 ms, about 30 seconds; a server that still doesn't answer
			// raises no error here.
			for (int i = 0; i < 300 && !answers(); i++)
				Thread.sleep(100);
		} catch (Exception ex) {
			throw new RuntimeException("stubs server did not start", ex);
		}
	}

	/**
	 * True when anything accepts a TCP connection on local port 443; any failure counts as false.
	 */
	private static boolean answers() {
		try (Socket socket = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage keeps Robolectric's class loader from loading org.apache.http
		// itself, so the test classpath's classes are used.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.build();
	}
}
