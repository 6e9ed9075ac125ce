/*
 * Finds the extension link locations listed in the Eclipse platform.xml, read once during
 * construction. For each enabled site element that names a link file, it reads that file's path=
 * line. It keeps the resulting directory only if it exists, and uses the path's eclipse subfolder
 * when one is present. Read failures are logged rather than thrown.
 */
package com.ibm.ut.help.common.connector;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.parser.TagAdapter;
import com.ibm.ut.help.parser.TagElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class PlatformXMLParser extends TagAdapter {
  
  /**
   * Resolved once, when the class loads. The help.platform.xml system property takes precedence
   * over the file in the configuration area.
   */
  public static final File PLATFORM_XML =
      System.getProperty("help.platform.xml") != null
      ? new File(System.getProperty("help.platform.xml"))
      : new File(PlatformConnector.getConfigurationLocation(), "org.eclipse.update/platform.xml");

  private List<File> links = new ArrayList<File>();
  
  /**
   * Any parse failure is only logged as a warning, so construction always succeeds.
   */
  public PlatformXMLParser() {
    try {
      parse(new FileInputStream(PLATFORM_XML));
    } catch (Exception e) {
      Activator.logWarning("Could not read: " + PLATFORM_XML, e);
    }
  }
  
  @Override
  public void startElement(TagElement element) {
    // The tag name is matched case-insensitively, and only sites marked enabled="true" are used.
    if (element.getTag().equalsIgnoreCase("site") && element.getProperty("enabled").equalsIgnoreCase("true")) {
      String linkfile = element.getProperty("linkfile");
      if (!linkfile.equals("")) {
        File link = getLink(linkfile);
        if (link != null && link.exists()) {
          links.add(link);
        }
      }
    }
  }
  
  public List<File> getLinks() {
    return links;
  }
  
  /**
   * Uses the first line starting with path=. For example, path=/opt/ext gives /opt/ext/eclipse if
   * that exists, and otherwise /opt/ext, whether or not that exists. It returns null if there is
   * no path= line or the read fails.
   */
  private File getLink(String linkfile) {
    try {
      File file = new File(linkfile);
      BufferedReader br = new BufferedReader(new FileReader(file));
      String line;
      while ((line = br.readLine()) != null) {
        if (line.startsWith("path=")) {
          String path = line.substring("path=".length());
          File f = new File(path, "eclipse");
          if (f.exists()) {
            return f;
          } else {
            return new File(path);
          }
        }
      }
    } catch (Exception e) {
      Activator.logError("Could not read linkfile: " + linkfile, e);
    }
    return null;
  }
  
}
