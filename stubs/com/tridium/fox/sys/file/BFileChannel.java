// Stand-in for the framework's fox protocol (com.tridium.fox.sys.file): the file channel of a fox
// connection, through which the station writes a file of the client (the workbench). The client
// first names the path it takes a posted file at (fw(901, path)), and forgets it again (fw(902)); the
// station makes the file there and writes it (the bytes are sent when its stream closes). Any other
// path is refused.
package com.tridium.fox.sys.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFileChannel extends com.tridium.fox.sys.BFoxChannel
{
  public BFileChannel() { super("file"); }

  /** Makes the file at the path on the other side. */
  public void makeFile(Context cx, FilePath path) throws Exception
  {
    FoxRequest req = makeRequest("makeFile");
    req.add("path", path.getBody());
    sendSync(req);
  }

  /** A stream that writes the given file on the other side (sent when the stream is closed). */
  public OutputStream write(BFoxFileStore store) throws Exception
  {
    String path = store.getFilePath().getBody();
    return new ByteArrayOutputStream()
    {
      public void close() throws IOException
      {
        FoxRequest req = makeRequest("write");
        req.add("path", path);
        req.add("bytes", toByteArray());
        try { sendSync(req); }
        catch (Exception e) { throw e instanceof IOException ? (IOException)e : new IOException(e.getMessage(), e); }
      }
    };
  }

  /** fw(901, path): a file may be posted to the path; fw(902, ...): no longer. */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 901) { postPath = a instanceof FilePath ? ((FilePath)a).getBody() : String.valueOf(a); return null; }
    if (x == 902) { postPath = null; return null; }
    return super.fw(x, a, b, c, d);
  }
  private volatile String postPath;

  /** The station makes or writes the file at the path this side named. */
  public FoxResponse process(FoxRequest req) throws Throwable
  {
    if (!req.command.equals("makeFile") && !req.command.equals("write")) return super.process(req);
    String path = req.getString("path", null);
    if (path == null || !path.equals(postPath)) throw new IOException("no file is to be posted to " + path);
    javax.baja.file.BIFile f = BFileSystem.INSTANCE.makeFile(new FilePath(path));
    if (req.command.equals("write")) f.write(req.getBlob("bytes", new byte[0]));
    return new FoxResponse(req);
  }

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
