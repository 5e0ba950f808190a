package com.tridium.platform.tcpip.link;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTcpIpLinkSettings is responsible for defining the contract for all TCP/IP link object implementations.
 * BTcpIpLinkSettings itself is an abstract type that provides the basic functionality but requires 
 * subclass implementations to decide network-specific operation.
 */

@SuppressWarnings("unused")
@NiagaraType
@NiagaraProperty(
  name = "isReadOnly",
  type = "boolean",
  defaultValue = "false",
  flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN
)

public abstract class BTcpIpLinkSettings
  extends BComponent
{
  public boolean getIsReadOnly() { return getBoolean(isReadOnly); }
  public void setIsReadOnly(boolean v) { setBoolean(isReadOnly, v, null); }
  /**
   * Hidden from the user; setReadOnly in LinkCfgUtil sets it to mark that these settings must not
   * be edited.
   */
  public static final Property isReadOnly = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, false, null);

  /**
   * Returns the current link operation mode of the platform link configuration
   *
   * @return {@link BLinkMode}
   */
  public abstract BLinkMode getLinkMode();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTcpIpLinkSettings.class);
  
  /**
   * Only the two known modes are mapped. Anything else throws, and a null mode throws a
   * NullPointerException from equals. Each call returns a new instance, so callers never share
   * one.
   */
  public static BTcpIpLinkSettings make(BLinkMode mode) {
    if (mode.equals(BLinkMode.isolated)) { return new BIsolatedLinkSettings(); }
    else if (mode.equals(BLinkMode.daisyChain)) { return new BDaisyChainSettings(); }
    else { throw new BajaRuntimeException("Unrecognized link mode '" + mode + "'"); }
  }
}
