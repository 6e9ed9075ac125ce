package com.ibm.ut.ic.server;

import com.ibm.ccl.help.preferenceharvester.LocalHelp;
import com.ibm.ut.help.common.io.FileHandler;
import com.ibm.ut.help.common.reflect.Reflect;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Drives either Jetty generation entirely through reflection, so neither one is a compile-time
 * dependency.
 */
public class JettyServer  {

	private int port = -1;
	private Object server;
	private String pluginID, srvPkg, webappPkg; 
	
	
	/**
	 * Creates a Server
	 * 
	 * @param pluginID
	 */
	public JettyServer(String pluginID) {
		// Only these two bundle IDs set the package names. Any other ID leaves srvPkg and
		// webappPkg null.
		this.pluginID = pluginID;
		
		if (pluginID.equalsIgnoreCase("org.eclipse.jetty.webapp")) { //$NON-NLS-1$
			srvPkg = "org.eclipse.jetty.server"; //$NON-NLS-1$
			webappPkg = "org.eclipse.jetty.webapp"; //$NON-NLS-1$
		}
		else if (pluginID.equalsIgnoreCase("org.mortbay.jetty.server")) { //$NON-NLS-1$
			srvPkg = "org.mortbay.jetty"; //$NON-NLS-1$
			webappPkg = "org.mortbay.jetty.webapp"; //$NON-NLS-1$
		}
	}
	
	/**
	 * Deploys the given web application
	 * @param war The war file (directory) 
	 * @param work The working directory
	 * @param preferredPort The port to run on
	 * @param monitor
	 */		
	@SuppressWarnings("unchecked")
	public void deploy(File war, File work, int preferredPort, IProgressMonitor monitor) throws SecurityException,IllegalArgumentException, ClassNotFoundException, 
																			        NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		
		final long start = new Date().getTime();
		
	    this.port = preferredPort;
		// Of the 100 units, 50 go to war extraction and 50 to the startup ticker.
		monitor.beginTask(Messages.SERVER_STARTUP, 100);
		
		Reflect reflect = new Reflect(this.pluginID);
		
		//Initialize the server
		server = reflect.init(srvPkg + ".Server", new Object[] {port}); //$NON-NLS-1$
		
		Object handler = reflect.init(srvPkg + ".handler.HandlerCollection", new Object[] {}); //$NON-NLS-1$
		
		// A HandlerCollection is set first, so the server object is usable even when there is no
		// war.
		Reflect.call(server, "setHandler", new Object[] { handler }); //$NON-NLS-1$
		
		if (war == null) return; //There is no war file so the empty server can be returned
		
		File webDefault = new File(work, "webdefault.xml"); //$NON-NLS-1$
		try {
			// The resource path comes from the package, e.g. org.eclipse.jetty.webapp gives
			// /org/eclipse/jetty/webapp/webdefault.xml. If extraction fails, the server is never
			// started and getPort gives -1.
			FileHandler.extractFromBundle(pluginID, "/" +webappPkg.replaceAll("\\.", "/") + "/webdefault.xml", webDefault);  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}
		catch (IOException e1) {
			Activator.logError(e1.getMessage(), e1);
			port = -1;
			return;
		}
		
		//Check to see if the war file has been extracted
		ServerStartupTicker ticker;
		SubProgressMonitor sub = new SubProgressMonitor(monitor, 50);
		
		if (!LocalHelp.isExtracted()) {
			ZipFileUtility.extractZipFile(war.getAbsolutePath(), new File(work, "webapp").getAbsolutePath(), sub);
			// Expects a slower first startup after extraction: 150 ticks instead of 10, one per
			// second.
			ticker = new ServerStartupTicker(new SubProgressMonitor(monitor, 50), 150);
		}
		else {
			ticker = new ServerStartupTicker(new SubProgressMonitor(monitor, 50), 10);
		}
		sub.done();
		
		Object context = reflect.init(webappPkg + ".WebAppContext", new Object[] {}); //$NON-NLS-1$
		
		Reflect.call(context, "setTempDirectory", new Object[] { work }); //$NON-NLS-1$	 
		Reflect.call(context, "setContextPath", new Object[] { "/help" }); //$NON-NLS-1$ //$NON-NLS-2$
		Reflect.call(context, "setExtractWAR", new Object[] { true }); //$NON-NLS-1$
		Reflect.call(context, "setWar", new Object[] { new File(work, "webapp").getAbsolutePath() }); //$NON-NLS-1$
		Reflect.call(context, "setDefaultsDescriptor", new Object[] { webDefault.getAbsolutePath() } ); //$NON-NLS-1$
		
		Reflect.call(server, "setHandler", new Object[] { context }); //$NON-NLS-1$
		
		try {
			
			ticker.start();
			// Has Jetty stop the server when the JVM shuts down.
			Reflect.call(server, "setStopAtShutdown", new Object[] {true}); //$NON-NLS-1$
			Reflect.call(server, "start", new Object[] {}); //$NON-NLS-1$
			
			ticker.cancel();
		}
		catch (Exception e) {
			Activator.logError("Could not start jetty server.", e); //$NON-NLS-1$
			port = -1;
			return;
		}
		finally {
			monitor.done();
		}
	}
	
	public int getPort() {
		return port;
	}
	
	public void stop() {
		if (server == null) return;
		try {
		    
			// 0 means stop does not wait for requests in progress. The port is reset only if stop
			// succeeds.
			Reflect.call(server, "setGracefulShutdown", new Object[] { 0 }); //$NON-NLS-1$
			Reflect.call(server, "stop", new Object[] {}); //$NON-NLS-1$
			
			port = -1;
			
			return;
		}
		catch (Exception e) {
			Activator.logError("Unable to stop server.", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * A thread to progress the server startup job.  
	 *
	 */
	private class ServerStartupTicker extends Thread {
		
		private IProgressMonitor monitor;
		private int sec;
		
		private volatile boolean cancel = false;
		/**
		 * Regularly set the task
		 * 
		 * @param monitor
		 * @param sec
		 */
		public ServerStartupTicker(IProgressMonitor monitor, int sec) {
			this.monitor = monitor;
			this.sec = sec;
		}
		
		public void cancel() {
			cancel = true;
		}
		
		/**
		 * Advances one unit per second for sec seconds. It stops early once cancel() is called
		 * after the server starts.
		 */
		public void run() {
			monitor.beginTask("",sec);
			Activator.setTask(monitor, Messages.STARTUP_JOB_SERVER_STARTUP);
			for (int i = 1; i <= sec; i++) {
				try {
					Thread.sleep(1000);
				}
				catch (Exception e) {
					;
				}
				
				if (cancel) return;
				monitor.worked(1);
			}
		}
	}
}
