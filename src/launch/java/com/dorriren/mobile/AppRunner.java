/*
 * A Robolectric test runner that calls StandIns.start() once, when the runner is built for a test
 * class and before any of its tests runs.
 */
package com.dorriren.mobile;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.StandIns;

/**
 * Robolectric, with the stand-ins of stubs/ started once outside the Android sandbox, before it
 * puts its own security provider in place.
 */
public class AppRunner extends RobolectricTestRunner {

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		StandIns.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Classes under the standin. package are left to the outer class loader, so code inside
		// the sandbox uses the classes StandIns.start() already set up instead of loading its own
		// copies.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("standin.").build();
	}
}
