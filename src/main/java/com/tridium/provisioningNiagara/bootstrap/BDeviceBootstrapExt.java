package com.tridium.provisioningNiagara.bootstrap;

import com.tridium.fox.sys.BLearnStation;

import javax.baja.driver.BDeviceExt;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDeviceBootstrapExt contains additional properties used to discover station
 * connection data during bootstrap job.
 */

@NiagaraType(
  agent = @AgentOn( types = { "niagaraDriver:NiagaraStation" } )
)
@NiagaraProperty(
  name = "targetHostId",
  type = "baja:String",
  defaultValue = "BString.DEFAULT"
)
public class BDeviceBootstrapExt extends BDeviceExt
  implements BIMixIn
{
  // A shared sentinel learn station named NONE.
  public static final BLearnStation LEARN_STATION_NONE = new BLearnStation("NONE");

  //region Property "targetHostId"

  /**
   * Slot for the {@code targetHostId} property.
   * @see #getTargetHostId
   * @see #setTargetHostId
   */
  public static final Property targetHostId = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code targetHostId} property.
   * @see #targetHostId
   */
  public String getTargetHostId() { return getString(targetHostId); }

  /**
   * Set the {@code targetHostId} property.
   * @see #targetHostId
   */
  public void setTargetHostId(String v) { setString(targetHostId, v, null); }

  //endregion Property "targetHostId"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceBootstrapExt.class);

  //endregion Type

  //region Display Name

  @Override
  public String getDisplayNameInParent(Context cx) {return getType().getDisplayName(cx); }

  //endregion Display Name
}
