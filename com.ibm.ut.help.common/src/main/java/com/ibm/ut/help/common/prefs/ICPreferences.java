package com.ibm.ut.help.common.prefs;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.ic.IC;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.help.internal.base.remote.PreferenceFileHandler;
import org.eclipse.help.internal.base.remote.RemoteIC;

/**
 * The ICs of the help system, kept in its own remote help preferences (org.eclipse.help.base), and
 * the ICs added from the watched folder, kept in this bundle's preferences.
 */
@SuppressWarnings("restriction")
public class ICPreferences {

	private static final String HELP_BASE = "org.eclipse.help.base";

	private static final String ADDED_ICS = "addedICs";

	public static List getICs() {
		return getICs(null);
	}

	public static List getDefaultICs() {
		return getICs(new IScopeContext[] { DefaultScope.INSTANCE });
	}

	/**
	 * Reads the comma-separated remote help lists, through the preference service's lookup order or
	 * from the one scope given; missing entries take the help system's own defaults.
	 */
	private static List getICs(IScopeContext[] scopes) {
		String[] names = get("remoteHelpName", scopes);
		String[] hosts = get("remoteHelpHost", scopes);
		String[] paths = get("remoteHelpPath", scopes);
		String[] protocols = get("remoteHelpProtocol", scopes);
		String[] ports = get("remoteHelpPort", scopes);
		String[] enabled = get("remoteHelpICEnabled", scopes);
		List ics = new ArrayList();
		for (int i = 0; i < hosts.length; i++) {
			try {
				ics.add(new IC(entry(names, i, ""), entry(protocols, i, "http") + "://" + hosts[i] + ":"
						+ entry(ports, i, "80") + entry(paths, i, "/"), !"false".equals(entry(enabled, i, "true"))));
			} catch (MalformedURLException e) {
				Activator.logError("Invalid IC " + entry(names, i, ""), e);
			}
		}
		return ics;
	}

	private static String[] get(String key, IScopeContext[] scopes) {
		String value = scopes == null ? Platform.getPreferencesService().getString(HELP_BASE, key, "", null)
				: scopes[0].getNode(HELP_BASE).get(key, "");
		return value.length() == 0 ? new String[0] : value.split(",");
	}

	private static String entry(String[] entries, int i, String def) {
		return i < entries.length ? entries[i] : def;
	}

	/**
	 * Writes the ICs to the remote help preferences; the enabled list is written last, which is
	 * the key that ContentChangeEventManager listens to.
	 */
	public static void setICs(List ics) {
		RemoteIC[] remoteICs = new RemoteIC[ics.size()];
		for (int i = 0; i < ics.size(); i++) {
			IC ic = (IC) ics.get(i);
			try {
				URL url = new URL(ic.getHref());
				remoteICs[i] = new RemoteIC(ic.isEnabled(), ic.getName(), url.getHost(), url.getPath(), url.getProtocol(),
						"" + ic.getPort());
			} catch (MalformedURLException e) {
				Activator.logError("Invalid IC " + ic.getName(), e);
				return;
			}
		}
		PreferenceFileHandler.commitRemoteICs(remoteICs);
	}

	/**
	 * The ICs installed from the watched folder, one "name TAB href TAB enabled" line each.
	 */
	public static List getAddedICs() {
		List ics = new ArrayList();
		String[] lines = Preferences.get(Activator.PLUGIN_ID, ADDED_ICS).split("\n");
		for (int l = 0; l < lines.length; l++) {
			String[] ic = lines[l].split("\t");
			if (ic.length == 3) {
				try {
					ics.add(new IC(ic[0], ic[1], Boolean.parseBoolean(ic[2])));
				} catch (MalformedURLException e) {
					Activator.logError("Invalid IC " + ic[0], e);
				}
			}
		}
		return ics;
	}

	public static void setAddedICs(List ics) {
		String value = "";
		for (int i = 0; i < ics.size(); i++) {
			IC ic = (IC) ics.get(i);
			value += ic.getName() + '\t' + ic.getHref() + '\t' + ic.isEnabled() + '\n';
		}
		Preferences.set(Activator.PLUGIN_ID, ADDED_ICS, value);
	}

	public static void setRemoteHelp(boolean on) {
		Preferences.set(HELP_BASE, "remoteHelpOn", "" + on);
	}

	public static void setRemoteHelpPreferred(boolean preferred) {
		Preferences.set(HELP_BASE, "remoteHelpPreferred", "" + preferred);
	}
}
