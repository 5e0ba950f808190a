// Stand-in for the framework's zip file space (javax.baja.file.zip.BZipSpace): the files inside a
// zip or jar file, seen as a file space (read into memory when the zip file is opened).
package javax.baja.file.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BZipSpace extends BFileSpace implements BIDirectory
{
  protected BZipSpace(String navName) { super(navName); }

  /** The space of the entries of the zip file's bytes. */
  public BZipSpace(BZipFile zip)
    throws IOException
  {
    super(zip.getFileName());
    this.zip = zip;
    try (ZipInputStream in = new ZipInputStream(zip.getInputStream()))
    {
      for (ZipEntry e; (e = in.getNextEntry()) != null; )
      {
        String name = normalize(e.getName());
        for (String dir = parentOf(name); !dir.isEmpty() && !entries.containsKey(dir); dir = parentOf(dir))
          entries.put(dir, new BZipFileEntry(this, new ZipPath("/" + dir), new ZipEntry(dir + "/")));
        if (e.isDirectory()) { entries.putIfAbsent(name, new BZipFileEntry(this, new ZipPath("/" + name), e)); continue; }
        BZipFileEntry entry = new BZipFileEntry(this, new ZipPath("/" + name), e);
        entry.bytes = in.readAllBytes();
        entries.put(name, entry);
      }
    }
  }

  public BZipFile getZipFile() { return zip; }

  @Override
  public BIFile findFile(FilePath path)
  {
    BZipFileEntry e = entries.get(normalize(path.getBody()));
    return e == null ? null : makeFile(e);
  }

  @Override
  public BIFile[] getChildren(BIFile dir) { return childrenOf(normalize(dir.getFilePath().getBody())); }

  public BIFile[] listFiles() { return childrenOf(""); }

  /** The files and folders at the top of the zip. */
  @Override
  public javax.baja.nav.BINavNode[] getNavChildren() { return listFiles(); }

  private BIFile[] childrenOf(String dir)
  {
    List<BIFile> kids = new ArrayList<>();
    for (Map.Entry<String, BZipFileEntry> e : entries.entrySet())
      if (parentOf(e.getKey()).equals(dir)) kids.add(makeFile(e.getValue()));
    return kids.toArray(new BIFile[0]);
  }

  private static String normalize(String name)
  {
    while (name.startsWith("/")) name = name.substring(1);
    while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
    return name;
  }

  private static String parentOf(String name) { int i = name.lastIndexOf('/'); return i < 0 ? "" : name.substring(0, i); }

  // BIFile: the space is the root directory of the zip
  public String getFileName() { return getNavName(); }
  public FilePath getFilePath() { return new ZipPath("/"); }
  public boolean isDirectory() { return true; }
  public InputStream getInputStream() throws IOException { throw new IOException("a directory"); }
  public OutputStream getOutputStream() throws IOException { throw new IOException("read-only"); }

  public static final Type TYPE = Sys.loadType(BZipSpace.class);
  public Type getType() { return TYPE; }

  private BZipFile zip;
  private final Map<String, BZipFileEntry> entries = new LinkedHashMap<>();
}
