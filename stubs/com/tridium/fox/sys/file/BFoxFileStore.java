// Stand-in for the framework's fox protocol (com.tridium.fox.sys.file): a file on the other side of
// a fox connection, by path, with what the other side told of it (directory, size, modified, read-only).
package com.tridium.fox.sys.file;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.file.BAbstractFileStore;
import javax.baja.file.BFileSpace;
import javax.baja.file.FilePath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxFileStore
  extends BAbstractFileStore
{
  public BFoxFileStore(Object space, FilePath path)
  {
    super(space instanceof BFileSpace ? (BFileSpace)space : null, path);
  }

  public boolean isDirectory() { return dir; }
  public long getSize() { return size; }
  public BAbsTime getLastModified() { return BAbsTime.make(modified); }
  public boolean isReadonly() { return readonly; }

  /** The file's bytes as read over the session; without them, the stand-in has no connection to read the file through. */
  public InputStream getInputStream() throws IOException
  {
    if (bytes == null) throw new IOException("no fox connection for " + getFilePath());
    return new java.io.ByteArrayInputStream(bytes);
  }

  byte[] bytes;
  boolean dir, readonly;
  long size = -1, modified;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxFileStore.class);
}
