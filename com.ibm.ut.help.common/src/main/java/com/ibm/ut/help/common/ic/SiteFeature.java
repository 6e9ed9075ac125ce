/*
 * Describes one feature, either from a name and version given directly or by reading a feature
 * directory or jar. The file constructor opens feature.xml and an optional uadelivery.properties
 * from whichever form the file has. It runs the inner FeatureParser, which copies the feature
 * element's id and version into name and version, and loads the properties for getProperty. Parse
 * and load failures are logged as warnings instead of thrown, so name and version can stay unset.
 * The category is only ever assigned from outside through setCategory.
 */
package com.ibm.ut.help.common.ic;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.parser.TagAdapter;
import com.ibm.ut.help.parser.TagElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// will hold information about a feature

public class SiteFeature
{

    /**
     * Optional file looked up at the feature root or jar root; its entries are what getProperty
     * answers from.
     */
    public static final String UADELIVERY_PROPERTIES = "uadelivery.properties";
    public static final String INCLUDE_IN_UPDATE     = "includeInUpdate";


    // the category this feature resides in. Only set when the SiteFeature
    // was created through a site.xml
    private SiteCategory category = null;

    /**
     * Directory or jar this feature was read from; stays null for the name-based constructors.
     */
    private File         file;
    /**
     * Empty unless uadelivery.properties was found and loaded, in which case getProperty returns
     * null for every key.
     */
    private Properties   props    = new Properties();

    private String       version;

    // feature.id
    private String       name;

    public SiteFeature(String name)
    {
        this.name = name;
    }

    /**
     * Reads the id and version from feature.xml and loads uadelivery.properties if present,
     * accepting either an extracted directory or a jar.
     */
    public SiteFeature(File file) throws IOException
    {

        this.file = file;

        FeatureParser parser = new FeatureParser();
        InputStream featurexml = null;
        InputStream uadeliveryproperties = null;
        ZipFile zip = null;

        // normal location for these files is in the feature.jar
        // however we may be extracted for dev purposes and need to check two
        // locations
        if (file.isDirectory())
        {
            // feature.xml is required here, and FileInputStream throws if it is absent, while the
            // properties file is checked with exists first.
            featurexml = new FileInputStream(new File(file, "feature.xml"));
            File ua = new File(file, UADELIVERY_PROPERTIES);
            if (ua.exists())
            {
                uadeliveryproperties = new FileInputStream(ua);
            }
        }
        else
        {
            zip = new ZipFile(file);
            featurexml = zip.getInputStream(zip.getEntry("feature.xml"));
            ZipEntry ua = zip.getEntry(UADELIVERY_PROPERTIES);
            if (ua != null)
            {
                uadeliveryproperties = zip.getInputStream(ua);
            }
        }
        // A bad feature.xml only logs a warning, so construction still succeeds with whatever name
        // and version were set before the failure.
        try
        {
            parser.parse(featurexml);
        }
        catch (Exception e)
        {
            Activator.logWarning("Could not parse feature: " + file, e);
        }
        featurexml.close();

        if (uadeliveryproperties != null)
        {

            try
            {
                props.load(uadeliveryproperties);
            }
            catch (Exception e)
            {
                Activator.logWarning("Could not load uadelivery.properties for feature: " + file, e);
            }
            uadeliveryproperties.close();

        }
        // The zip is closed last because closing a ZipFile also closes the entry streams taken
        // from it.
        if (zip != null)
        {
            zip.close();
        }

    }

    public SiteFeature(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    /*
     * A convenience method for the properties that we support in uadelivery.properties
     */
    public String getProperty(String key)
    {
        return props.getProperty(key);
    }

    /**
     * True when the name ends with one of the listed suffixes: "a.b.doc.nl2" is true, "a.b.doc"
     * and "a.b.doc.nl1" are false.
     */
    public boolean isTranslation()
    {
        if (name.endsWith(".nl") || name.endsWith(".nl2") || name.endsWith(".nl2bidi") || name.endsWith(".nls") || name.endsWith(".nls1") || name.endsWith(".nls2") || name.endsWith(".nls2bidi"))
        {
            return true;
        }
        return false;
    }

    public SiteCategory getCategory()
    {
        return category;
    }

    public void setCategory(SiteCategory category)
    {
        this.category = category;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return getName();
    }

    /**
     * Writes straight into the enclosing instance, so if several feature elements appear, the last
     * one's id and version win.
     */
    private class FeatureParser extends TagAdapter
    {

        public void startElement(TagElement element)
        {
            if (element.getTag().equals("feature"))
            {
                SiteFeature.this.setName(element.getProperty("id"));
                SiteFeature.this.setVersion(element.getProperty("version"));
            }
        }
    }

}
