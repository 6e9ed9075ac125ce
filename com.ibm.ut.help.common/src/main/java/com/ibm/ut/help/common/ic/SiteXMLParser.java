/*
 * Turns a site.xml into a list of SiteFeature objects in document order, plus a table of
 * SiteCategory objects keyed by name. The static parse(URL) keeps one parser per URL in a shared
 * table, so later calls for that URL return the same result without reading the stream again.
 * TagParser drives startElement and characters on this instance. A feature element becomes the
 * current feature, and a category element after it links that feature to a category. A
 * category-def sets a label, and its description text sets the description. Categories are created
 * on first mention, so category-def and the references to it may come in either order.
 */
package com.ibm.ut.help.common.ic;

import com.ibm.ut.help.common.web.HTMLUtil;
import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.parser.ITagHandler;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

// wrapper class for one SiteXMLParser.parse. There is ONE source site.xml that
// we parse per site.
// if there already is a parse result in the cache we return it

public class SiteXMLParser implements ITagHandler
{

    // the total cached parse results.
    private static Hashtable parsers      = new Hashtable();
    /**
     * Each name maps to one SiteCategory, shared by every feature that names it and by its
     * category-def.
     */
    private Hashtable        categoryTable = new Hashtable();

    // the current feature we parsed
    private SiteFeature      feature      = null;
    /**
     * Most recent category-def, which characters uses for the description text that follows it.
     */
    private SiteCategory     category     = null;
    private List             features     = new ArrayList();
    /**
     * Kept so characters can ask for the parent of the current element.
     */
    private TagParser        parser;

    private SiteXMLParser()
    {
    }

    public static URI formatSitePath(String site) throws URISyntaxException
    {

        site = HTMLUtil.decode(site);

        site = HTMLUtil.replaceAll(site, "\\\\", "/");

        if (!site.endsWith("/"))
        {
            site += "/";
        }

        if (site.startsWith("http"))
        {
            if (!site.endsWith("site/"))
            {
                site += "site/";
            }
        }

        return site.startsWith("http") ? new URI(site) : new URI("file:///" + site);
    }

    // One site xml for each url. See if already parsed it.
    public static SiteXMLParser parse(URL site) throws IOException
    {
        SiteXMLParser p = (SiteXMLParser) parsers.get(site);
        if (p == null)
        {
            p = new SiteXMLParser();
            InputStream in = URLUtil.getStream(site);
            try
            {
                p.parse(in);
            }
            finally
            {
                in.close();
            }
            // Cached only after a successful parse, because an exception from p.parse skips this
            // line and leaves the URL unparsed for a retry.
            parsers.put(site, p);
        }
        return p;
    }

    // parses a site.xml from the given stream
    public void parse(InputStream in) throws IOException
    {
        // A second call on the same instance appends to the same features list and category table,
        // since neither is cleared.
        parser = new TagParser();
        parser.parse(in, this);
    }

    public void startElement(TagElement element)
    {
        if (element.getTag().equals("feature"))
        {
            feature = new SiteFeature(element.getProperty("id"), element.getProperty("version"));
            features.add(feature);
        }
        else if (element.getTag().equals("category"))
        {
            // Uses the most recent feature, so a category element must come after its feature
            // element; the link is made in both directions.
            SiteCategory c = getCategory(element.getProperty("name"));
            feature.setCategory(c);
            c.addFeature(feature);
        }
        else if (element.getTag().equals("category-def"))
        {
            category = getCategory(element.getProperty("name"));
            category.setLabel(element.getProperty("label"));
        }
    }

    public void endElement(TagElement element)
    {

    }

    public void characters(TagElement element, String chars)
    {
        chars = chars.trim();
        if (element.getTag().equals("description"))
        {
            // Only descriptions directly under category-def are kept, and they are stored trimmed;
            // other description elements are ignored.
            if (parser.getParentTag().getTag().equals("category-def"))
            {
                category.setDescription(chars);
            }
        }
    }

    public void comment(String chunk)
    {

    }

    /**
     * Returns the field itself in document order, so changes by the caller affect this cached
     * parser.
     */
    public List getFeatures()
    {
        return features;
    }

    /**
     * Builds a new list on each call, in the table's enumeration order rather than document order.
     */
    public List getCategories()
    {
        List categories = new ArrayList();
        for (Enumeration elements = categoryTable.elements(); elements.hasMoreElements();)
        {
            categories.add(elements.nextElement());
        }
        return categories;
    }

    private SiteCategory getCategory(String name)
    {
        SiteCategory c = (SiteCategory) categoryTable.get(name);
        if (c == null)
        {
            c = new SiteCategory(name);
            categoryTable.put(name, c);
        }
        return c;
    }

}
