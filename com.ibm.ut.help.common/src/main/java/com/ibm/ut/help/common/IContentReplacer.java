package com.ibm.ut.help.common;

import java.util.Locale;

/**
 * Replaces template content in strings for a given locale.
 */
public interface IContentReplacer {

  /**
   * Used to set the locale
   * 
   * @param locale - the locale to be used
   */
  public void setLocale(Locale locale);

  /**
   * Then replace method to call to translate your string from template ones to html one.
   * 
   * @param search - the search string to replace
   * @return the replaced String
   */
  public String replace(String search);

}
