// Stand-in for the framework's files (javax.baja.file): the store of a file kept on the host's
// own file system.
package javax.baja.file;

import java.io.File;

public class BLocalFileStore
  implements BIFileStore
{
  public BLocalFileStore(File file) { this.file = file; }

  /** The host file or directory. */
  public File getLocalFile() { return file; }

  public java.io.InputStream getInputStream() throws java.io.IOException { return new java.io.FileInputStream(file); }
  public java.io.OutputStream getOutputStream() throws java.io.IOException { return new java.io.FileOutputStream(file); }
  public String getFileName() { return file.getName(); }

  private final File file;
}
