// Stand-in for the framework's files (javax.baja.file): a file or directory the station can read
// and write.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BIFile
{
  String getFileName();
  FilePath getFilePath();
  boolean isDirectory();
  InputStream getInputStream() throws IOException;
  OutputStream getOutputStream() throws IOException;
  default void delete() throws IOException { throw new IOException("cannot delete " + getFilePath()); }
  default BIFile getNavParent() { return null; }
}
