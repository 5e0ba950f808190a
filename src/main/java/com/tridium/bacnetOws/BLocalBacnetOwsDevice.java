package com.tridium.bacnetOws;

import javax.baja.bacnet.export.BLocalBacnetDevice;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalBacnetOwsDevice is the station as the local BACnet device of an
 * operator workstation network.
 */
@NiagaraType
public class BLocalBacnetOwsDevice
  extends BLocalBacnetDevice
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalBacnetOwsDevice.class);

  public String toString(Context c) { return "Local Bacnet Operator Workstation Device [" + getObjectId() + "]"; }

  public boolean isParentLegal(BComponent c) { return c instanceof BBacnetOwsNetwork; }
}
