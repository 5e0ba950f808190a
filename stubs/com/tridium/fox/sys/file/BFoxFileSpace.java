// Stand-in for the framework's fox protocol (com.tridium.fox.sys.file): the file space of the
// station on the other side of a fox connection; its files are read through the file channel.
package com.tridium.fox.sys.file;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxFileSpace
  extends BFileSpace
{
  public BFoxFileSpace() { super("file"); }
  /** The file space of the station at the other end of the channel's connection. */
  public BFoxFileSpace(BFileChannel channel) { this(); this.channel = channel; }

  /** The file channel of the connection. */
  public BFileChannel channel() { return channel; }
  public void setChannel(BFileChannel channel) { this.channel = channel; }

  /** The fox session of the space's station (none until set). */
  public com.tridium.fox.sys.BFoxSession getFoxSession() { return session; }
  public void setFoxSession(com.tridium.fox.sys.BFoxSession s) { session = s; }
  private com.tridium.fox.sys.BFoxSession session;

  /** The file at the path, read whole over the session's station channel; null without a session or such a file. */
  public BIFile findFile(FilePath path)
  {
    if (session == null) return null;
    byte[] bytes;
    try { bytes = session.getStationSpace().channel().file(path.toString()); }
    catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException("cannot read " + path + ": " + e.getMessage(), e); }
    if (bytes == null) return null;
    BFoxFileStore store = new BFoxFileStore(this, path);
    store.bytes = bytes;
    store.size = bytes.length;
    return makeFile(store);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxFileSpace.class);

  private BFileChannel channel;
}
