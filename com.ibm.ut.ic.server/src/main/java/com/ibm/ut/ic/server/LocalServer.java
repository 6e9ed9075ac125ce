package com.ibm.ut.ic.server;

import com.ibm.ccl.help.preferenceharvester.LocalHelp;
import com.ibm.ut.help.state.State;
import com.ibm.ut.help.common.connector.PlatformConnector;
import com.ibm.ut.help.common.ic.IC;
import com.ibm.ut.ic.server.jobs.StateMonitorJob;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.server.WebappManager;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.deployer.WebAppDeployer;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.webapp.WebAppContext;

/**
 * The LocalServer class will manage the Local Help document server.
 * It is a singleton abstraction that makes it easy to
 * start and stop the server and find out if it is started
 * and on which port it is started on.
 */
public class LocalServer {

	public static final int DEFAULT_HELP_PORT = 63650;

	/**
	 * -1 means no server of its own is running; isStarted and getPort use it in help mode 1.
	 */
	private int port = -1;

	private static LocalServer instance;

	private Server server;

	private LocalServer() {

	}

	public static LocalServer getInstance() {
		if (instance == null) {
			instance = new LocalServer();
		}
		return instance;
	}

	/**
	 * Starts the Local Help document server and returns the port that it is running on.
	 * This method will return immediately if the server is already started.
	 * 
	 * @param monitor An IProgressMonitor to notify about start.
	 */
	public int start(IProgressMonitor monitor) throws CoreException {
		IProgressMonitor progress = monitor;
		// Already started: nothing is rebuilt and the current port is returned.
		if (isStarted()) {
			return getPort();
		}

		if (progress == null) {
			progress = new NullProgressMonitor();
		}
		progress.beginTask(Messages.SERVER_STARTUP, 100);
		progress.subTask(Messages.SERVER_STARTUP);
		try {
			port = getServerPort();
			progress.worked(10);
		} catch (AlreadyBoundException e) {
			port = e.getPort();
			return port;
		}
		server = new Server(port);
		server.setHandler(new HandlerCollection());
		progress.worked(10);
		File helpWar = LocalHelp.getFile();
		// Without the help war, -1 is returned and the server is never started.
		if (helpWar == null) {
			return port = -1;
		}
		File helpDir = helpWar.getParentFile();
		File workDir = new File(helpDir, "work"); //$NON-NLS-1$
		WebAppDeployer deployer = new WebAppDeployer();
		// Every web app in the war's folder is deployed, extracted into its temp directory.
		deployer.setWebAppDir(helpDir.getAbsolutePath());
		deployer.setExtract(true);
		progress.worked(10);
		deployer.setContexts(server);
		try {
			deployer.doStart();
			progress.worked(10);
		} catch (Exception e) {
			com.ibm.ccl.help.preferenceharvester.Activator.logError("Unable to deploy server.", e); //$NON-NLS-1$
		}

		// check if write access exists, if not reassign address
		Handler[] h = deployer.getContexts().getChildHandlersByClass(WebAppContext.class);
		for (int i = 0; i < h.length; i++) {
			// Only contexts whose path contains "help" get a work directory assigned.
			if (((WebAppContext) h[i]).getContextPath().contains("help")) { //$NON-NLS-1$
				if (!canWrite(helpDir)) {
					// cant write, reassign the temp directory to config location
					String configPath = PlatformConnector.getConfigurationLocation();
					// For a configuration location "/opt/app/configuration" this gives
					// "/opt/app/help", and the work directory becomes "/opt/app/help/work".
					File helpFolderFile = new File(configPath.substring(0, configPath.lastIndexOf(File.separator))
									+ File.separator + "help"); //$NON-NLS-1$
					if (!helpFolderFile.exists()) {
						helpFolderFile.mkdir();
					}
					workDir = new File(configPath.substring(0, configPath.lastIndexOf(File.separator)) + File.separator
									+ "help" + File.separator + "work"); //$NON-NLS-1$ //$NON-NLS-2$
					((WebAppContext) h[i]).setTempDirectory(workDir);
				}
				((WebAppContext) h[i]).setTempDirectory(workDir);
			}
		}
		progress.worked(10);
		try {
			progress.worked(IProgressMonitor.UNKNOWN);
			server.setStopAtShutdown(true);
			server.start();
			progress.worked(30);
			Connector[] c = server.getConnectors();
			if (c.length > 0) {
				// The first connector's bound port replaces the requested one.
				port = c[0].getLocalPort();
			}
			if (com.ibm.ccl.help.preferenceharvester.Activator.LOG_INFO) {
				String message = "RemoteHelpUtility Started Server"; //$NON-NLS-1$
				for (int i = 0; i < c.length; i++) {
					message += "\n\t" + c[i].getLocalPort() + " " + c[i].getName(); //$NON-NLS-1$ //$NON-NLS-2$
				}
				com.ibm.ccl.help.preferenceharvester.Activator.logDebug(message);
			}
			IC localIC = LocalHelp.getLocalIC();
			// The local IC's stored port is updated so later href-based requests reach this
			// server.
			if (port != localIC.getPort()) {
				localIC.setPort(port);
				LocalHelp.setLocalIC(localIC);
			}
			progress.worked(10);
			if (workDir != null) {
				File ideData = new File(workDir.getAbsolutePath()
								+ "/eclipse/configuration/ide.ini"); //$NON-NLS-1$
				ideData.getParentFile().mkdirs();
				ideData.delete();
				ideData.createNewFile();
				PrintWriter pw = new PrintWriter(new FileWriter(ideData));

				// trigger webapp manager to load
				BaseHelpSystem.ensureWebappRunning();

				pw.println("eclipse.helpURL=http://" + WebappManager.getHost() //$NON-NLS-1$
								+ ":" + WebappManager.getPort() + "/help"); //$NON-NLS-1$ //$NON-NLS-2$
				pw.flush();
				pw.close();
			}
		} catch (Exception e) {
			com.ibm.ccl.help.preferenceharvester.Activator.logError("Unable to start server.", e); //$NON-NLS-1$
			if (!server.isStarted()) {
				port = -1;
			}
		} finally {
			progress.done();
		}
		return port;
	}

	/**
	 * Stops the Local Help document server.
	 */
	public void stop() {
		if (server == null || !isStarted()) {
			return;
		}
		try {
			server.stop();
			// The port is reset only if stop succeeds; on failure isStarted still reports true in
			// mode 1.
			port = -1;
		} catch (Exception e) {
			com.ibm.ccl.help.preferenceharvester.Activator.logError("Unable to stop server.", e); //$NON-NLS-1$
		}
	}

	/**
	 * Whether the Local Help document server is started for the UT Updater.
	 * 
	 * @return true if the server is started.
	 */
	public boolean isStarted() {
		// In mode 1 the result depends on this server's port; in other modes the workbench help
		// webapp is started and true is always returned.
		if (LocalHelp.getHelpMode() == 1) {
			return port != -1 ? true : false;
		} else {
			BaseHelpSystem.ensureWebappRunning();
		}
		return true;
	}

	/**
	 * Gets the port for the Local Help document server for the UT Updater.
	 * 
	 * @return The port number for the server.
	 */
	public int getPort() {
		return LocalHelp.getHelpMode() == 1 ? port : WebappManager.getPort();
	}

	private static boolean canWrite(File installDir) {
		// A path ending in separator plus "work" checks its parent instead; 5 is the length of
		// that suffix, so "/x/help/work" tests "/x/help".
		if (installDir.getPath().endsWith(
						File.separator + "work") && new File(installDir.getPath().substring(0, installDir.getPath().length() - 5)).canWrite()) { //$NON-NLS-1$
			return true;
		}
		if (!installDir.canWrite()) {
			return false;
		}
		if (!installDir.isDirectory()) {
			return false;
		}
		File fileTest = null;
		try {
			// Creating and deleting a real file confirms write access beyond the canWrite flag.
			fileTest = File.createTempFile("writtableArea", ".dll", installDir);
		} catch (IOException e) {
			return false;
		} finally {
			if (fileTest != null) {
				fileTest.delete();
			}
		}
		return true;
	}

	private int getServerPort() throws AlreadyBoundException {

		// check if local port is in use
		int port = LocalHelp.getLocalIC().getPort();

		IConfigurationElement[] configs = Platform.getExtensionRegistry().getConfigurationElementsFor(
						"com.ibm.ccl.help.preferenceharvester.harvester"); //$NON-NLS-1$
		String[] products = new String[configs.length];
		for (int c = 0; c < configs.length; c++) {
			products[c] = configs[c].getAttribute("name"); //$NON-NLS-1$
		}

		// Ports are probed upward from the stored one: a busy port whose server lists every
		// harvester product is reused, any other busy port is skipped, e.g. 63650 taken by another
		// program gives 63651.
		while (isPortInUse(port)) {
			if (isPortUseable(port, products)) {
				throw new AlreadyBoundException(port);
			}
			port++;
		}

		return port;
	}

	private boolean isPortUseable(int port, String[] products) {
		BufferedReader br = null;
		// Every product must appear somewhere in the response; with no products, any readable
		// response counts as useable.
		boolean[] checklist = new boolean[products.length];
		for (int c = 0; c < checklist.length; c++) {
			checklist[c] = false;
		}
		try {
			URL url = new URL("http://127.0.0.1:" + port + "/help/updater/config?op=SiteInfo&link=local"); //$NON-NLS-1$ //$NON-NLS-2$

			URLConnection connection = url.openConnection();
			// a port held by something that accepts but never answers is not reused either
			connection.setReadTimeout(5000);
			br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String line;
			while ((line = br.readLine()) != null) {
				// mark each product named in the response
				for (int p = 0; p < products.length; p++) {
					if (line.contains(products[p])) {
						checklist[p] = true;
					}
				}
			}

		} catch (Exception e) {
			// Any connection or read failure means the port is not reused.
			return false;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				// do nothing
			}
		}

		for (int c = 0; c < checklist.length; c++) {
			if (!checklist[c]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Tests the port to see if it is open or not.
	 * 
	 * @param requestedPort the port to test on 127.0.0.1
	 * @return true if the port cannot be bound
	 */
	public static boolean isPortInUse(int requestedPort) {
		Socket socket = null;
		try {
			socket = new Socket();
			// Only the loopback address is tested; a failed bind means the port is taken.
			socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort)); //$NON-NLS-1$
		} catch (IOException e) {
			return true;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		return false;
	}

	/**
	 * @param xid is the Transaction ID
	 * @return the state information, or null if it could not be read
	 */
	public static State getState(String xid) {
		URL url = null;
		State state = null;

		// get help url from the IC
		HttpURLConnection conn = null;
		try {
			// set up http connection
			url = new URL(LocalHelp.getLocalIC().getHref() + "/updater/state?xid=" //$NON-NLS-1$
							+ xid);
			conn = (HttpURLConnection) url.openConnection();
			// Read timeout of 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms.
			conn.setReadTimeout(1000 * 60 * 60 * 24);

			// receive response
			int status = conn.getResponseCode();

			if (status == HttpURLConnection.HTTP_OK) {
				// Any status other than 200 leaves the result null.
				state = new State(conn.getInputStream());
			}
		} catch (Exception ex) {
			// log the failure
			com.ibm.ccl.help.preferenceharvester.Activator.logWarning("Unable to connect to " + url, ex); //$NON-NLS-1$
		}

		// Disconnected on both success and failure.
		if (conn != null) {
			conn.disconnect();
		}
		return state;
	}

	/**
	 * cancels the current transaction
	 * 
	 * @param xid the transcation ID of the job to cancel
	 */
	public static void cancelOperation(String xid) {
		URL url = null;
		HttpURLConnection conn = null;

		// get help url from the IC
		try {
			url = new URL(LocalHelp.getLocalIC().getHref() + "/updater/cancel?xid=" //$NON-NLS-1$
							+ xid);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(1000 * 60 * 60 * 24);

			// Opening the stream sends the request; the response body is discarded.
			conn.getInputStream().close();
		} catch (Exception ex) {
			com.ibm.ccl.help.preferenceharvester.Activator.logError("Unable to cancel request.", ex); //$NON-NLS-1$
		}
	}

	public void installSite(File sitexml, IProgressMonitor monitor) {
		try {
			// The random xid ties the state polling to this one install request.
			String xid = UUID.randomUUID().toString();
			URL url = new URL(LocalHelp.getLocalIC().getHref() + "/updater/config?op=InstallSite&uri=" //$NON-NLS-1$
							+ URLEncoder.encode(sitexml.getAbsolutePath(), "UTF-8") + "&xid=" + xid); //$NON-NLS-1$ //$NON-NLS-2$

			// Monitoring starts before the blocking request so progress is reported while the
			// server installs.
			MonitorThread thread = new MonitorThread(xid, "Installing watched folder", monitor); //$NON-NLS-1$
			thread.start();

			// Blocks until the server has finished responding to the install request.
			InputStream in = url.openStream();
			in.close();

			thread.stopMonitoring();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	class MonitorThread extends Thread {

		private StateMonitorJob job;
		private IProgressMonitor monitor;

		public MonitorThread(String xid, String message, IProgressMonitor monitor) {
			job = new StateMonitorJob(xid, message);
			this.monitor = monitor;
		}

		public void run() {
			try {
				// Polling begins about 2 seconds after the thread starts.
				Thread.sleep(2000);
			} catch (Exception e) {
				// do nothing
			}

			job.run(monitor);
		}

		public void stopMonitoring() {
			job.stopMonitoring();
		}
	}

}
