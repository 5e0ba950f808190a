/*
 * Runs a BACnet restore as a device manager job: it sends the start-restore reinitialize command,
 * reads the device's Configuration_Files list, writes each listed file object from the matching
 * file of the backup directory, then sends end-restore on success or abort-restore on failure. The
 * started and success flags carry the outcome into the finally block, which picks the closing
 * command and sets progress to 100.
 */
package com.tridium.bacnetAws.job;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.logging.Level;

import com.tridium.bacnet.asn.AsnUtil;
import com.tridium.bacnet.job.BDeviceManagerJob;
import com.tridium.bacnetAws.BBacnetAwsNetwork;
import com.tridium.bacnetAws.datatypes.BRestoreConfig;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.config.BBacnetFile;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.enums.BBacnetReinitializedDeviceState;
import javax.baja.file.BIFile;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BRestoreJob restores a device's configuration files from a backup
 * (the directory a BBackupJob wrote): it tells the device to start a
 * restore, writes each of the device's configuration files from the
 * backup file of the same name and index, and ends the restore. A failed
 * restore is aborted on the device.
 */
@NiagaraType
public class BRestoreJob
  extends BDeviceManagerJob
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRestoreJob.class);

  public BRestoreJob() {}

  public BRestoreJob(BBacnetAwsNetwork bacnet, BRestoreConfig params)
  {
    super(bacnet);
    this.params = params;
  }

  public void run(Context cx)
    throws Exception
  {
    // Without a network the job cannot reach a device, so it fails before sending anything.
    if (bacnet == null)
      throw new IllegalStateException("Must submit thru BacnetNetwork.submitDeviceManagerJob()");
    // Without a configuration the job ends quietly, sending nothing to the device.
    if (params == null)
      return;
    // An empty password is sent as null rather than as an empty string.
    String password = null;
    String pw = AccessController.doPrivileged((PrivilegedAction<String>)params.getPassword()::getValue);
    if (pw.length() > 0)
      password = pw;
    boolean started = false;
    boolean success = false;
    try
    {
      progress(0);
      BBacnetDevice dev = bacnet.lookupDeviceById(params.getDeviceId());
      if (dev == null)
        throw new IllegalArgumentException("No BacnetDevice found for objectId " + params.getDeviceId());

      log().message("Sending START_RESTORE command...");
      client().reinitializeDevice(params.getDeviceAddress(), BBacnetReinitializedDeviceState.startRestore,
        password, params.getCharacterSet());
      // Set only once the start command returns, so a failed start sends no abort.
      started = true;
      progress(10);

      log().message("Reading Configuration_Files...");
      BValue[] ids = AsnUtil.fromAsn(client().readProperty(params.getDeviceAddress(), params.getDeviceId(), 154));
      BIFile[] files = listFiles();
      for (int i = 0; i < ids.length; i++)
      {
        checkCancel(lex.getText("restore.canceled"));
        BBacnetObjectIdentifier fileId = (BBacnetObjectIdentifier)ids[i];
        String fileName = AsnUtil.fromAsnCharacterString(client().readProperty(params.getDeviceAddress(), fileId, 77));
        // Backup files are named by file name, instance number and position in the list, e.g. file
        // "cfg", instance 3, first entry gives cfg_3_0, so the device's list order must match the
        // backup's names.
        String backupName = fileName + "_" + fileId.getInstanceNumber() + "_" + i;
        BIFile file = null;
        // If several files share the name the last one listed is used; none at all ends the
        // restore with an error and an abort.
        for (BIFile f : files)
          if (f.getFileName().equals(backupName)) file = f;
        if (file == null)
          throw new IllegalStateException("No backup file " + backupName + " in " + params.getDirectory());
        BBacnetFile.writeFile(dev, fileId, file.read());
        progress(i + 1, ids.length, 10, 95);
      }
      success = true;
      log().success("Finished Restore Procedure!");
    }
    catch (Exception e)
    {
      // The cause is logged, stored on the job as failureCause and rethrown, so the job still
      // fails after the finally block closes the restore.
      logger.log(Level.INFO, "Exception restoring device: " + e, e);
      add("failureCause", BString.make(e.toString()));
      log().failed(MessageFormat.format(lex.getText("restore.fail"), e));
      throw e;
    }
    finally
    {
      if (started)
      {
        log().message(success ? "Sending END_RESTORE command..." : "Sending ABORT_RESTORE command...");
        client().reinitializeDevice(params.getDeviceAddress(),
          success ? BBacnetReinitializedDeviceState.endRestore : BBacnetReinitializedDeviceState.abortRestore,
          password, params.getCharacterSet());
      }
      // Reached on success and on failure alike.
      progress(100);
    }
  }

  /** The files of the backup directory. */
  private BIFile[] listFiles() throws Exception
  {
    // Expects the ord to resolve to a directory; anything else fails the cast and the restore.
    BIFile dir = (BIFile)params.getDirectory().get();
    return ((javax.baja.file.BIDirectory)dir).listFiles();
  }

  private BRestoreConfig params;
  static Lexicon lex = Lexicon.make("bacnetAws");
}
