/*
 * Robolectric runner that leaves org.apache.http uninstrumented, so those classes load from the
 * test classpath rather than from android-all; AppTestBase and StartExample both run under it.
 */
package net.pellaro.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with HttpClient 4.5 taken from the test classpath: android-all carries older
 * copies of some org.apache.http classes that would otherwise shadow it.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default per-test configuration and changes only that package.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.build();
	}
}
