package com.tridium.provisioningNiagara.ui.software;

import com.tridium.platform.ui.util.BFileChooserDialog;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BCopyLocalFileFactory variant of BCopyFileFactory
 * for files on the local file system
 *
 */
public class BCopyLocalFileFactory
       extends BCopyFileFactory
{
// Type factory
  public static final Type TYPE = Sys.loadType(BCopyLocalFileFactory.class);
  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Protected constructor.
   */
  protected BCopyLocalFileFactory()
  {
  }

  @Override
  public String getDescription(Context cx)
  {
    return LEX.getText("CopyLocalFileFactory.description");
  }

  /**
   * We are evaluating being copied as a local link. We want to allow
   * copying only when the currentBatchJob is null and the file is on
   * the local machine.
   *
   * @param currentBatchJob
   *   BBatchJob representing job step.
   * @param jobTarget
   *   BObject, probably a station that will
   *   ultimately receive the job.
   * @param stageType
   *   A Type of object to provision/install.
   * @param source
   *   The source of the object to be provisioned! In
   *   this instance, it should be a file from the local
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
    // Are we running locally?
    if (currentBatchJob != null) return false;

    // Only valid if a BIFile source is on
    // the local file system
    if (source  != null && source instanceof BIFile)
    {
      BFileSpace fileSpace = ((BIFile)source).getFileSpace();
      // Only files from BFileSystem.INSTANCE pass. Files from a remote session's file space are
      // rejected.
      if (!fileSpace.equals(BFileSystem.INSTANCE)) return false;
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
    // A non-file source is replaced by a local file chosen here. If the parent receives a BIFile,
    // it skips its own remote chooser.
    if (!(source instanceof BIFile))
    {
      source = (BObject)BFileChooserDialog.chooseFile(owner,
        LEX.getText("CopyFileFactory.local.dlgText"));
      if (source == null) return null;
    }

    // The parent delegates to the install-software factory and stamps getType(), which resolves to
    // this class's TYPE.
    return super.makeStep(owner, currentBatchJob, jobTarget, source, cx);
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  private static final BIcon icon = BIcon.std("file.png");

  public static final BCopyLocalFileFactory INSTANCE = new BCopyLocalFileFactory();
}
