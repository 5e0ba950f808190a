/*
 * Builds a step that installs a clean distribution file. If the source is not a file, the user
 * picks a .dist file. The file is checked to be a clean dist, default platform and station
 * credentials are gathered through BInstallCleanDistCredentialsDialog, and a combined warning must
 * be confirmed. A missing file, a failed check, a canceled credentials dialog or a declined
 * warning each return null. Although it extends BInstallSoftwareFactory, makeStep builds its
 * BInstallCleanDistStep directly and stamps it with this factory's type.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.installable.BInstallable;
import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.provisioningNiagara.software.BInstallCleanDistStep;
import com.tridium.provisioningNiagara.software.BSoftwareContainer;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.file.ExtFileFilter;

/**
 * BInstallCleanDistFactory wrapper for BInstallSoftwareFactory
 * that specifies factory type using TYPE for BInstallCleanDistStep
 *
 */
@NiagaraType(agent = @AgentOn(types = "provisioningNiagara:InstallStep"))
@NiagaraSingleton
public class BInstallCleanDistFactory
       extends BInstallSoftwareFactory
{
  /**
   * Protected constructor.
   */
  protected BInstallCleanDistFactory()
  {
  }

  @Override
  public String getDescription(Context cx)
  {
    return LEX.getText("InstallCleanDistFactory.description");
  }
  
  @Override
  public BJobStep makeStep(BWidget owner,
                           BBatchJob currentBatchJob,
                           BObject jobTarget,
                           BObject source,
                           Context cx)
    throws Exception
  {
    // Select the .dist file
    BIFile distFile;
    if (source instanceof BIFile)
    {
      distFile = (BIFile)source;
    }
    else
    {
      IFileFilter distFilter = new ExtFileFilter(
          LEX.getText("InstallCleanDistStep.fileFilterDescription"),
          new String[]{"dist"});
      
      // The chooser opens at the !cleanDist path on the local file system and shows only .dist
      // files.
      distFile = BFileChooserDialog.chooseFile(owner,
        BImage.make(LEX.getText("InstallCleanDistStep.cleanDistDialog.icon")),
        LEX.getText("InstallCleanDistStep.cleanDistDialog.title"),
        LEX.getText("InstallCleanDistStep.cleanDistDialog.message"),
        BFileSystem.INSTANCE.findFile(new FilePath("!cleanDist")),
        distFilter,
        distFilter,
        null);
    }
    
    if (distFile == null) return null;
    
    // The installable is made first because isCleanDistFile inspects it; the step is also built
    // before the check but is dropped if the check fails.
    BInstallable inst = BInstallable.make(distFile);
    // The step's session comes from the file's own file space, so it follows wherever the chosen
    // file lives.
    BInstallCleanDistStep distStep = new BInstallCleanDistStep(inst, distFile.getFileSpace().getSession(), true);
    if (!BSoftwareContainer.isCleanDistFile(inst))
    {
      // The message receives distFile.getFileName() as its single argument, so the user sees which
      // file was rejected.
      BDialog.error(
          owner,
          LEX.getText("InstallCleanDistStep.noDistFile.title"),
          LEX.getText("InstallCleanDistStep.noDistFile.message", new Object[] {distFile.getFileName()}));
      return null;
    }
    
    // Get the credentials
    BInstallCleanDistCredentialsDialog dialog = new BInstallCleanDistCredentialsDialog(owner);
    // On OK the dialog writes both credentials straight onto distStep.
    dialog.show(distStep);
   
    // Canceling the credentials dialog drops the step.
    if (dialog.isCanceled()) return null;

    
    // The warning joins five lexicon messages with blank lines, the second naming the file; a
    // return value of 2 abandons the step even though credentials were already stored on it.
    if (2 == BDialog.open(
        owner,
        LEX.getText("InstallCleanDistFactory.warningTitle"),
          LEX.getText("InstallCleanDistFactory.deployWarning") + "\n\n" +
          LEX.getText("InstallCleanDistFactory.distFileWarning", new Object[] {distFile.getFileName()}) + "\n\n" +
          LEX.getText("InstallCleanDistFactory.backupWarning") + "\n\n" +
          LEX.getText("InstallCleanDistFactory.bootstrapWarning") + "\n\n" +
          LEX.getText("InstallCleanDistFactory.credentialsWarning"),
          BDialog.OK | BDialog.CANCEL,
          BDialog.WARNING_ICON,
          (String) null))
    {
      return null;
    }
    
    // Set only on a step that passed the dist check, the credentials dialog and the warning.
    distStep.setFactoryType(getType().getTypeSpec());

    return distStep;
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  private static final BIcon icon = BIcon.std("modules.png");

// Type factory
  public static final Type TYPE = Sys.loadType(BInstallCleanDistFactory.class);
  @Override
  public Type getType()
  {
    return TYPE;
  }

// Singleton code
  public static final BInstallCleanDistFactory INSTANCE = new BInstallCleanDistFactory();
}
