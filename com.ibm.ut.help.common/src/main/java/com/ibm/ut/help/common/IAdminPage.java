package com.ibm.ut.help.common;

/**
 * An admin extension page that can control whether it is visible to users.
 */
public interface IAdminPage {
  /**
   * @return true if the admin extension should show up in the admin console
   */
  public boolean isVisible();
}
