package com.tridium.remoteVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Stack;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxChannelRegistry;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The fox channel over which a station hands a video source to another station: asked for the
 * source at a path (a slot path, or a handle ord "h:..."), the station that holds the camera
 * encodes it, nested under its nav ancestors from its device network down
 * (RemoteVideoSourceBogEncoder), and the asking station decodes that into a BRemoteVideoSource.
 */
@NiagaraType
public class BRemoteVideoChannel
  extends BFoxChannel
{
  public BRemoteVideoChannel() { super(CHANNEL_NAME); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoteVideoChannel.class);

  public static final String CHANNEL_NAME = "remoteVideo";

////////////////////////////////////////////////////////////////
// Client side
////////////////////////////////////////////////////////////////

  /**
   * The video source at the path on the other station, decoded from the bog it sends; the
   * source's handle ord on that station is noted in the result.
   */
  public BRemoteVideoSource getVideoSource(String path)
    throws Exception
  {
    FoxRequest req = makeRequest("getVideoSource");
    req.add("path", path);
    FoxResponse rsp = sendSync(req);
    String err = rsp.getString("err", null);
    if (err != null) throw new IllegalStateException(err);
    ValueDocDecoder decoder = new ValueDocDecoder(new ByteArrayInputStream(rsp.getBlob("bog")));
    decoder.setTypeResolver(new ValueDocDecoder.BogTypeResolver());
    BRemoteVideoSource source = (BRemoteVideoSource)decoder.decodeDocument();
    source.setCameraHandleOrd(rsp.getString("handle"));
    return source;
  }

////////////////////////////////////////////////////////////////
// Station side
////////////////////////////////////////////////////////////////

  @Override
  public FoxResponse process(FoxRequest req)
    throws Throwable
  {
    if (!req.command.equals("getVideoSource")) throw new InvalidCommandException(req.command);
    FoxResponse rsp = new FoxResponse(req);
    try
    {
      String path = req.getString("path");
      BComponent source = (BComponent)BOrd.make("station:|" + (path.startsWith("h:") ? path : "slot:/" + path)).get();
      rsp.add("bog", encode(source));
      rsp.add("handle", source.getHandleOrd().toString());
    }
    catch (Exception e)
    {
      rsp.add("err", e.toString());
    }
    return rsp;
  }

  /** The bog of the source under its nav ancestors, from the device network it is in down. */
  static byte[] encode(BComponent source)
    throws Exception
  {
    Stack<BComponent> ancestry = new Stack<>();
    BComplex p = source.getParent();
    while (p != null && !(p instanceof BDeviceNetwork))
    {
      ancestry.add(0, (BComponent)p);
      p = p.getParent();
    }
    if (p == null) throw new IllegalArgumentException("not under a device network: " + source.getSlotPath());
    // the stack is popped from the network down
    Stack<BComponent> stack = new Stack<>();
    for (int i = ancestry.size() - 1; i >= 0; i--) stack.push(ancestry.get(i));
    stack.push((BComponent)p);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    RemoteVideoSourceBogEncoder encoder = new RemoteVideoSourceBogEncoder(out);
    encoder.encodeVideoSource(stack, source);
    encoder.close();
    return out.toByteArray();
  }

  // offered on every fox connection of a station that has this module
  static
  {
    BFoxChannelRegistry registry = BFoxChannelRegistry.getPrototype();
    if (registry.get(CHANNEL_NAME) == null) registry.add(CHANNEL_NAME, new BRemoteVideoChannel());
  }
}
