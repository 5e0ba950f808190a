package com.tridium.nc.point;

import com.tridium.ndriver.point.BNPointFolder;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A folder of cloud points under a cloud device's points.
 */
@NiagaraType
public class BCloudPointFolder
  extends BNPointFolder
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudPointFolder.class);
}
