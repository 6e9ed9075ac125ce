/*
 * Reads and writes Eclipse preferences for a plugin ID in the instance, default and configuration
 * scopes. Instance methods use nodes fetched once by the constructor, while the static overloads
 * look the node up on each call. Every write goes through set(node, name, value), which puts the
 * value and then flushes the node. The class also reads and writes plain key=value files, exports
 * the workspace's stored preference files as a JSON item list, and writes a preference back from
 * such an item or from a dotted id.
 */
package com.ibm.ut.help.common.prefs;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.web.HTMLUtil;
import com.ibm.ut.help.parser.json.JSONElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * <p>
 * A convenience class for managing preferences for a specific plugin.
 */
public class Preferences {

	/** The preferences instance. This never changes */
	private IEclipsePreferences prefs;
	/** The default preferences instance. This never changes */
	private IEclipsePreferences defPrefs;
	/** The configuration preferences instance. This never changes */
	private IEclipsePreferences configPrefs;

	/**
	 * <p>
	 * Creates a new preferences instance with the given plugin ID
	 * 
	 * @param plugin
	 *            the plugin ID
	 */
	public Preferences(String plugin) {
		this.prefs = getNode(plugin);
		this.defPrefs = getDefaultNode(plugin);
		this.configPrefs = getConfigNode(plugin);
	}

	/**
	 * <p>
	 * Adds a preference-change listener for this preferences to the node, fires when changes to its properties occur.
	 * 
	 * @param listener
	 *            a preferences node change listener
	 */
	public void addListener(IEclipsePreferences.IPreferenceChangeListener listener) {
		prefs.addPreferenceChangeListener(listener);
	}

	/**
	 * A missing key reads as an empty string, never null; the other node getters here do the same.
	 */
	public String get(String name) {
		return prefs.get(name, "");
	}

	public static String get(String plugin, String name) {
		return getNode(plugin).get(name, "");
	}

	public String getDefault(String name) {
		return defPrefs.get(name, "");
	}

	public static String getDefault(String plugin, String name) {
		return getDefaultNode(plugin).get(name, "");
	}

	public static String getConfig(String plugin, String name) {
		return getConfigNode(plugin).get(name, "");
	}

	/**
	 * Reads a framework or system property through the common plugin's bundle context, not the
	 * preference store, and can return null when it is unset.
	 */
	public static String getProperty(String name) {
		return Activator.getDefault().getBundle().getBundleContext().getProperty(name);
	}

	public void set(String name, String value) {
		set(prefs, name, value);
	}

	public static void set(String plugin, String name, String value) {
		set(getNode(plugin), name, value);
	}

	public void setDefault(String name, String value) {
		set(defPrefs, name, value);
	}

	public static void setDefault(String plugin, String name, String value) {
		set(getDefaultNode(plugin), name, value);
	}

	public static void setConfig(String plugin, String name, String value) {
		set(getConfigNode(plugin), name, value);
	}

	/**
	 * Flushing writes the node to its backing store; a BackingStoreException is swallowed, so the
	 * put still holds in memory and the caller is not told.
	 */
	public static void set(IEclipsePreferences node, String name, String value) {
		node.put(name, value);
		try {
			node.flush();
		} catch (BackingStoreException e) {
			// ignore
		}
	}

	public static IEclipsePreferences getNode(String plugin) {
		return new InstanceScope().getNode(plugin);
	}

	public static IEclipsePreferences getDefaultNode(String plugin) {
		return new DefaultScope().getNode(plugin);
	}

	public static IEclipsePreferences getConfigNode(String plugin) {
		return new ConfigurationScope().getNode(plugin);
	}

	public static void remove(String plugin, String name) {
		getNode(plugin).remove(name);
		try {
			getNode(plugin).flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lines starting with # or lacking '=' are skipped, and each line splits at its first '=', so
	 * 'a=b=c' gives key 'a' and value 'b=c'; nothing is trimmed or unescaped. An unreadable file
	 * yields what was read before the error.
	 */
	public static Properties loadPropertyFile(File file) {
		Properties props = new Properties();
		String line;
		try {
			@SuppressWarnings("resource")
			BufferedReader br = new BufferedReader(new FileReader(file));
			String key;
			String val;
			while ((line = br.readLine()) != null) {
				if (!line.startsWith("#") && line.indexOf("=") > -1) {
					key = line.substring(0, line.indexOf("="));
					val = line.substring(line.indexOf("=") + 1);
					props.setProperty(key, val);
				}
			}
			br.close();
		} catch (IOException e) {
			// ignore
		}
		return props;
	}

	public static void savePropertyFile(File file, Properties props) {
		PrintWriter pw;
		String key;
		String val;
		try {
			if (file.exists()) {
				file.delete();
			}
			file.getParentFile().mkdirs();
			file.createNewFile();

			pw = new PrintWriter(new FileWriter(file));
			// Entries go out raw as key=value in enumeration order, the format loadPropertyFile
			// reads back.
			for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
				key = (String) keys.nextElement();
				val = props.getProperty(key);
				pw.println(key + '=' + val);
			}
			pw.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 *         Returns whether the debug mode was turned on in the common plugin
	 */
	public static boolean isDebug() {
		// Only the exact lowercase true enables debug; an unset key gives false.
		return get("com.ibm.ut.help.common", "DEBUG").equals("true");
	}

	public static JSONElement serializePreferencesJSON() {
		JSONElement root;
		List elements;
		JSONElement element;

		IWorkspace workspace;
		File wsDir;
		File settings;
		File[] prefs;
		String pluginID;
		String name;
		Properties props;
		InputStream in;
		String val;
		Enumeration keys;
		elements = new ArrayList();
		workspace = ResourcesPlugin.getWorkspace();
		wsDir = workspace.getRoot().getLocation().toFile();
		// Reads the files on disk rather than the preference API, so only flushed values appear; a
		// missing folder gives an empty item list.
		settings = new File(wsDir, ".metadata/.plugins/org.eclipse.core.runtime/.settings");
		prefs = settings.listFiles();
		if (prefs == null) {
			prefs = new File[0];
		}

		for (int p = 0; p < prefs.length; p++) {
			// The plugin ID is the file name before its last '.prefs', e.g. 'org.example.prefs'
			// gives 'org.example'.
			pluginID = prefs[p].getName().substring(0, prefs[p].getName().lastIndexOf(".prefs"));
			props = new Properties();
			try {
				in = new FileInputStream(prefs[p]);
				props.load(in);
				in.close();
			} catch (IOException e) {
				// ignore
			}
			if (props.containsKey("eclipse.preferences.version")) {
				props.remove("eclipse.preferences.version");
			}
			keys = props.keys();

			while (keys.hasMoreElements()) {
				name = (String) keys.nextElement();
				// Entries named browsers are skipped for every plugin.
				if (!name.equals("browsers")) {
					val = props.getProperty(name);

					val = HTMLUtil.replaceAll(val, "\\r", "\n");

					element = new JSONElement();
					// The id joins plugin and key with a dot, e.g. 'org.example' and 'color' give
					// 'org.example.color', the form setPreference(String, String) splits back.
					element.setProperty("id", pluginID + '.' + name);
					element.setProperty("pluginID", pluginID);
					element.setProperty("name", name);
					element.setProperty("value", val);
					elements.add(element);
				}
			}

		}

		root = new JSONElement();
		root.setProperty("label", "id");
		root.setProperty("identifier", "id");
		root.put("items", elements);
		return root;
	}

	public static void setPreference(JSONElement element) {
		// Only the first entry of an items list is written, and the list must be non-empty since
		// get(0) on an empty list throws.
		if (element.get("items") != null) {
			// get the first preference
			element = (JSONElement) ((List) element.get("items")).get(0);
		}

		set(element.getProperty("pluginID"), element.getProperty("name"), element.getProperty("value"));
	}

	/**
	 * <p>
	 * An overload to simplify setting preferences via other servlets and via JSP.
	 * 
	 * @param id
	 * @param value
	 */
	public static void setPreference(String id, String value) {
		if (!id.contains(".")) {
			return;
		}

		// Splitting at the last dot turns 'org.example.color' into plugin 'org.example' and name
		// 'color'; a key containing a dot does not round-trip, so plugin 'a' with key 'b.c',
		// exported as 'a.b.c', comes back as plugin 'a.b' and key 'c'. Ids with no dot were
		// already ignored above.
		String plugin = id.substring(0, id.lastIndexOf("."));
		String name = id.substring(id.lastIndexOf(".") + 1);
		set(plugin, name, value);

	}
}
