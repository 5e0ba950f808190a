package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BFileInstallable;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.FileUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Adds one file copy to a device's install scenario, copying the source into the job's own session
 * first when it lives elsewhere.
 */
public class BFileCopyStep extends BAbstractSoftwareStep
{

//region Property "sourceFileOrd"

  /**
   * Slot for the {@code sourceFileOrd} property.
   * @see #getSourceFileOrd
   * @see #setSourceFileOrd
   */
  public static final Property sourceFileOrd = newProperty(Flags.READONLY, BOrd.NULL, null);

  /**
   * Get the {@code sourceFileOrd} property.
   * @see #sourceFileOrd
   */
  public BOrd getSourceFileOrd() { return (BOrd) get(sourceFileOrd); }

  /**
   * Set the {@code sourceFileOrd} property.
   * @see #sourceFileOrd
   */
  public void setSourceFileOrd(BOrd v) { set(sourceFileOrd, v, null); }

//endregion Property "sourceFileOrd"

//region Property "destinationFileName"

  /**
   * Slot for the {@code destinationFileName} property.
   * @see #getDestinationFileName
   * @see #setDestinationFileName
   */
  public static final Property destinationFileName = newProperty(Flags.READONLY, "", null);

  /**
   * Get the {@code destinationFileName} property.
   * @see #destinationFileName
   */
  public String getDestinationFileName() { return getString(destinationFileName); }

  /**
   * Set the {@code destinationFileName} property.
   * @see #destinationFileName
   */
  public void setDestinationFileName(String v) { setString(destinationFileName, v, null); }

//endregion Property "destinationFileName"

//region Property "destinationDirPathBody"

  /**
   * Slot for the {@code destinationDirPathBody} property.
   * Station/Home-absolute FilePath body (no ord scheme)
   * of the default destination directory for the source file.
   * @see #getDestinationDirPathBody
   * @see #setDestinationDirPathBody
   */
  public static final Property destinationDirPathBody = newProperty(Flags.READONLY, "!", null);

  /**
   * Get the {@code destinationDirPathBody} property.
   * Station/Home-absolute FilePath body (no ord scheme)
   * of the default destination directory for the source file.
   * @see #destinationDirPathBody
   */
  public String getDestinationDirPathBody() { return getString(destinationDirPathBody); }

  /**
   * Set the {@code destinationDirPathBody} property.
   * Station/Home-absolute FilePath body (no ord scheme)
   * of the default destination directory for the source file.
   * @see #destinationDirPathBody
   */
  public void setDestinationDirPathBody(String v) { setString(destinationDirPathBody, v, null); }

//endregion Property "destinationDirPathBody"

//region Property "shouldCleanUp"

  /**
   * Slot for the {@code shouldCleanUp} property.
   * @see #getShouldCleanUp
   * @see #setShouldCleanUp
   */
  public static final Property shouldCleanUp = newProperty(Flags.READONLY | Flags.HIDDEN, false, null);

  /**
   * Get the {@code shouldCleanUp} property.
   * @see #shouldCleanUp
   */
  public boolean getShouldCleanUp() { return getBoolean(shouldCleanUp); }

  /**
   * Set the {@code shouldCleanUp} property.
   * @see #shouldCleanUp
   */
  public void setShouldCleanUp(boolean v) { setBoolean(shouldCleanUp, v, null); }

//endregion Property "shouldCleanUp"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileCopyStep.class);

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  /**
   *  Default constructor for decode().
   */
  public BFileCopyStep() {}

  /**
   * Records the source ord and name, keeps the destination only as an ord-scheme-free body, and
   * remembers the source session for prepareStep.
   */
  public BFileCopyStep(BIFile srcFile, FilePath destDirPath)
  {
    setSourceFileOrd(srcFile.getOrdInSession());
    setDestinationFileName(srcFile.getFileName());
    setDestinationDirPathBody(destDirPath.getBody());
    // Not a property, so it is lost when the step is decoded; prepareStep then skips the copy.
    fileSession = srcFile.getFileSpace().getSession();
  }

//////////////////////////////////////////////////////////////////////////
// Misc
//////////////////////////////////////////////////////////////////////////

  /**
   * The source file ord is a file ord in a different session from the session which is running the
   * job that this step is included in. Since the job servicing code for the other session won't
   * have access to the remote session, we have to copy the source file into the wrapping session
   * (one that we can get an ord to from the servicing code) before running the job.
   */
  public void prepareStep(BObject target)
    throws Exception
  {
    // No remembered source session means the ord is already usable where the job runs.
    if (fileSession == null)
    {
      return;
    }
    BISession targetSession = BOrd.toSession(target);
    // Same session as the job target, so the source ord resolves without copying.
    if (targetSession.equals(fileSession))
    {
      return;
    }
    // Must resolve against the remote session; the job-side code cannot reach it later.
    BIFile from = (BIFile)getSourceFileOrd().get((BObject)fileSession);
    BBatchJobService batch = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(target);
    // Keeps the source extension so the temp file's type matches the original.
    BIFile to = batch.makeTempFile(from.getExtension());
    BajaFileUtil.pipe(from, to);
    // From here on the ord points at the temp copy, so later steps read the copy, not the remote
    // file.
    setSourceFileOrd(to.getOrdInSession());
    // Marks the temp copy for deletion once the device network job completes.
    setShouldCleanUp(true);
  }

  public InstallScenario updateInstallScenario(BDeviceStepDetails details, DaemonSessionTaskListener listener, InstallScenario scenario, NiagaraNetworkJobOp op)
    throws Exception
  {
    // Resolved without a base, so it relies on prepareStep having made the ord local to this
    // session.
    BIFile file = (BIFile) getSourceFileOrd().get();
    // Per-device destination: the stored body is translated using the device id and whether the
    // target is Niagara 4.
    FilePath destDir = SystemFilePaths.translateStationPath(new FilePath(getDestinationDirPathBody()),
                                                            details.getDeviceId().toString(),
                                                            scenario.getTargetPlatform().getIsNiagara4());

    // Copies into a mutable list because Arrays.asList is fixed-size and add would throw.
    List<BInstallable> toInstall = new ArrayList<BInstallable>(Arrays.asList(scenario.getToInstall()));
    toInstall.add(new BFileInstallable(file, getDestinationFileName(), destDir));

    // Builds a new scenario carrying the existing uninstalls and unmet dependencies plus the extra
    // file install.
    return new InstallScenario(scenario.getTargetPlatform(), listener,
                               scenario.getModulesToUninstall(),
                               scenario.getUnmetDependencies(),
                               toInstall.toArray(new BInstallable[toInstall.size()]),
                               LocalInstallableRegistry.getInstance(),
                               scenario.getCertValidator());
  }

  public void deviceNetworkJobComplete(DeviceNetworkJobOp op)
  {
    // Only deletes files this step created as temp copies, never an original source.
    if (getShouldCleanUp())
    {
      BIFile file = (BIFile) getSourceFileOrd().get();
      try
      {
        file.delete();
      }
      catch(Exception e)
      {
        // Deletion failure is printed but does not stop the completion handling below.
        e.printStackTrace();
      }
    }
    // Called whether or not cleanup succeeded.
    super.deviceNetworkJobComplete(op);
  }

  public BIcon getIcon()
  {
    try
    {
      String extension = FileUtil.getExtension(getDestinationFileName());
      // Files without an extension fall through to the generic file icon.
      if (extension != null && extension.length() > 0)
      {
        TypeInfo type = Sys.getRegistry().getFileTypeForExtension(extension);
        BObject file = (BObject)type.getInstance();
        return file.getIcon();
      }
    }
    catch (Exception e) { } // let it go
    return icon;
  }

///////////////////////////////////////////////////////////////////////////
// BObject
///////////////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    return lex.getText("FileCopyStep.display",
      new Object[]{getDestinationFileName(),getDestinationDirPathBody()});
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  private BISession fileSession = null;

  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
  private static final BIcon icon = BIcon.std("file.png");

} // BFileCopyStep
