package com.ibm.ut.help.common.connector;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.connector.impl.QueueConnector;
import com.ibm.ut.help.common.ic.IC;
import com.ibm.ut.help.common.prefs.ICPreferences;
import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.parser.json.JSONElement;
import com.ibm.ut.help.parser.json.JSONParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.PropertyResourceBundle;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.server.WebappManager;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Works out which packaging the code runs in and passes operations between the WAR and the IDE
 * over HTTP.
 */
public class PlatformConnector {
	
	/**
	 * Set from ide.ini on the first successful read and never cleared.
	 */
	private static String ideBaseURL = null;
	
	public static final int STANDALONE_WAR = 1;
	public static final int RCP = 2;
	public static final int EMBEDDED_RCP = 3;
	public static final int IDE = 4;
	public static final int SPAWNED_WAR = 5;
	
	/*
	 * Used to parse the incoming queue and run the operations
	 */
	public static void checkQueue() throws NumberFormatException, MalformedURLException{
		// Asks the other side for queued operations; null means it could not be reached.
		String queue = send("checkQueue", new Properties());
		if (queue == null){
			return;
		}
		JSONParser parser = new JSONParser();
		parser.parse(queue, null);
		JSONElement root = parser.getRoot();
		if (root == null){
			return;
		}
		Object items = root.get("items");
		// Any shape other than an ArrayList of items is ignored.
		if ((items == null) || (!(items instanceof ArrayList))){
			return;
		}
		ArrayList elements = (ArrayList) root.get("items");
		for (int e = 0;e<elements.size();e++){
			// Each item must be a Properties holding "op"; any other type throws
			// ClassCastException.
			Properties props = (Properties) elements.get(e);
			String op = props.getProperty("op");
			ConnectorServlet.exec(op, props, null);
		}
	}
	
	/**
	 * The order of the checks matters. With the updater bundle present and ic.server absent,
	 * ide.ini alone decides between standalone and spawned WAR. Without a configuration location,
	 * ide.ini is looked for in the working directory. Anything unmatched counts as IDE.
	 */
	public static int getPlatform() {
		Location config = Platform.getConfigurationLocation();
		File ideIni = new File("ide.ini");
		if (config != null){
			URL configURL = config.getURL();
			ideIni = new File(configURL.getFile(), "ide.ini");
		}
		if ((Platform.getBundle("com.ibm.ccl.help.webapp.war.updater") != null) && (Platform.getBundle("com.ibm.ut.ic.server") == null) && (!ideIni.exists())){
			return STANDALONE_WAR;
		}
		else if ((Platform.getBundle("com.ibm.ccl.help.webapp.war.updater") != null) && (Platform.getBundle("com.ibm.ut.ic.server") == null) && (ideIni.exists())){
			return SPAWNED_WAR;
		}
		else if ((Platform.getBundle("com.ibm.ccl.help.webapp.war.updater") != null) && (Platform.getBundle("com.ibm.ccl.ut.help") != null) ){
			return EMBEDDED_RCP;
		}
		else if ((Platform.getBundle("com.ibm.ccl.help.webapp.war.updater") == null) && (Platform.getBundle("com.ibm.ccl.ut.help") != null) ){
			return RCP;
		}
		return IDE;
	}
	
	/**
	 * isWAR() checks to see whether the user is running the plug-in in a WAR
	 * @return <b>true</b> if the user is running in a WAR; <b>false</b> otherwise
	 */
	public static boolean isWAR() {
		// Each call to getPlatform checks the bundles and ide.ini again.
		if ((getPlatform() != STANDALONE_WAR) && (getPlatform() != SPAWNED_WAR)){
			return false;
		}
		return true;
	}
	
	/**
	 * isRCP() checks to see whether the user is running the plug-in in an RCP
	 * @return <b>true</b> if the user is running in an RCP; <b>false</b> otherwise
	 */
	public static boolean isRCP() {
		if (getPlatform() == RCP){
			return true;
		}
		return false;
	}
	
	
	/**
	 * isIDE() checks to see whether the user is running the plug-in in an IDE
	 * @return <b>true</b> if the user is running in an IDE; <b>false</b> otherwise
	 */
	public static boolean isIDE() {
		if (getPlatform() == IDE){
			return true;
		}
		return false;
	}
	
	/**
	 * isEmbeddedRCP() checks to see whether the user is running the plug-in in an embedded RCP
	 * @return <b>true</b> if the user is running in an embedded RCP; <b>false</b> otherwise
	 */
	public static boolean isEmbeddedRCP() {
		if (getPlatform() == EMBEDDED_RCP){
			return true;
		}
		return false;
	}
	
	/**
	 * isIC() checks to see whether the user is running the plug-in in a IC
	 * @return <b>true</b> if the user is running in a IC; <b>false</b> otherwise
	 */
	public static boolean isIC(){
		// Depends only on whether the workbench UI bundle is installed, not on getPlatform.
		if (Platform.getBundle("org.eclipse.ui") == null){
			return true;
		}
		return false;
	}
	
	/**
	 * Communication between WAR & IDE
	 */
	public static String send (String operation, Properties args){
		// From a WAR the target is the IDE; every other mode targets the WAR.
		if (PlatformConnector.isWAR()){
			return sendToIDE(operation, args);
		}
		else{
			return sendToWAR(operation, args);
		}
	}
	
	public static String sendToIDE (String operation, Properties args){
		if (getIDEBaseURL() != null){
			return send(getIDEBaseURL(), operation, args);
		}
		else{
			return null;
		}
	}
	
	public static String sendToWAR (String operation, Properties args){
		return send(getWARBaseURL(), operation, args);
	}
	
	public static String send (String baseURL, String operation, Properties args){
		// Changes the caller's args, and the same object is queued if sending fails.
		args.setProperty("op", operation);
		try{
			// Both servlet paths are tried in order, and the first one that returns a stream wins.
			URL[] urls = {new URL(baseURL +"/com.ibm.ut.help.common.connector.ConnectorServlet"),
					new URL(baseURL +"/com.ibm.ut.common.connector.ConnectorServlet")};
			InputStream in = null;
			for (int u = 0;u<urls.length;u++){
				in = URLUtil.postStream(urls[u], args);
				if (in != null){
					break;
				}
			}
			if (in == null){
				return null;
			}
			// Read with the default charset; every line gets a trailing newline, including the
			// last.
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line, content = "";
			while ((line = br.readLine()) != null) { 
				content += line+"\n";
			}
			br.close();
			return content;
		}catch (IOException e){
			//queue the request
			QueueConnector.add(args);
		}
		// Reached after an IOException, once the request has been queued. A null base URL also
		// ends here, because it makes a malformed URL.
		return null;
	}
	
	/**
	 * This returns the base URL of whatever location our code is running in (RCP, IDE, or WAR)
	 */
	@SuppressWarnings("restriction")
    public static String getBaseURL() {
		// Starts the embedded help webapp if needed, so host and port are valid.
		BaseHelpSystem.ensureWebappRunning();
		return "http://" + WebappManager.getHost() + ":" + WebappManager.getPort() + "/help";
	}
	
	/**
	 * This returns the base URL where we're assuming a WAR exists
	 */
	public static String getWARBaseURL() {
		if (PlatformConnector.isWAR()){
			return getBaseURL();
		}
		List ics = ICPreferences.getICs();
		for (int i = 0; i < ics.size(); i++) {
			if (((IC) ics.get(i)).getName().equals("Local")
					&& ((IC) ics.get(i)).getHost().equals("127.0.0.1")) {
				return ((IC) ics.get(i)).getHref();
			}
		}
		return null;
	}
	
	
	/**
	 * This returns the base URL where we're assuming an IDE exists.
	 * Outside a WAR this is the local IDE we're in; otherwise it is read from ide.ini.
	 */
	public static String getIDEBaseURL() {
		if (!PlatformConnector.isWAR()){
			return getBaseURL();
		}
		if (ideBaseURL != null){
			return ideBaseURL;
		}
		try {
			// The first "eclipse.helpURL=" line wins, and everything after its first '=' is used
			// as is. Any failure returns null without caching, so the next call reads the file
			// again.
			File ideIni = new File(Platform.getConfigurationLocation().getURL().getFile(), "ide.ini");
			BufferedReader br = new BufferedReader(new FileReader(ideIni));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("=")) {
					String key = line.substring(0, line.indexOf("="));
					String val = line.substring(line.indexOf("=") + 1);
					if (key.equals("eclipse.helpURL")) {
						br.close();
						ideBaseURL = val;
						return ideBaseURL;
					}
				}
			}
			br.close();
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * getInfrastructureVersion() returns the version of the infrastructure (aka, Common)
	 */
	public static String getInfrastructureVersion() {
		try {
			PropertyResourceBundle props = new PropertyResourceBundle(FileLocator.openStream(
					Activator.getDefault().getBundle(),
					new Path("plugin.properties"),
					false));
			// Read from the bundle's plugin.properties; "Alpha" if the file cannot be opened.
			return props.getString("base.version");
		} catch (IOException e) {
			return "Alpha";
		}
	}
	

	/**
	 * Gets the configuration location that Eclipse is using, ending with a separator
	 */
	public static String getConfigurationLocation() {
		String configLocation = null;
		try{
			// Stays null if an IOException is logged.
			configLocation = Platform.getConfigurationLocation().getDataArea("").getFile();
			File configFile = new File(configLocation);
			configLocation = configFile.getAbsolutePath();
			if (!configLocation.endsWith(File.separator)){
				configLocation += File.separator;
			}
		}catch (IOException e){
			Activator.logError("Exception getting configuration location",e);
		}
		return configLocation;
	
	}
}
