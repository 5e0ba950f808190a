// Stand-in for the framework's files (javax.baja.file): the base of a store kept in a file space
// other than the host's own (a zip, a remote platform).
package javax.baja.file;

import java.io.IOException;
import java.io.OutputStream;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractFileStore
  extends BObject
  implements BIFileStore
{
  protected BAbstractFileStore(BFileSpace space, FilePath path)
  {
    this.space = space;
    this.path = path;
  }

  @Override public BFileSpace getFileSpace() { return space; }
  @Override public FilePath getFilePath() { return path; }
  @Override public String getFileName() { return path.getName(); }

  @Override
  public OutputStream getOutputStream()
    throws IOException
  {
    throw new IOException(path + " is read-only");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractFileStore.class);

  private final BFileSpace space;
  private final FilePath path;
}
