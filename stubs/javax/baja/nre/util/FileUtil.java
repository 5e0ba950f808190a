// Stand-in for the framework's runtime utilities (javax.baja.nre.util): file name helpers.
package javax.baja.nre.util;

public final class FileUtil
{
  private FileUtil() {}

  /** The last name of a path without its extension ("logo" of "/file/logo.png"). */
  public static String getBase(String path)
  {
    String name = path.substring(path.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    return dot <= 0 ? name : name.substring(0, dot);
  }

  /** The extension of the last name of a path ("png" of "/file/logo.png"), or null when it has none. */
  public static String getExtension(String path)
  {
    if (path == null) return null;
    String name = path.substring(path.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
  }

  /** Copy everything from in to out. */
  public static void pipe(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException { in.transferTo(out); }
  /** Copies size bytes (all when negative) of the stream. */
  public static void pipe(java.io.InputStream in, long size, java.io.OutputStream out) throws java.io.IOException
  {
    if (size < 0) { in.transferTo(out); return; }
    byte[] buf = new byte[8192];
    for (long left = size; left > 0; )
    {
      int n = in.read(buf, 0, (int)Math.min(buf.length, left));
      if (n < 0) break;
      out.write(buf, 0, n);
      left -= n;
    }
  }

  /** Delete the file, or the directory and all it holds; true when nothing is left. */
  /** Moves (renames) the file; an existing target is replaced. */
  public static void move(java.io.File from, java.io.File to) throws java.io.IOException
  {
    java.nio.file.Files.move(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  /** Copies the file, or the directory with all it holds, to the target (made as needed; files replaced). */
  public static void copy(java.io.File from, java.io.File to) throws java.io.IOException
  {
    if (from.isDirectory())
    {
      to.mkdirs();
      java.io.File[] kids = from.listFiles();
      if (kids != null) for (java.io.File k : kids) copy(k, new java.io.File(to, k.getName()));
      return;
    }
    if (to.getParentFile() != null) to.getParentFile().mkdirs();
    java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  public static boolean delete(java.io.File f)
  {
    java.io.File[] kids = f.listFiles();
    if (kids != null) for (java.io.File k : kids) delete(k);
    return f.delete() || !f.exists();
  }

  /** A buffer size for copying a file of the size: the size, between 1 KB and 64 KB. */
  public static int getFileBufferSize(long size) { return (int)Math.max(1024, Math.min(size, 65536)); }

  /** The lines of the reader's text (the reader is read to its end). */
  public static String[] readLines(java.io.Reader in) throws java.io.IOException
  {
    java.io.BufferedReader r = new java.io.BufferedReader(in);
    java.util.List<String> lines = new java.util.ArrayList<>();
    for (String l; (l = r.readLine()) != null; ) lines.add(l);
    return lines.toArray(new String[0]);
  }

  /** The stream's bytes: the size given (the stream read to its end when the size is unknown, -1). */
  public static byte[] read(java.io.InputStream in, long size) throws java.io.IOException
  {
    return size < 0 ? in.readAllBytes() : in.readNBytes((int)size);
  }

  /** The file's text. */
  public static String readString(java.io.File f) throws java.io.IOException
  {
    return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
  }

  /** The reader's text (the reader is read to its end). */
  public static String readString(java.io.Reader in) throws java.io.IOException
  {
    StringBuilder s = new StringBuilder();
    char[] buf = new char[4096];
    for (int n; (n = in.read(buf)) > 0; ) s.append(buf, 0, n);
    return s.toString();
  }

  /** The lines of the file's text. */
  public static String[] readLines(java.io.File f) throws java.io.IOException
  {
    try (java.io.Reader r = new java.io.FileReader(f)) { return readLines(r); }
  }
}
