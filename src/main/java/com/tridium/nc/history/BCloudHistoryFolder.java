package com.tridium.nc.history;

import javax.baja.driver.history.BArchiveFolder;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A folder of cloud history exports (one per history device) in a cloud device's histories.
 */
@NiagaraType
public class BCloudHistoryFolder
  extends BArchiveFolder
{
  @Override
  public Type getArchiveFolderType() { return TYPE; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudHistoryFolder.class);
}
