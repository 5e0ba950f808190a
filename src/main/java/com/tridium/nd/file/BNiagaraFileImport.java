package com.tridium.nd.file;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

import com.tridium.nd.util.BSimpleMap;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraFileImport copies files of the remote station into this station when it executes (on
 * its execution time trigger, or when asked): each entry of its files map goes from the remote
 * file (the value) to the local file (the key). A local file that is already there is only
 * overwritten when the overwrite policy says it is out of date: its checksum (contents) differs,
 * or (lastModified) the remote file was changed after it.
 */
public class BNiagaraFileImport
  extends BNiagaraFileDescriptor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraFileImport.class);

  public void doExecute()
  {
    try
    {
      for (Map.Entry<BSimple, BSimple> e : getFiles().getMap().entrySet())
        importFile(BOrd.make(e.getValue().toString()), BOrd.make(e.getKey().toString()));
      executeOk();
    }
    catch (Exception x)
    {
      LOG.log(Level.WARNING, "File import " + getName() + " failed", x);
      executeFail(String.valueOf(x.getMessage()));
    }
  }

  /** Executes now, checking every file of the map again under the overwrite policy. */
  public void forceFullExecute()
  {
    doExecute();
  }

  private void importFile(BOrd remoteOrd, BOrd localOrd)
    throws Exception
  {
    BIFile src = (BIFile)remoteOrd.get(getStation());
    FilePath localPath = (FilePath)localOrd.parse()[0];
    BIFile dst = BFileSystem.INSTANCE.findFile(localPath);
    if (dst != null && !isOutOfDate(src, dst)) return;
    if (dst == null) dst = BFileSystem.INSTANCE.makeFile(localPath);
    BajaFileUtil.pipe(src, dst);
  }

  private boolean isOutOfDate(BIFile src, BIFile dst)
    throws Exception
  {
    if (getFileOverwritePolicy().getOrdinal() == BFileOverwritePolicy.LAST_MODIFIED)
      return src.getLastModified().isAfter(dst.getLastModified());
    return !Arrays.equals(src.read(), dst.read());
  }

  /** The component the import is under in the station's files extension (the remote station). */
  private BComplex getStation()
  {
    BComplex p = getParent();
    while (p != null && !(p instanceof com.tridium.nd.BNiagaraStation)) p = p.getParent();
    return p == null ? Sys.getStation() : p;
  }
}
