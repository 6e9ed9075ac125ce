/*
 * Drives each job of the common bundle from outside. Most tests call a service of the running help
 * web app through Web's send, get and form helpers and then check the JSON or HTML it returns, or
 * the preferences, files and users it leaves behind. Some tests instead call the bundle's static
 * APIs directly. Web.start runs once per process, so these tests share one web app, one uploads
 * folder and one preference store with CommonRulesTest. For that reason, tests that add
 * connections, preference keys or users remove them again in finally blocks.
 */
package com.ibm.ut.help.common.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ut.help.common.IContentChangeListener;
import com.ibm.ut.help.common.MessageLibrary;
import com.ibm.ut.help.common.connector.PlatformConnector;
import com.ibm.ut.help.common.error.ErrorStatus;
import com.ibm.ut.help.common.event.ContentChangeEventManager;
import com.ibm.ut.help.common.ic.IC;
import com.ibm.ut.help.common.prefs.ICPreferences;
import com.ibm.ut.help.common.prefs.PreferenceServlet;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.common.prefs.UpdaterPreferences;
import com.ibm.ut.help.common.security.AuthException;
import com.ibm.ut.help.common.security.Crypto;
import com.ibm.ut.help.common.security.DebugAuthenticator;
import com.ibm.ut.help.common.security.UserAdminAuthenticator;
import com.ibm.ut.help.common.site.Site;
import com.ibm.ut.help.common.site.SiteManager;
import com.ibm.ut.help.parser.json.JSONElement;
import com.ibm.ut.help.parser.json.JSONParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.provider.IProviderHints;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.useradmin.User;

/**
 * One test per job of the common bundle, through the running help web app.
 */
class CommonJobsTest {

	/**
	 * Bundle id, used both as a preference node and as the folder name under the configuration
	 * area where favorites.ini is kept.
	 */
	static final String COMMON = "com.ibm.ut.help.common";
	/**
	 * Path of the site service below /help: a trailing /name asks for one site, while query
	 * parameters carry name, href or names for PUT and DELETE.
	 */
	static final String SITES = "/com.ibm.ut.help.common.site.SiteService";
	/**
	 * A topic of the testdoc bundle. The modifier, preview and content-replace tests fetch it and
	 * look for fixed text in the page.
	 */
	static final String TOPIC = "/topic/com.ibm.ut.help.common.testdoc/html/topic.htm";

	/**
	 * Starts the data server and the help web app; Web.start returns at once if the other test
	 * class already started them.
	 */
	@BeforeAll
	static void start() throws IOException {
		Web.start();
	}

	/**
	 * Encodes an href as one parameter value, so that its ':' '/' and any '&' do not split the
	 * query string or form body.
	 */
	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Test
	void sites() throws Exception {
		// ProductA comes from the sites.rss that Web serves through help.sites, so it is listed as
		// a publicsite whose title is its version.
		String product = Web.get(SITES + "/ProductA");
		assertTrue(product.contains("\"type\":\"publicsite\"") && product.contains("\"title\":\"1.0\""), product);

		String href = Web.data + "/sites/mine/site.xml";
		// A PUT with name and href adds a local site. A second PUT with the same name must fail
		// with eid CRRHS0105I instead of adding a duplicate.
		Web.send("PUT", SITES + "?name=Mine&href=" + enc(href), null);
		assertTrue(Web.get(SITES + "/Mine").contains("\"type\":\"localsite\""));
		String duplicate = Web.send("PUT", SITES + "?name=Mine&href=" + enc(href), null).body();
		assertTrue(duplicate.contains("\"eid\":\"CRRHS0105I\"") && duplicate.contains("A site named Mine already exists."), duplicate);
		// A form POST with name/newName and href/newHref renames and moves the site in one step,
		// after which the old name answers with an empty body.
		Web.form(SITES, "name=Mine&newName=Mine2&href=" + enc(href) + "&newHref=" + enc(Web.data + "/sites/mine2/site.xml"));
		assertEquals("", Web.get(SITES + "/Mine"));
		assertTrue(Web.get(SITES + "/Mine2").contains("/sites/mine2/site.xml"));

		// A folder placed under help.uploads becomes a site by itself, named and titled after the
		// folder.
		File upload = new File(Web.uploads, "Uploaded/site.xml");
		upload.getParentFile().mkdirs();
		Files.writeString(upload.toPath(), "<site/>");
		assertTrue(Web.get(SITES + "/Uploaded").contains("\"title\":\"Uploaded\""));
		// With href=upload the rename also renames the folder under the uploads directory.
		Web.form(SITES, "name=Uploaded&newName=Uploaded2&href=upload&newHref=upload");
		assertTrue(new File(Web.uploads, "Uploaded2/site.xml").exists());

		// DELETE takes a comma-separated list of names and also removes the uploaded site's
		// folder.
		Web.send("DELETE", SITES + "?names=Mine2,Uploaded2", null);
		assertEquals("", Web.get(SITES + "/Mine2"));
		assertFalse(new File(Web.uploads, "Uploaded2").exists());
	}

	@Test
	void uploadWithEmptyNameKeepsTheUploads() throws Exception {
		File kept = new File(Web.uploads, "Kept/site.xml");
		kept.getParentFile().mkdirs();
		Files.writeString(kept.toPath(), "<site/>");
		// A ZipOutputStream closed without entries writes a valid but empty archive, so the upload
		// holds no site.xml.
		File zip = File.createTempFile("nosite", ".zip");
		new ZipOutputStream(new FileOutputStream(zip)).close();
		try {
			SiteManager.addSite("", zip);
		} catch (IOException rejected) {
			// the uploads folder itself is no site's folder
		}
		// Whether addSite rejects the empty name or not, the other upload folder must survive it.
		assertTrue(kept.exists());
	}

	@Test
	void siteNameAndUriWithCommaKept() {
		// Both the href and the name contain a comma. The stored site list must give back an equal
		// Site, so the comma must not act as a separator when the list is saved.
		Site site = new Site(Web.data + "/sites/a,b/site.xml", "Docs, 2", "internal", false);
		SiteManager.addSite(site);
		List<Site> sites = SiteManager.getPrefSites();
		assertTrue(sites.contains(site), sites.toString());
		// Saves the list without the site, so later tests see the list as it was.
		sites.remove(site);
		SiteManager.setPrefSites(sites);
	}

	@Test
	void favorites() throws Exception {
		File site = new File(Web.uploads, "Fav/site.xml");
		site.getParentFile().mkdirs();
		Files.writeString(site.toPath(), "<site/>");
		File ini = new File(Platform.getConfigurationLocation().getURL().getFile(), COMMON + "/favorites.ini");
		// The service path carries name=absolute path of site.xml. The same text is the line
		// expected in favorites.ini in the bundle's configuration folder.
		String favorite = "/com.ibm.ut.help.common.site.FavoritesService/Fav=" + site.getAbsolutePath();

		Web.send("PUT", favorite, null);
		// A PUT must show up both in the site's JSON flag and in the ini file, and the DELETE
		// below must reverse both.
		assertTrue(Web.get(SITES + "/Fav").contains("\"favorite\":\"true\""));
		assertTrue(Files.readAllLines(ini.toPath()).contains("Fav=" + site.getAbsolutePath()));
		Web.send("DELETE", favorite, null);
		assertTrue(Web.get(SITES + "/Fav").contains("\"favorite\":\"false\""));
		assertFalse(Files.readAllLines(ini.toPath()).contains("Fav=" + site.getAbsolutePath()));
	}

	@Test
	void connections() throws Exception {
		String service = "/com.ibm.ut.help.common.ic.ConnectionService";
		String docs = "{\"name\":\"Docs\",\"href\":\"" + Web.data + "/help\",\"enabled\":\"true\"}";
		String archive = "{\"name\":\"Archive\",\"href\":\"" + Web.data + "/archive\",\"enabled\":\"false\"}";
		try {
			// A POST of an items array replaces the whole connection list; "enabled" travels as a
			// string.
			Web.send("POST", service, "{\"items\":[" + docs + "," + archive + "]}");
			String list = Web.get(service);
			assertTrue(list.contains("\"name\":\"Docs\"") && list.contains("\"name\":\"Archive\""), list);
			String one = Web.get(service + "/Archive");
			assertTrue(one.contains("\"enabled\":\"false\"") && !one.contains("Docs"), one);
			// DEFAULTS returns the default list, which does not hold the connections just posted.
			String defaults = Web.get(service + "/DEFAULTS");
			assertTrue(defaults.contains("\"items\"") && !defaults.contains("Docs"), defaults);

			// A list naming the same connection twice is refused with CRRHS0102I, and the two
			// connections saved before stay as they were.
			String duplicate = Web.send("POST", service, "{\"items\":[" + docs + "," + docs + "]}").body();
			assertTrue(duplicate.contains("\"eid\":\"CRRHS0102I\""), duplicate);
			assertEquals(2, ICPreferences.getICs().size());
		} finally {
			// Empties the connection list so no connection leaks into other tests, such as
			// connector, which needs no Local IC.
			ICPreferences.setICs(new ArrayList());
		}
	}

	@Test
	void connectionNameWithQuotes() throws Exception {
		String service = "/com.ibm.ut.help.common.ic.ConnectionService";
		try {
			// The Java escapes leave the body with the JSON text Team \"Blue\" docs, which must be
			// stored as a name with plain quotes.
			Web.send("POST", service, "{\"items\":[{\"name\":\"Team \\\"Blue\\\" docs\",\"href\":\"" + Web.data + "/help\",\"enabled\":\"true\"}]}");
			assertEquals("Team \"Blue\" docs", ((IC) ICPreferences.getICs().get(0)).getName());
			// GET gives it back escaped once, as a JSON client reads it
			String list = Web.get(service);
			assertTrue(list.contains("\"name\":\"Team \\\"Blue\\\" docs\""), list);
		} finally {
			ICPreferences.setICs(new ArrayList());
		}
	}

	@Test
	void autoUpdate() throws Exception {
		// The preference key follows the service name in the path, and the value is sent as a JSON
		// body.
		String pref = "/com.ibm.ut.help.common.prefs.UpdaterPreferences/com.ibm.ccl.help.webapp.war.updater.shouldAutomaticUpdate";
		Web.send("PUT", pref, "{\"value\":\"true\"}");
		assertTrue(UpdaterPreferences.getAutoUpdate());
		// Reading back through UpdaterPreferences after each PUT shows that the request reached
		// the stored preference. The test leaves it at false.
		Web.send("PUT", pref, "{\"value\":\"false\"}");
		assertFalse(UpdaterPreferences.getAutoUpdate());
	}

	@Test
	void topicModifiers() throws Exception {
		String[] prefs = { "topicBannersEnabled", "topicFootersEnabled", "topicVersionsEnabled" };
		try {
			for (String pref : prefs) {
				// Turns on banners, footers and versions before the topic is fetched.
				Preferences.set(COMMON, pref, "true");
			}
			String page = Web.get(TOPIC);
			// The banner image is given an absolute URL inside this web app.
			assertTrue(page.contains("src=\"" + Web.help + "/topic/com.ibm.ut.help.common.testdoc/images/banner.svg\""), page);
			assertTrue(page.contains("dynamicFooter") && page.contains("Footer of the test documentation"), page);
			assertTrue(page.contains("Version: 1.0.0"), page);
			// The topic sits at /help/topic/com.ibm.ut.help.common.testdoc/html/topic.htm, so
			// ../../../ climbs to /help/. The script is then
			// /help/com.ibm.ut.help.common/scripts/utonload.js, the first path onLoadScript
			// fetches.
			assertTrue(page.contains("init();utOnLoad();") && page.contains("\"../../../com.ibm.ut.help.common/scripts/utonload.js\""), page);
			// the preview tooltip follows its link inside the paragraph, and the link loses its title
			String paragraph = page.substring(page.indexOf("See"), page.indexOf("</p>", page.indexOf("See")));
			assertTrue(paragraph.contains("id=\"other_tt\"") && !paragraph.contains("title="), page);

			// A false modifiers setting switches all of this off even while the three keys above
			// are still true. The body then keeps its plain init() onload and the link keeps its
			// title.
			Preferences.set(COMMON, "modifiers", "false");
			String plain = Web.get(TOPIC);
			assertTrue(plain.contains("<body onload=\"init()\">") && plain.contains("title=\"Other topic\""), plain);
			assertFalse(plain.contains("banner.svg") || plain.contains("dynamicFooter") || plain.contains("Version:"), plain);
		} finally {
			for (String pref : prefs) {
				// Removing the keys, not setting them to false, brings back the defaults for the
				// other tests.
				Preferences.remove(COMMON, pref);
			}
			Preferences.remove(COMMON, "modifiers");
		}
	}

	@Test
	void previewScriptIsClosed() throws Exception {
		String page = Web.get(TOPIC);
		// The preview's script tag must end in an explicit closing tag right after its djConfig
		// attribute.
		assertTrue(page.contains("djConfig=\"parseOnLoad:true\"></script>"), page);
	}

	@Test
	void contentReplace() throws Exception {
		String page = Web.get(TOPIC);
		// This sentence only appears after the bundle's content replacements have run on the
		// topic.
		assertTrue(page.contains("Test topic of Test Product in the IDE workbench"), page);
	}

	@Test
	void onLoadScript() throws Exception {
		// The script must be the same under the bundle path and under /topic. It wraps the text of
		// OnLoad.getFunction and calls testdocOnLoad only if that function exists.
		for (String path : new String[] { "/com.ibm.ut.help.common/scripts/utonload.js",
				"/topic/com.ibm.ut.help.common/scripts/utonload.js" }) {
			String script = Web.get(path);
			assertTrue(script.startsWith("function utOnLoad(){\n\tif (typeof testdocOnLoad == 'function'){")
					&& script.contains("function testdocOnLoad(){"), script);
		}
	}

	@Test
	void connector() throws Exception {
		String connector = "/com.ibm.ut.help.common.connector.ConnectorServlet";
		List<Integer> actions = new ArrayList<>();
		IContentChangeListener listener = event -> actions.add(event.getAction());
		ContentChangeEventManager.addContentChangeListener(listener);
		try {
			// A form POST with op=contentChanged reaches the listeners once, with the action
			// parsed from the form.
			Web.form(connector, "op=contentChanged&action=1");
		} finally {
			// Removed in finally, so the queued send below, or events from later tests, cannot add
			// to the list.
			ContentChangeEventManager.removeContentChangeListener(listener);
		}
		assertEquals(List.of(1), actions);

		// nothing to send to (no Local IC): the request waits in the queue until checkQueue hands it out
		Properties change = new Properties();
		change.setProperty("action", "-1");
		// Without a Local IC, send returns null and queues the request.
		assertNull(PlatformConnector.send("contentChanged", change));
		String queue = Web.form(connector, "op=checkQueue").body();
		// The queued action comes back as the JSON number -1, not as a string.
		assertTrue(queue.contains("\"op\":\"contentChanged\"") && queue.contains("\"action\":-1"), queue);
		// Reading the queue drains it, so a second checkQueue no longer holds the request.
		assertFalse(Web.form(connector, "op=checkQueue").body().contains("contentChanged"));
	}

	@Test
	void login() throws Exception {
		String service = "/com.ibm.ut.help.common.tests.ProtectedServlet";
		// The arguments are id, user name, password and groups; the user is removed by id in
		// finally.
		UserAdminAuthenticator.createUser("c9", "c9user", "c9secret", new String[0]);
		try {
			HttpResponse<String> in = Web.form(service, "user=c9user&password=c9secret");
			assertEquals("signed in: c9user", in.body());
			// Keeps only name=value of Set-Cookie, dropping its attributes. A missing header gives
			// an empty string and fails the check below.
			String cookie = in.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
			assertTrue(cookie.startsWith(UserAdminAuthenticator.class.getName() + "="), cookie);
			// With an empty form, the cookie alone must sign the user in again.
			assertEquals("signed in: c9user", Web.form(service, "", "Cookie", cookie).body());

			// A wrong password gives the HTML login page, titled as ProtectedServlet asks.
			String login = Web.form(service, "user=c9user&password=wrong").body();
			assertTrue(login.contains("Protected test service") && login.contains("name=\"password\""), login);
			// The dispatch=json parameter turns the same failure into a JSON error with eid
			// CRRHS0101I.
			String json = Web.form(service + "?dispatch=json", "user=c9user&password=wrong").body();
			assertTrue(json.contains("\"eid\":\"CRRHS0101I\""), json);
		} finally {
			UserAdminAuthenticator.removeUserById("c9");
		}
	}

	@Test
	void debugLogin() throws Exception {
		DebugAuthenticator debug = new DebugAuthenticator();
		// Without the help.debug.login property, every login is refused.
		assertThrows(AuthException.class, () -> debug.authenticate("c9debug", "c9secret"));
		// The value is user:password, and only that pair is accepted. The property is cleared in
		// finally so later tests see no debug user.
		System.setProperty("help.debug.login", "c9debug:c9secret");
		try {
			assertEquals("c9debug", debug.authenticate("c9debug", "c9secret").getId());
		} finally {
			System.clearProperty("help.debug.login");
		}
	}

	@Test
	void usersAndSecrets() throws Exception {
		UserAdminAuthenticator.createUser("c10", "c10user", "c10secret", new String[] { "writers" });
		try {
			assertTrue(UserAdminAuthenticator.isMember("c10user", "writers"));
			// An edit replaces both the name and the whole group list, so writers is dropped. The
			// password stays and still signs in under the new name.
			UserAdminAuthenticator.editUser("c10", "c10renamed", new String[] { "readers" });
			assertTrue(UserAdminAuthenticator.isMember("c10renamed", "readers"));
			assertFalse(UserAdminAuthenticator.isMember("c10renamed", "writers"));
			assertEquals("c10renamed", new UserAdminAuthenticator().authenticate("c10renamed", "c10secret").getUser());
		} finally {
			UserAdminAuthenticator.removeUserById("c10");
		}
		assertNull(UserAdminAuthenticator.getUser("c10"));

		// a user without password: a second user of that name is refused, and an edit keeps the user
		UserAdminAuthenticator.createUser("c10b", "c10nopass", "", new String[0]);
		try {
			// A user with an empty password still takes the name, so a second user of that name is
			// refused. An edit of the first user must keep it.
			assertThrows(AuthException.class, () -> UserAdminAuthenticator.createUser("c10c", "c10nopass", "", new String[0]));
			UserAdminAuthenticator.editUser("c10b", "c10nopass", new String[] { "readers" });
			assertTrue(UserAdminAuthenticator.isMember("c10nopass", "readers"));
		} finally {
			UserAdminAuthenticator.removeUserById("c10b");
		}

		// The encrypted text differs from the input, and decrypter gives the input back.
		String stored = Crypto.encrypter("c10secret");
		assertNotEquals("c10secret", stored);
		assertEquals("c10secret", Crypto.decrypter(stored));

		// A fresh temp keyring file, opened with the common bundle's password provider as the
		// required module, so the test uses neither the user's storage nor another provider.
		File keyring = new File(Files.createTempDirectory("keyring").toFile(), "secure_storage");
		URL location = keyring.toURI().toURL();
		Map<String, Object> options = Map.of(IProviderHints.REQUIRED_MODULE_ID, COMMON + ".securePasswordProvider");
		ISecurePreferences node = SecurePreferencesFactory.open(location, options).node("c10");
		node.put("password", "c10secret", true);
		node.flush();
		assertTrue(node.isEncrypted("password"));
		// After flush, the file must not contain the password in plain text, and a fresh open of
		// the same location must read it back.
		assertFalse(Files.readString(keyring.toPath()).contains("c10secret"));
		assertEquals("c10secret", SecurePreferencesFactory.open(location, options).node("c10").get("password", null));
	}

	@Test
	void importUsers() throws Exception {
		String admins = UserAdminAuthenticator.WAR_ADMINS;
		String list = "{\"items\":[{\"title\":\"warupdateadmin\",\"uid\":\"warupdateadmin\",\"groups\":\"" + admins
				+ "\"},{\"title\":\"c10new\",\"uid\":\"c10new\",\"xword\":\"\"}]}";
		try {
			// Importing the same list twice must not fail on users that already exist.
			UserAdminAuthenticator.fromJSON(new JSONParser().parse(list));
			UserAdminAuthenticator.fromJSON(new JSONParser().parse(list));
			// An empty xword imports the user with no password credential at all, not an empty
			// one.
			assertNull(((User) UserAdminAuthenticator.getUser("c10new")).getCredentials().get("password"));
			// editing the only administrator makes no other user one
			UserAdminAuthenticator.editUser("warupdateadmin", "warupdateadmin", new String[] { admins });
			assertFalse(UserAdminAuthenticator.isMember("c10new", admins));
		} finally {
			UserAdminAuthenticator.removeUser("c10new");
		}
	}

	@Test
	void errorStatus() throws Exception {
		// The eid, its English message with "Sample" filled in, the bundle id and a cause whose
		// message contains colons.
		ErrorStatus status = new ErrorStatus("CRRHS0105I", MessageLibrary.getErrorFormat("CRRHS0105I", "Sample", Locale.ENGLISH),
				COMMON, new IOException("disk: full"));
		// Looks for the given topics and builds helpHref from the context path "/help" and the
		// first topic, as the next asserts show.
		status.searchForTopic(new String[] { "/com.ibm.ut.help.common.testdoc/html/topic.htm" }, Locale.ENGLISH, "/help");
		JSONElement json = status.toJSON();
		assertEquals("A site named Sample already exists.", json.getProperty("message"));
		assertEquals("Test topic", json.getProperty("helpTitle"));
		assertEquals("/help/topic/com.ibm.ut.help.common.testdoc/html/topic.htm", json.getProperty("helpHref"));
		// In JSON the stack escapes each ':' as '\:' and ends each line with <br/>. Parsing that
		// JSON back must give the same eid.
		assertTrue(json.getProperty("stack").startsWith("java.io.IOException\\: disk\\: full<br/>"), json.toString());
		assertEquals("CRRHS0105I", new ErrorStatus(new JSONParser().parse(json.toString())).getEid());
		assertTrue(status.toHTML().startsWith("CRRHS0105I\nA site named Sample already exists.\njava.io.IOException: disk: full<br/>"));

		// A GET on ProtectedServlet renders the same status on the web app's error page, with a
		// link to the found topic.
		String page = Web.get("/com.ibm.ut.help.common.tests.ProtectedServlet");
		assertTrue(page.contains("CRRHS0105I: A site named Sample already exists.") && page.contains(">Test topic</a>"), page);
		for (String key : new String[] { "Version", "Close", "Edit", "URL" }) {
			// These message keys must not come back starting with '!'.
			assertFalse(MessageLibrary.getString(key).startsWith("!"), key);
		}
	}

	@Test
	void preferences() {
		String plugin = "com.ibm.ut.help.common.tests";
		// Writes through the web app's PreferenceServlet and reads locally, then the other way
		// round. The backslashes and the space check that values are not changed in transit.
		PreferenceServlet.setRemotePref(Web.help, plugin, "c12", "through the servlet");
		assertEquals("through the servlet", Preferences.get(plugin, "c12"));
		Preferences.set(plugin, "c12", "d:\\docs\\read back");
		assertEquals("d:\\docs\\read back", PreferenceServlet.getRemotePref(Web.help, plugin, "c12"));
	}

	@Test
	void preferencesOfAWorkspaceWithoutSettings() throws Exception {
		// The runtime's .settings folder of the workspace is moved aside and put back in finally.
		// The preference servlet must still answer with an items list.
		File settings = new File(Platform.getInstanceLocation().getURL().getFile(), ".metadata/.plugins/org.eclipse.core.runtime/.settings");
		File aside = new File(settings.getPath() + ".aside");
		settings.renameTo(aside);
		try {
			assertTrue(Web.get("/com.ibm.ut.help.common.prefs.PreferenceServlet").contains("\"items\""));
		} finally {
			aside.renameTo(settings);
		}
	}
}
