/*
 * Backs up one Niagara station per job step and writes the archive to the file ord held by that
 * step's details. doRun first finds a backup service and rejects stations whose backup extension
 * is unoperational. It then asks the platform daemon for the remote station. A running station is
 * streamed over its fox backup channel while this step holds the connection engaged; any other
 * state is zipped through the platform daemon. When a step ends in success, deviceJobStepComplete
 * tells the station's backup extension and records the backup time.
 */
package javax.baja.provisioningNiagara.backup;

import com.tridium.backup.BBackupChannel;
import com.tridium.fox.session.ServerException;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.file.FoxFileException;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.backup.BBackupStationExt;
import com.tridium.provisioningNiagara.backup.BBackupStepDetails;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Set;

import javax.baja.backup.BBackupService;
import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.RemoteStation;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.BIcon;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BProvisioningBackupStep implements a BDeviceJobStep that backs up a
 * station.  A running station is backed up through its @BBackupChannel@;
 * otherwise the backup is zipped through the platform daemon.
 *
 * @see BNiagaraNetworkJob
 *
 **/
public class BProvisioningBackupStep
  extends BDeviceJobStep
  implements BFoxClientConnection.Interest
{
  @Override
  public Type getType() { return TYPE; }
  /** The @com.tridium/javax.baja.provisioningNiagara.backup.BProvisioningBackupStep@ {@link Type}. */
  public static final Type TYPE = Sys.loadType(BProvisioningBackupStep.class);

  /**
   * Builds a network job for the named station whose only step is a new backup step.
   */
  public static BBatchJob makeJob(String stationName)
  {
    BNiagaraNetworkJob result = new BNiagaraNetworkJob(stationName);
    result.addStep(new BProvisioningBackupStep());
    return result;
  }

  protected BDeviceStepDetails makeDetails(BDevice device)
  {
    BNiagaraStation station = (BNiagaraStation)device;

    BDeviceStepDetails result = new BBackupStepDetails(station, this);
    // Station names can hold characters that slot names forbid, so the name is escaped before the
    // details are added as a child slot of this step.
    add(SlotPath.escape(station.getStationName()), result, 4);
    return result;
  }

  protected void doRun(BBatchJobService svc,
                       BDeviceStepDetails details,
                       BDevice device,
                       DeviceNetworkJobOp op)
    throws Exception
  {
    final BNiagaraStation station = (BNiagaraStation)device;
    final BProvisioningBackupStep backupStep = this;


    details.message("provisioningNiagara", "ProvisioningBackupStep.backingUp", station.getDisplayName(null));
    BBackupService backupSvc;
    try
    {
      backupSvc = (BBackupService)Sys.getService(BBackupService.TYPE);
    }
    catch (ServiceNotFoundException snfe)
    {
      backupSvc = new BBackupService();
    }

    BBackupStationExt stationExt = (BBackupStationExt)station.getMixIn(BBackupStationExt.TYPE);
    // Failing here, before any connection or file is made, leaves no partial backup file behind.
    if (stationExt.isUnoperational())
    {
      details.failed("provisioningNiagara", "ProvisioningBackupStep.backupExtUnoperational",
                     new String[] { station.getDisplayName(null), BFormat.getEncodedPattern(stationExt.getStatus()) });
      details.complete(BJobState.failed);
      return;
    }

    OrdQuery[] queries = ((BBackupStepDetails)details).getBackupFileOrd().parse();
    // The cast assumes the backup ord ends in a file query; that final query gives the local path
    // to write.
    final FilePath backupFilePath = (FilePath) queries[queries.length-1];

    final BPlatformConnection platformConn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);

    // Cancellation is checked before and after the daemon lookup, which is a remote call that may
    // take time.
    checkCanceled(station);
    RemoteStation remoteStation = platformConn.getPlatformDaemon().getStationManager().getStation(station.getStationName());

    checkCanceled(station);
    // A station the daemon does not know fails the step through its details and throws nothing.
    if(remoteStation == null)
    {
      details.failed("provisioningNiagara", "ProvisioningBackupStep.stationNotFound", station.getDisplayName(null));
      details.complete(BJobState.failed);
    }
    else
    {
      final BBackupService s = backupSvc;
      try
      {
        // The file creation and network I/O run inside doPrivileged, so they use this code's
        // permissions rather than those of its callers.
        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
        {
            public Void run() throws Exception
            {
              BIFile backupFile = BFileSystem.INSTANCE.makeFile(backupFilePath);
              // The station's status chooses the path: a fox backup channel if it is running,
              // otherwise the platform daemon zip.
              if (remoteStation.getStatus() == BStationStatus.running)
              {
                checkCanceled(station);
                // This step registers as an interest on the client connection; the disengage in
                // the matching finally releases it even if the copy fails or is canceled.
                station.getClientConnection().engageNoRetry(backupStep);
                try
                {
                  @SuppressWarnings("deprecation")
                  BBackupChannel channel = (BBackupChannel)station.getClientConnection().getChannels().get("backup", BBackupChannel.TYPE);
                  InputStream in = channel.backup(false);
                  try
                  {
                    checkCanceled(station);

                    try (OutputStream out = new BufferedOutputStream(backupFile.getOutputStream()))
                    {
                      // The stream is copied in 4096-byte chunks until read returns -1.
                      // Cancellation is checked after each chunk, so a 1 MB stream gives 256
                      // chances to stop.
                      int len = 4096;
                      byte[] buf = new byte[len];
                      while(true)
                      {
                        int n = in.read(buf, 0, len);
                        if(n < 0) break;
                        out.write(buf, 0, n);
                        checkCanceled(station);
                      }
                    }
                  }
                  finally
                  {
                    // Errors from close are swallowed so they cannot replace an exception raised
                    // by the copy.
                    try { in.close(); } catch(Exception ex) {}
                  }
                }
                finally
                {
                  station.getClientConnection().disengage(backupStep);
                }
                details.message("provisioningNiagara", "ProvisioningBackupStep.backupFileWritten", backupFile.getFilePath().getBody());
              }
              else
              {
                // The canceler is built from this step's job, so canceling the job can stop the
                // zip.
                s.zip(details.log(), BBackupService.makeCanceler(getJob()), platformConn.getPlatformDaemon(), backupFile.getOutputStream(), true);
                details.message("provisioningNiagara", "ProvisioningBackupStep.backupFileWritten", backupFile.getFilePath().getBody());
              }

              return null;
            }
        });
      }
      catch (PrivilegedActionException pae)
      {
        // The wrapped exception is unwrapped so the batch job sees the exception type that the
        // backup itself raised.
        throw pae.getException();
      }
      catch (FoxFileException | ServerException e)
      {
        // If a backup file exists at the target path, it is deleted, the step is marked failed,
        // and the exception is still rethrown.
        BIFile bFile = BFileSystem.INSTANCE.findFile(backupFilePath);
        if (bFile != null)
        {
          bFile.delete();
          details.failed("provisioningNiagara", "ProvisioningBackupStep.backupFileDelete", bFile.getFilePath().getBody());
          details.complete(BJobState.failed);
        }
        throw e;
      }
    }
  }

  @Override
  public void deviceJobStepComplete(BDeviceStepDetails details, DeviceNetworkJobOp op)
  {
    // The superclass runs first; the extension is updated only after a successful step.
    super.deviceJobStepComplete(details, op);

    if (details.getState() != BJobState.success)
    {
      return;
    }

    BNiagaraStation station = (BNiagaraStation)details.getDevice();
    BBackupStationExt stationExt = (BBackupStationExt)station.getMixIn(BBackupStationExt.TYPE);
    stationExt.fireBackupCreated(((BBackupStepDetails)details).getBackupFileOrd());
    // The step's start time, not its end time, is recorded as the last backup time.
    stationExt.setLastBackupTime(details.getStartTime());
  }

  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService svc,
                                                    BDevice device,
                                                    Set<BDevice> allDevices,
                                                    DeviceNetworkJobOp op)
  {
    // The only conflict returned is the device itself, so two backups of one station never run in
    // parallel, while other stations may.
    return Collections.singleton(device);
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.std("backup.png");
}
