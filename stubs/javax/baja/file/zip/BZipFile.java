// Stand-in for the framework's zip file space (javax.baja.file.zip): a zip (or jar) file, which can
// be opened as a space of its entries.
package javax.baja.file.zip;

import java.io.IOException;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.BFileSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BZipFile extends BAbstractFile
{
  public BZipFile() {}

  public BZipFile(BIFileStore store) { super(store); }

  /** The space of the file's entries (read on the first call). */
  public synchronized BFileSpace open()
  {
    try
    {
      if (space == null) space = new BZipSpace(this);
      return space;
    }
    catch (IOException e)
    {
      throw new javax.baja.sys.BajaRuntimeException("cannot read zip " + getFilePath(), e);
    }
  }

  public BZipSpace getZipSpace() { return space; }

  public synchronized void close() { space = null; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BZipFile.class);

  private BZipSpace space;
}
