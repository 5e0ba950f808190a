package com.tridium.ace.datatypes;

import javax.baja.sys.BajaException;

/**
 * InvalidTypeException is thrown when a type
 * is invalid for ACE.
 */
public class InvalidTypeException
  extends BajaException
{
  public InvalidTypeException(String msg)
  {
    // There is no cause; only the message is carried.
    super(msg, null);
  }

}
