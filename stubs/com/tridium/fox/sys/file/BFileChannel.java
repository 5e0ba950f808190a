// Stand-in for the framework's fox protocol (com.tridium.fox.sys.file): the file channel of a fox
// connection, through which the station reads and writes the client's files. The stand-in
// connection carries no files: making or writing one is refused.
package com.tridium.fox.sys.file;

import java.io.IOException;
import java.io.OutputStream;

import javax.baja.file.FilePath;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFileChannel extends com.tridium.fox.sys.BFoxChannel
{
  public BFileChannel() { super("file"); }

  /** Makes the file at the path on the other side. */
  public void makeFile(Context cx, FilePath path) throws Exception { throw new IOException("no file transfer over the stand-in fox connection: " + path); }

  /** A stream that writes the given file on the other side. */
  public OutputStream write(BFoxFileStore store) throws Exception { throw new IOException("no file transfer over the stand-in fox connection"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileChannel.class);

  /** The store a file listing message of the other side describes. */
  public static BFoxFileStore msgToStore(BFoxFileSpace space, FilePath path, com.tridium.fox.message.FoxMessage msg)
  {
    BFoxFileStore store = new BFoxFileStore(space, path);
    store.dir = msg.getBoolean("dir", false);
    store.readonly = msg.getBoolean("readonly", false);
    store.modified = msg.getLong("modified", 0L);
    store.size = Long.parseLong(msg.getString("size", "-1"));
    return store;
  }
}
