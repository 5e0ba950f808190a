package com.tridium.platform.tcpip.link;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * TcpIp link settings relating to isolated link.
 * 
 */
@NiagaraType
@NiagaraProperty
(
  name = "isIsolatedEnabled",
  type = "boolean",
  defaultValue = "false",
  flags = Flags.READONLY|Flags.TRANSIENT
)
public class BIsolatedLinkSettings
  extends BTcpIpLinkSettings
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "isIsolatedEnabled"

  /**
   * Slot for the {@code isIsolatedEnabled} property.
   * @see #getIsIsolatedEnabled
   * @see #setIsIsolatedEnabled
   */
  public static final Property isIsolatedEnabled = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  /**
   * Get the {@code isIsolatedEnabled} property.
   * @see #isIsolatedEnabled 
   */
  public boolean getIsIsolatedEnabled() { return getBoolean(isIsolatedEnabled); }
  
  /**
   * Set the {@code isIsolatedEnabled} property.
   * @see #isIsolatedEnabled
   */
  public void setIsIsolatedEnabled(boolean v) { setBoolean(isIsolatedEnabled, v, null); }

  //endregion Property "isIsolatedEnabled"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  // This registers the type with the Baja type system, which getType relies on. isIsolatedEnabled
  // is read-only and transient like the other link settings, so it is refreshed by code rather
  // than saved.
  public static final Type TYPE = Sys.loadType(BIsolatedLinkSettings.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/    

  ////////////////////////////////////////////////////////////////
  // BTcpIpLinkSettings
  ////////////////////////////////////////////////////////////////  

  /**
   * Return the isolated link mode.
   */
  @Override
  public BLinkMode getLinkMode() { return BLinkMode.isolated; }

}
