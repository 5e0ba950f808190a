// Stand-in for the framework's fox protocol (com.tridium.fox.sys.broker): the "station" channel
// that serves a client's proxy of the station's components. Used here for handle to slot path
// resolution (asked on another channel, answered against a component space) and for its spy page.
package com.tridium.fox.sys.broker;

import com.tridium.fox.message.FoxString;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBrokerChannel
  extends BFoxChannel
{
  public BBrokerChannel() { super("station"); }

  /** Ask, on the channel, for the slot paths of the component handles (null for unknown ones). */
  public static SlotPath[] handleToPath(BFoxChannel channel, Object[] handles) throws Exception
  {
    FoxRequest req = channel.makeRequest("handleToPath");
    for (Object h : handles) req.add("h", String.valueOf(h));
    FoxTuple[] paths = channel.sendSync(req).list("p");
    SlotPath[] result = new SlotPath[paths.length];
    for (int i = 0; i < paths.length; i++)
    {
      String p = ((FoxString)paths[i]).value;
      result[i] = p.isEmpty() ? null : new SlotPath(p);
    }
    return result;
  }

  /** Answer a handleToPath request against the space: one "p" a handle, empty when unknown. */
  public static FoxResponse handleToPath(BFoxChannel channel, BComponentSpace space, FoxRequest req)
  {
    FoxResponse resp = new FoxResponse(req);
    for (FoxTuple t : req.list("h"))
    {
      BComponent c = find(space.getRootComponent(), ((FoxString)t).value);
      resp.add("p", c == null ? "" : c.getSlotPath().toString());
    }
    return resp;
  }

  private static BComponent find(BComponent c, String handle)
  {
    if (String.valueOf(c.getHandle()).equals(handle)) return c;
    for (BComponent kid : c.getChildComponents())
    {
      BComponent hit = find(kid, handle);
      if (hit != null) return hit;
    }
    return null;
  }

  /** The proxy broker of the client's session; only its spy page is used. */
  public ProxyBroker getProxyBroker() { return broker; }

  public static class ProxyBroker
  {
    public void spy(SpyWriter out) { out.prop("broker", "no proxy components"); }
  }

  private final ProxyBroker broker = new ProxyBroker();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrokerChannel.class);
}
