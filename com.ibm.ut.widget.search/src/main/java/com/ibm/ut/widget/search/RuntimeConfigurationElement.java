package com.ibm.ut.widget.search;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.internal.registry.ConfigurationElementHandle;
import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.internal.registry.RegistryObjectManager;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * This class impersonates an IConfigurationElement as created in a
 * plugin.xml.
 *
 */
public class RuntimeConfigurationElement extends ConfigurationElementHandle {

    /** Properties of our element. */
    private Properties props = new Properties();

    /** Name of our element. */
    private String name;

    /** Any text value for this element. */
    private String value = null;

    /** Children of this element (if any). */
    private List<IConfigurationElement> children = new ArrayList<IConfigurationElement>();

    /**
     * Constructor.
     * 
     * @param name
     */
    public RuntimeConfigurationElement(String name) {
        // The element gets its own RegistryObjectManager. Its handle id is the current time in
        // whole seconds, narrowed to int, so elements created within the same second get equal
        // ids.
        super(new RegistryObjectManager((ExtensionRegistry)Platform.getExtensionRegistry()), 
              (int)(new Date().getTime() / 1000));
        this.name = name;
    }
    /* (non-Javadoc)
     * @see org.eclipse.core.internal.registry.ConfigurationElementHandle#getAttribute(java.lang.String)
     */
    @Override
    public String getAttribute(String name) {
        // Attributes live only in props; a name never set returns null.
        return props.getProperty(name);
    }
    /**
     * @param name
     * @param val
     * @see java.util.Properties#setProperty(java.lang.String, java.lang.String)
     */
    public void setAttribute(String name, String val) {
        // Properties rejects null keys and values, so a null name or val throws
        // NullPointerException.
        props.setProperty(name, val);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.internal.registry.ConfigurationElementHandle#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addChild(IConfigurationElement child) {
        children.add(child);
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.internal.registry.ConfigurationElementHandle#getChildren()
     */
    @Override
    public IConfigurationElement[] getChildren() {
        // Each call returns a new array in insertion order; changing it leaves children untouched.
        return children.toArray(new IConfigurationElement[children.size()]);
    }

    /**
     * Returns the children with the given element name.
     */
    public IConfigurationElement[] getChildren(String name) {
        // Matching is exact and case-sensitive, and the result keeps insertion order; no match
        // gives an empty array.
        List<IConfigurationElement> kids = new ArrayList<IConfigurationElement>();
        for (int c=0; c<children.size(); c++) {
            if (children.get(c).getName().equals(name)) {
                kids.add(children.get(c));
            }            
        }
        return kids.toArray(new IConfigurationElement[kids.size()]);
    }

}
