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
}
