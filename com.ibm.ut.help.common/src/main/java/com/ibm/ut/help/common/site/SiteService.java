/*
 * Serves site records over HTTP: GET writes one site as JSON, PUT registers a new internal site
 * unless its name is taken, POST renames a preference site or an uploaded site folder, and DELETE
 * removes every preference and upload site named in a list. GET, PUT and DELETE take the site id
 * from the request URL, after the servlet's canonical class name. Sites are kept in SiteManager.
 * When a favourite site is renamed, its FavoritesService entry is removed and then re-added, so
 * the favourite follows the site. When any site is deleted, its favourites entry is removed.
 */
package com.ibm.ut.help.common.site;

import com.ibm.ut.help.common.MessageLibrary;
import com.ibm.ut.help.common.error.ErrorStatus;
import com.ibm.ut.help.common.web.LocaleUtil;
import com.ibm.ut.help.parser.util.HTML;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * A servlet for getting specific data about a site
 * 
 * 
 * 
 */
public class SiteService extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String service = "/" + getClass().getCanonicalName();
		String uri = req.getRequestURL().toString();
		// Takes everything after the service marker. For a URL ending in
		// .../com.ibm.ut.help.common.site.SiteService/abc the id is "/abc", which becomes "abc"
		// once the leading slash is stripped.
		String id = uri.substring(uri.indexOf(service) + service.length());
		if (id.startsWith("/")) {
			id = id.substring(1);
		}
		Site site = SiteManager.getSite(id);
		// An unknown id ends the request with an empty body rather than an error.
		if(site == null){
			return;
		}
		resp.getWriter().print(site.toJSON());
			
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text; charset=UTF-8");
		resp.setHeader("Cache-Control",
				"no-store, no-cache, must-revalidate"); // don't cache this
		String service = "/" + getClass().getCanonicalName();
		String uri = req.getRequestURL().toString();
		String id = uri.substring(uri.indexOf(service) + service.length());
		if (id.startsWith("/")) {
			id = id.substring(1);
		}
		String name = req.getParameter("name");
		String href = req.getParameter("href");
		List<Site> sites = SiteManager.getSites();
		// The name match is exact and case-sensitive. On a clash, an ErrorStatus with message
		// CRRHS0105I is written as JSON, the writer is closed and no site is added.
		for (int s = 0; s < sites.size(); s++) {
			if (sites.get(s).getName().equals(name)) {
				ErrorStatus error = new ErrorStatus(
						"CRRHS0105I",
						MessageLibrary.getErrorFormat("CRRHS0105I", name, LocaleUtil.getLocale(req)),
						"com.ibm.ut.help.common");
				resp.getWriter().print(error.toJSON().toString());
				resp.getWriter().close();
				return;
			}
		}
		// The new site gets type "internal" and the constructor's last flag set to true. Nothing
		// is written to the response on success.
		Site site = new Site(href, name, "internal", true);
		SiteManager.addSite(site);
	}
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
		
		String name = req.getParameter("name");
		String newName = req.getParameter("newName");
		String href = req.getParameter("href");
		String newHref = req.getParameter("newHref");

		// An href starting with "http" is treated as a preference site. Any other href is treated
		// as an uploaded site named by its directory.
		if (href.startsWith("http")) {
			List<Site> prefSites = SiteManager.getPrefSites();
			// A site is renamed only when both its name and its href match. The favourite is
			// removed before the name and URI change and added again afterwards, so the favourites
			// store drops the old identity and records the new one.
			for (int p = prefSites.size() - 1; p >= 0; p--) {
				if (prefSites.get(p).getName().equals(name) && prefSites.get(p).getURI().equals(href)) {
					boolean fav = prefSites.get(p).isFavorite();
					if (fav) {
						FavoritesService.removeFavorite(prefSites.get(p));
					}
					prefSites.get(p).setName(newName);
					prefSites.get(p).setURI(newHref);
					if (fav) {
						FavoritesService.addFavorite(prefSites.get(p));
					}
				}
			}
			SiteManager.setPrefSites(prefSites);

		} else {
			// Both names must pass isDirectoryName, so a value such as "../x" or "a/b" ends the
			// request without renaming anything.
			if (!isDirectoryName(name) || !isDirectoryName(newName)) {
				return;
			}
			File siteDir = new File(SiteManager.UPLOADS_DIRECTORY, name);
			if (siteDir.exists()) {
				Site site = SiteManager.getUploadSite(name);
				boolean fav = site.isFavorite();
				if (fav) {
					FavoritesService.removeFavorite(site);
				}
				// If the rename fails, the site looked up under the old name is the one re-added
				// as a favourite.
				if (siteDir.renameTo(new File(SiteManager.UPLOADS_DIRECTORY, newName))) {
					site = SiteManager.getUploadSite(newName);
				}
				if (fav) {
					FavoritesService.addFavorite(site);
				}
			}
		}
	}
	
	/**
	 * Accepts only a single non-empty path segment. It rejects null, "", "." and "..", any name
	 * containing / or \, and any name that File reduces to a different last component.
	 */
	private static boolean isDirectoryName(String name) {
		return name != null && name.length() > 0
				&& !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}
	
	@Override
	protected void doDelete(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {

		String service = "/" + getClass().getCanonicalName();
		String uri = req.getRequestURL().toString();
		String id = uri.substring(uri.indexOf(service) + service.length());
		if (id.startsWith("/")) {
			id = id.substring(1);
		}
		
		
		//delete every preference and upload site whose name is in the comma separated list
			String[] names = HTML.decode(req.getParameter("names")).split(",");
			// Both loops run backwards, so removing the entry at p does not shift entries still to
			// be checked, and break stops at the first name that matches a site. The names come
			// from HTML-decoding the names parameter and splitting it on commas, so "a,b" deletes
			// the sites named a and b.
			List<Site> prefSites = SiteManager.getPrefSites();
			for (int p = prefSites.size() - 1; p >= 0; p--) {
				for (int r = 0; r < names.length; r++) {
					if (prefSites.get(p).getName().equals(names[r])) {
						FavoritesService.removeFavorite(prefSites.get(p).getUID(), prefSites.get(p).getURI());
						prefSites.remove(p);
						break;
					}
				}
			}
			SiteManager.setPrefSites(prefSites);
			
			List<Site> uploadSites = SiteManager.getUploadSites();
			// Upload sites are deleted through SiteManager rather than by editing this list. Each
			// one's favourite is cleared first, by UID and URI.
			for (int u = uploadSites.size() - 1; u >= 0; u--) {
				for (int r = 0; r < names.length; r++) {
					if (uploadSites.get(u).getName().equals(names[r])) {
						FavoritesService.removeFavorite(uploadSites.get(u).getUID(), uploadSites.get(u).getURI());
						SiteManager.deleteUploadSite(uploadSites.get(u));
						break;
					}
				}
			}

		}

		
	
}
