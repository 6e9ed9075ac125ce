/*
 * Stand-in (stubs/): the install side of the local help web app's updater (see UpdaterServlet). Installs the features
 * that an update site's site.xml lists, and the plug-ins each feature.xml lists, into <install folder>/features and
 * <install folder>/plugins, and records the sites in <install folder>/configuration/sites.txt.
 */
package stub.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Installer {

	private final File eclipse;

	public Installer(File eclipse) {
		this.eclipse = eclipse;
	}

	private File sitesFile() {
		return new File(eclipse, "configuration/sites.txt");
	}

	public synchronized List sites() {
		try {
			return sitesFile().exists() ? new ArrayList(Files.readAllLines(sitesFile().toPath(), StandardCharsets.UTF_8)) : new ArrayList();
		} catch (IOException e) {
			return new ArrayList();
		}
	}

	/** Installed features: "id version" to label. */
	public synchronized Map features() {
		Map features = new TreeMap();
		File[] dirs = new File(eclipse, "features").listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			String name = dirs[i].getName();
			Element feature = parse(new File(dirs[i], "feature.xml"));
			features.put(name.substring(0, name.lastIndexOf('_')) + " " + name.substring(name.lastIndexOf('_') + 1),
					feature == null ? "" : feature.getAttribute("label"));
		}
		return features;
	}

	public String siteInfo() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<siteinfo>\n");
		for (int i = 0; i < sites().size(); i++) {
			xml.append("\t<site uri=\"").append(escape((String) sites().get(i))).append("\"/>\n");
		}
		Map features = features();
		for (Object key : features.keySet()) {
			String[] idVersion = ((String) key).split(" ");
			xml.append("\t<feature id=\"").append(escape(idVersion[0])).append("\" version=\"").append(escape(idVersion[1]))
					.append("\" label=\"").append(escape((String) features.get(key))).append("\"/>\n");
		}
		return xml.append("</siteinfo>\n").toString();
	}

	/** Installs the features of the site not yet installed, then records the site. */
	public synchronized void installSite(File siteXml, IProgressMonitor monitor) throws IOException {
		if (parse(siteXml) == null) {
			throw new IOException("Not an update site: " + siteXml);
		}
		install(pending(siteXml, false, new ArrayList()), "Installing " + siteXml, monitor);
		List sites = sites();
		if (!monitor.isCanceled() && !sites.contains(siteXml.getAbsolutePath())) {
			sites.add(siteXml.getAbsolutePath());
			sitesFile().getParentFile().mkdirs();
			Files.write(sitesFile().toPath(), sites, StandardCharsets.UTF_8);
		}
	}

	/** Installs the features of the recorded sites that are newer than every installed version. */
	public synchronized void installUpdates(IProgressMonitor monitor) throws IOException {
		List pending = new ArrayList();
		for (int i = 0; i < sites().size(); i++) {
			pending(new File((String) sites().get(i)), true, pending);
		}
		install(pending, "Installing updates", monitor);
	}

	/** Adds {site folder, id, version, url} for each feature of site.xml to install. */
	private List pending(File siteXml, boolean newerOnly, List pending) {
		Element site = parse(siteXml);
		if (site == null) {
			return pending;
		}
		NodeList features = site.getElementsByTagName("feature");
		for (int i = 0; i < features.getLength(); i++) {
			Element f = (Element) features.item(i);
			String id = f.getAttribute("id"), version = f.getAttribute("version");
			boolean install = !new File(eclipse, "features/" + id + "_" + version).exists();
			for (Object installed : features().keySet()) {
				String[] idVersion = ((String) installed).split(" ");
				install &= !newerOnly || !idVersion[0].equals(id) || compare(version, idVersion[1]) > 0;
			}
			for (int p = 0; install && p < pending.size(); p++) {
				String[] other = (String[]) pending.get(p);
				if (other[1].equals(id) && compare(other[2], version) >= 0) {
					install = false;
				} else if (other[1].equals(id)) {
					pending.remove(p--);
				}
			}
			if (install) {
				pending.add(new String[] { siteXml.getAbsoluteFile().getParent(), id, version, f.getAttribute("url") });
			}
		}
		return pending;
	}

	private void install(List pending, String title, IProgressMonitor monitor) throws IOException {
		monitor.beginTask(title, pending.size());
		for (int i = 0; i < pending.size() && !monitor.isCanceled(); i++) {
			String[] f = (String[]) pending.get(i);
			monitor.subTask("Installing " + f[1] + " " + f[2]);
			File dir = new File(eclipse, "features/" + f[1] + "_" + f[2]);
			unzip(new File(f[0], f[3]), dir);
			Element feature = parse(new File(dir, "feature.xml"));
			NodeList plugins = feature.getElementsByTagName("plugin");
			for (int p = 0; p < plugins.getLength(); p++) {
				String jar = ((Element) plugins.item(p)).getAttribute("id") + "_" + ((Element) plugins.item(p)).getAttribute("version") + ".jar";
				new File(eclipse, "plugins").mkdirs();
				Files.copy(new File(f[0], "plugins/" + jar).toPath(), new File(eclipse, "plugins/" + jar).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			monitor.worked(1);
		}
		monitor.done();
	}

	private static void unzip(File zip, File dir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				File file = new File(dir, e.getName());
				if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					continue;
				}
				if (e.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						in.transferTo(out);
					}
				}
			}
		}
	}

	/** Compares versions segment by segment, numerically where both segments are numbers. */
	static int compare(String a, String b) {
		List x = Arrays.asList(a.split("\\.")), y = Arrays.asList(b.split("\\."));
		for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
			String s = i < x.size() ? (String) x.get(i) : "0", t = i < y.size() ? (String) y.get(i) : "0";
			int c = s.matches("\\d+") && t.matches("\\d+") ? Long.compare(Long.parseLong(s), Long.parseLong(t)) : s.compareTo(t);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static Element parse(File xml) {
		try (InputStream in = Files.newInputStream(xml.toPath())) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
