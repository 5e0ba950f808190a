// Stand-in for the framework's zip file space (javax.baja.file.zip): the store of a folder in a
// zip file (it holds no bytes of its own).
package javax.baja.file.zip;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.file.BAbstractFileStore;
import javax.baja.file.FilePath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BZipFileDirectory extends BAbstractFileStore
{
  public BZipFileDirectory(BZipSpace space, FilePath path) { super(space, path); }

  @Override public boolean isDirectory() { return true; }

  @Override
  public InputStream getInputStream()
    throws IOException
  {
    throw new IOException(getFilePath() + " is a folder");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BZipFileDirectory.class);
}
