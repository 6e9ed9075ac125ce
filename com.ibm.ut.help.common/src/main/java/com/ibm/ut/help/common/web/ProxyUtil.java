/*
 * Wraps the Eclipse proxy manager singleton so callers can read and change proxy entries,
 * non-proxied (bypass) hosts and the two enable flags, convert them to and from JSONElement trees,
 * and open URL connections through the selected proxy. Most methods first call isAuthConnSupported
 * and return early, with null or nothing, when it fails. JSON input may be a single element or a
 * root whose "items" list holds elements; the single-item setters use only the first item.
 * getConnection changes the JVM-wide default Authenticator, so it affects every later connection
 * in the process.
 */
package com.ibm.ut.help.common.web;

import com.ibm.ut.help.parser.json.JSONElement;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.net.proxy.IProxyChangeListener;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.CoreException;

public class ProxyUtil {
	
	public static void addProxyChangeListener(IProxyChangeListener listener) {
	  ProxyManager.getProxyManager().addProxyChangeListener(listener);
	}
	
	/**
	 * A null listener is ignored, and any IllegalArgumentException thrown during removal is caught
	 * and dropped, so callers never see it.
	 */
	public static void removeProxyChangeListener(IProxyChangeListener listener) {
		
		if (listener != null) {
		  try {
				ProxyManager.getProxyManager().removeProxyChangeListener(listener);
			} catch (IllegalArgumentException e) {
			}
		}
	}
	
	
	
	/**
	 * Checks for the proxy API by loading the interface by name; a ClassNotFoundException means it
	 * is not on the classpath. The result is not cached, so the check runs again on each call.
	 */
	public static boolean isAuthConnSupported() {
		
		try {
			Class.forName("org.eclipse.core.net.proxy.IProxyService");
			return true;

		} catch (ClassNotFoundException e) {
			
			return false;
		}
	}
	
	
	/**
	 * Returns null when the API is missing, proxies are disabled, the URL cannot be converted to a
	 * URI, or select offers no candidate.
	 */
	public static IProxyData getProxy(URL url) {
		if (isAuthConnSupported() == false) {
			return null;
		}
		

		IProxyService service = ProxyManager.getProxyManager();
		if (service.isProxiesEnabled() == false) {
			return null;
		}
		
		IProxyData[] data;
		try {
			data = service.select(url.toURI());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}

		// Only the first candidate is used; any others are ignored.
		if (data.length == 0) return null;
		
		return data[0];
		
	}
	
	/**
	 * Replaces every stored entry whose type matches case-insensitively, then writes the whole
	 * array back. If no type matches, the array is written back unchanged, so a proxy of a new
	 * type is not added. A CoreException is printed, not thrown.
	 */
	public static void setProxy(IProxyData proxy) {
		
		if (isAuthConnSupported() == false) {
			return;
		}
		
		IProxyService service = ProxyManager.getProxyManager();
		
		IProxyData[] data = service.getProxyData();
		
		for (int d=0; d < data.length; d++) {
			if (data[d].getType().equalsIgnoreCase(proxy.getType())) {
				data[d] = proxy;
			}
		}
		
		try {
			service.setProxyData(data);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Each flag is set only when its property equals the exact string "true"; any other value,
	 * such as "TRUE", turns that flag off.
	 */
	public static void setProvider(JSONElement element) {
		if (element.get("items") != null) {
			element = (JSONElement) ((List) element.get("items")).get(0);
		}
		
		setProvider(element.getProperty("isEnabled").equals("true"), element.getProperty("isSysEnabled").equals("true"));
	}
	
	public static void setProvider(boolean isEnabled, boolean isSysEnabled) {
		ProxyManager.getProxyManager().setProxiesEnabled(isEnabled);
		ProxyManager.getProxyManager().setSystemProxiesEnabled(isSysEnabled);
	}
	
	public static void setProxy(JSONElement element) {
		
		if (element.get("items") != null) {
			element = (JSONElement) ((List) element.get("items")).get(0);
		}
	
		boolean auth = element.getProperty("requiresAuthentication").equals("true");
		// An empty port string maps to -1, which mirrors serializeProxyJSON writing -1 as "". For
		// example, "8080" becomes 8080 and "" becomes -1.
		int port = element.getProperty("port").equals("") ? -1 : Integer.parseInt(element.getProperty("port"));

		ProxyData proxy = new ProxyData(element.getProperty("type"), element.getProperty("host"), port, auth, null);
		
		// Credentials are copied only when requiresAuthentication is "true"; otherwise the userid
		// and password properties are ignored.
		if (auth) {
			proxy.setUserid(element.getProperty("userid"));
			proxy.setPassword(element.getProperty("password"));
		}
		setProxy(proxy);
	}
	

	public static void setProxy(String type, String host, int port, String source) {
		

		setProxy(new ProxyData(type, host, port, false, source));
	}
	
	
	public static void setProxy(String type, String host, int port, String user, String password, String source) {

		ProxyData proxy = new ProxyData(type, host, port, true, source);
		proxy.setUserid(user);
		proxy.setPassword(password);
		
		setProxy(proxy);
	}
	
	
	
	/**
	 * Starts with a direct connection and switches to the selected proxy if there is one. The
	 * proxy is always built as Proxy.Type.HTTP, whatever type the entry has.
	 */
	public static URLConnection getConnection(URL url) throws IOException {

		Proxy proxy = Proxy.NO_PROXY;
	
		IProxyData data = getProxy(url);
		if (data != null) {
			if (data.isRequiresAuthentication()) {
				// Authenticator.setDefault is global, so the most recent call decides the
				// credentials for every connection in the JVM. Clearing it in the other branch
				// stops credentials from an earlier proxy being reused.
				Authenticator.setDefault(new ProxyAuthenticator(data.getUserId(), data.getPassword()));
			} else {
				Authenticator.setDefault(null);
			}
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(data.getHost(), data.getPort()));
		}
	
		// The prefix check is case-sensitive on the URL text; matching URLs go to HTTPSUtil with
		// the same proxy.
		if (url.toString().startsWith("https")) {

			return HTTPSUtil.getConnection(url, proxy);
		} else {
	
			return url.openConnection(proxy);
		} 
	}
	
	public static InputStream getStream(URL url) throws IOException {
		return getConnection(url).getInputStream();
	}
	
	
	public static boolean isProxiesEnabled() {
		
		return ProxyManager.getProxyManager().isProxiesEnabled();
		
	}
	public static boolean isSystemProxiesEnabled() {
		
		return ProxyManager.getProxyManager().isSystemProxiesEnabled();
		
	}
	
	
	/**
	 * Each bypass host becomes an element whose id equals the host text; setProxyBypassHost relies
	 * on that when it matches entries by id. The host list is read before the support check, but
	 * the items stay empty when the check fails.
	 */
	public static JSONElement serializeProxyBypassHostsJSON(Locale locale) {

		IProxyService service = ProxyManager.getProxyManager();
		
		String[] hosts = service.getNonProxiedHosts();
		
		ArrayList elements = new ArrayList();
		
		if (isAuthConnSupported()) {

			for (int h=0; h < hosts.length; h++) {
				
				JSONElement element = new JSONElement();
				element.setProperty("host", hosts[h]);
				element.setProperty("provider", "Provider"); // NON-NLS-1
				element.setProperty("id", hosts[h] + "");
				elements.add(element);
				
			}
		}
		JSONElement root = new JSONElement();
		root.setProperty("label", "host");
		root.setProperty("identifier", "id");
		root.put("items", elements);
	
		return root;
	}
	
	
	public static JSONElement serializeProxiesJSON() {
		
		IProxyService service = ProxyManager.getProxyManager();
		
		return serializeProxiesJSON(service.getProxyData());
		
	}
	
	
	public static JSONElement serializeProxiesJSON(IProxyData[] proxies) {
		
		ArrayList elements = new ArrayList();
		
		// Returns null when the API is missing. Otherwise the root carries both enable flags as
		// Booleans plus one item per proxy, the shape setProxies reads back.
		if (isAuthConnSupported() == false) return null;

		for (int p=0; p < proxies.length; p++) {
			elements.add(serializeProxyJSON(proxies[p]));
		}
		
		JSONElement root = new JSONElement();
		root.setProperty("label", "type");
		root.setProperty("identifier", "type");
		root.put("isEnabled", new Boolean(isProxiesEnabled()));
		root.put("isSysEnabled", new Boolean(isSystemProxiesEnabled()));
		root.put("items", elements);
		
		return root;
		
		
	}
	
	/**
	 * Finds the first entry whose type matches case-insensitively and wraps it in a one-item root.
	 * Returns null when no entry matches.
	 */
	public static JSONElement serializeProxyJSON(String type) {

		IProxyService service = ProxyManager.getProxyManager();
		IProxyData[] proxies = service.getProxyData();
		
		for (int p=0; p < proxies.length; p++) {
			
			if (proxies[p].getType().equalsIgnoreCase(type)) {
				
				return serializeProxiesJSON(new IProxyData[] {proxies[p]});
			}
		}
		
		return null;
		
	}
	
	private static JSONElement serializeProxyJSON(IProxyData proxy) {
		
		JSONElement element = new JSONElement();
		
		
		// Null fields become "" and a port of -1 becomes "", so every property is a string. The
		// stored password is written into the element, and the provider is fixed as "Manual".
		String type = proxy.getType() != null ? proxy.getType() : "";
		String host = proxy.getHost() != null ? proxy.getHost() : "";
		String port = proxy.getPort() != -1 ? proxy.getPort() + "" : "";
		boolean auth = proxy.isRequiresAuthentication();
		String user = proxy.getUserId() != null ? proxy.getUserId() : "";
		String pass = proxy.getPassword() != null ? proxy.getPassword() : ""; // NON-NLS-1
		String provider = "Manual"; 
		
		element.setProperty("type", type);
		element.setProperty("host", host);
		element.setProperty("port", port);
		element.put("requiresAuthentication", new Boolean(auth));
		element.setProperty("userid", user);
		element.setProperty("password", pass);
		element.setProperty("provider", provider);
		
		return element;
	}
	
	
	
	
	public static void setProxies(JSONElement root) {
		
		if (isAuthConnSupported() == false) {
			return;
		}
		
		if (root == null) {
			return;
		}

		IProxyService service = ProxyManager.getProxyManager();
		
		// A flag is applied only when its property is present. Boolean.parseBoolean ignores case,
		// unlike the exact "true" test in setProvider.
		if (root.getProperty("isEnabled") != null) {
			service.setProxiesEnabled(Boolean.parseBoolean(root.getProperty("isEnabled")));
		}
		if (root.getProperty("isSysEnabled") != null) {
			service.setSystemProxiesEnabled(Boolean.parseBoolean(root.getProperty("isSysEnabled")));
		}
		
		if (root.get("items") != null) {
			
			ArrayList elements = (ArrayList) root.get("items");
			
			
			// Each item goes through setProxy(JSONElement), so each type is merged into the stored
			// entries one at a time.
			for (int e=0; e < elements.size(); e++) {
				JSONElement element = (JSONElement) elements.get(e);
				setProxy(element);
			
			}
			
			
		}
		
		
	}
	
	public static void setProxyBypassHost(JSONElement element) {
		if (isAuthConnSupported() == false) {
			return;
		}
		
		if (element.get("items") != null) {
			element = (JSONElement) ((List) element.get("items")).get(0);
		}
		
		IProxyService service = ProxyManager.getProxyManager();
		
		String[] hosts = service.getNonProxiedHosts();

		// Every entry equal to the element's id is renamed to its host value; if none matches, the
		// list is rewritten unchanged.
		for (int h=0; h < hosts.length; h++) {
			if (hosts[h].equals(element.getProperty("id"))) {
				hosts[h] = element.getProperty("host");
			}
			
		}
		
		try {
			service.setNonProxiedHosts(hosts);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	public static void addProxyBypassHost(JSONElement element) {
		if (element.get("items") != null) {
			element = (JSONElement) ((List) element.get("items")).get(0);
		}
		
		addProxyBypassHost(element.getProperty("host"));
	}
	
	
	public static void addProxyBypassHost(String host) {
		if (isAuthConnSupported() == false) {
			return;
		}
		
		IProxyService service = ProxyManager.getProxyManager();
		
		String[] hosts = service.getNonProxiedHosts();

		// Appends by copying into an array one slot longer; duplicates are not checked, so adding
		// an existing host lists it twice.
		String[] newHosts = new String[hosts.length + 1];
		
		for (int h=0; h < hosts.length; h++) {
			newHosts[h] = hosts[h];
		}
		newHosts[hosts.length] = host;
		
		try {
			service.setNonProxiedHosts(newHosts);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	public static void removeProxyBypassHost(JSONElement element) {
		if (element.get("items") != null) {
			element = (JSONElement) ((List) element.get("items")).get(0);
		}
		
		removeProxyBypassHost(element.getProperty("host"));
	}
	
	
	public static void removeProxyBypassHost(String host) {
		if (isAuthConnSupported() == false) {
			return;
		}
		
		IProxyService service = ProxyManager.getProxyManager();
		
		String[] hosts = service.getNonProxiedHosts();

		if (hosts.length == 0) return;
		
		String[] newHosts = new String[hosts.length];
		
		int n = 0;
		// Every occurrence is removed. For example, removing "a" from [a, b, a] leaves n = 1 and
		// the trimmed result [b]. Removing an absent host rewrites the same list.
		for (int h=0; h < hosts.length; h++) {
			if (hosts[h].equals(host) == false) {
				newHosts[n++] = hosts[h];
			}
		}
		// trim to the hosts actually kept
		newHosts = Arrays.copyOf(newHosts, n);
		
		try {
			service.setNonProxiedHosts(newHosts);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	public static void setProxyBypassHosts(JSONElement root) {
		
		if (isAuthConnSupported() == false) {
			return;
		}
		
		if (root == null || root.get("items") == null) {
			return;
		}
		
		ArrayList elements = (ArrayList) root.get("items");
		
		// Replaces the whole bypass list with the items' host values, in item order; an empty
		// items list clears it.
		String[] hosts = new String[elements.size()];
		
		
		for (int e=0; e < elements.size(); e++) {
			JSONElement element = (JSONElement) elements.get(e);
			hosts[e] = element.getProperty("host");
		}

		IProxyService service = ProxyManager.getProxyManager();
		
		try {
			service.setNonProxiedHosts(hosts);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
		
	private static class ProxyAuthenticator extends Authenticator {
		private String user, password;

		public ProxyAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;

		}

		/**
		 * Returns the stored credentials for every authentication request, whatever host or scheme
		 * asks.
		 */
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(user, password.toCharArray());
		}

	}
	

}
