package com.ibm.ut.widget.search;

import com.ibm.ut.widget.search.scope.ScopeSetManager;

import java.util.Hashtable;

import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The plugin activator
 */
public class Activator extends AbstractUIPlugin {

  /** The plugin identifier. */
  public static final String PLUGIN_ID = "com.ibm.ut.widget.search";

  private static Activator plugin;

  /**
   * {@inheritDoc}
   */
  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
    // The scope sets of the scope extension point are read once the workbench is up, on the UI
    // thread, because ScopeSetManager changes the help UI's scope sets and the toolbar menu.
    Hashtable<String, Object> props = new Hashtable<String, Object>();
    props.put(EventConstants.EVENT_TOPIC, UIEvents.UILifeCycle.APP_STARTUP_COMPLETE);
    context.registerService(EventHandler.class, new EventHandler() {
      public void handleEvent(Event event) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
          public void run() {
            ScopeSetManager.initializeScopes();
          }
        });
      }
    }, props);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
  }

  /**
   * Get the plugin's reference
   * 
   * @return the plugin's reference
   */
  public static Activator getDefault() {
    return plugin;
  }
}
