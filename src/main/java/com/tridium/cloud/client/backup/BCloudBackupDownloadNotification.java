package com.tridium.cloud.client.backup;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;

/**
 * Notification subtype with no slots of its own; its distinct Type lets handlers tell backup
 * download notices apart.
 */
@NiagaraType
public class BCloudBackupDownloadNotification
  extends BNotification
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  /**
   * Loaded from this class so getType identifies the subtype.
   */
  public static final Type TYPE = Sys.loadType(BCloudBackupDownloadNotification.class);
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
}
