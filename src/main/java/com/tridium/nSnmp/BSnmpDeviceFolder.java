package com.tridium.nSnmp;

import javax.baja.driver.BDeviceFolder;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpDeviceFolder is a folder of SNMP devices under the SNMP network.
 */
@NiagaraType
public class BSnmpDeviceFolder
  extends BDeviceFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpDeviceFolder.class);
}
