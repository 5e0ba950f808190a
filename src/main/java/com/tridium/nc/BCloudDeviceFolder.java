package com.tridium.nc;

import com.tridium.ndriver.BNDeviceFolder;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A folder of cloud devices in the Niagara Cloud Network.
 */
@NiagaraType
public class BCloudDeviceFolder
  extends BNDeviceFolder
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudDeviceFolder.class);
}
