// Stand-in for the framework's fox protocol (com.tridium.fox.sys): a connection was not engaged in
// the time allowed.
package com.tridium.fox.sys;

public class EngageTimeoutException
  extends javax.baja.sys.BajaRuntimeException
{
  public EngageTimeoutException(String msg) { super(msg); }
}
