// Stand-in for the framework's files (javax.baja.file): where a file's bytes are kept (the host's file
// system, a zip, a remote station...).
package javax.baja.file;

public interface BIFileStore
{
  java.io.InputStream getInputStream() throws java.io.IOException;
  java.io.OutputStream getOutputStream() throws java.io.IOException;
  String getFileName();
}
