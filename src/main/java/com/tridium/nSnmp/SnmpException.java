package com.tridium.nSnmp;

import javax.baja.sys.BajaRuntimeException;

/**
 *  Runtime exception for SNMP errors.
 */
public class SnmpException extends BajaRuntimeException 
{
  public SnmpException(String msg)
  {
    // The message is passed through unchanged.
    super(msg);
  }
}
