/*
 * Keeps the bundle context in a static field between start and stop, for lookup through
 * getContext.
 */
package com.ibm.ut.help.state;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private static BundleContext context;

	public static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
	}

	public void stop(BundleContext bundleContext) throws Exception {
		// Cleared on stop, so getContext returns null afterwards.
		context = null;
	}
}
