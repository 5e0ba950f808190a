package com.tridium.cloud.client.backup;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.baja.job.BSimpleJob;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is the base job class that performs a cloud backup.
 *
 */
@NiagaraType
public abstract class BCloudBackupJob
  extends BSimpleJob
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCloudBackupJob.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected static final AtomicBoolean backupRunning = new AtomicBoolean();

  /**
   * One flag is shared across every subclass, so at most one cloud backup job runs in this VM at a
   * time.
   */
  @Override
  public void doRun(Context cx)
  {
    final BCloudBackupService backupSrv = BCloudBackupService.getBackupService();
    // getAndSet claims the flag atomically; a second job started while one runs fails at once
    // instead of waiting.
    if ( backupRunning.getAndSet(true))
    {
      // Returning here leaves the flag set by the running job untouched.
      failed(new LocalizableException(getType().getModule().getModuleName(), "cloudJob.alreadyRunning"));
      return;
    }

    try
    {

      // Health is checked inside the try, so a failed check still clears the flag.
      backupSrv.checkHealth();
      super.doRun(cx);

    }
    finally
    {
      // Released in finally so an exception from the check or the job body cannot block every
      // later backup.
      backupRunning.getAndSet(false);
    }
  }

}
