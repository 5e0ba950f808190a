// Stand-in for the framework's files (javax.baja.file): the store of a file kept on the host's
// own file system.
package javax.baja.file;

import java.io.File;

public class BLocalFileStore
{
  public BLocalFileStore(File file) { this.file = file; }

  /** The host file or directory. */
  public File getLocalFile() { return file; }

  private final File file;
}
