// Stand-in for the framework's agent registry (javax.baja.agent): the interface of a type
// that is registered as an agent on other types (a view, a handler).
package javax.baja.agent;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIAgent
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIAgent.class);
}
