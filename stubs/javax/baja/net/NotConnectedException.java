// Stand-in for the framework's networking API (javax.baja.net): the connection needed is not open.
package javax.baja.net;

import javax.baja.sys.BajaRuntimeException;

public class NotConnectedException
  extends BajaRuntimeException
{
  public NotConnectedException() { super("not connected"); }
  public NotConnectedException(String msg) { super(msg); }
}
