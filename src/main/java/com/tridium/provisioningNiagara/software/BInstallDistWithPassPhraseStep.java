/*
 * Installs one dist or jar file found under the station home by appending it to the scenario's
 * toInstall list. The path is stored as the body of a station-home FilePath, set directly or taken
 * from an ord in the constructor, and is resolved again each time the scenario is updated.
 * resolveEncodingInfo allows at most one encoded dist per scenario. It checks that dist against
 * the distPassphrase property when one is set, otherwise against the device's system passphrase
 * through the daemon session. updateMessageInitializer uses that same passphrase to build a
 * file-transfer message initializer only when it matches the encoding info.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.nre.security.SecretChars;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonClientEncodingInfo;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BInstallDistWithPassPhraseStep installs a dist or jar file from the station home, optionally
 * using a provided dist passphrase.
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(
    name = "distPassphrase",
    type = "BPassword",
    defaultValue = "BPassword.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "installableFilePath",
    type = "String",
    defaultValue = "",
    flags = 1
  )
})
public class BInstallDistWithPassPhraseStep extends BAbstractSoftwareStep
{
  public BInstallDistWithPassPhraseStep()
  {
  }

  public BInstallDistWithPassPhraseStep(BOrd installableOrd)
  {
    OrdQuery[] ordQueries = installableOrd.parse();
    // Only the last query of the ord is examined; it must be a FilePath.
    if (!(ordQueries[ordQueries.length - 1] instanceof FilePath))
      throw new IllegalArgumentException("installableOrd must end with a station-home-absolute " +
        "or protected-station-home-absolute FilePath");
    FilePath path = (FilePath) ordQueries[ordQueries.length - 1];
    // Both station-home forms are accepted; any other FilePath form is rejected with the same
    // message.
    if (!path.isStationHomeAbsolute() && !path.isProtectedStationHomeAbsolute())
      throw new IllegalArgumentException("installableOrd must end with a station-home-absolute " +
        "or protected-station-home-absolute FilePath");

    // Only the body is stored; updateInstallScenario and getIcon rebuild a FilePath from it.
    setInstallableFilePath(path.getBody());
  }
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "distPassphrase"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code distPassphrase} property.
   * @see #getDistPassphrase
   * @see #setDistPassphrase
   */
  public static final Property distPassphrase = newProperty(5, BPassword.DEFAULT, null);

  /**
   * Get the {@code distPassphrase} property.
   * @see #distPassphrase
   */
  public BPassword getDistPassphrase() { return (BPassword)get(distPassphrase); }

  /**
   * Set the {@code distPassphrase} property.
   * @see #distPassphrase
   */
  public void setDistPassphrase(BPassword v) { set(distPassphrase, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "installableFilePath"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code installableFilePath} property.
   * @see #getInstallableFilePath
   * @see #setInstallableFilePath
   */
  public static final Property installableFilePath = newProperty(1, "", null);

  /**
   * Get the {@code installableFilePath} property.
   * @see #installableFilePath
   */
  public String getInstallableFilePath() { return getString(installableFilePath); }

  /**
   * Set the {@code installableFilePath} property.
   * @see #installableFilePath
   */
  public void setInstallableFilePath(String v) { setString(installableFilePath, v, null); }

  //endregion Property "installableFilePath"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallDistWithPassPhraseStep.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public InstallScenario updateInstallScenario(BDeviceStepDetails details, DaemonSessionTaskListener listener,
                                               InstallScenario scenario, NiagaraNetworkJobOp op) throws Exception
  {
    // Copies the existing installables into a mutable list so the file's installable is appended
    // after them.
    List<BInstallable> toInstall = new ArrayList<>(Arrays.asList(scenario.getToInstall()));

    BIFile installableFile;
    // The lookup runs under privileges, so the file is found with this code's permissions rather
    // than the caller's.
    installableFile = AccessController.doPrivileged((PrivilegedAction<BIFile>) () ->
      BFileSystem.INSTANCE.findFile(new FilePath(getInstallableFilePath())));

    // A missing file fails and completes the step, and the input scenario is returned unchanged.
    if (installableFile == null)
    {
      details.failed("provisioningNiagara", "InstallStep.installableNotFound", getInstallableFilePath());
      details.complete(BJobState.failed);
      return scenario;
    }

    // the installable is made with privileges
    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      toInstall.add(BInstallable.make(installableFile));
      return null;
    });
    
    // The new scenario always uses the local installable registry, whatever the input held, and
    // keeps the input's target, modules to uninstall, unmet dependencies and cert validator.
    return new InstallScenario(scenario.getTargetPlatform(), listener,
      scenario.getModulesToUninstall(), scenario.getUnmetDependencies(),
      toInstall.toArray(new BInstallable[toInstall.size()]),
      LocalInstallableRegistry.getInstance(),
      scenario.getCertValidator());
  }

  ////////////////////////////////////////////////////////////////
  // BAbstractSoftwareStep
  ////////////////////////////////////////////////////////////////

  /**
   * Verifies the state of dist installation by verifying their system passPhrases
   */
  @Override
  protected EncodingTestInfo resolveEncodingInfo(BDeviceStepDetails details, InstallScenario scenario,
                                                 BDaemonSession session)
    throws Exception
  {
    // The check starts as passing and is set false only by one of the three failure branches
    // below, each of which also stops the loop.
    EncodingTestInfo encodingTestInfo = new EncodingTestInfo();
    encodingTestInfo.isEncodingCheckOK = true;
    PBEEncodingInfo encodingInfo = null;

    for (BInstallable aToInstall : scenario.getToInstall())
    {
      // Only dists on a host whose properties report isNiagara4 are checked; other installables
      // just get the installing message.
      if (session.getHostProperties().isNiagara4() && aToInstall instanceof BDistribution)
      {
        BDistribution dist = (BDistribution)aToInstall;
        PBEEncodingInfo distEncodingInfo = dist.getManifest().getPBEEncodingInfo();
        // Dists whose manifest has no PBE encoding info need no passphrase.
        if (distEncodingInfo != null)
        {
          // A second encoded dist fails the step, and the returned info stays that of the first
          // encoded dist.
          if (encodingInfo != null)
          {
            details.failed("provisioningNiagara", "AbstractSoftwareStep.multipleEncodedDist");
            details.complete(BJobState.failed);
            encodingTestInfo.isEncodingCheckOK = false;
            break;
          }
          // Recorded before validation, so after a mismatch failure the returned info belongs to
          // the failing dist.
          encodingInfo = distEncodingInfo;

          details.message("provisioningNiagara", "AbstractSoftwareStep.verifySystemPassPhrase", aToInstall.toString(null));
          // A passphrase counts as provided when it is neither null nor the BPassword.DEFAULT
          // instance. Only then is it tested; otherwise the device's own system passphrase is
          // validated through the session.
          if (getDistPassphrase() != null && getDistPassphrase() != BPassword.DEFAULT)
          { // Validate the systemPassPhrase for the dist
            // The secret characters are read under privileges and tested against the dist's
            // encoding info.
            if (!distEncodingInfo.test(AccessController.doPrivileged((PrivilegedAction<SecretChars>) getDistPassphrase()::getSecretChars)))
            {
              details.failed("provisioningNiagara", "AbstractSoftwareStep.providedSystemPassPhraseMismatch");
              details.complete(BJobState.failed);
              encodingTestInfo.isEncodingCheckOK = false;
              break;
            }
            else
            {
              encodingInfo = distEncodingInfo;
            }
          }
          else if (!session.validateSystemPassPhrase(distEncodingInfo))
          {
            details.failed("provisioningNiagara", "AbstractSoftwareStep.systemPassPhraseMismatch",
              new String[]{aToInstall.toString(null), details.getDeviceDisplayName()});
            details.complete(BJobState.failed);
            encodingTestInfo.isEncodingCheckOK = false;
            break;
          }
        }
      }
      // Reached for each installable unless a failure broke the loop first, so the failing dist
      // gets no installing message.
      details.message("provisioningNiagara", "AbstractSoftwareStep.installing", aToInstall.toString(null));
    }
    encodingTestInfo.encodingInfo = encodingInfo;
    return encodingTestInfo;
  }

  /**
   * Builds a message initializer from the dist passphrase when it matches the encoding info.
   */
  @Override
  protected Optional<Consumer<FileTransferMessage>> updateMessageInitializer(PBEEncodingInfo encodingInfo, BDaemonSession session)
    throws Exception
  {

    // An initializer is built only when encoded info exists and a passphrase other than null or
    // DEFAULT is set; every other case returns Optional.empty.
    if (encodingInfo != null && getDistPassphrase() != null && getDistPassphrase() != BPassword.DEFAULT)
    {
      // The passphrase is tested again, then read a second time under privileges and passed into
      // makeMessageInitializer with the session and encoding info; a mismatch also returns
      // Optional.empty.
      if (encodingInfo.test(AccessController.doPrivileged((PrivilegedAction<SecretChars>) getDistPassphrase()::getSecretChars)))
        return Optional.of(DaemonClientEncodingInfo.makeMessageInitializer(session, Optional.of(encodingInfo),
          Optional.ofNullable(AccessController.doPrivileged((PrivilegedAction<SecretChars>) getDistPassphrase()::getSecretChars))));
      else
        return Optional.empty();
    }
    else
      return Optional.empty();
  }
  ////////////////////////////////////////////////////////////////
  // Object
  ////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon()
  {
    FilePath path = new FilePath(getInstallableFilePath());
    // The icon follows the file's extension: dist files show modules.png, jar files the module
    // part icon, and any other extension the superclass icon.
    switch (BajaFileUtil.getExtension(path.getName()))
    {
      case "dist":
        return BIcon.std("modules.png");
      case "jar":
        return BPart.getPartTypeIcon(BModulePart.TYPE);
    }

    return super.getIcon();
  }

  /**
   * Get :toString as the installable file path.
   */
  @Override
  public String toString(Context cx)
  {
    // The stored path body is placed into the InstallStep.display lexicon text.
    return LEX.getText("InstallStep.display", new Object[]{getInstallableFilePath()});
  }

  public static final Lexicon LEX = Lexicon.make("provisioningNiagara");
}
