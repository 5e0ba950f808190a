// Stand-in for the framework's files (javax.baja.file): file helpers.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class BajaFileUtil
{
  private BajaFileUtil() {}

  /** The whole file as UTF-8 text. */
  /** Copy the bytes of the source file into the destination file. */
  public static void pipe(BIFile src, BIFile dst) throws IOException
  {
    try (java.io.InputStream in = src.getInputStream(); java.io.OutputStream out = dst.getOutputStream()) { in.transferTo(out); }
  }

  /** The extension of the file name (after the last '.'); empty when it has none. */
  /** The name without its extension. */
  public static String getBase(String name)
  {
    int dot = name.lastIndexOf('.');
    return dot <= 0 ? name : name.substring(0, dot);
  }

  public static String getExtension(String name)
  {
    int dot = name == null ? -1 : name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  public static String readString(BIFile file) throws IOException
  {
    try (InputStream in = file.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  /** Delete a file, or a directory with all it holds; true when it is gone. */
  public static boolean delete(java.io.File f)
  {
    java.io.File[] kids = f.listFiles();
    if (kids != null) for (java.io.File k : kids) delete(k);
    return f.delete() || !f.exists();
  }

  /**
   * The backups made by renameToBackup of files whose name (up to its first '.') is the given name,
   * newest first.
   */
  public static java.io.File[] getBackups(java.io.File dir, String name)
  {
    java.io.File[] files = dir.listFiles((d, n) -> n.startsWith(name + BACKUP));
    if (files == null) return new java.io.File[0];
    java.util.Arrays.sort(files, java.util.Comparator.comparing(java.io.File::getName).reversed());
    return files;
  }

  /**
   * Rename a file to a backup beside it (name_backup_time.ext), keeping at most maxBackups
   * backups of it; does nothing when the file does not exist.
   */
  public static void renameToBackup(java.io.File f, int maxBackups) throws IOException
  {
    if (!f.exists()) return;
    String n = f.getName();
    int dot = n.indexOf('.');
    String base = dot < 0 ? n : n.substring(0, dot), ext = dot < 0 ? "" : n.substring(dot);
    String stamp = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date());
    java.io.File backup = new java.io.File(f.getParentFile(), base + BACKUP + stamp + ext);
    if (!f.renameTo(backup)) throw new IOException("cannot rename " + f + " to " + backup);
    java.io.File[] backups = getBackups(f.getAbsoluteFile().getParentFile(), base);
    for (int i = Math.max(0, maxBackups); i < backups.length; i++) backups[i].delete();
  }

  private static final String BACKUP = "_backup_";

  /** The CRC-32 of everything the stream gives (the stream is read to its end). */
  public static long getCrc(java.io.InputStream in) throws IOException
  {
    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) crc.update(buf, 0, n);
    return crc.getValue();
  }

  /** The whole content of the store. */
  public static byte[] read(BIFileStore store) throws IOException { try (java.io.InputStream in = store.getInputStream()) { return in.readAllBytes(); } }

  /** Copy size bytes (all when size is negative) from in to out. */
  public static void pipe(java.io.InputStream in, long size, java.io.OutputStream out) throws IOException
  {
    if (size < 0) { in.transferTo(out); return; }
    byte[] buf = new byte[8192];
    for (long left = size; left > 0; )
    {
      int n = in.read(buf, 0, (int)Math.min(buf.length, left));
      if (n < 0) throw new java.io.EOFException("expected " + left + " more bytes");
      out.write(buf, 0, n);
      left -= n;
    }
  }

  /** Copy the file's bytes to the other file (replacing it). */
  public static void copy(java.io.File from, java.io.File to) throws IOException
  {
    java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  /** Copy everything from in to out. */
  public static void pipe(java.io.InputStream in, java.io.OutputStream out) throws IOException { in.transferTo(out); }
}
