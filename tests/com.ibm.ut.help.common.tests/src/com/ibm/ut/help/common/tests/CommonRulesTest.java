/*
 * Checks smaller rules that the common jobs depend on, mostly by calling the bundle's utilities
 * directly: locale parsing, site and favorite hrefs, archive extraction and closing, URL
 * resolution, and the HTML rewriting done by topic modifiers. Servlet requests and modifiers are
 * faked by stub, and two tests still go through the web app started by Web.start.
 */
package com.ibm.ut.help.common.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ut.help.common.ITopicModifier;
import com.ibm.ut.help.common.io.JarHandler;
import com.ibm.ut.help.common.io.MutableHTMLOutputStream;
import com.ibm.ut.help.common.io.ZipFileUtility;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.common.site.FavoritesService;
import com.ibm.ut.help.common.site.Feature;
import com.ibm.ut.help.common.site.Site;
import com.ibm.ut.help.common.topic.modifiers.LocalResourceModifier;
import com.ibm.ut.help.common.web.HTMLUtil;
import com.ibm.ut.help.common.web.LocaleUtil;
import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.parser.TagElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the common jobs rest on.
 */
class CommonRulesTest {

	@BeforeAll
	static void start() throws IOException {
		Web.start();
	}

	/**
	 * Builds a proxy that answers each interface method by its name alone and ignores the
	 * arguments. An answer of null for a method that returns a primitive makes the proxy throw, so
	 * answers must cover such methods.
	 */
	static <T> T stub(Class<T> type, java.util.function.Function<String, Object> answers) {
		return type.cast(Proxy.newProxyInstance(CommonRulesTest.class.getClassLoader(), new Class[] { type },
				(proxy, method, args) -> answers.apply(method.getName())));
	}

	@Test
	void localeOfLangParameterAndCookieKeepsCountry() {
		// getParameter answers "en-us" for any parameter name, so a hyphenated lowercase tag must
		// still give Locale.US. The cookie form de_DE must give Locale.GERMANY.
		assertEquals(Locale.US, LocaleUtil.getLocale(stub(HttpServletRequest.class, m -> m.equals("getParameter") ? "en-us" : null)));
		Cookie lang = new Cookie("lang", "de_DE");
		assertEquals(Locale.GERMANY, LocaleUtil.getLocale(stub(HttpServletRequest.class,
				m -> m.equals("getCookies") ? new Cookie[] { lang } : null)));
	}

	@Test
	void zipSiteFindsSiteXmlPublishedBesideIt() {
		Site site = new Site(Web.data + "/sites/pack.zip", "pack", "site", false);
		// For a site at /sites/pack.zip, site.xml is looked for at /sites/sitexmls/pack.site.xml,
		// next to the zip and named after the zip's base name.
		assertEquals(Web.data + "/sites/sitexmls/pack.site.xml", site.getSiteXML().toString());
	}

	@Test
	void favoriteHrefKeepsEqualsSign() throws Exception {
		String href = Web.uploads + "/a=b/site.xml";
		// The href contains a folder named a=b, sent as %3D. The favorite must keep the name Eq
		// with the whole href, so only the first '=' separates them.
		Web.send("PUT", "/com.ibm.ut.help.common.site.FavoritesService/Eq=" + href.replace("=", "%3D"), null);
		assertTrue(FavoritesService.isFavorite("Eq", href));
		FavoritesService.removeFavorite("Eq", href);
	}

	@Test
	void favoriteWithEmptyHrefIsKept() {
		// Both an empty href and an empty uid must survive the add and be found again.
		for (String uid : new String[] { "Empty", "" }) {
			FavoritesService.addFavorite(uid, "");
			assertTrue(FavoritesService.isFavorite(uid, ""), uid);
			FavoritesService.removeFavorite(uid, "");
		}
	}

	/** How many of this process's open files are the given file (Linux). */
	static long openCount(File file) throws IOException {
		// Each entry of /proc/self/fd links to an open file, and getCanonicalPath follows the
		// link, so the count is the number of descriptors open on the file.
		long count = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			count += fd.getCanonicalPath().equals(file.getCanonicalPath()) ? 1 : 0;
		}
		return count;
	}

	@Test
	void archivesWithoutFolderEntriesAreExtractedAndClosed() throws Exception {
		File dir = Files.createTempDirectory("archive").toFile();
		// The jar is built from a folder holding feature.xml and docs/a.txt.
		Files.writeString(new File(dir, "feature.xml").toPath(), "<feature id=\"f\" version=\"1.0\"/>");
		new File(dir, "docs").mkdir();
		Files.writeString(new File(dir, "docs/a.txt").toPath(), "a");
		File jar = new File(dir + ".jar");
		try (FileOutputStream out = new FileOutputStream(jar)) {
			JarHandler.writeNewJarOut(dir, out);
		}
		// Each of the three extractors gets its own target. extractZipFile takes paths as strings,
		// with a trailing slash on the folder.
		JarHandler.extractJar(jar, new File(dir, "jar"));
		ZipFileUtility.extractZipFile(jar.getPath(), dir + "/zip/");
		ZipFileUtility.extractZip(jar, new File(dir, "site"));
		assertEquals("f", new Feature(jar).getName());
		for (String path : new String[] { "jar/feature.xml", "jar/docs/a.txt", "zip/docs/a.txt", "site/docs/a.txt" }) {
			assertTrue(new File(dir, path).exists(), path);
		}
		// Zero open descriptors means that every extractor, and Feature, closed the jar.
		assertEquals(0, openCount(jar));
	}

	@Test
	void fileUriWithSpaceIsRead() throws Exception {
		// Both the folder and the file name contain a space. toURI encodes it as %20, so getStream
		// must decode the URI before it opens the file.
		File file = new File(Files.createTempDirectory("with space").toFile(), "a b.txt");
		Files.writeString(file.toPath(), "read");
		try (InputStream in = URLUtil.getStream(file.toURI())) {
			assertEquals("read", new String(in.readAllBytes()));
		}
	}

	@Test
	void parentReferencesResolvedAndLeadingOneKept() throws Exception {
		assertEquals("/help/b.htm", HTMLUtil.resolveURL("/help/a/../b.htm"));
		// The leading "../" has nothing to cancel and must be kept. The call runs on another
		// thread with a ten-second limit, so a hang fails the test instead of stopping the run.
		assertEquals("../b.htm", CompletableFuture.supplyAsync(() -> HTMLUtil.resolveURL("../b.htm")).get(10, TimeUnit.SECONDS));
	}

	@Test
	void localResourceOfThisHelpIsLocalized() {
		LocalResourceModifier modifier = new LocalResourceModifier();
		modifier.shouldModify(stub(HttpServletRequest.class, m -> m.equals("getRequestURL") ? new StringBuffer("http://h/help/topic/p/a.htm")
				: m.equals("getServletPath") ? "/topic" : null));
		Properties src = new Properties();
		src.setProperty("src", "http://h/help/topics/org.eclipse.help/livehelp.js");
		modifier.startElement(new TagElement("script", src));
		assertTrue(modifier.didModify());
	}

	@Test
	void textInsertedAroundAnElementGoesToItsParent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MutableHTMLOutputStream html = new MutableHTMLOutputStream(out,
				stub(ITopicModifier.class, m -> m.equals("didModify") ? Boolean.TRUE : null));
		html.insertText(new TagElement("b", new Properties()), "<i>before</i>", MutableHTMLOutputStream.BEFORE_START);
		html.insertText(new TagElement("b", new Properties()), "<i>after</i>", MutableHTMLOutputStream.AFTER_END);
		html.write("<div><p><b>x</b></p></div>".getBytes());
		html.close();
		String page = out.toString();
		// Text inserted before the start and after the end of <b> must land inside its parent <p>,
		// between <p> and </p>.
		assertTrue(page.indexOf("<p>") < page.indexOf("<i>before</i>") && page.indexOf("<i>after</i>") < page.indexOf("</p>"), page);
	}

	@Test
	void topicWithItsOwnDynamicFooterGetsNoSecond() throws Exception {
		Preferences.set(CommonJobsTest.COMMON, "topicFootersEnabled", "true");
		try {
			String page = Web.get("/topic/com.ibm.ut.help.common.testdoc/html/prefooted.htm");
			// The topic already holds dynamicFooter once, so split gives two parts. A second
			// footer would give three.
			assertEquals(2, page.split("dynamicFooter").length, page);
		} finally {
			Preferences.remove(CommonJobsTest.COMMON, "topicFootersEnabled");
		}
	}
}
