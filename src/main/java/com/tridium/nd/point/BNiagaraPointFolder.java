/*
 * A point folder in the Niagara driver point tree that can gather the Niagara proxy extensions
 * beneath it and start a job that forces them to refresh. The folder walk is handed to the point
 * device extension's static finder. The force-update action passes this folder to a job and
 * returns the ord that the job's submit call gives back.
 */
package com.tridium.nd.point;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.point.BPointFolder;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraAction(
        name = "forceUpdateNiagaraProxyPoints",
        flags = 128,
        returnType = "BOrd"
)
public class BNiagaraPointFolder extends BPointFolder implements BINiagaraPointContainer
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Action "forceUpdateNiagaraProxyPoints"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code forceUpdateNiagaraProxyPoints} action.
   * @see com.tridium.nd.point.BNiagaraPointFolder#forceUpdateNiagaraProxyPoints
   */
  public static final Action forceUpdateNiagaraProxyPoints = newAction(128,null);

  /**
   * Invoke the {@code forceUpdateNiagaraProxyPoints} action.
   * @see com.tridium.nd.point.BNiagaraPointFolder#forceUpdateNiagaraProxyPoints
   */
  public BOrd forceUpdateNiagaraProxyPoints() { return (BOrd)invoke(forceUpdateNiagaraProxyPoints,null,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
/** Static type instance */
  public static final Type TYPE = Sys.loadType(BNiagaraPointFolder.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public List<BNiagaraProxyExt> getDescendantNiagaraProxyExts()
  {
    // A new list is built on each call, so callers may change it without affecting later calls.
    ArrayList<BNiagaraProxyExt> list = new ArrayList<>();
    // The finder fills the list passed to it, starting the search at this folder rather than at
    // the whole device.
    BNiagaraPointDeviceExt.findNiagaraProxyExts(this, list);
    return list;
  }

  /**
   * Action handler behind forceUpdateNiagaraProxyPoints. Each invocation submits its own job with
   * the caller's context.
   */
  public BOrd doForceUpdateNiagaraProxyPoints(Context cx)
  {
    return new BForceUpdateNiagaraPointsJob(this).submit(cx);
  }
}
