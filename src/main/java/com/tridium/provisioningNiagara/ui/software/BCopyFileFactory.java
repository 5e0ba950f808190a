package com.tridium.provisioningNiagara.ui.software;

import com.tridium.platform.ui.util.BFileChooserDialog;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * BCopyFileFactory wrapper for BInstallSoftwareFactory
 * that sets its own type as the factory type of the step
 *
 */
public class BCopyFileFactory
       extends BStationStepFactory
{
// Type factory
  public static final Type TYPE = Sys.loadType(BCopyFileFactory.class);
  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Protected constructor.
   */
  protected BCopyFileFactory()
  {
  }

  @Override
  public String getDescription(Context cx)
  {
    return LEX.getText("CopyFileFactory.description");
  }

  /**
   * We are evaluating being copied over a network link. We want to allow
   * copying only for files in the same session as the job target.  Test
   * source to determine validity.
   *
   * @param currentBatchJob
   *   BBatchJob representing job step.
   * @param jobTarget BObject, probably a station that will
   *   ultimately receive the job.
   * @param stageType
   *   A Type of object to provision/install.
   * @param source
   *   The source of the object to be provisioned! In
   *   this instance, it should be a file from the supervisor's
   *   file system.
   * @return
   *   true if valid, false otherwise
   * @throws Exception
   *   if an unexpected error occurs
   */
  @Override
  public boolean isValidFor(BBatchJob currentBatchJob,
                            BObject jobTarget,
                            Type stageType,
                            BObject source)
    throws Exception
  {
    // Only valid if a BIFile source is in the same
    // session as the job target
    if (source != null && source instanceof BIFile)
    {
      // A file from another session than the target fails here, before the base class check runs.
      // Non-file or null sources skip this test and go straight to super.
      BISession targetSession = BOrd.toSession(jobTarget);
      BISession fileSession = ((BIFile) source).getFileSpace().getSession();
      if (!targetSession.equals(fileSession)) return false;
    }
    return super.isValidFor(currentBatchJob, jobTarget, stageType, source);
  }

  @Override
  public BJobStep makeStep(BWidget owner,
                           BBatchJob currentBatchJob,
                           BObject jobTarget,
                           BObject source,
                           Context cx)
    throws Exception
  {
    BIFile file;

    if (source instanceof BIFile) file = (BIFile)source;
    else
    {
      // A non-file source makes the user pick from the target's file space. The second filter
      // rejects directories.
      file = BFileChooserDialog.chooseFile(owner,
        BImage.make(Lexicon.make("platform").getText("FileChooserDialog.file.icon")),
        Lexicon.make("platform").getText("FileChooserDialog.file.title"),
        LEX.getText("CopyFileFactory.supervisor.dlgText"),
        (BIFile)BOrd.make("file:^").get(jobTarget),
        IFileFilter.all,
        new IFileFilter()
        {
          public boolean accept(BIFile f)
          {
            return !(f instanceof BIDirectory);
          }

          public String getDescription(Context cx)
          {
            return "TODO";
          }
        },
        null);
    }
    if (file == null) return null;

    // Step creation is delegated to the install-software factory. The step is then restamped with
    // this factory's type, so getType() picks the subclass type when called from
    // BCopyLocalFileFactory.
    BJobStep result = BInstallSoftwareFactory.INSTANCE.makeStep(owner, currentBatchJob, jobTarget, (BObject)file, cx);
    if (result != null)
    {
      // A null result means the delegate backed out, so it is passed through unchanged.
      result.setFactoryType(getType().getTypeSpec());
    }
    return result;
  }

  public BIcon getIcon()
  {
    return icon;
  }
  private static final BIcon icon = BIcon.std("file.png");

  public static final BCopyFileFactory INSTANCE = new BCopyFileFactory();
}
