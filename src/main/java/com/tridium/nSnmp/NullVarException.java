package com.tridium.nSnmp;

import javax.baja.sys.BajaRuntimeException;

/**
 *  Runtime exception signalling a null variable.
 */
public class NullVarException extends BajaRuntimeException
{
  public NullVarException()
  {
    // Fixed message text; no detail about which variable was null is carried.
    super("Null variable");
  }
}
