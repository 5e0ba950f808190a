// Stand-in for the framework's files (javax.baja.file): the store of a file kept on the host's
// own file system.
package javax.baja.file;

import java.io.File;

public class BLocalFileStore
  implements BIFileStore
{
  public BLocalFileStore(File file) { this.file = file; }
  /** The store of the host file at the path of the file space. */
  public BLocalFileStore(BFileSpace space, FilePath path, File file) { this.file = file; }

  /** The host file or directory. */
  public File getLocalFile() { return file; }

  public java.io.InputStream getInputStream() throws java.io.IOException { return new java.io.FileInputStream(file); }
  public java.io.OutputStream getOutputStream() throws java.io.IOException { return new java.io.FileOutputStream(file); }
  public String getFileName() { return file.getName(); }
  public FilePath getFilePath() { return BFileSystem.INSTANCE.localFileToPath(file); }
  public boolean isDirectory() { return file.isDirectory(); }
  public long getSize() { return file.isFile() ? file.length() : -1; }
  public javax.baja.sys.BAbsTime getLastModified() { return javax.baja.sys.BAbsTime.make(file.lastModified()); }
  /** The host's file system is the space of its files. */
  public BFileSpace getFileSpace() { return BFileSystem.INSTANCE; }

  private final File file;
}
