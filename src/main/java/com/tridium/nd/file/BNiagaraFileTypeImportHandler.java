package com.tridium.nd.file;

import java.io.IOException;

import javax.baja.driver.util.BDescriptor;
import javax.baja.file.BIFile;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import javax.baja.file.BajaFileUtil;

/**
 * BNiagaraFileTypeImportHandler is the agent (on a file type) that copies a remote file of that
 * type into the local station during a file import: it says which overwrite policies it allows
 * and writes the file's data, a plain copy by default.
 */
public abstract class BNiagaraFileTypeImportHandler
  extends BObject
{
  /** True when files of the type may be imported under the overwrite policy; any policy by default. */
  public boolean isAcceptableOverwritePolicy(BFileOverwritePolicy policy)
  {
    return true;
  }

  /** Write the data of the remote file to the local one; a plain copy by default. */
  public void pipeFileData(BDescriptor fileDescriptor, BIFile srcFile, BIFile dstFile)
    throws IOException
  {
    BajaFileUtil.pipe(srcFile, dstFile);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraFileTypeImportHandler.class);
}
