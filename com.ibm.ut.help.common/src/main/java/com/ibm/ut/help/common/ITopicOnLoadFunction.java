package com.ibm.ut.help.common;

/**
 * A topic load function gets called when a topic loads. Implement this interface if you want to control a function to
 * be called as soon as a topic is loaded.
 */
public interface ITopicOnLoadFunction {
  
  /**
   * @return the function that should be called when a topic loads
   */
  public String getFunction();
}
