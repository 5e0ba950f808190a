// Stand-in for the framework's files (javax.baja.file): the host's file system as the station sees it.
package javax.baja.file;

import java.io.File;

import javax.baja.sys.Sys;

public class BFileSystem
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  /** The host file of a file path: "^name" and "^^name" under the station home. */
  public File pathToLocalFile(FilePath path)
  {
    String body = path.getBody();
    if (!body.startsWith("^")) return new File(body);
    while (body.startsWith("^")) body = body.substring(1);
    while (body.startsWith("/")) body = body.substring(1);
    return new File(Sys.getStationHome(), body);
  }

  /** The file path of a host file: "^..." under the station home, else the absolute path. */
  public FilePath localFileToPath(File f)
  {
    String home = Sys.getStationHome().getAbsolutePath(), abs = f.getAbsolutePath();
    if (abs.startsWith(home + File.separator)) return new FilePath("^" + abs.substring(home.length() + 1).replace(File.separatorChar, '/'));
    return new FilePath(abs.replace(File.separatorChar, '/'));
  }

  /** The "file:" ord of a host file. */
  public javax.baja.naming.BOrd localFileToOrd(File f) { return javax.baja.naming.BOrd.make(localFileToPath(f).toString()); }

  /** The file or directory at the path, or null when there is none. */
  public BIFile findFile(FilePath path)
  {
    File f = pathToLocalFile(path);
    return f.exists() ? makeFileObject(path, f, null) : null;
  }

  /** Create the file at the path (and its parent directories); an existing file is kept. */
  public BIFile makeFile(FilePath path) throws java.io.IOException
  {
    File f = pathToLocalFile(path);
    if (f.getParentFile() != null) f.getParentFile().mkdirs();
    f.createNewFile();
    return makeFileObject(path, f, null);
  }

  /** Create the directory at the path (and its parents); an existing one is kept. */
  public BDirectory makeDir(FilePath path)
  {
    File f = pathToLocalFile(path);
    f.mkdirs();
    return (BDirectory)makeFileObject(path, f, null);
  }

  /** A file object of the type its name implies (a directory, a csv file, any other file). */
  public static BIFile makeFileObject(FilePath path, File file, String resource)
  {
    String name = path.getBody();
    BAbstractFile f = file != null && file.isDirectory() || resource != null && resource.endsWith("/") ? new BDirectory()
      : name.toLowerCase().endsWith(".csv") ? new javax.baja.file.types.text.BCsvFile()
      : name.toLowerCase().endsWith(".bog") ? new com.tridium.file.types.bog.BBogFile() : new BAbstractFile();
    f.init(path, file, resource);
    return f;
  }
}
