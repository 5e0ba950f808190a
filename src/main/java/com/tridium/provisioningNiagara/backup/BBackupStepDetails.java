package com.tridium.provisioningNiagara.backup;

import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.software.BInstallByOrdStep;
import com.tridium.provisioningNiagara.software.BInstallDistWithPassPhraseStep;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBackupStepDetails contains details for a back up step.
 */

@NiagaraType
@NiagaraSlots(
  properties = {
    @NiagaraProperty(
      name = "backupFileOrd",
      type = "BOrd",
      defaultValue = "BOrd.NULL",
      flags = 1
    )
  }
)
public class BBackupStepDetails extends BDeviceStepDetails 
{

  // <editor-fold desc="Property: backupFileOrd" defaultExpanded="false">
  /**
   * Backup file location.
   *
   * @see #getBackupFileOrd
   * @see #setBackupFileOrd
   */
  public static final Property backupFileOrd = newProperty(1, BOrd.NULL, null);

  /**
   * Get the {@code backupFileOrd} property.
   * Backup file location.
   * @see #backupFileOrd
   */
  public BOrd getBackupFileOrd() {
    return (BOrd)get(backupFileOrd);
  }

  /**
   * Set the {@code backupFileOrd} property.
   * Backup file location.
   * @see #backupFileOrd
   */
  public void setBackupFileOrd(BOrd v) {
    set(backupFileOrd, v, null);
  }
  // </editor-fold>

  //region Object

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBackupStepDetails.class);
  
  //endregion
  
  // Default Ctor required for de-persistence
  public BBackupStepDetails() {}

  /**
   * Construct a new instance of the BBackupStepDetails class.
   *
   * @param station The station that this step is going to perform the backup
   *                on
   * @param jobStep The step who's details are being created.
   */
  public BBackupStepDetails(BNiagaraStation station, BDeviceJobStep jobStep)
  {
    super(station, jobStep);


    try
    {
      // Create a backup file location for this step
      BBackupStationExt stationExt = (BBackupStationExt)station.getMixIn(BBackupStationExt.TYPE);
      // Each step gets its own new backup location when it is created, built from the station name
      // and the current time.
      setBackupFileOrd(stationExt.newBackupFileOrd());
    }
    catch (Exception e)
    {
      // We expect this station mixin to be added by the time we invoke this
      // constructor. If we're wrong, then we aren't going to make much
      // progress with as much backup step specific stuff
    }
  }

  /**
   * Start a new job to restore the device of this step to the backup
   * stored at {@link #getBackupFileOrd()}.
   */
  public BOrd startRestoreJob(BObject base, BPassword distPassphrase, Context cx)
    throws Exception
  {
    // Get BBatchJobService
    BBatchJobService batch = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(base);
    // The service is leased before the restore job is built and submitted.
    batch.lease();

    // It is this stations job of this step to restore itself
    BNiagaraNetworkJob job = new BNiagaraNetworkJob(getDeviceId().toString());

    // A passphrase is used only when it is present and not the default value; otherwise the dist
    // is installed directly by ord.
    if(Objects.nonNull(distPassphrase) && !distPassphrase.isDefault()) {

      BInstallDistWithPassPhraseStep installStep = new BInstallDistWithPassPhraseStep(getBackupFileOrd());
      installStep.setDistPassphrase(distPassphrase);
      job.addStep(installStep);
    }
    else {
      BInstallByOrdStep installStep = new BInstallByOrdStep(getBackupFileOrd());
      job.addStep(installStep);
    }

    // No context is passed to submitJob; the caller receives the nav ord of the submitted job.
    return batch.submitJob(job, null).getNavOrd();
  }

  //region Disposal

  @Override
  public void doDispose()
    throws Exception
  {
    // Disposal deletes files on disk, so it is refused outside a station VM.
    if (Sys.getStation() == null)
    {
      throw new IllegalStateException("Cannot dispose outside of station vm");
    }

    if (!getBackupFileOrd().isNull())
    {
      // The delete runs in a privileged block so that file access does not depend on the
      // permissions of whoever triggered disposal.
      AccessController.doPrivileged((PrivilegedAction<Void>)() ->
      {
        try
        {
          BIFile file = (BIFile)getBackupFileOrd().get();
          Logger.getLogger("provisioningNiagara").info("Deleting backup file " + file.getFilePath().getBody());
          file.delete();
        }
        catch (UnresolvedException ue)
        {
          // A missing file or a failed delete is logged but never stops disposal; the ord is
          // cleared and super.doDispose still runs.
          Logger.getLogger("provisioningNiagara").severe("Backup file not found: " + getBackupFileOrd());
        }
        catch (IOException ioe)
        {
          Logger.getLogger("provisioningNiagara").log(
            Level.SEVERE,
            "Error deleting backup file " + getBackupFileOrd(),
            ioe);
        }
        return null;
      });

      // Clearing the ord ensures a second dispose does not try to delete the file again.
      setBackupFileOrd(BOrd.NULL);
    }
    super.doDispose();
  }
  
  //endregion
  
}
