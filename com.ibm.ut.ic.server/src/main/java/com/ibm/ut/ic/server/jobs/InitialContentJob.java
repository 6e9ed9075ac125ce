package com.ibm.ut.ic.server.jobs;

import com.ibm.ccl.help.preferenceharvester.ICManager;
import com.ibm.ccl.help.preferenceharvester.LocalHelp;
import com.ibm.ut.help.common.ic.IC;
import com.ibm.ut.help.common.prefs.ICPreferences;
import com.ibm.ut.help.common.reflect.Reflect;
import com.ibm.ut.help.common.site.Site;
import com.ibm.ut.help.common.site.SiteManager;
import com.ibm.ut.help.common.web.HTMLUtil;
import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.state.State;
import com.ibm.ut.ic.server.Activator;
import com.ibm.ut.ic.server.LocalServer;
import com.ibm.ut.ic.server.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.help.internal.webapp.servlet.TocServlet;

/**
 * Installs Help on startup from the contributed infocenters whose sites
 * have not been installed yet.
 * 
 */
public class InitialContentJob extends Job
{
	/**
	 * Creates an object
	 */
	public InitialContentJob()
	{
		super(Messages.INSTALL_UPDATES);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		try {
			// When remote infocenters are enabled nothing is installed locally. A malformed URL
			// here is only printed, and the job carries on as if remote infocenters were off.
			if (ICManager.remoteICsEnabled()) {
				return Status.OK_STATUS;
			}
		}catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		if( !LocalServer.getInstance().isStarted() )
			return Status.OK_STATUS;

		//skip installing if the auto install is off
		if (System.getProperty("help.auto.install")!= null && System.getProperty("help.auto.install").equalsIgnoreCase("false")) {
			checkMissingContent();
			return Status.OK_STATUS;
		}

		if( monitor == null )
			monitor = new NullProgressMonitor();

		//INITIAL START - FIND SITES
		List<Site> sites = findSites();
		if( sites.isEmpty() )
			return Status.OK_STATUS;
		List suppliers = this.getSuppliers();
					
		monitor.beginTask("", sites.size());

		for( int s = 0; s < sites.size(); s++ ) {
			try {
				// Sites already listed in supplier.ini are skipped, so a site is installed on one
				// run only.
				if (!suppliers.contains(sites.get(s).toString())) {
					Activator.setTask(monitor, Messages.INSTALLING_HELP + " (" + sites.get(s).getName() + ")");
					// Each site takes one unit of the outer task, which installSite splits into
					// 100 steps.
					installSite(sites.get(s), new SubProgressMonitor(monitor, 1));
				}
			}
			catch( Exception e ) {
				Activator.logWarning("Could not parse " + sites.get(s), e);
			}
		}
		checkMissingContent();
		
		monitor.done();
		
		return Status.OK_STATUS;
	}
	
	/**
	 * A method to get the sites that should be initially installed.
	 * @return The list of sites to be installed
	 */
	public List<Site> findSites()
	{
		List<Site> list = new ArrayList<Site>();

		List<IC> ics = ICPreferences.getContributedICs();
		for( int i = 0; i < ics.size(); i++ )
		{
			String href = ics.get(i).getHref();
			// An href whose last segment contains "_" is read as ending in id_version and split at
			// the first "_" of that segment, so ".../foo_1.0/" gives id "foo" and version "1.0". If
			// no known site has that version, nothing is added.
			if( href.substring( href.lastIndexOf( "/", href.length() - 2 ) + 1 ).contains( "_" ) )
			{
				if( href.endsWith( "/" ) )
					href = href.substring( 0, href.length() - 1 );
				
				String id = href.substring( href.lastIndexOf( "/" ) + 1 );
				String version = id.substring( id.indexOf( "_" ) + 1 );
				id = id.substring( 0, id.indexOf( "_" ) );
				
				List<Site> sites = SiteManager.getVersionSitesById( id );
				for( int s = 0; s < sites.size(); s++ )
				{
					if( sites.get(s).getName().equals( version ) )
					{
						list.add( sites.get(s) );
						break;
					}
				}
			}
			else
			{
				Site site = new Site();
				site.setName( ics.get(i).getName() );
				// Other hrefs get a new site at href + "/site".
				site.setURI( href + "/site" );
				list.add( site );
			}
		}

		return list;
	}
	
	/**
	 * A method to check if any content is installed, warning the user otherwise
	 */
	public void checkMissingContent()
	{
		List categories = new ArrayList();
		try {
			categories = LocalHelp.getInstalledCategories();
		} catch (IOException e) {
			Activator.logError("Could not get installed categories", e);
		}
		// If the categories cannot be read, the list stays empty and the warning dialog is shown.
		if (categories.size() == 0)
			Activator.displayHelpWarningDialog();
	}
	
	/**
	 * A method to actually install one site
	 * @param site The site to be installed
	 * @param monitor
	 */
	public void installSite(Site site, IProgressMonitor monitor )
	{
		monitor.beginTask("", 100);
		
		// Hang the installation off a thread so we can compute its percentage asynchronously
		int total = 0;
		// The random xid ties the server's progress state to this one install request.
		String xid = UUID.randomUUID().toString();
		ConnectionThread ct = new ConnectionThread( xid, site );
		ct.start();
		
		while( !ct.isComplete() )
		{
			State state = LocalServer.getState( xid );
			// Without a state this returns at once, while the install thread keeps running.
			if( state == null )	{
				Activator.logWarning("Unable to connect to Local Server during InitialContentJob");
				monitor.done();
				return;				
			}
			
			if ( Activator.LOG_INFO ) {
				Activator.setTask( monitor, state.getJob() + " (" + state.getPercent() + "%)  " + state.getMessage()  );
			}
			else {
				Activator.setTask( monitor, state.getJob() + " " + state.getMessage()  );
			}
			if( state.getPercent() > total ) {
			}
				
			// State percent is cumulative, so only the gain since the last poll is reported; going
			// from 30 to 45 adds 15 of the 100 units.
			monitor.worked( state.getPercent() - total );
			total = state.getPercent();
			
			try {
				Thread.sleep( 1000 );
			} catch( Exception e )	{}
			
		}
		
		monitor.done();
	}

	/**
	 * A class to create a connect thread for installation of sites.  This faciliates gathering of information
	 * about installation progress to display.
	 */
	class ConnectionThread extends Thread
	{
		private volatile boolean done = false;
		private String xid = null;
		private Site site = null;
		
		/**
		 * Creates a connection thread
		 * @param xid The Id of this connection thread used by LocalServer.getState to give current progress of the thread.
		 */
		public ConnectionThread( String xid, Site site )
		{
			this.xid = xid;
			this.site = site;
		}
		/**
		 * A method to run an installation of the UpdateSite in its own thread
		 */
		public void run()
		{
			String repo = site.getURI();
			repo = HTMLUtil.encodeURL( repo );
			try {
				// Each query value is URL-encoded; repo was encoded above.
				URL updateURL = new URL(LocalHelp.getLocalIC().getHref()+"/updater/config?op=InstallSite&xid="+xid+"&uid="+HTMLUtil.encodeURL(site.getUID())+"&name="+HTMLUtil.encodeURL(site.getName())+"&uri="+repo);
				Activator.logDebug("Installing: " + updateURL );
				InputStream is = URLUtil.getStream( updateURL );
				// The request is made for its effect on the server, and the response is closed
				// unread.
				is.close();
				
				// Clear the toc cache
				try
				{
					// The TOC cache is cleared so the new content shows. If it cannot be cleared,
					// this is only logged.
					Reflect.staticCall( TocServlet.class, "clearCache", new Object[0] );
				}
				catch( Exception e )
				{
					Activator.logWarning( "Could not find TocServlet.clearCache()", e );
				}

				// The site is recorded only after the request succeeds, so a failed site is tried
				// again on the next run.
				addSupplier( site.getURI() );
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// This is set on success and on failure, so the polling loop in installSite always
			// ends.
			done = true;
		}
		
		/**
		 * To see if the thread is complete
		 * @return True if the installation is complete
		 */
		public boolean isComplete()
		{
			return done;
		}
	}
	
	public List getSuppliers() {
		List suppliers = new ArrayList();
		try {
			// supplier.ini holds one entry per line in the configuration area. If the file is
			// missing or unreadable, the list is empty and a warning is logged.
			File ini = new File(Platform.getConfigurationLocation().getURL().getFile(), "com.ibm.ut.ic.server/supplier.ini");
			BufferedReader br = new BufferedReader(new FileReader(ini));
			String supplier = null;
			while( (supplier = br.readLine()) != null )
			{
				suppliers.add(supplier);
			}
			br.close();
		}
		catch( Exception e )
		{
			Activator.logWarning("Unable to read supplier.ini", e );
		}
		return suppliers;
	}
	
	/**
	 * The whole file is rewritten, and only when the entry is new.
	 */
	public void addSupplier(String s) {
		List suppliers = this.getSuppliers();
		if (!suppliers.contains(s)) {
			suppliers.add(s);
			this.setSuppliers(suppliers);
		}
	}
	
	public void setSuppliers(List suppliers) {
		try {
			File ini = new File(Platform.getConfigurationLocation().getURL().getFile(), "com.ibm.ut.ic.server/supplier.ini");
			if( !ini.exists() )
			{
				ini.getParentFile().mkdirs();
				ini.createNewFile();
			}
			// FileWriter truncates the file, so the list passed in replaces all earlier entries.
			PrintWriter pw = new PrintWriter(new FileWriter(ini));
			for (int s = 0; s < suppliers.size(); s++) {
				pw.println(suppliers.get(s));
			}
			pw.close();
		}
		catch( Exception e )
		{
			Activator.logWarning("Unable to save supplier.ini", e );
		}
	}

}
