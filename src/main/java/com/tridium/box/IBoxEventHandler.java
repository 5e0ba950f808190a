package com.tridium.box;

import javax.baja.sys.Context;

/**
 * Interface of an event handler for incoming events.
 *
 */
public interface IBoxEventHandler
{

  /**
   * Name key under which a handler is looked up; changing it breaks lookups that use the string.
   */
  public final static String key = "boxEventHandler";
  /**
   * Write event log JSON to output stream.
   * @param format type of data representation to write the logs
   * @param filter query string to only get selected fields
   * @param cx context used for permissions and such
   */
  public void writeBoxEvents(String format, String filter, Context cx);
  
  /**
   * Is this handler closed.
   */
  public boolean isClosed();
}
