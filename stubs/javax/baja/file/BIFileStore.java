// Stand-in for the framework's files (javax.baja.file): where a file's bytes are kept (the host's file
// system, a zip, a remote station...).
package javax.baja.file;

public interface BIFileStore
{
  java.io.InputStream getInputStream() throws java.io.IOException;
  java.io.OutputStream getOutputStream() throws java.io.IOException;
  String getFileName();

  /** The space the store is in; null for the host's own file system. */
  default BFileSpace getFileSpace() { return null; }
  /** The path of the store in its space. */
  default FilePath getFilePath() { return new FilePath(getFileName()); }
  default boolean isDirectory() { return false; }
  /** The size in bytes, -1 when unknown. */
  default long getSize() { return -1; }
  default javax.baja.sys.BAbsTime getLastModified() { return javax.baja.sys.BAbsTime.NULL; }
  default boolean isReadonly() { return false; }
  /** The file name's extension without the dot, "" when it has none. */
  default String getExtension() { String n = getFileName(); int i = n.lastIndexOf('.'); return i < 0 ? "" : n.substring(i + 1); }
  /** The CRC-32 of the bytes. */
  default long getCrc() throws java.io.IOException { try (java.io.InputStream in = getInputStream()) { return BajaFileUtil.getCrc(in); } }
}
