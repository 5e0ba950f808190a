// Stand-in for the station network API (javax.baja.nd): a station of the station network.
package javax.baja.nd;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BINiagaraStation
  extends BInterface
{
  String getStationName();

  /** Interests keep the station's connection open while any is engaged. */
  boolean isEngaged(String interest);
  void engageNoRetry(String interest) throws Exception;
  void engageNoRetry(String interest, long failFastPeriod) throws Exception;
  void engageRetry(String interest) throws Exception;
  void disengage(String interest);

  /** Invoke the action on the component of the ord on the station; its result. */
  javax.baja.sys.BValue invokeAction(javax.baja.naming.BOrd componentOrd, String actionName, javax.baja.sys.BValue arg) throws Exception;

  public static final Type TYPE = Sys.loadType(BINiagaraStation.class);
}
