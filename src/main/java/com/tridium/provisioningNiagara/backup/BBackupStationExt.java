package com.tridium.provisioningNiagara.backup;

import com.tridium.batchJob.BBatchJobStepLogFile;
import com.tridium.provisioningNiagara.BProvisioningStationExt;
import com.tridium.provisioningNiagara.software.BInstallStep;
import com.tridium.util.TimeFormat;

import java.util.ArrayList;
import java.util.List;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BIJobStepSummary;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.provisioningNiagara.backup.BProvisioningBackupStep;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BBackupStationExt extends BProvisioningStationExt and adds station specific
 * backup and restore actions.
 */

@NiagaraType(
  agent = @AgentOn(
    types = { "niagaraDriver:NiagaraStation" }
  )
)
@NiagaraSlots(
  properties = {
    @NiagaraProperty(
      name = "lastBackupTime",
      type = "baja:AbsTime",
      defaultValue = "BAbsTime.NULL",
      flags = 1
    )
  },
  topics = {
    @NiagaraTopic(
      name = "backupCreated",
      eventType = "baja:Ord"
    )
  }
)
public class BBackupStationExt extends BProvisioningStationExt 
{

  // <editor-fold desc="Property: lastBackupTime" defaultExpanded="false">
  /**
   * Time of the last backup.
   *
   * @see #getLastBackupTime
   * @see #setLastBackupTime
   */
  public static final Property lastBackupTime = newProperty(1, BAbsTime.NULL, null);

  /**
   * Get the {@code lastBackupTime} property.
   * Time of the last backup.
   * @see #lastBackupTime
   */
  public BAbsTime getLastBackupTime() {
    return (BAbsTime) get(lastBackupTime);
  }

  /**
   * Set the {@code lastBackupTime} property.
   * Time of the last backup.
   * @see #lastBackupTime
   */
  public void setLastBackupTime(BAbsTime v) {
    set(lastBackupTime, v, null);
  }
  // </editor-fold>

  // <editor-fold desc="Topic: backupCreated" defaultExpanded="false">

  /**
   * Slot for the {@code backupCreated} topic.
   * @see #fireBackupCreated
   */
  public static final Topic backupCreated = newTopic(0, null);

  /**
   * Fire an event for the {@code backupCreated} topic.
   * @see #backupCreated
   */
  public void fireBackupCreated(BOrd event) {
    fire(backupCreated, event, null);
  }
  // </editor-fold>

  //region Object
  
  @Override
  public Type getType() { 
    return TYPE; 
  }
  
  public static final Type TYPE = Sys.loadType(BBackupStationExt.class);
  
  //endregion


  /**
   * Start a restore job by submitting a job with a
   * {@code BInstallStep} to the {@code batchJob:BatchJobService}.
   *
   * @param backupFile  Backup file
   * @param cx          Context
   *
   * @return Job
   */
  public BBatchJob startRestore(BIFile backupFile, Context cx)
    throws Exception
  {
    // The job is keyed by station name, the same value listBackupFiles and the backup step queries
    // filter on as deviceId.
    BNiagaraNetworkJob localJob = new BNiagaraNetworkJob(getNiagaraStation().getStationName());
    localJob.addStep(new BInstallStep(backupFile, false));

    BBatchJobService svc = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(this);
    return svc.submitJob(localJob, cx);
  }

  /**
   * List all successful backup files produced by previously completed jobs.
   * 
   * @return List of backup files
   */
  public BIFile[] listBackupFiles()
    throws Exception
  {
    BBatchJobService svc = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(this);
    // Keeps the batch job service leased while step summaries and their log files are read; the
    // argument is passed as given.
    svc.lease(3);
    List<BIFile> result = new ArrayList<>();
    try (IterableCursor cursor = svc.getJobQueryManager().listStepSummaries(
      BProvisioningBackupStep.TYPE,
      "deviceId",
      BString.make(getNiagaraStation().getStationName()),
      this))
    {
      // Each summary is resolved independently, so a deleted job or backup file drops only that
      // entry and the listing continues.
      while (cursor.next())
      {
        try
        {
          BBatchJobStepLogFile stepLog = BBatchJobStepLogFile.find((BIJobStepSummary)cursor.get(), this);
          BBackupStepDetails details = (BBackupStepDetails)stepLog.getDetails();

          // Only successful backup steps yield a file; failed or still-running steps are skipped
          // even when they recorded an ord.
          if (details.getState() == BJobState.success)
          {
            try
            {
              // A backup file that no longer resolves is treated as deleted and left out rather
              // than failing the whole listing.
              result.add((BIFile)details.getBackupFileOrd().get(this));
            }
            catch (UnresolvedException e)
            {
              // backup file has been deleted
            }
          }
        }
        catch (UnresolvedException e)
        {
          // job has been deleted
        }
      }
    }
    // An empty array is returned when the station has no successful backups with files still
    // present.
    return result.toArray(new BIFile[result.size()]);
  }

  @Override
  public String getDisplayNameInParent(Context cx)
  {
    // The display name comes from the module lexicon key "BackupStationExt", so it follows the
    // context's locale.
    return Lexicon.make(TYPE.getModule(), cx).getText("BackupStationExt");
  }

  /**
   * Create a new dist file ord pointing to the back up location for this
   * station.
   *
   * @throws Exception on error
   */
  public BOrd newBackupFileOrd()
    throws Exception
  {
    // get the station name
    String stationName = getNiagaraStation().getStationName();

    // the backup path is as follows:
    // ^^provisioningNiagara/stationData/{stationName}/backups/backup_{stationName}_{timestamp}.dist
    FilePath dir = new FilePath("^^provisioningNiagara/stationData")
        .merge(stationName)
        .merge("backups");

    // The timestamp has minute resolution, so two backups started within the same minute get the
    // same file name; for example a backup at 14:05 yields backup_{stationName}_{YYMMDD}_1405.dist
    // with the date fields filled in.
    return BOrd.make(dir.merge("backup_" + stationName +
        "_" + TimeFormat.format(BAbsTime.now(), "YYMMDD_HHmm") + ".dist"));
  }

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("backup.png");
  
}
