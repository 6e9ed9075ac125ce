package com.ibm.ut.help.common.site;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.connector.PlatformConnector;
import com.ibm.ut.help.common.io.FileHandler;
import com.ibm.ut.help.common.io.ZipFileUtility;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.parser.json.JSONElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the known sources of content
 */
public class SiteManager
{
	/** the ID for persisting content */
	public static String UPDATER_PLUGIN_ID = "com.ibm.ccl.help.webapp.war.updater";

	/** the URL of the site list feed */
	public static final String SITES_FEED = System.getProperty("help.sites") != null ? System.getProperty("help.sites") : "https://downloads.example/documentation/infrastructure/sites.rss";

	/** directory holding unZIPped sites */
	public static final File UPLOADS_DIRECTORY = System.getProperty("help.uploads") != null ? new File(System.getProperty("help.uploads")) : new File(PlatformConnector.getConfigurationLocation(),
			UPDATER_PLUGIN_ID + "/uploads");
	/**
	 * Created when the class loads, so later writes under the uploads directory have a parent.
	 */
	static
	{
		UPLOADS_DIRECTORY.mkdirs();
	}

	/**
	 * Add a site
	 * @param site
	 *          The Site to add
	 */
	public static void addSite(Site site)
	{
		List<Site> sites = getSites();
		// Uses Site.equals, so a site with the same name and URI as any known site is not added
		// again.
		if (sites.contains(site)) return;
		// Only the new site is passed on, because addSites appends to the stored list.
		sites = new ArrayList<Site>();
		sites.add(site);
		if (site.isFavorite())
		{
			FavoritesService.addFavorite(site.getUID(), site.getURI());
		}
		addSites(sites);
	}

	/**
	 * Add a site
	 * @param siteName
	 *           Name of the site w/o version or ZIP suffix
	 * @param fileName
	 *           name of the file
	 * @param in
	 *          The InputStream that contains the ZIP file
	 * @param timestamp
	 *          The lastModified timstamp for the site
	 * @return
	 *          The added site
	 * @throws IOException
	 *           Thrown if stuff goes wrong
	 */
	public static Site addSite(String siteName, String fileName, InputStream in, long timestamp) throws IOException
	{
		// write the ZIP file locally
		File zipFile = resolveUploadFile(fileName);
		zipFile.getParentFile().mkdirs();
		zipFile.delete();
		zipFile.createNewFile();
		try (in; FileOutputStream out = new FileOutputStream(zipFile))
		{
			int read = 0;
			byte[] buffer = new byte[8192];
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		}
		// Keeps the caller's timestamp on the written ZIP.
		zipFile.setLastModified(timestamp);

		return addSite(siteName, zipFile);
	}

	/**
	 * Add a site
	 * @param siteName
	 *           Name of the site w/o version or ZIP suffix
	 * @param zipFile
	 *           The ZIP file of the site
	 * @return
	 *          The added site
	 * @throws IOException
	 *            Thrown if anything goes wrong
	 */
	public static Site addSite(String siteName, File zipFile) throws IOException
	{
		// resolveUploadFile rejects names that resolve outside the uploads directory or to the
		// uploads directory itself.
		File folder = resolveUploadFile(siteName);
		folder.mkdirs();
		ZipFileUtility.extractZip(zipFile, folder);
		// The ZIP is deleted after extraction whether or not it held a site.
		zipFile.delete();

		// Upload sites are named after the folder holding site.xml, so a match needs a site.xml
		// directly inside this folder. Without one, the folder is removed and null is returned.
		Site site = getUploadSite(siteName);
		if (site == null)
			FileHandler.delete(folder);
		return site;
	}

	/**
	 * Resolve a name to a file within the uploads directory
	 * @param name
	 *           The name relative to the uploads directory
	 * @return
	 *          The resolved file
	 * @throws IOException
	 *           Thrown if the name resolves outside the uploads directory or to the uploads
	 *           directory itself
	 */
	private static File resolveUploadFile(String name) throws IOException
	{
		File file = new File(UPLOADS_DIRECTORY, name);
		String base = UPLOADS_DIRECTORY.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as ".../uploads2" from passing as inside
		// ".../uploads". Canonical paths resolve ".." first, so "../x" is rejected.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.startsWith(prefix))
			throw new IOException("Invalid upload name: " + name);
		return file;
	}

	/**
	 * Add the provided Sites to the list
	 * @param newSites
	 * 			 The sites to add
	 * 
	 */
	public static void addSites(List<Site> newSites)
	{
		// Appends to the stored list without checking for duplicates.
		List<Site> sites = getPrefSites();
		sites.addAll(newSites);
		setPrefSites(sites);
	}

	/**
	 * Save the sites to the preferences 
	 * @param sites
	 *         The sites to save
	 */
	public static void setPrefSites(List<Site> sites)
	{
		// persist in the "name,uri,name,uri" format
		StringBuffer buffer = new StringBuffer();
		// The stored value is split on every comma when read back, so a comma within a name or URI
		// is stored as "%2C" and turned back into a comma by getPrefSites.
		for (int s = 0; s < sites.size(); s++)
		{
			buffer.append(sites.get(s).getName().replace(",", "%2C"));
			buffer.append(",");
			buffer.append(sites.get(s).getURI().replace(",", "%2C"));
			if (s != sites.size() - 1) buffer.append(",");
		}
		Preferences.set(UPDATER_PLUGIN_ID, "localSites", buffer.toString());
	}

	/**
	 * Get a combined list of public, preference, and uploaded sites
	 * @return 
	 * 			  A List of all Sites.
	 */
	public static List<Site> getSites()
	{
		// The order is public, then preference, then upload sites. Lookups by name return the
		// first match, so public sites win.
		List<Site> sites = getPublicSites();
		sites.addAll(getPrefSites());
		sites.addAll(getUploadSites());
		return sites;
	}

	/**
	 * Get a list of all visible Sites (not .name)
	 * @return 
	 * 			  A List of all visible Sites.
	 */
	public static List<Site> getVisibleSites()
	{
		List<Site> sites = getPublicSites();
		sites.addAll(getPrefSites());
		sites.addAll(getVisibleUploadSites());
		return sites;
	}

	/**
	 * Get visible favorite sites
	 * @return
	 *        A List of favorite Sites that are visible (not hidden)
	 */
	public static List<Site> getVisibleFavoriteSites()
	{
		List<Site> sites = getVisibleSites();
		for (int s = 0; s < sites.size(); s++)
		{
			if (!sites.get(s).isFavorite())
			{
				// Stepping the index back keeps it on the element that shifted into the removed
				// slot.
				sites.remove(s--);
			}
		}
		return sites;
	}

	/**
	 * Get a list of all favorite sites
	 * @return
	 *         A List of favorite Sites
	 */
	public static List<Site> getFavoriteSites()
	{
		List<Site> sites = getSites();
		for (int s = 0; s < sites.size(); s++)
		{
			if (!sites.get(s).isFavorite())
			{
				sites.remove(s--);
			}
		}
		return sites;
	}


	/**
	 * Get a list of Sites from the stored preference.  This is saved in the
	 * "name,uri,name,uri" format.
	 * @return 
	 *            A List of Site objects for all preference sites
	 */
	public static List<Site> getPrefSites()
	{
		String[] rawSites = Preferences.get(UPDATER_PLUGIN_ID, "localSites").split(",");
		List<Site> sites = new ArrayList<Site>();
		Site site;

		// the "name,uri" format is assumed
		for (int r = 0; r+1 < rawSites.length; r += 2)
		{
			site = new Site();
			site.setName(rawSites[r].replace("%2C", ","));
			site.setURI(rawSites[r + 1].replace("%2C", ","));
			site.setType("localsite");
			// The name must be set before this line because getUID reads it.
			site.setFavorite(FavoritesService.isFavorite(site.getUID(), site.getURI()));
			sites.add(site);
		}

		return sites;
	}

	/**
	 * Get a list of public sites 
	 * @return
	 *           A list of public Sites obtained from feed
	 */
	public static List<Site> getPublicSites()
	{
		SitesFeedParser feed = new SitesFeedParser();
		try
		{
			// The feed is fetched on every call. Any failure is logged and yields an empty list.
			feed.parse(URLUtil.getStream(new URL(SITES_FEED)));
			return feed.getSites();
		}
		catch (Exception e)
		{
			Activator.logError("Unable to get public sites from '" + SITES_FEED + "'", e);
			e.printStackTrace();
			return new ArrayList<Site>();
		}
	}

	/**
	 * Get an upload site.  The ZIP should have already been unzipped.
	 * @param name
	 * 		  The name of the site to get
	 * @return
	 *           The Site
	 */
	public static Site getUploadSite(String name)
	{
		List<Site> sites = getUploadSites();
		for (int s = 0; s < sites.size(); s++)
		{
			if (sites.get(s).getName().equals(name))
				return sites.get(s);
		}
		return null;
	}

	/**
	 * Find all uploaded sites
	 * @return 
	 *          A list of Site objects for all uploaded sites
	 */
	public static List<Site> getUploadSites()
	{
		List<Site> sites = new ArrayList<Site>();
		findUploadSites(UPLOADS_DIRECTORY, sites);
		return sites;
	}

	/**
	 * Find all visible uploaded sites
	 * @return 
	 *          A list of Site objects for all uploaded sites
	 */
	public static List<Site> getVisibleUploadSites()
	{
		List<Site> sites = new ArrayList<Site>();
		findUploadSites(UPLOADS_DIRECTORY, sites);
		for (int s = sites.size()-1; s >= 0; s--)
		{
			// Hides dot-named sites, which includes ZIP sites extracted by Site into their hidden
			// folders.
			if (sites.get(s).getName().startsWith("."))
				sites.remove(s);
		
		}
		return sites;
	}

	/**
	 * Delete an upload Site
	 * @param site
	 *            The Site to delete
	 */
	public static void deleteUploadSite(Site site)
	{
		File[] list = UPLOADS_DIRECTORY.listFiles();
		for (int l = 0; l < list.length; l++)
		{
			if (list[l].getName().equals(site.getName()))
			{
				FileHandler.delete(list[l]);
			}
		}
	}

	/**
	 * Get a list of sites as a serialized JSON array used to fill the data store
	 * in the site list dijit.
	 * @param sites
	 *        The List of Sites to convert
	 * @return
	 *          The combined JSON
	 */
	public static JSONElement getSitesAsJSON(List<Site> sites)
	{
		List<JSONElement> elements = new ArrayList<JSONElement>();

		for (int s = 0; s < sites.size(); s++)
			elements.add(sites.get(s).toJSON());

		JSONElement root = new JSONElement();
		// "title" is used as the display label and "uid" as the item key in the data store.
		root.setProperty("label", "title");
		root.setProperty("identifier", "uid");
		root.put("items", elements);
		return root;
	}

	/**
	 * Get the versions for a product
	 * @param title
	 *          The title of the product to get versions of
	 * @return
	 *          A List of Site objects for the versioned sites
	 */
	public static List<Site> getVersionSites(String title)
	{
		List<Site> sites = getPublicSites();
		for (int s = 0; s < sites.size(); s++)
		{
			if (sites.get(s).getName().equals(title))
			{
				// Returns null rather than an empty list when the matching product has no
				// children.
				return sites.get(s).getChildren();
			}
		}
		return new ArrayList<Site>();
	}

	/**
	 * Get the versions for a product by id
	 * @param id
	 *          The id of the product to get versions of
	 * @return
	 *          A List of Site objects for the versioned sites
	 */
	public static List<Site> getVersionSitesById(String id)
	{
		List<Site> sites = getPublicSites();
		for (int s = 0; s < sites.size(); s++)
		{
			if (sites.get(s).getId().equals(id))
			{
				return sites.get(s).getChildren();
			}
		}
		return new ArrayList<Site>();
	}

	/**
	 * Recursively find sites in the specified file or folder
	 * @param file
	 *             The file or folder to examine
	 * @param sites
	 *              The list of sites.  New sites will be added to this list
	 */
	private static void findUploadSites(File file, List<Site> sites)
	{
		// add the found site
		if (file.getName().equalsIgnoreCase("site.xml"))
		{
			Site site = new Site();
			site.setName(file.getParentFile().getName());
			site.setURI(file.getAbsolutePath());
			site.setType("localsite");
			site.setFavorite(FavoritesService.isFavorite(site.getUID(), site.getURI()));
			sites.add(site);
		}

		// else keep looking
		else if (file.isDirectory())
		{
			File[] list = file.listFiles();
			for (int l = 0; l < list.length; l++)
			{
				findUploadSites(list[l], sites);
			}
		}
	}
	
	/**
	 * Get a site by name
	 * @param name
	 *              The name of the site
	 * @return
	 *             The Site, or null if no match
	 */
	public static Site getSite(String name)
	{
		List<Site> sites = getSites();
		for (int s = 0; s < sites.size(); s++)
		{
			if (sites.get(s).getName().equals(name))
			{
				return sites.get(s);
			}
		}
		return null;
	}
	
	/**
	 * Get a site by UID
	 * @param uid
	 *              The UID of the site
	 * @return
	 *             The Site, or null
	 */
	public static Site getSiteByUID(String uid)
	{
		List<Site> sites = getSites();
		// Each "->" facet is looked up among the children of the previous match. Facets with no
		// match are skipped, so the deepest site found is returned.
		String[] facets = uid.split("->");
		Site site = null;
		for (int f = 0; f < facets.length; f++)
		{
			Site match = getSiteByUID(sites, facets[f]);
			if (match != null)
			{
				sites = match.getChildren();
				site = match;
			}
		}
		return site;
	}
	
	/**
	 * Get a site within the list by UID
	 * @param sites
	 *              The sites to scan
	 * @param uid
	 *              The UID to search by
	 * @return
	 *              The Site, or null if not found
	 */
	private static Site getSiteByUID(List<Site> sites, String uid)
	{
		if (sites == null) return null;
		for (int s = 0; s < sites.size(); s++)
		{
			// This is a suffix match, so the first site whose UID ends with the facet wins.
			if (sites.get(s).getUID().endsWith(uid)) return sites.get(s);
		}
		return null;
	}
}
