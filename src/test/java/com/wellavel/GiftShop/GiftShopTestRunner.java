package com.wellavel.GiftShop;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app in Robolectric with httpclient 4.5's org.apache.http classes instead of the old
 * ones in android-all, and with the stubs/ replacement server started once for the JVM.
 */
public class GiftShopTestRunner extends RobolectricTestRunner {
	public GiftShopTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		stubs.ReplacementServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.build();
	}
}
