/*
 * An install step that records the body of a station-home-absolute or protected file path for a
 * module or dist file, and adds that file to an install scenario. The constructor checks the ord's
 * last query and keeps only its body in a read-only property. updateInstallScenario finds the file
 * in the local file system with elevated privileges, appends an installable for it and returns a
 * new scenario; if the file is missing, it fails the step details and returns the given scenario.
 * The icon is picked from the file extension.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraSlots(
  properties = {
    @NiagaraProperty(
      name = "installableFilePath",
      type = "String",
      defaultValue = "",
      flags = Flags.READONLY
    )
  }
)
public class BInstallByOrdStep extends BAbstractSoftwareStep
{

//region Property "installableFilePath"

  /**
   * Slot for the {@code installableFilePath} property.
   * ORD body of the module or dist file to install
   * @see #getInstallableFilePath
   * @see #setInstallableFilePath
   */
  public static final Property installableFilePath = newProperty(Flags.READONLY, "", null);

  /**
   * Get the {@code installableFilePath} property.
   * ORD body of the module or dist file to install
   * @see #installableFilePath
   */
  public String getInstallableFilePath() { return getString(installableFilePath); }

  /**
   * Set the {@code installableFilePath} property.
   * ORD body of the module or dist file to install
   * @see #installableFilePath
   */
  public void setInstallableFilePath(String v) { setString(installableFilePath, v, null); }

//endregion Property "installableFilePath"

//region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BInstallByOrdStep.class);

//endregion Type

//region Constructors

  public BInstallByOrdStep() {}
  public BInstallByOrdStep(BOrd installableOrd)
  {
    // Only the last query of the parsed ord is checked and kept; any earlier queries are dropped,
    // so the stored value is a bare path body.
    OrdQuery[] ordQueries = installableOrd.parse();
    if (!(ordQueries[ordQueries.length - 1] instanceof FilePath))
    {
      throw new IllegalArgumentException("installableOrd must end with a station-home-absolute or protected-station-home-absolute FilePath");
    }
    FilePath path = (FilePath) ordQueries[ordQueries.length - 1];
    // Relative paths and other kinds of absolute path are rejected, so the stored body can be
    // rebuilt as a station-home path by new FilePath in updateInstallScenario and getIcon.
    if (!path.isStationHomeAbsolute() && !path.isProtectedStationHomeAbsolute())
    {
      throw new IllegalArgumentException("installableOrd must end with a station-home-absolute "
        + "or protected-station-home-absolute FilePath");
    }
    setInstallableFilePath(path.getBody());
  }

//endregion Constructors

//region Methods

  @Override
  public InstallScenario updateInstallScenario(final BDeviceStepDetails details,
                                               DaemonSessionTaskListener listener,
                                               InstallScenario scenario,
                                               NiagaraNetworkJobOp op)
    throws Exception
  {
    // Copies the install list into an ArrayList because the list from Arrays.asList is fixed-size
    // and its add throws UnsupportedOperationException.
    List<BInstallable> toInstall = new ArrayList<BInstallable>(Arrays.asList(scenario.getToInstall()));

    // The lookup runs in doPrivileged so that, under a security manager, it is checked against
    // this code's own permissions rather than those of every caller on the stack.
    final BIFile installableFile = AccessController.doPrivileged(new PrivilegedAction<BIFile>()
    {
      public BIFile run()
      {
        return BFileSystem.INSTANCE.findFile(new FilePath(getInstallableFilePath()));
      }
    });
    if (installableFile == null)
    {
      // The stored path is passed with the lexicon key so the failure message can name it;
      // complete then ends this device's step in the failed state.
      details.failed("provisioningNiagara", "InstallStep.installableNotFound", getInstallableFilePath());
      details.complete(BJobState.failed);
      return scenario;
    }
    // toInstall is used inside this anonymous class, so it must stay effectively final:
    // reassigning it anywhere in this method would stop the code from compiling.
    AccessController.doPrivileged(new PrivilegedAction<Void>()
    {
      public Void run()
      {
        toInstall.add(BInstallable.make(installableFile));
        return null;
      }
    });
    // Builds a new scenario from the incoming one's target platform, uninstall list, unmet
    // dependencies and cert validator, plus the given listener and the extended install list; the
    // incoming scenario object is not changed here.
    return new InstallScenario(scenario.getTargetPlatform(), listener,
                               scenario.getModulesToUninstall(),
                               scenario.getUnmetDependencies(),
                               toInstall.toArray(new BInstallable[toInstall.size()]),
                               LocalInstallableRegistry.getInstance(),
                               scenario.getCertValidator());
  }

  @Override
  public BIcon getIcon()
  {
    FilePath path = new FilePath(getInstallableFilePath());
    // The extension of the path's name selects the icon, e.g. a name ending in .dist gives the
    // modules icon and one ending in .jar the module part icon; any other extension uses the
    // inherited icon.
    switch (BajaFileUtil.getExtension(path.getName()))
    {
      case "dist":
        return BIcon.std("modules.png");
      case "jar":
        return BPart.getPartTypeIcon(BModulePart.TYPE);
      default:
        return super.getIcon();
    }
  }

  @Override
  public String toString(Context cx)
  {
    // The lexicon pattern gets the stored path body as its only argument.
    return LEX.getText("InstallStep.display", new Object[]{getInstallableFilePath()});
  }

//endregion Methods

//region LEX

  public static final Lexicon LEX = Lexicon.make("provisioningNiagara");

//endregion LEX

}
