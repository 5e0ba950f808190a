// Stand-in for the framework's files (javax.baja.file): the host's file system as the station sees it.
package javax.baja.file;

import java.io.File;

import javax.baja.sys.Sys;

public class BFileSystem
  extends BFileSpace
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  protected BFileSystem() { super("file"); }

  public javax.baja.sys.Type getType() { return TYPE; }
  public static final javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BFileSystem.class);

  /** The host file of a file path: "^name" and "^^name" under the station home. */
  /** Throws PermissionException when the context's user may not read the path; the stand-in's users read every path. */
  public void checkReadPermission(FilePath path, javax.baja.sys.Context cx) {}

  public File pathToLocalFile(FilePath path)
  {
    String body = path.getBody();
    if (body.startsWith("!") || body.startsWith("~"))
    {
      File home = body.startsWith("!") ? Sys.getNiagaraHome() : Sys.getNiagaraUserHome();
      String rest = body.substring(1);
      while (rest.startsWith("/")) rest = rest.substring(1);
      return rest.isEmpty() ? home : new File(home, rest);
    }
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

  /** Move the file or directory at from to the path to. */
  public void move(FilePath from, FilePath to) throws java.io.IOException
  {
    File t = pathToLocalFile(to);
    if (t.getParentFile() != null) t.getParentFile().mkdirs();
    java.nio.file.Files.move(pathToLocalFile(from).toPath(), t.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  public void move(FilePath from, FilePath to, javax.baja.sys.Context cx) throws java.io.IOException { move(from, to); }

  /** The file object at the path, whether it exists or not. */
  public BIFile resolveFile(FilePath path) { return makeFileObject(path, pathToLocalFile(path), null); }

  public BDirectory makeDir(FilePath path, javax.baja.sys.Context cx) throws java.io.IOException { return makeDir(path); }
  public BIFile makeFile(FilePath path, javax.baja.sys.Context cx) throws java.io.IOException { return makeFile(path); }

  /** Delete the file, or the directory with all it holds; a missing one is no error. */
  public void delete(FilePath path) throws java.io.IOException
  {
    File f = pathToLocalFile(path);
    if (!f.exists()) return;
    try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(f.toPath()))
    {
      for (java.nio.file.Path p : (Iterable<java.nio.file.Path>)s.sorted(java.util.Comparator.reverseOrder())::iterator)
        java.nio.file.Files.delete(p);
    }
  }
  public void delete(FilePath path, javax.baja.sys.Context cx) throws java.io.IOException { delete(path); }

  /** The user's home folder ("~"), as a directory (made when missing). */
  public BDirectory getUserHome() { return makeDir(new FilePath("~")); }

  /** The framework's install folder, as a directory. */
  public BDirectory getSysHome() { return (BDirectory)makeFileObject(new FilePath("!"), Sys.getNiagaraHome(), null); }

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

  /** A file of the registry's file type for the name's extension, else a plain file. */
  private static BAbstractFile ofFileType(String name)
  {
    int dot = name.lastIndexOf('.');
    javax.baja.registry.TypeInfo t = dot < 0 ? null : Sys.getRegistry().getFileTypeForExtension(name.substring(dot + 1));
    try
    {
      Object f = t == null ? null : t.getType().getTypeClass().getDeclaredConstructor().newInstance();
      if (f instanceof BAbstractFile) return (BAbstractFile)f;
    }
    catch (ReflectiveOperationException e) {}
    return new BAbstractFile();
  }

  /**
   * A file object of the type its name implies (a directory, a csv file, any other file). A host
   * directory is the same object at each resolve while it is held, as a nav tree meets its nodes again
   * (a file's nav parent, its folder, is the folder resolved before).
   */
  public static BIFile makeFileObject(FilePath path, File file, String resource)
  {
    String key = file != null && file.isDirectory() && resource == null ? path.getBody() + "|" + file.getAbsolutePath() : null;
    java.lang.ref.WeakReference<BIFile> kept = key == null ? null : DIRS.get(key);
    BIFile dir = kept == null ? null : kept.get();
    if (dir != null) return dir;
    String name = path.getBody();
    BAbstractFile f = file != null && file.isDirectory() || resource != null && resource.endsWith("/") ? new BDirectory()
      : name.toLowerCase().endsWith(".csv") ? new javax.baja.file.types.text.BCsvFile()
      : name.toLowerCase().endsWith(".bog") ? new com.tridium.file.types.bog.BBogFile() : ofFileType(name);
    f.init(path, file, resource);
    if (key != null) DIRS.put(key, new java.lang.ref.WeakReference<>(f));
    return f;
  }
  private static final java.util.Map<String, java.lang.ref.WeakReference<BIFile>> DIRS = new java.util.concurrent.ConcurrentHashMap<>();
}
