/*
 * Checked exception that carries only a message.
 */
package com.ibm.ut.help.common.io;

public class DuplicateDataException extends Exception
{
  private static final long serialVersionUID = 1L;

  public DuplicateDataException (String message)
  {
    super(message);
  }
}
