// Stand-in for the framework's files (javax.baja.file): a file or directory the station can read
// and write.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BIFile
  extends javax.baja.nav.BINavNode, javax.baja.security.BIProtected
{
  String getFileName();
  FilePath getFilePath();
  boolean isDirectory();
  InputStream getInputStream() throws IOException;
  OutputStream getOutputStream() throws IOException;
  default javax.baja.naming.BOrd getOrdInSession() { return javax.baja.naming.BOrd.make(String.valueOf(getFilePath())); }
  /** True if the file may not be written (the stand-in's files all may). */
  default boolean isReadonly() { return false; }
  default void delete() throws IOException { throw new IOException("cannot delete " + getFilePath()); }
  default javax.baja.nav.BINavNode getNavParent() { return null; }
  default String getNavName() { return getFileName(); }
  default javax.baja.naming.BOrd getNavOrd() { return javax.baja.naming.BOrd.make(getFilePath().toString()); }
  /** The stand-in has no permission model (as OrdTarget.canRead): every file may be read and written. */
  default javax.baja.security.BPermissions getPermissions(javax.baja.sys.Context cx) { return javax.baja.security.BPermissions.all; }
  default javax.baja.sys.BObject asObject() { return (javax.baja.sys.BObject)this; }
  /** The size in bytes, -1 when unknown. */
  default long getSize() { return -1; }
  /** The ord that finds the file from anywhere (its file path here). */
  default javax.baja.naming.BOrd getAbsoluteOrd() { return getNavOrd(); }
  /** The file name's extension without the dot, "" when it has none. */
  default String getExtension() { String n = getFileName(); int i = n.lastIndexOf('.'); return i < 0 ? "" : n.substring(i + 1); }
  /** The store that keeps the file's bytes. */
  /** The MIME type of the file name's extension; null when unknown. */
  default String getMimeType() { return java.net.URLConnection.guessContentTypeFromName(getFileName()); }
  /** The space (file system) the file is in; null when it is in none. */
  default javax.baja.sys.BObject getSpace() { return null; }
  /** The file space the file is in (its store's), or null. */
  default BFileSpace getFileSpace() { try { return getStore().getFileSpace(); } catch (RuntimeException e) { return null; } }
  /** The session the file is reached through (a fox session), or null for a local file. */
  default javax.baja.naming.BISession getSession() { return null; }
  default BIFileStore getStore() { throw new UnsupportedOperationException("no store for " + getFilePath()); }
  default javax.baja.sys.BAbsTime getLastModified() { return javax.baja.sys.BAbsTime.NULL; }
  /** Replace the file's content. */
  /** The file's content. */
  default byte[] read() throws IOException { try (InputStream in = getInputStream()) { return in.readAllBytes(); } }
  default void write(byte[] content) throws IOException { try (OutputStream out = getOutputStream()) { out.write(content); } }
}
