// Stand-in for the framework's agent registry (javax.baja.agent): no agent of the asked kind.
package javax.baja.agent;

import javax.baja.sys.BajaRuntimeException;

public class NoSuchAgentException extends BajaRuntimeException
{
  public NoSuchAgentException() { super("no such agent"); }
  public NoSuchAgentException(String msg) { super(msg); }
}
