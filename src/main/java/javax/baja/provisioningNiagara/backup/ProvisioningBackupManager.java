package javax.baja.provisioningNiagara.backup;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;

/**
 * ProvisioningBackupManager gives the backups that provisioning backup steps
 * made of a station, and restores a station from one of them.
 */
public interface ProvisioningBackupManager
{
  /**
   * The details of the successful backup steps of the station.
   */
  public BDeviceStepDetails[] listBackupStepDetails(BDevice station)
    throws Exception;

  /**
   * The ord of the backup file a backup step wrote.
   */
  public BOrd getBackupFileOrd(BDeviceStepDetails backupStepDetails)
    throws Exception;

  /**
   * Submit a job that restores the station from the backup a step wrote;
   * returns the job's ord.
   */
  public BOrd startRestoreJob(BDeviceStepDetails backupStepDetails)
    throws Exception;
}
