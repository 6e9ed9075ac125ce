package com.ibm.ut.widget.search;

import com.ibm.ut.help.common.web.LocaleUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class stores the string messages of the search widget
 */
public class Messages {
  private static final String BUNDLE_NAME = "com.ibm.ut.widget.search.messages"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, LocaleUtil.getPlatformLocale());

  private Messages() {
  }

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }

  public static String getStringFormat(String key, String argument, Locale locale) {
    String result;
    try {
      // The bundle is looked up on every call, so each caller gets its own locale.
      result = ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
    return MessageFormat.format(result, argument);
  }
}
