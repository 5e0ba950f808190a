// Stand-in for the station network API (javax.baja.nd): the station network service, which opens
// sessions on the system definition.
package javax.baja.nd;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BINiagaraNetwork
  extends BInterface
{
  SysDefSession createSysDefSession(Context cx);

  /** The station of the name; null when there is none. */
  BINiagaraStation getNiagaraStation(String name);

  Type TYPE = Sys.loadType(BINiagaraNetwork.class);
}
