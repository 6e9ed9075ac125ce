/*
 * Stand-in (stubs/): LocalHelp of bundle com.ibm.ccl.help.preferenceharvester, with only the members that
 * com.ibm.ut.ic.server calls. The Local IC is the IC named "Local" at 127.0.0.1, kept through the project's
 * ICPreferences (the help system's remote help preferences); the help web app is the stand-in help.war this bundle
 * ships. Settings of this bundle (preferences): helpMode (1 = own Jetty 6 server, the default; other values = the
 * workbench's help web app) and localHelpPort (the Local IC's default port, 63650).
 */
package com.ibm.ccl.help.preferenceharvester;

import com.ibm.ut.help.common.ic.IC;
import com.ibm.ut.help.common.prefs.ICPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class LocalHelp {

	private static final String NAME = "Local"; //$NON-NLS-1$
	private static final String HOST = "127.0.0.1"; //$NON-NLS-1$

	private static boolean isLocal(IC ic) {
		return NAME.equalsIgnoreCase(ic.getName()) && HOST.equals(ic.getHost());
	}

	private static int getLocalHelpPort() {
		return Platform.getPreferencesService().getInt(Activator.PLUGIN_ID, "localHelpPort", 63650, null); //$NON-NLS-1$
	}

	/** The Local IC of the help preferences; a disabled one at the default port when they hold none. */
	public static IC getLocalIC() {
		List ics = ICPreferences.getICs();
		for (int i = 0; i < ics.size(); i++) {
			if (isLocal((IC) ics.get(i))) {
				return (IC) ics.get(i);
			}
		}
		try {
			return new IC(NAME, "http://" + HOST + ":" + getLocalHelpPort() + "/help", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts the Local IC in place of the one in the help preferences, or adds it. */
	public static void setLocalIC(IC localIC) {
		List ics = ICPreferences.getICs();
		int i = 0;
		while (i < ics.size() && !isLocal((IC) ics.get(i))) {
			i++;
		}
		if (i < ics.size()) {
			ics.set(i, localIC);
		} else {
			ics.add(localIC);
		}
		ICPreferences.setICs(ics);
	}

	/** Makes the enabled Local IC the help system's default IC list when it has none. */
	static void setDefaultLocalIC() {
		IEclipsePreferences help = DefaultScope.INSTANCE.getNode("org.eclipse.help.base"); //$NON-NLS-1$
		if (help.get("remoteHelpHost", "").length() == 0) { //$NON-NLS-1$ //$NON-NLS-2$
			help.put("remoteHelpName", NAME); //$NON-NLS-1$
			help.put("remoteHelpHost", HOST); //$NON-NLS-1$
			help.put("remoteHelpPath", "/help"); //$NON-NLS-1$ //$NON-NLS-2$
			help.put("remoteHelpProtocol", "http"); //$NON-NLS-1$ //$NON-NLS-2$
			help.put("remoteHelpPort", "" + getLocalHelpPort()); //$NON-NLS-1$ //$NON-NLS-2$
			help.put("remoteHelpUseDefaultPort", "false"); //$NON-NLS-1$ //$NON-NLS-2$
			help.put("remoteHelpICEnabled", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** 1: the local help server is LocalServer's own Jetty 6; other values: the workbench's help web app. */
	public static int getHelpMode() {
		return Platform.getPreferencesService().getInt(Activator.PLUGIN_ID, "helpMode", 1, null); //$NON-NLS-1$
	}

	public static boolean isEnabled() {
		return getLocalIC().isEnabled();
	}

	public static String getUpdaterURL() {
		return getLocalIC().getHref() + "/updater/updatewar.jsp"; //$NON-NLS-1$
	}

	/**
	 * The local help web app, help.war, copied from this bundle into its folder of the configuration area, where
	 * LocalServer deploys it and keeps its work folder.
	 */
	public static File getFile() {
		URL entry = Activator.getDefault().getBundle().getEntry("webapp/help.war"); //$NON-NLS-1$
		File war = new File(Platform.getConfigurationLocation().getURL().getFile(), Activator.PLUGIN_ID + "/help/help.war"); //$NON-NLS-1$
		if (entry == null) {
			return null;
		}
		if (!war.exists() || war.lastModified() < Activator.getDefault().getBundle().getLastModified()) {
			war.getParentFile().mkdirs();
			try (InputStream in = entry.openStream()) {
				Files.copy(in, war.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				Activator.logError("Unable to copy the help web app to " + war, e); //$NON-NLS-1$
				return null;
			}
		}
		return war;
	}
}
