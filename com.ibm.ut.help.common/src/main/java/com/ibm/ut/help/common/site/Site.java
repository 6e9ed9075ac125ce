package com.ibm.ut.help.common.site;

import com.ibm.ut.help.common.event.ProgressMonitor;
import com.ibm.ut.help.common.io.FileHandler;
import com.ibm.ut.help.common.io.Resource;
import com.ibm.ut.help.common.io.ZipFileUtility;
import com.ibm.ut.help.common.web.ProxyUtil;
import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.parser.json.JSONElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The representation of a content site
 */
public class Site
{
	/** site URI */
	private String uri;

	/** site name */
	private String name;

	/** site type - mirror site, public site, etc */
	private String type;

	/** parent site entity */
	private Site parent = null;

	/** children site entities */
	private List<Site> children = null;

	/** categories contained in the site */
	private List<Category> categories = null;

	/** is this site a favorite? */
	private boolean favorite;

	/** site ID */
	private String id = "";

	/** is this site a ZIP file? */
	private boolean isZip = false;

	/** the location of the unzipped site, if it is a ZIP file */
	private File unzippedDir = null;

	/** site XML */
	private Resource siteXML = null;

	/** the site repository resource */
	private Resource repository = null;

	/**
	 * Default constructor
	 */
	public Site()
	{

	}

	/**
	 * Constructor
	 * @param uri
	 *          The URI of the site
	 * @param name
	 *          The name of the site
	 * @param type
	 *          The type of the site
	 * @param favorite
	 *          Is the site a favorite?
	 */
	public Site(String uri, String name, String type, boolean favorite)
	{
		this(uri, name, type, favorite, null);
	}

	/**
	 * Constructor
	 * @param uri
	 *          The URI of the site
	 * @param name
	 *          The name of the site
	 * @param type
	 *          The type of the site
	 * @param parent
	 *          The parent site
	 */
	public Site(String uri, String name, String type, boolean favorite, Site parent)
	{
		setURI(uri);
		this.name = name;
		this.type = type;
		this.favorite = favorite;
		this.parent = parent;
	}

	/**
	 * Set the site URI.  The URI of the site must be a site.xml file or a ZIP file containing a site.xml
	 * in the root folder.  If neither of these is true, then it is assumed that you provided a folder and we
	 * try to find the site.xml in that location.
	 * @param uri
	 *          The URI to set
	 */
	public void setURI(String uri)
	{
		// the site URI must be a site.xml or a site zip file
		uri = FileHandler.replaceAll(uri, "\\\\", "/");
		// The extension test uses only the last path segment, so a dot in a folder name such as
		// "docs.v2/site" is not taken as a file extension.
		String end = uri.substring(uri.lastIndexOf("/") + 1);
		boolean isURIsite = end.contains(".") ? uri.substring(uri.lastIndexOf(".")).equalsIgnoreCase(".xml") : false;
		isZip = end.contains(".") ? uri.substring(uri.lastIndexOf(".")).equalsIgnoreCase(".zip") : false;

		// Any other URI is treated as a folder, and the site.xml inside it becomes the site URI.
		if (!isZip && !isURIsite) uri = new Resource(new Resource(uri), "site.xml").toString();

		this.uri = uri;

		// determine the unzipped directory location
		if (isZip)
		{
			// For ".../sites/pack.zip" this gives UPLOADS_DIRECTORY/.pack. The leading dot makes
			// the extracted site's folder name start with ".", so
			// SiteManager.getVisibleUploadSites leaves it out.
			String name = uri.substring(uri.lastIndexOf("/") + 1);
			name = name.substring(0, name.lastIndexOf("."));
			unzippedDir = new File(SiteManager.UPLOADS_DIRECTORY, "." + name);
		}
		else siteXML = new Resource(uri);
	}

	/**
	 * Get the site XML.  This is the resource of the site.xml file.  If this is a zip file, then the site.xml file
	 * gets unzipped into the content repository location
	 * @return
	 *          The site XML resource
	 */
	public Resource getSiteXML()
	{
		// return it if we know its location
		if (siteXML != null) return siteXML;

		// if this is a ZIP file, try to find its site.xml in the sitexmls folder
		if (isZip())
		{
			// The stream is opened only to prove the file exists. For ".../pack.zip" the probe is
			// ".../sitexmls/pack.site.xml".
			try
			{
				// get from sitexml folder
				String zipName = uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf("."));
				URL url = new URL(uri.substring(0, uri.lastIndexOf("/")) + "/sitexmls/" + zipName + ".site.xml");
				InputStream in = url.openStream();
				in.close();
				siteXML = new Resource(url); // if this did not throw error
			}
			catch (Exception e)
			{
				// unable to find the site XML in a probable zip name.  Need to unzip
				// the zip file to get the site.xml
			}
		}
		if (siteXML == null) siteXML = new Resource(getRepository(), "site.xml");
		return siteXML;
	}

	/**
	 * Is the site extracted (only applies to ZIP sites)
	 * @return
	 *          True if the site is extracted
	 */
	public boolean isExtracted()
	{
		// Non-ZIP sites always count as extracted. A ZIP counts as extracted only once its hidden
		// folder exists.
		if (isZip() && (unzippedDir == null || !unzippedDir.exists()))
			return false;
		else
			return true;
	}

	/**
	 * Get the URI of the site
	 * @return
	 *          The site URI
	 */
	public String getURI()
	{
		return uri;
	}

	/**
	 * Get the location of the content repository 
	 * @return
	 *            The repository 
	 */
	public Resource getRepository()
	{
		return getRepository(new NullProgressMonitor());
	}

	/**
	 * Get the location of the content repository 
	 * @param monitor
	 * 			  The progress monitor to use when unzipping ZIP sites
	 * @return
	 *            The repository 
	 */
	public Resource getRepository(IProgressMonitor monitor)
	{
		// The result is cached after the first successful call, and setURI does not clear it.
		if (repository != null) return repository;

		if (!isZip)
		{
			// For a site.xml URI, the repository is the folder that holds it.
			repository = (new Resource(uri)).getParent();
		}
		else
		{
			// If extraction throws, repository stays null and null is returned, so the next call
			// tries again.
			if (!isExtracted())
			{
				try
				{
					repository = new Resource(extractRepository(monitor));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// An existing extracted folder is reused as is; isStale is what detects a newer
				// ZIP.
				repository = new Resource(unzippedDir);
			}
		}

		// return the repository
		return repository;
	}

	/**
	 * Extract repository for zip sites
	 * @param monitor
	 *          The progress monitor
	 * @return 
	 *          The location of the extracted repository 
	 */
	public String extractRepository(IProgressMonitor monitor) throws IOException
	{
		// Non-ZIP sites need no extraction, so the URI is returned unchanged.
		if (!isZip) return uri;

		if (monitor == null) monitor = new NullProgressMonitor();

		// get the downloaded file
		String name = getURI().substring(getURI().lastIndexOf("/") + 1);
		File zipFile;

		// the monitor used while extracting the ZIP
		IProgressMonitor extractMonitor = monitor;

		long lastModified = 0;

		// if remote, copy the ZIP locally
		if (getURI().startsWith("http") || getURI().startsWith("ftp"))
		{
			URLConnection c = URLUtil.getConnection(new URL(uri));
			int length = c.getContentLength();
			lastModified = c.getLastModified();
			InputStream in = c.getInputStream();
			zipFile = new File(SiteManager.UPLOADS_DIRECTORY, name);
			zipFile.getParentFile().mkdirs();
			zipFile.delete();
			zipFile.createNewFile();

			FileOutputStream out = new FileOutputStream(zipFile);
			// The 1000 units are split 900 for the download and 100 for extraction.
			monitor.beginTask("", 1000);

			ProgressMonitor downMonitor = new ProgressMonitor(monitor, 900);
			// The content length is -1 when the server does not report one.
			downMonitor.beginTask("Downloading " + name + " " + formatLength(length), length);

			transfer(in, out, downMonitor, length, name);

			downMonitor.done();
			extractMonitor = new SubProgressMonitor(monitor, 100);

			// On cancel, the partial ZIP is removed and nothing is extracted.
			if (monitor.isCanceled())
			{
				zipFile.delete();
				return null;
			}
		}
		else
		{
			zipFile = new File(getURI());
			lastModified = zipFile.lastModified();
		}

		// unzip the file in the upload directory
		FileHandler.delete(unzippedDir);
		unzippedDir.mkdirs();
		ZipFileUtility.extractZip(zipFile, unzippedDir, extractMonitor);

		// correct the URI of the extracted site.xml
		File xsite = new File(unzippedDir, "site.xml");
		// A <uri> element pointing back at the ZIP is inserted before every line containing
		// "</site>". The whole file is read into memory first because the same file is then
		// overwritten.
		StringBuffer buffer = new StringBuffer();
		String line;
		BufferedReader br = new BufferedReader(new FileReader(xsite));
		while ((line = br.readLine()) != null)
		{
			if (line.contains("</site>"))
				buffer.append("    <uri>" + getURI() + "</uri>\n");
			buffer.append(line + "\n");
		}

		br.close();
		monitor.done();

		// write the edited contents
		PrintWriter pw = new PrintWriter(new FileWriter(xsite));
		pw.append(buffer.toString());
		pw.close();

		// The folder takes the ZIP's timestamp so isStale can compare it later. This is 0 when a
		// server sends no Last-Modified.
		unzippedDir.setLastModified(lastModified);
		return unzippedDir.getAbsolutePath();
	}

	/**
	 * Get a list of all category names in the site
	 * @return
	 *          The category names
	 */
	public List<String> getCategoryNames()
	{
		// getCategories fills the cached list that the loop below reads.
		if (categories == null) getCategories();
		List<String> names = new ArrayList<String>();
		for (int c = 0; c < categories.size(); c++)
		{
			names.add(categories.get(c).getName());
		}
		return names;
	}

	/**
	 * Get the list of all categories in the site
	 * @return
	 *          The list of categories
	 */
	public List<Category> getCategories()
	{
		// site.xml is parsed only once per Site. Later calls return the same list object.
		if (categories != null) return categories;

		try
		{
			SiteXMLParser parser = SiteXMLParser.parse(this);
			categories = parser.getCategories();
			// Dependencies come from the two text files only when site.xml has none. The second
			// file overrides keys from the first because both load into one Properties. The file
			// names must match as spelled.
			if (!parser.isDependencyInfoPresent())
			{
				Properties depends = new Properties();
				depends = loadDepends(depends, new Resource(getSiteXML().getParent(), "category_dependenices.txt"));
				depends = loadDepends(depends, new Resource(getSiteXML().getParent(), "categorydependency"));

				for (int c = 0; c < categories.size(); c++)
				{
					if (!depends.containsKey(categories.get(c).getName()))
						continue;
					// Each category gets at most one dependency, built from the name after the
					// "$".
					categories.get(c).dependOn(new Category(depends.getProperty(categories.get(c).getName())));
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A failed parse leaves an empty list, so the feature fallback below still runs.
			categories = new ArrayList<Category>();
		}

		// Sites without categories get one category per feature, named after the feature.
		if (categories.isEmpty())
		{
			try
			{
				List<Feature> features = SiteXMLParser.parse(this).getFeatures();
				for (int f = 0; f < features.size(); f++)
					categories.add(new Category(features.get(f).getName()));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return categories;
	}

	/**
	 * Format length to more readable string
	 * @param length
	 *          The length to format
	 * @return
	 *          The formatted length
	 */
	private String formatLength(int length)
	{
		// Inserts thousands separators, e.g. 1234567 becomes "1,234,567 KB".
		String digits = "" + length;
		String res = "";
		while (digits.length() > 3)
		{
			res = "," + digits.substring(digits.length() - 3) + res;
			digits = digits.substring(0, digits.length() - 3);
		}
		res = digits + res;
		return res + " KB";
	}

	/**
	 * Transfer the stream in to the stream out
	 * @param in
	 *           The input stream
	 * @param out
	 *          The output stream
	 * @param monitor
	 *          The progress monitor
	 * @param size
	 *           The size of the input stream
	 * @param name
	 *          The name of the resource being copied
	 * @throws IOException
	 *            Thrown if anything goes wrong
	 */
	private void transfer(InputStream in, OutputStream out, ProgressMonitor monitor, int size, String name)
			throws IOException
	{
		int read = 0;
		int total = 0;
		byte[] buffer = new byte[16384];
		// The cancel check comes before the write, so a cancelled transfer stops without writing
		// the chunk it just read.
		while ((read = in.read(buffer)) > 0)
		{
			if (monitor.isCanceled()) break;
			out.write(buffer, 0, read);
			total += read;
			monitor.worked(read);
			// Byte counts are divided by 1000 for display, e.g. 2,500,000 bytes shows as "2,500
			// KB".
			monitor.subTask("Downloading " + name + " " + formatLength(total / 1000) + " of " + formatLength(size / 1000));
		}
		in.close();
		out.close();
	}

	/**
	 * Get the name of the site
	 * @return
	 *          The site name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set the name of the site
	 * @param name
	 *           The site name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Get the site type
	 * @return
	 *          The site type
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Set the site type
	 * @param type
	 *          The site type
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Is this site a favorite, or does it contain a favorite site?
	 * @return
	 *          True if this site is a favorite
	 */
	public boolean isFavorite()
	{
		// A site also counts as a favorite when any descendant, at any depth, is one.
		if (favorite) return true;
		if (children != null)
		{
			for (int c = 0; c < children.size(); c++)
			{
				if (children.get(c).isFavorite()) return true;
			}
			return false;
		}
		else
			return false;
	}

	/**
	 * Set if a site is favorite or not
	 * @param favorite
	 *          True if favorite
	 */
	public void setFavorite(boolean favorite)
	{
		this.favorite = favorite;
	}

	/**
	 * Add a child site
	 * @param child
	 *          The child Site
	 */
	public void addChild(Site child)
	{
		if (children == null) children = new ArrayList<Site>();
		children.add(child);
	}

	/**
	 * Get a list of the children under this site
	 * @return
	 *          The list of children
	 */
	public List<Site> getChildren()
	{
		return children;
	}

	/**
	 * Get the unique ID of the site
	 * @return
	 *          The site's UID
	 */
	public String getUID()
	{
		// Parent UIDs are joined with "->" and spaces become underscores, e.g. parent "Product A"
		// and child "V 1" give "Product_A->V_1".
		return (parent != null ? parent.getUID() + "->" : "") + getName().replaceAll(" ", "_");
	}

	/**
	 * Get a representation of the Site in JSON format.  This is used to populate
	 * the site list dijit data store.
	 * @return
	 *          The JSON for the site
	 */
	public JSONElement toJSON()
	{
		JSONElement element = new JSONElement();
		element.setProperty("title", getName());
		element.setProperty("link", getURI());
		element.setProperty("type", getType());
		element.setProperty("uid", getUID());
		element.setProperty("favorite", isFavorite() + "");
		if (parent != null) element.setProperty("parentname", parent.getName());
		element.setProperty("favorite", isFavorite() + "");

		// "children" is always present, as an empty list for leaf sites.
		if (getChildren() != null)
		{
			List<JSONElement> elements = new ArrayList<JSONElement>();
			List<Site> kids = getChildren();
			for (int k = 0; k < kids.size(); k++)
			{
				elements.add(kids.get(k).toJSON());
			}
			element.put("children", elements);
		}
		else
			element.put("children", new ArrayList<JSONElement>());
		return element;
	}

	/**
	 * String representation of the site when concatenated with other strings
	 * @return
	 *          The string representation used in concatenation.  This is just
	 *          the UID of the site.
	 */
	public String toString()
	{
		return getUID();
	}

	/**
	 * Determine if another Site is equal to this site
	 * @return
	 *          True if the URI and name are the same
	 */
	public boolean equals(Object x)
	{
		// see if a collection contains a site
		if (x instanceof Site)
		{
			Site candidate = (Site) x;
			// Two sites are equal only when both name and URI match.
			if (candidate.getName().equals(getName()) && candidate.getURI().equals(getURI())) return true;
			return false;
		}

		// if x is not a site, look for URI, then name
		else
		{
			// A non-Site is compared with the URI when its text parses as a URI. Plain words also
			// parse as relative URIs, so only text that URI rejects, such as text with spaces, is
			// compared with the name.
			try
			{
				new URI(x.toString());
				return x.equals(getURI());
			}
			catch (Exception e)
			{
				return x.equals(getName());
			}
		}
	}

	/**
	 * Set the parent site
	 * @param parent
	 *           The parent site
	 */
	public void setParent(Site parent)
	{
		this.parent = parent;
	}

	/**
	 * Get the parent site
	 * @return
	 *          The parent site
	 */
	public Site getParent()
	{
		return parent;
	}

	/**
	 * Set the site ID
	 * @param id
	 *          The ID of the site
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Get the ID of the site
	 * @return
	 *          The ID of the site
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * Is this a ZIP site?
	 * @return
	 *          If the URI is a ZIP
	 */
	public boolean isZip()
	{
		return isZip;
	}

	/**
	 * Is the remote site newer than the current one
	 * @return True if remote is newer
	 * @throws IOException Thrown if the site is not a zip
	 */
	public boolean isStale() throws IOException
	{
		if (isZip())
		{
			// A ZIP that has never been extracted is not reported as stale.
			if (!isExtracted()) return false;

			long localTime = unzippedDir.lastModified();
			SiteXMLParser p = SiteXMLParser.parse(this);
			String repo = p.getRepository();
			long remoteTime;

			// if remote, ask the server for the timestamp
			if (repo.startsWith("http"))
			{
				URL url = new URL(repo);

				URLConnection c = ProxyUtil.getConnection(url);
				remoteTime = c.getLastModified();
			}
			else
			// assume file
			{
				File file = new File(repo);
				remoteTime = file.lastModified();
			}


			if (remoteTime > localTime)
				return true;
			else
				return false;
		}
		else
		{
			// Staleness is only defined for ZIP sites.
			throw new IOException("Site is not zip");
		}
	}

	/**
	 * Load deps from resource
	 * @param depends
	 *          Properties for storing the deps
	 * @param res
	 *          The resource that contains the deps 
	 * @return
	 * 			 The properties with the loaded deps
	 */
	private Properties loadDepends(Properties depends, Resource res)
	{
		try
		{
			String line;
			BufferedReader br = new BufferedReader(new InputStreamReader(res.getStream()));

			while ((line = br.readLine()) != null)
			{
				// Lines without "$" are ignored. The split is at the first "$", so "a$b$c" maps
				// key "a" to value "b$c".
				if (line.contains("$"))
				{
					depends.setProperty(line.substring(0, line.indexOf("$")),
							line.substring(line.indexOf("$") + 1));
				}
			}
			br.close();
			return depends;
		}
		catch (Exception e)
		{
			// keep going
		}
		// A missing or unreadable resource leaves the properties unchanged.
		return depends;
	}
}
