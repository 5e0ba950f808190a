package com.tridium.history;

import javax.baja.sys.BajaRuntimeException;

/**
 * This exception is thrown if a schema query operation detected a schema
 * change.
 */
public class SchemaChangeException extends BajaRuntimeException
{
/**
* Default constructor.
*/
  public SchemaChangeException()
  {
  }

/**
* Constructor with detail message.
*/
  public SchemaChangeException(String message)
  {
    // Unchecked, like its base class, so callers of schema queries are not forced to catch it.
    super(message);
  }

}
