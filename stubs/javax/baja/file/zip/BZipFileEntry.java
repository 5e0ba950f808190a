// Stand-in for the framework's zip file space (javax.baja.file.zip): the store of one entry of a
// zip file (its bytes as read when the zip was opened).
package javax.baja.file.zip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import javax.baja.file.BAbstractFileStore;
import javax.baja.file.FilePath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BZipFileEntry extends BAbstractFileStore
{
  public BZipFileEntry(BZipSpace space, FilePath path, ZipEntry entry)
  {
    super(space, path);
    this.entry = entry;
  }

  public ZipEntry getZipEntry() { return entry; }

  @Override public boolean isDirectory() { return entry.isDirectory(); }
  @Override public long getSize() { return bytes == null ? -1 : bytes.length; }
  @Override public boolean isReadonly() { return true; }
  @Override public BAbsTime getLastModified() { return entry.getTime() < 0 ? BAbsTime.NULL : BAbsTime.make(entry.getTime()); }

  @Override
  public InputStream getInputStream()
    throws IOException
  {
    if (bytes == null) throw new IOException("no content for " + getFilePath());
    return new ByteArrayInputStream(bytes);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BZipFileEntry.class);

  private final ZipEntry entry;
  byte[] bytes;
}
