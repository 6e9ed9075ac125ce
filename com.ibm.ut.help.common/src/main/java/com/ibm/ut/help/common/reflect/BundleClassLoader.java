/*
 * Class loader that, once parent delegation fails, loads the requested class through the OSGi
 * bundle with the given plugin ID.
 */
package com.ibm.ut.help.common.reflect;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class BundleClassLoader extends ClassLoader {

	private Bundle bundle;

	public BundleClassLoader(String pluginID) {
		bundle = Platform.getBundle(pluginID);
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		return bundle.loadClass(name);
	}
}
