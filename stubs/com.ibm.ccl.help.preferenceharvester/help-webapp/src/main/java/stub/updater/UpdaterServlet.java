/*
 * Stand-in (stubs/): the updater of the local help web app that LocalServer deploys on Jetty 6 in help mode 1, in
 * place of the larger product's updater web app. Serves what com.ibm.ut.ic.server calls, under /help/updater/:
 * config?op=SiteInfo, config?op=InstallSite&uri=<site.xml path>&xid=, config?op=InstallUpdates&xid=, state?xid=,
 * cancel?xid= and the updater page updatewar.jsp (plain HTML). Progress is com.ibm.ut.help.state's State XML by xid.
 */
package stub.updater;

import com.ibm.ut.help.state.State;
import com.ibm.ut.help.state.StateHandler;
import com.ibm.ut.help.state.monitor.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdaterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// the install folder is <work dir>/eclipse, beside the configuration/ide.ini that LocalServer writes
		Installer installer = new Installer(new File((File) getServletContext().getAttribute("javax.servlet.context.tempdir"), "eclipse"));
		String path = String.valueOf(req.getPathInfo());
		String xid = req.getParameter("xid");
		if (path.equals("/config") && "SiteInfo".equals(req.getParameter("op"))) {
			write(resp, "text/xml", installer.siteInfo());
		} else if (path.equals("/config") && "InstallSite".equals(req.getParameter("op")) && xid != null && req.getParameter("uri") != null) {
			ProgressMonitor monitor = StateHandler.getInstance().createTask(xid);
			try {
				installer.installSite(new File(req.getParameter("uri")), monitor);
			} catch (Exception e) {
				monitor.throwException(e);
			}
			end(resp, xid, monitor);
		} else if (path.equals("/config") && "InstallUpdates".equals(req.getParameter("op")) && xid != null) {
			ProgressMonitor monitor = StateHandler.getInstance().createTask(xid);
			try {
				installer.installUpdates(monitor);
			} catch (Exception e) {
				monitor.throwException(e);
			}
			end(resp, xid, monitor);
		} else if (path.equals("/state") && xid != null && StateHandler.getInstance().getState(xid) != null) {
			write(resp, "text/xml", StateHandler.getInstance().getState(xid).toXML());
		} else if (path.equals("/cancel") && xid != null) {
			StateHandler.getInstance().setCanceled(xid, true);
			write(resp, "text/plain", "canceled " + xid);
		} else if (path.equals("/updatewar.jsp")) {
			write(resp, "text/html", page(installer));
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private static void end(HttpServletResponse resp, String xid, ProgressMonitor monitor) throws IOException {
		State state = monitor.getState();
		StateHandler.getInstance().endTask(xid);
		write(resp, "text/xml", state.toXML());
	}

	private static String page(Installer installer) {
		StringBuilder html = new StringBuilder("<html><head><title>Local Help Updater</title></head><body>\n<h1>Local Help Updater</h1>\n<h2>Installed sites</h2>\n<ul>\n");
		for (Iterator it = installer.sites().iterator(); it.hasNext();) {
			html.append("<li>").append(Installer.escape((String) it.next())).append("</li>\n");
		}
		html.append("</ul>\n<h2>Installed features</h2>\n<ul>\n");
		for (Iterator it = installer.features().entrySet().iterator(); it.hasNext();) {
			Map.Entry feature = (Map.Entry) it.next();
			html.append("<li>").append(Installer.escape(feature.getKey() + " " + feature.getValue())).append("</li>\n");
		}
		return html.append("</ul>\n</body></html>\n").toString();
	}

	private static void write(HttpServletResponse resp, String type, String body) throws IOException {
		resp.setContentType(type + "; charset=UTF-8");
		resp.getWriter().write(body);
	}
}
