package com.ibm.ut.help.common.site;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.web.HTMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Platform;

/**
 * REST service for adding and removing favorite sites
 */
public class FavoritesService extends HttpServlet {

	private static final File FAVORITES = new File(Platform.getConfigurationLocation().getURL().getFile(), "com.ibm.ut.help.common/favorites.ini"); //$NON-NLS-1$
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	}
	
	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String service = "/"+getClass().getCanonicalName(); //$NON-NLS-1$
		String uri = req.getRequestURL().toString();
		String id = uri.substring(uri.indexOf(service)+service.length());
		if(id.startsWith("/")) { //$NON-NLS-1$
			id = id.substring(1);
		}
		id = HTMLUtil.decode(id);
		addFavorite(new Favorite(id));
	}
	
	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String service = "/"+getClass().getCanonicalName(); //$NON-NLS-1$
		String uri = req.getRequestURL().toString();
		String id = uri.substring(uri.indexOf(service)+service.length());
		if(id.startsWith("/")) { //$NON-NLS-1$
			id = id.substring(1);
		}
		id = HTMLUtil.decode(id);
		removeFavorite(new Favorite(id));
	}
	
	
	
	//----------------------------------------------------------------------------------------
	// Static set/get
	//----------------------------------------------------------------------------------------
	
	/**
	 * Check if this site is in the favorites list
	 * 
	 * @param name site name
	 * @param href site URI
	 * @return true if this site is a favorite
	 */
	public static boolean isFavorite(String name, String href) {
		href = href.replaceAll("\\\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		Favorite candidate = new Favorite(name,href);
		List<Favorite> favorites;
		try {
			favorites = loadFavorites();
		} catch (IOException e) {
			Activator.logError("Could not load favorites: "+FAVORITES, e); //$NON-NLS-1$
			return false;
		}
		return favorites.contains(candidate);
	}
	
	/**
	 * Add a site to favorites
	 * 
	 * @param site site
	 */
	public static void addFavorite(Site site) {
		addFavorite(site.getUID(), site.getURI());
	}
	
	/**
	 * Add a site to favorites
	 * 
	 * @param uid site ID
	 * @param href site URI
	 */
	public static void addFavorite(String uid, String href) {
		href = href.replaceAll("\\\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		addFavorite(new Favorite(uid,href));
	}
	
	/**
	 * Add a favorite to list
	 * 
	 * @param candidate candidate favorite
	 */
	public static void addFavorite(Favorite candidate) {
		List<Favorite> favorites = new ArrayList<Favorite>();
		try {
			favorites = loadFavorites();
		} catch (IOException e) {
			return;
		}
		
		if(favorites.contains(candidate)) {
			return;
		}
		
		favorites.add(candidate);
		try {
			saveFavorites(favorites);
		} catch (IOException e) {
			Activator.logError("Could not save favorites: "+FAVORITES, e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Remove a site from favorites
	 * 
	 * @param site site
	 */
	public static void removeFavorite(Site site) {
		removeFavorite(site.getUID(), site.getURI());
	}
	
	/**
	 * Remove a site from favorites
	 * 
	 * @param uid site ID
	 * @param href site URI
	 */
	public static void removeFavorite(String uid, String href) {
		href = href.replaceAll("\\\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		removeFavorite(new Favorite(uid,href));
	}
	
	public static void removeFavorite(Favorite candidate) {
		List<Favorite> favorites;
		try {
			favorites = loadFavorites();
		} catch (IOException e) {
			return;
		}
		
		if(!favorites.contains(candidate)) {
			return;
		}
		
		favorites.remove(candidate);
		try {
			saveFavorites(favorites);
		} catch (IOException e) {
			Activator.logError("Could not save favorites: "+FAVORITES, e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Write favorites to INI file
	 * 
	 * @param favorites favorites
	 * @throws IOException
	 */
	public static void saveFavorites(List<Favorite> favorites) throws IOException {
		FAVORITES.delete();
		FAVORITES.getParentFile().mkdirs();
		FAVORITES.createNewFile();
		PrintWriter pw = new PrintWriter(new FileWriter(FAVORITES));
		for(int f=0; f<favorites.size(); f++) {
			pw.println(favorites.get(f));
		}
		pw.close();
	}
	
	/**
	 * Load favorites from INI file
	 * 
	 * @return favorites
	 * @throws IOException
	 */
	public static List<Favorite> loadFavorites() throws IOException {
		List<Favorite> favorites = new ArrayList<Favorite>();
		if(!FAVORITES.exists()) {
			return favorites;
		}
		
		String line;
		BufferedReader br = new BufferedReader(new FileReader(FAVORITES));
		while ((line = br.readLine()) != null) {
			favorites.add(new Favorite(line));
		}
		br.close();
		return favorites;
	}
	
	/**
	 * Class for a single favorite
	 */
	public static class Favorite {
		public String uid, href;
		
		public Favorite(String line) {
			if(line.indexOf("=")==-1) { //$NON-NLS-1$
				return;
			}
			uid = line.substring(0, line.indexOf("=")); //$NON-NLS-1$
			href = line.substring(line.indexOf("=") + 1); //$NON-NLS-1$
		}
		
		public Favorite(String uid, String href) {
			this.uid = uid;
			this.href = href;
		}
		
		@Override
		public String toString() {
			return uid+"="+href; //$NON-NLS-1$
		}
		
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof Favorite)) { return false;}
			return toString().equals(o.toString());
		}
	}
}
