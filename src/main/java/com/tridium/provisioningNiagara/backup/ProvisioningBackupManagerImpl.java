/*
 * Implements the backup manager interface on top of the batch job service. Listing asks the
 * service's query manager for backup step summaries whose deviceId equals the station's name,
 * loads each step's log file and keeps only the details of steps that ended in success. The other
 * two methods cast the generic step details to BBackupStepDetails, so callers must pass details
 * from that list. They then read its backup ord or start its restore. The parent manager is held
 * only to supply the device network used as the base for the restore.
 */
package com.tridium.provisioningNiagara.backup;

import com.tridium.batchJob.BBatchJobStepLogFile;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.ProvisioningNiagaraManagerImpl;

import java.util.ArrayList;
import java.util.List;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BIJobStepSummary;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.provisioningNiagara.backup.BProvisioningBackupStep;
import javax.baja.provisioningNiagara.backup.ProvisioningBackupManager;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.IterableCursor;

/**
 * ProvisioningBackupManagerImpl is the implementation for the
 * {@link ProvisioningBackupManager} interface.
 */
public class ProvisioningBackupManagerImpl implements ProvisioningBackupManager
{
  
  public ProvisioningBackupManagerImpl(ProvisioningNiagaraManagerImpl parent)
  {
    this.parent = parent;
  }

  @Override
  public BDeviceStepDetails[] listBackupStepDetails(BDevice station)
      throws Exception
  {
    // The station is the base both for resolving the service ord and for finding each step log
    // file below.
    BBatchJobService svc = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(station);
    svc.lease(3);
    List<BBackupStepDetails> result = new ArrayList<>();
    // The cursor is closed by try-with-resources on every exit. The cast to BNiagaraStation means
    // any other kind of device throws ClassCastException before any query runs.
    try (IterableCursor cursor = svc.getJobQueryManager().listStepSummaries(
      BProvisioningBackupStep.TYPE,
      "deviceId",
      BString.make(((BNiagaraStation)station).getStationName()),
      station))
    {
      while (cursor.next())
      {
        try
        {
          BBatchJobStepLogFile stepLog = BBatchJobStepLogFile.find((BIJobStepSummary)cursor.get(), station);
          BBackupStepDetails details = (BBackupStepDetails)stepLog.getDetails();

          // Steps in any other job state are left out, so a step that is still running or ended in
          // failure never appears as a restorable backup.
          if (details.getState() == BJobState.success)
          {
            result.add(details);
          }
        }
        catch (UnresolvedException e)
        {
          // job has been deleted
        }
      }
    }
    // The list holds BBackupStepDetails but is copied into a BDeviceStepDetails array to fit the
    // interface. With no matching steps the result is an empty array, not null.
    return result.toArray(new BDeviceStepDetails[result.size()]);
  }

  @Override
  public BOrd getBackupFileOrd(BDeviceStepDetails backupStepDetails)
      throws Exception
  {
    return ((BBackupStepDetails)backupStepDetails).getBackupFileOrd();
  }

  @Override
  public BOrd startRestoreJob(BDeviceStepDetails backupStepDetails)
      throws Exception
  {
    // A null passphrase makes startRestoreJob take its plain install-by-ord branch, and the job is
    // submitted with a null context.
    return ((BBackupStepDetails)backupStepDetails).startRestoreJob(parent.getDeviceNetwork(), null, null);
  }

  private ProvisioningNiagaraManagerImpl parent;
}
