package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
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
import javax.baja.job.BJobState;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BInstallStep is an job step to install a module or distribution.
 *
 */
public class BInstallStep extends BAbstractSoftwareStep
{
///////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////

  /*-
  class BInstallStep
  {
    properties
    {
      toInstall : BInstallable
        default {[ new BDistribution() ]}
      shouldCleanUp : boolean
        default {[ false ]}
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "toInstall"

  /**
   * Slot for the {@code toInstall} property.
   * @see #getToInstall
   * @see #setToInstall
   */
  public static final Property toInstall = newProperty(1, new BDistribution(), null);

  /**
   * Get the {@code toInstall} property.
   * @see #toInstall
   */
  public BInstallable getToInstall() { return (BInstallable)get(toInstall); }

  /**
   * Set the {@code toInstall} property.
   * @see #toInstall
   */
  public void setToInstall(BInstallable v) { set(toInstall, v, null); }

  //endregion Property "toInstall"

  //region Property "shouldCleanUp"

  /**
   * Slot for the {@code shouldCleanUp} property.
   * @see #getShouldCleanUp
   * @see #setShouldCleanUp
   */
  public static final Property shouldCleanUp = newProperty(1, false, null);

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

  // endregion Properties

  // region Type

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallStep.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

///////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BInstallStep()
  {
  }

  /**
   * Constructor
   *
   * @param file       BIFile installable to deploy.
   * @param cleanUp    boolean value to indicate whether the file
   *                   should be deleted once the installation is
   *                   complete.
   */
  public BInstallStep(BIFile file, boolean cleanUp)
  {
    // The file's own session is recorded so prepareStep can tell whether the file must first be
    // copied to the target host.
    this(BInstallable.makeRemote(file), file.getFileSpace().getSession(), cleanUp);
  }

  /**
   * Constructor
   *
   * @param installable BInstallable installable to deploy.
   * @param fileSession BISession file associated with deployed file.
   * @param cleanUp     boolean value to indicate whether the file
   *                    should be deleted once the installation is
   *                    complete.
   */
  public BInstallStep(BInstallable installable, BISession fileSession, boolean cleanUp)
  {
    // The installable is copied so that prepareStep can repoint its file ord without changing the
    // caller's object.
    setToInstall((BInstallable) installable.newCopy());
    setShouldCleanUp(cleanUp);

    // A null session means prepareStep copies nothing and the installable is used where it already
    // is.
    this.fileSession = fileSession;
  }

  /**
   * Runs before the install. When the file lives on another session than the target, it is copied
   * into a batch job temp file on the target, and the step switches to that copy.
   */
  public void prepareStep(BObject target)
    throws Exception
  {
    if (fileSession != null)
    {
      // If the file and the target are on different hosts,
      // first copy the file to the target host.
      BISession targetSession = BOrd.toSession(target);
      // Equal sessions mean the target can already read the file, so no copy is made.
      if (!targetSession.equals(fileSession))
      {
        // Get the file we will copy to the target host.
        BIFile from = (BIFile) getToInstall().getInstallableFileOrd().get((BObject) fileSession);

        // Get location to which we will copy the file.  We must use
        // tempFiles here for two reasons.  First, we do not
        // necessarily have write access to the location from which we
        // got the file.  Second, if the installable is a module, and
        // it is to be installed to the target host, the installation
        // process will WANT TO MOVE the installable to the module
        // area which is hosted by the lib space on the target host.
        // As such, the file should NOT be kept in some other file
        // space as it will be moved to the lib space if the
        // installation is a success.
        BBatchJobService batch = (BBatchJobService) BOrd.make("service:batchJob:BatchJobService").get(target);
        // The temp file keeps the source extension, so the copy still reads as the same kind of
        // installable.
        BIFile to = batch.makeTempFile(from.getExtension());

        // Copy the file
        BajaFileUtil.pipe(from, to);

        // Update the installable instance to point to the new file we've created.
        getToInstall().setInstallableFileOrd(to.getOrdInSession());
        // The temp copy was created by this step, so it is always marked for deletion, even when
        // the caller passed cleanUp as false.
        setShouldCleanUp(true);
      }
    }
  }

  /*
   * After the installable scenario has been built, this method copies
   * the cached local installable (if it exists) into the scenario.
   */
  @Override
  public InstallScenario updateInstallScenario(
      BDeviceStepDetails details,
      DaemonSessionTaskListener listener,
      InstallScenario scenario,
      NiagaraNetworkJobOp op)
    throws Exception
  {
    // Copy the current installables array into a list
    List<BInstallable> toInstall = new ArrayList<>(Arrays.asList(scenario.getToInstall()));

    // Get a local copy of the installable to deploy.
    BInstallable installable = getToInstall().makeLocalInstance();

    // Before we can add this installable to the list, we must make
    // sure we were able to get the installable.
    if (installable == null)
    {
      // Emit a "failed job" message.
      details.failed("provisioningNiagara", "InstallStep.installableNotFound", getToInstall().getInstallableFileOrd().toString(op));
      // The job is completed as failed here, and the unchanged scenario is returned so that the
      // caller still gets a valid scenario.
      details.complete(BJobState.failed);

      // Return the original scenario.
      return scenario;
    }

    // Add the new installable to the list
    toInstall.add(installable);

    // Update the scenario
    return new InstallScenario(
      scenario.getTargetPlatform(),
      listener,
      scenario.getModulesToUninstall(),
      scenario.getUnmetDependencies(),
      toInstall.toArray(new BInstallable[toInstall.size()]),
      LocalInstallableRegistry.getInstance(),
      scenario.getCertValidator());
  }

  /**
   * When we're told that a device job is complete, we attempt to delete the
   * installable file if it should be cleaned up.
   */
  @Override
  public void deviceNetworkJobComplete(DeviceNetworkJobOp op)
  {
    // This deletes whatever the file ord points to after prepareStep ran: either the temp copy or
    // the caller's file when cleanUp was true.
    if (getShouldCleanUp())
    {
      BIFile file = (BIFile) getToInstall().getInstallableFileOrd().get();
      // A failed delete is ignored so that job completion is never interrupted.
      try { file.delete(); } catch (Exception err) {}
    }
  }

  /**
   * Display the icon for the installable being copied.
   */
  @Override
  public BIcon getIcon()
  {
    // The icon and the display text both follow the installable, so the step shows what is being
    // installed.
    return getToInstall().getIcon();
  }

  /**
   * Display the lexicon text for this step with the name of the
   * installable.
   */
  @Override
  public String toString(Context cx)
  {
    // The installable's own display text is passed as the single argument to the lexicon pattern.
    return lex.getText("InstallStep.display", new Object[]{getToInstall().toString(cx)});
  }

///////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////

  /* The installable may part of another file's filespace... We keep a reference here, so we can check if we are trying to access it remotely */
  private BISession fileSession = null;

  /* Lexicon */
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
