package com.ibm.ut.help.common;

import com.ibm.ut.help.common.io.FileHandler;
import com.ibm.ut.help.common.prefs.Preferences;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The plugin activator
 */
public class Activator extends Plugin {
  
  /** The plugin identifier. */
  public static final String PLUGIN_ID = "com.ibm.ut.help.common";

  /*
   * The plugin reference
   */
  private static Plugin plugin;

  /*
   * Log warnings
   */
  public static boolean LOG_WARN = "true"
      .equalsIgnoreCase(Platform.getDebugOption("com.ibm.ut.help.common/debug/warn"));

  /*
   * Log info
   */
  public static boolean LOG_INFO = "true"
      .equalsIgnoreCase(Platform.getDebugOption("com.ibm.ut.help.common/debug/info"));

  /**
   * A cached OK status
   */
  public static final IStatus OK_STATUS = new Status(IStatus.OK, PLUGIN_ID, 0, "OK", null);

  /**
   * A cached Cancel status
   */
  public static final IStatus CANCEL_STATUS = new Status(IStatus.CANCEL, PLUGIN_ID, 1, "Canceled",
      null);

  /**
   * {@inheritDoc}
   */
  @Override
  public void start(BundleContext context) throws Exception {
    // The plugin reference is not set yet, so this logDebug call returns without logging.
    logDebug("Loaded Updater");
    plugin = this;
    super.start(context);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    // Once the reference is cleared, logWarning and logDebug log nothing during shutdown.
    plugin = null;
    super.stop(context);
    FileHandler.saveQueue();
  }

  /**
   * Get the plugin's reference
   * 
   * @return the plugin's reference
   */
  public static Plugin getDefault() {
    return plugin;
  }

  /**
   * Log an error
   * 
   * @param message the message string (optional)
   * @param e the optional exception that caused it
   */
  public synchronized static void logError(String message, Throwable e) {
    if (message == null) {
      message = "";
    }
    Status status;
    // The cause is attached only in debug mode. Otherwise only the message reaches the log and the
    // exception is dropped.
    if (Preferences.isDebug()) {
      status = new Status(IStatus.ERROR, PLUGIN_ID, message, e);
    }
    else {
      status = new Status(IStatus.ERROR, PLUGIN_ID, message);
    }
    
    // This requires a started plugin, because there is no null check on getDefault() here.
    getDefault().getLog().log(status);
  }
  
  /**
   * Log an error
   * 
   * @param message the message string (optional)
   */
  public synchronized static void logError(String message) {
    logError(message, null);
  }

  /**
   * Log a warning
   * 
   * @param message the message string
   */
  public synchronized static void logWarning(String message) {
    if (getDefault() != null) {
      // Both the bundle's debug flag and the debug/warn option must be on. LOG_WARN is read once,
      // when the class loads.
      if (getDefault().isDebugging() && LOG_WARN) {
        if (message == null) {
          message = "";
        }
        Status status = new Status(IStatus.WARNING, PLUGIN_ID, 0, message, null);
        getDefault().getLog().log(status);
      }
    }
  }

  /**
   * Log a warning
   * 
   * @param message the message string
   * @param e the exception that caused the warning
   */
  public synchronized static void logWarning(String message, Throwable e) {
    if (getDefault() != null) {
      if (getDefault().isDebugging() && LOG_WARN) {
        if (message == null) {
          message = "";
        }
        Status status = new Status(IStatus.WARNING, PLUGIN_ID, 0, message, e);
        getDefault().getLog().log(status);
      }
    }
  }
  
  /**
   * Log a diagnostic message
   * 
   * @param message the message string
   */
  public synchronized static void logDebug(String message) {
    if (getDefault() != null) {
      // Both the bundle's debug flag and the debug/info option must be on. LOG_INFO is read once,
      // when the class loads.
      if (getDefault().isDebugging() && LOG_INFO) {
        if (message == null) {
          message = "";
        }
        Status status = new Status(IStatus.INFO, PLUGIN_ID, message);
        getDefault().getLog().log(status);
      }
    }
  }
}
