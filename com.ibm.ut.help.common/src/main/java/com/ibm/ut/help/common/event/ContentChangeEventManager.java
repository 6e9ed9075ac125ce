package com.ibm.ut.help.common.event;

import com.ibm.ut.help.common.IContentChangeListener;
import com.ibm.ut.help.common.connector.IConnectorOperation;
import com.ibm.ut.help.common.connector.PlatformConnector;
import com.ibm.ut.help.common.prefs.Preferences;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Provides a single point of contact for the firing of the
 * ContentChangeEvent
 */
public class ContentChangeEventManager implements IConnectorOperation {

    /**
     * A List object with each item being an IContentChangeListener
     */
    private static List listeners;
    /**
     * Set once the preference listener is registered. Both add and remove trigger that
     * registration.
     */
    private static boolean initialized = false;
    
    /**
     * This class cannot be instantiated
     */
    private ContentChangeEventManager(){
    }
    
    /**
     * Add the preference listener
     */
    public static void initialize() {
        if(!initialized){
            // Watches the help base preferences so changes to remoteHelpICEnabled reach the
            // listeners.
            new Preferences("org.eclipse.help.base").addListener(new ICPreferenceListener());
            initialized=true;
        }
    }

    /**
     * Adds a IContentChangeListener
     * 
     * @param cl IContentChangeListener
     */
    public static void addContentChangeListener(IContentChangeListener cl) {
        
        /* Make sure the manager is initialized before doing anything
         * with a listener. 
         */
        if(!initialized){
            initialize();
        }
        
        if (listeners == null) {
            listeners = new ArrayList();
        }
        // A listener already present, compared by equals, is not added twice.
        if (!listeners.contains(cl)) {
            listeners.add(cl);
        }
    }

    /**
     * Removes a IContentChangeListener
     * 
     * @param cl IContentChangeListener
     */
    public static void removeContentChangeListener(IContentChangeListener cl) {
        
        //See above for explanation
        if(!initialized){
            initialize();
        }
        
        if (listeners == null) {
            return;
        }

        listeners.remove(cl);
    }

    /**
     * Notifies the listeners and the IDE of a content update
     * 
     * @param type the type of update
     * @throws MalformedURLException
     */
    public static void contentUpdated(int type) throws MalformedURLException {
        // Local listeners are notified before the IDE.
        fireContentChanged(new ContentChangeEvent(type));
        Properties props = new Properties();
        props.setProperty("action", ""+type);
        PlatformConnector.sendToIDE("contentChanged", props);
    }
    
    /**
     * This is the inbound side of the connector to let us know
     * that the IDE/RCP has made a content change event
     */
    @Override
    public String exec(Properties props, InputStream is) throws NumberFormatException,
            MalformedURLException {
        // The action property must hold an integer, and a missing or non-numeric value throws
        // NumberFormatException. Null is returned because there is no reply.
        fireContentChanged(new ContentChangeEvent(Integer.parseInt(props.getProperty("action"))));
        return null;
    }

    /**
     * Fires a ContentChangeEvent to all listeners
     * 
     * @param e an ContentChangeEvent
     * @throws MalformedURLException
     */
    private static void fireContentChanged(ContentChangeEvent e) throws MalformedURLException {
        if (listeners == null) {
            return;
        }
        for (int l = 0; l < listeners.size(); l++) {
            ((IContentChangeListener) listeners.get(l)).contentChanged(e);
        }
    }
    
    /**
     * Fires -2 when the comma-separated remoteHelpICEnabled list shrinks, 2 when it grows and 0
     * when the count is unchanged. Example: "a,b,c" changing to "a" fires -2.
     */
    static class ICPreferenceListener implements IEclipsePreferences.IPreferenceChangeListener {
        @Override
        public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
            if(event.getKey().equals("remoteHelpICEnabled")){
                int oldCount=0;
                int newCount=0;
                
                // A null or empty value counts as zero entries.
                String oVal = event.getOldValue()!=null ? event.getOldValue().toString():"";
                if(oVal.equals("")){
                    oldCount=0;
                } else {
                    oldCount = oVal.split(",").length;
                }
                
                String nVal = event.getNewValue()!=null ? event.getNewValue().toString():"";
                if(nVal.equals("")){
                    newCount=0;
                } else {
                    newCount = nVal.split(",").length;
                }
                
                if(oldCount > newCount){
                    try {
                        fireContentChanged(new ContentChangeEvent(ContentChangeEvent.CONNECTION_REMOVED));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }else if(oldCount < newCount){
                    try {
                        fireContentChanged(new ContentChangeEvent(ContentChangeEvent.CONNECTION_ADDED));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }else{
                    try {
                        fireContentChanged(new ContentChangeEvent(ContentChangeEvent.CONNECTION_EDITED));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }   
    }

}
