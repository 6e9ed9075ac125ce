package com.ibm.ut.help.common.ic;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An information center (help content source): a name, the href of its help (a URL, or the path
 * of a local file such as a site.xml) and whether it is enabled.
 */
public class IC {

	private String name;
	private String href;
	private boolean enabled;
	private URL url;

	public IC(String name, String href, boolean enabled) throws MalformedURLException {
		this.name = name;
		this.enabled = enabled;
		setHref(href);
	}

	private void setHref(String href) throws MalformedURLException {
		url = new File(href).isAbsolute() ? new File(href).toURI().toURL() : new URL(href);
		this.href = href;
	}

	public String getName() {
		return name;
	}

	public String getHref() {
		return href;
	}

	public String getHost() {
		return url.getHost();
	}

	public int getPort() {
		return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
	}

	public void setPort(int port) {
		try {
			setHref(url.getProtocol() + "://" + url.getHost() + ":" + port + url.getFile());
		} catch (MalformedURLException e) {
			// the protocol and host were valid already
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IC && name.equals(((IC) o).name) && href.equals(((IC) o).href)
				&& enabled == ((IC) o).enabled;
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ href.hashCode();
	}
}
