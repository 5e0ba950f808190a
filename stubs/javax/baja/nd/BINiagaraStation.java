// Stand-in for the station network API (javax.baja.nd): a station of the station network.
package javax.baja.nd;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BINiagaraStation
  extends BInterface
{
  String getStationName();

  public static final Type TYPE = Sys.loadType(BINiagaraStation.class);
}
