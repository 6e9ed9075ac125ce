package com.ibm.ut.help.common.connector;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Properties;

/**
 * Interface for a servlet connector operation
 */
public interface IConnectorOperation {
  
  /**
   * Executes the method implementation
   * 
   * @param  properties the properties that were sent to the ConnectorServlet
   * @param  body  a post data stream
   * @return  a String return value to be sent back to the requestor or null if it cant be serialized into a String
   * @throws NumberFormatException
   * @throws MalformedURLException
   */
  public String exec(Properties properties, InputStream body) throws NumberFormatException, MalformedURLException;

}
