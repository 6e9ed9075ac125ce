/*
 * Exercises the local help server plug-in headless, in the fixed order that @Order sets. Each test
 * builds on what the one before leaves behind: the running server, files in the watched folder and
 * the recorded sites. The helpers start stub HTTP servers, fetch URLs and resolve data files in
 * this bundle. They also copy and delete folder trees and write one-entry jars. Ports and folders
 * are read from LocalHelp and preferences on each call, so a test that moves the Local IC port
 * also moves the port later tests use.
 */
package com.ibm.ut.ic.server.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ccl.help.preferenceharvester.LocalHelp;
import com.ibm.ut.help.common.connector.PlatformConnector;
import com.ibm.ut.help.common.ic.IC;
import com.ibm.ut.help.common.prefs.ICPreferences;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.common.prefs.UpdaterPreferences;
import com.ibm.ut.ic.server.Activator;
import com.ibm.ut.ic.server.LocalServer;
import com.ibm.ut.ic.server.ZipFileUtility;
import com.ibm.ut.ic.server.jobs.StateMonitorJob;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.help.internal.server.WebappManager;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** The server plug-in headless: start-up, the local help server, the watched folder, automatic updates and the Local IC, in the order a user meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ServerTest {

	/**
	 * Plug-in id, also the preference node that holds watchedFolder.
	 */
	static final String ID = "com.ibm.ut.ic.server";
	static HttpServer serve(int port, int status, String body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length must be sent before the body is written, and it is the UTF-8 byte count,
			// not the character count.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	/**
	 * Reads the whole response as UTF-8. An HTTP error status makes openStream throw IOException
	 * rather than return a body.
	 */
	static String get(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Asks the updater for its site listing on whichever port the Local IC names now, so it
	 * follows any port change.
	 */
	static String siteInfo() throws IOException {
		return get(LocalHelp.getLocalIC().getHref() + "/updater/config?op=SiteInfo&link=local");
	}

	/**
	 * Resolves a file under this bundle's data folder to a real file path. toFileURL may extract a
	 * packed bundle entry first.
	 */
	static File data(String name) throws IOException {
		return new File(FileLocator.toFileURL(FrameworkUtil.getBundle(ServerTest.class).getEntry("data/" + name)).getFile());
	}

	static File installFolder() {
		return new File(LocalHelp.getFile().getParentFile(), "work/eclipse");
	}

	static File watchedFolder() {
		return new File(Preferences.get(ID, "watchedFolder"));
	}

	/**
	 * Files.walk yields a directory before its contents, so each target directory exists before
	 * files are copied into it. The relative path is resolved as a string so it works across file
	 * systems. Files.copy fails if a target file already exists.
	 */
	static void copy(File from, File to) throws IOException {
		try (Stream<Path> files = Files.walk(from.toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.toPath().resolve(from.toPath().relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
	}

	/**
	 * Reverse order puts children before their parents, so each directory is empty by the time it
	 * is deleted. Failed deletions are ignored.
	 */
	static void delete(File file) throws IOException {
		try (Stream<Path> files = Files.walk(file.toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * Writes a jar with one entry, replacing any existing file. The parent directory must already
	 * exist.
	 */
	static void jar(File jar, String entry, String content) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar.toPath()))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	static boolean listens(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Whether the port refuses connections within 10 s: a stopped Jetty 6 may still accept one just after stop. */
	static boolean closed(int port) throws InterruptedException {
		// Up to 100 checks 100 ms apart, which is the 10 s limit.
		for (int i = 0; i < 100 && listens(port); i++) {
			Thread.sleep(100);
		}
		return !listens(port);
	}

	@Test
	@Order(1)
	void startUpCreatesTheWatchedFolderAndStartsTheLocalHelpServer() throws Exception {
		// The start-up job must finish before the server, folder and ide.ini can be checked.
		Activator.getDefault().getServerJob().join();
		assertEquals(Bundle.ACTIVE, Platform.getBundle("com.ibm.ccl.help.preferenceharvester").getState());
		File updates = new File(PlatformConnector.getConfigurationLocation(), "updates");
		assertTrue(updates.isDirectory());
		assertEquals(updates.getAbsolutePath(), watchedFolder().getPath());
		assertEquals(LocalHelp.getLocalIC().getPort(), LocalServer.getInstance().getPort());
		assertTrue(siteInfo().contains("<siteinfo>"));
		String ideIni = Files.readString(new File(installFolder(), "configuration/ide.ini").toPath());
		// The workbench's own help URL is expected to be the only content of ide.ini.
		assertEquals("eclipse.helpURL=http://" + WebappManager.getHost() + ":" + WebappManager.getPort() + "/help", ideIni.trim());
	}

	@Test
	@Order(2)
	void busyPortsHelpModesAndFailedStarts() throws Exception {
		LocalServer server = LocalServer.getInstance();
		int port = server.getPort();
		server.stop();
		assertFalse(server.isStarted());
		// The port must be free before a stub can bind to it.
		assertTrue(closed(port));
		// a server there that lists every harvester product name is reused
		HttpServer compatible = serve(port, 200, "<siteinfo><feature label=\"UT Sample Docs\"/></siteinfo>");
		try {
			assertEquals(port, server.start(null));
			assertTrue(server.isStarted());
		} finally {
			server.stop();
			compatible.stop(0);
		}
		// one that misses a name, or something else, is not: the next free port, kept in the Local IC
		HttpServer other = serve(port, 200, "<siteinfo/>");
		ServerSocket somethingElse = new ServerSocket(port + 1, 50, InetAddress.getByName("127.0.0.1")); // never answers
		try {
			assertEquals(port + 2, server.start(null));
			assertEquals(port + 2, LocalHelp.getLocalIC().getPort());
			assertTrue(siteInfo().contains("<siteinfo>"));
		} finally {
			server.stop();
			other.stop(0);
			somethingElse.close();
		}
		assertTrue(closed(port + 2));
		// a start that fails leaves no server reported
		int free = LocalHelp.getLocalIC().getPort();
		while (LocalServer.isPortInUse(free)) {
			free++;
		}
		try (ServerSocket blocker = new ServerSocket()) {
			// free on 127.0.0.1, where the port is probed, but not for the server's wildcard address
			blocker.bind(new InetSocketAddress("::1", free));
			server.start(null);
			assertFalse(server.isStarted());
		}
		// as does one without the help web app: a folder in its place that cannot be replaced
		File war = LocalHelp.getFile(), kept = new File(war.getPath() + ".kept");
		// Replaces the help web app with a non-empty, old-dated folder that cannot be replaced, so
		// start returns -1. The finally block puts the original back.
		assertTrue(war.renameTo(kept) && new File(war, "x").mkdirs() && war.setLastModified(0));
		try {
			assertEquals(-1, server.start(null));
			assertFalse(server.isStarted());
		} finally {
			delete(war);
			kept.renameTo(war);
		}
		// other help modes use the workbench's help web app
		InstanceScope.INSTANCE.getNode("com.ibm.ccl.help.preferenceharvester").putInt("helpMode", 2);
		try {
			assertTrue(server.isStarted());
			assertEquals(WebappManager.getPort(), server.getPort());
		} finally {
			InstanceScope.INSTANCE.getNode("com.ibm.ccl.help.preferenceharvester").remove("helpMode");
		}
		server.start(null);
		assertTrue(server.isStarted());
	}

	@Test
	@Order(3)
	void watchedFolderSitesAndZipsAreInstalledOnce() throws Exception {
		// A folder whose name has a space and a zip are placed in the watched folder, and the next
		// start is expected to install both.
		copy(data("site1"), new File(watchedFolder(), "site one"));
		Files.copy(data("site2.zip").toPath(), new File(watchedFolder(), "site2.zip").toPath());
		Activator.getDefault().startServer().join();
		assertTrue(siteInfo().contains("id=\"ut.sample.doc.feature\" version=\"1.0.0\" label=\"UT Sample Docs\""), siteInfo());
		assertTrue(siteInfo().contains("id=\"ut.other.doc.feature\" version=\"1.0.0\""), siteInfo());
		assertTrue(new File(installFolder(), "plugins/ut.other.doc_1.0.0.jar").isFile());
		// Each site is recorded as a disabled IC named after its folder plus "_site.xml". The zip
		// is expected to be extracted into a folder named after it.
		assertEquals(Set.of(new IC("site2_site.xml", new File(watchedFolder(), "site2/site.xml").getPath(), false),
				new IC("site one_site.xml", new File(watchedFolder(), "site one/site.xml").getPath(), false)), new HashSet<>(ICPreferences.getAddedICs()));
		// not again at the next start
		delete(new File(installFolder(), "features"));
		Activator.getDefault().startServer().join();
		assertFalse(new File(installFolder(), "features").exists());
	}

	@Test
	@Order(4)
	void installProgressIsPolledByTransactionId() throws Exception {
		// A random transaction id keeps this install's state apart from states left by earlier
		// tests.
		String xid = UUID.randomUUID().toString();
		get(LocalHelp.getLocalIC().getHref() + "/updater/config?op=InstallSite&xid=" + xid + "&uri="
				+ URLEncoder.encode(data("site1/site.xml").getPath(), "UTF-8"));
		int[] worked = { 0 };
		StateMonitorJob job = new StateMonitorJob(xid, "Installing");
		// The job runs on a plain thread with a monitor that sums the reported work. After about
		// 1.5 s monitoring is stopped, and the total must reach 100 once the job ends.
		Thread thread = new Thread(() -> job.run(new NullProgressMonitor() {
			public void worked(int work) {
				worked[0] += work;
			}
		}));
		thread.start();
		Thread.sleep(1500);
		job.stopMonitoring();
		thread.join();
		assertEquals(100, worked[0]);
		assertNull(LocalServer.getState("unknown"));
	}

	@Test
	@Order(5)
	void automaticUpdatesInstallNewerVersionsOfRecordedSites() throws Exception {
		File site = new File(watchedFolder(), "site one");
		// Adds a 1.0.1 feature and plug-in and rewrites site.xml to list only that version, so the
		// recorded site now offers a newer version.
		jar(new File(site, "features/ut.sample.doc.feature_1.0.1.jar"), "feature.xml",
				"<feature id=\"ut.sample.doc.feature\" label=\"UT Sample Docs\" version=\"1.0.1\"><plugin id=\"ut.sample.doc\" version=\"1.0.1\"/></feature>");
		jar(new File(site, "plugins/ut.sample.doc_1.0.1.jar"), "toc.xml", "<toc label=\"UT Sample Docs 1.0.1\"/>");
		Files.writeString(new File(site, "site.xml").toPath(), "<site><feature url=\"features/ut.sample.doc.feature_1.0.1.jar\" "
				+ "id=\"ut.sample.doc.feature\" version=\"1.0.1\"/></site>");
		// Automatic updates are switched on only for this start, and the finally block turns them
		// off again for later tests.
		UpdaterPreferences.setAutoUpdate(true);
		try {
			Activator.getDefault().startServer().join();
		} finally {
			UpdaterPreferences.setAutoUpdate(false);
		}
		assertTrue(new File(installFolder(), "features/ut.sample.doc.feature_1.0.1/feature.xml").isFile(), siteInfo());
		assertTrue(new File(installFolder(), "plugins/ut.sample.doc_1.0.1.jar").isFile());
	}

	@Test
	@Order(6)
	void disablingTheLocalICStopsTheServerAndEnablingStartsIt() throws Exception {
		IC local = LocalHelp.getLocalIC();
		// Disabling the Local IC is expected to stop the server at once, and re-enabling it to
		// restart it through the server job.
		ICPreferences.setICs(List.of(new IC(local.getName(), local.getHref(), false)));
		assertFalse(LocalServer.getInstance().isStarted());
		assertTrue(closed(local.getPort()));
		ICPreferences.setICs(List.of(local));
		Activator.getDefault().getServerJob().join();
		assertTrue(siteInfo().contains("<siteinfo>"));
		// removed and added again
		local = LocalHelp.getLocalIC();
		// Removing every IC also stops the server, and adding the Local IC back restarts it.
		ICPreferences.setICs(List.of());
		assertTrue(closed(local.getPort()));
		ICPreferences.setICs(List.of(local));
		Activator.getDefault().getServerJob().join();
		assertTrue(siteInfo().contains("<siteinfo>"));
	}

	@Test
	@Order(7)
	void zipsAreExtractedIntoNewFoldersAndAgainOverOldOnes() throws Exception {
		File dest = Files.createTempDirectory("zip").toFile();
		// The destination ends with a separator. The second extraction over the existing folder
		// must restore the deleted jar.
		String into = new File(dest, "site2").getPath() + File.separator;
		ZipFileUtility.extractZipFile(data("site2.zip").getPath(), into);
		assertTrue(new File(into, "site.xml").isFile());
		new File(into, "plugins/ut.other.doc_1.0.0.jar").delete();
		ZipFileUtility.extractZipFile(data("site2.zip").getPath(), into);
		assertTrue(new File(into, "plugins/ut.other.doc_1.0.0.jar").isFile());
		delete(dest);
	}
}
