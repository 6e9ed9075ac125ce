package com.ibm.ut.help.common;

import com.ibm.ut.help.common.event.ContentChangeEvent;

import java.net.MalformedURLException;

/**
 * {@link ContentChangeEvent} listener
 */
public interface IContentChangeListener {

  /**
   * Will be called whenever a content change happens
   * 
   * @param event the event object
   * @throws MalformedURLException
   */
  public void contentChanged(ContentChangeEvent event) throws MalformedURLException;

}
