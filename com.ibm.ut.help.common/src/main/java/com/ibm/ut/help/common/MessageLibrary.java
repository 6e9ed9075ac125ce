/*
 * Looks up localized text from two resource bundles, a messages bundle loaded once for the
 * platform locale and an errors bundle loaded per call for a given locale. Failed lookups fall
 * back to a marked key instead of throwing. It can also write a whole bundle out as JavaScript
 * variable declarations.
 */
package com.ibm.ut.help.common;

import com.ibm.ut.help.common.web.LocaleUtil;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class stores the string messages
 */
public class MessageLibrary {
  private static final String BUNDLE_NAME = "com.ibm.ut.help.common.Messages"; //$NON-NLS-1$
  private static final String ERROR_BUNDLE_NAME = "com.ibm.ut.help.common.errors";
  
  /**
   * Loaded once, during class initialization. Only the one-argument getString reads it; the locale
   * overloads fetch a bundle on every call.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, LocaleUtil.getPlatformLocale());
  
  

  /**
   * All members are static, so the class is never instantiated.
   */
  private MessageLibrary() {
  }

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // A missing key comes back wrapped in exclamation marks, e.g. "title" gives "!title!", so
      // the missing key shows up in the UI instead of throwing.
      return '!' + key + '!';
    }
  }
  
  /**
   * getBundle uses the standard locale fallback chain. If no bundle can be found, it also throws
   * MissingResourceException, which the same catch turns into the marked key.
   */
  public static String getString(String key, Locale locale) {
	    try {
	      ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
	      return resourceBundle.getString(key);
	    } catch (MissingResourceException e) {
	      return '!' + key + '!';
	    }
	  }
  
  public static String getError(String key, Locale locale) {
	    try {
	      ResourceBundle resourceBundle = ResourceBundle.getBundle(ERROR_BUNDLE_NAME, locale);
	      return resourceBundle.getString(key);
	    } catch (MissingResourceException e) {
	      return '!' + key + '!';
	    }
	  }
  
  
  
  /**
   * The error text is used as a MessageFormat pattern, with format as argument {0}, so "File {0}
   * not found" plus "a.txt" gives "File a.txt not found". An empty format skips formatting and
   * returns the raw text, braces included.
   */
  public static String getErrorFormat(String key, String format, Locale locale){
		String result = getError(key, locale);
		if (!format.equalsIgnoreCase("")){
			result = MessageFormat.format(result, format);
		}
		return result;
	}
  
  
  /**
   * Writes one line per key, in the form var key_msg = 'value';, and then a var LANG line holding
   * the bundle's locale. It returns the fixed encoding name "UTF-8" for the caller to use.
   */
  public static String printBundle(ResourceBundle resources, PrintWriter writer) throws UnsupportedEncodingException{
		String encoding = "UTF-8";
				Enumeration<String> keys = resources.getKeys();
				while (keys.hasMoreElements()){
					String key = keys.nextElement();
					String val = resources.getString(key);
					// Double and single quotes are removed and backslashes become slashes, so the
					// value cannot end the single-quoted literal early. For example, It's "C:\x"
					// is written as 'Its C:/x'.
					val = val.replaceAll("\"", "");
					val = val.replaceAll("\\\\", "/");
					val = val.replaceAll("\'", "");
					if (val.startsWith("'")){
						val = val.substring(1, val.length() - 1);
					}
					writer.append("var ");
					writer.append(key);
					writer.append("_msg = ");
					writer.append("'" );
					writer.append(val);
					
					writer.append("';\n");
				}
			writer.append("var LANG = '");
			writer.append(resources.getLocale().toString());
			writer.append("';\n");
		return encoding;
	}

}
