/*
 * Unchecked exception raised by system-definition sessions, often wrapping the cause of a failed
 * channel or provider operation.
 */
package com.tridium.nd.sysdef;

import javax.baja.sys.BajaRuntimeException;

public class SysDefException extends BajaRuntimeException
{
  public SysDefException() { super(); }
  public SysDefException(String msg) { super(msg); }
  public SysDefException(Throwable cause) { super(cause); }
  public SysDefException(String msg, Throwable cause) { super(msg, cause); }
}
