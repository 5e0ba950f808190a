// Stand-in for the framework's fox protocol (com.tridium.fox.sys.broker): the "station" channel
// that serves a client's proxy of the station's components. Used here for handle to slot path
// resolution (asked on another channel, answered against a component space), for its spy page, and
// for the proxies of a station in another process: the station as its value document (load), the
// slot path an ord resolves to (path), a proxy's actions (invoke) and edits (edit) run on the
// station's components, the station's save (save), and the station's files read whole (file).
package com.tridium.fox.sys.broker;

import com.tridium.fox.message.FoxObject;
import com.tridium.fox.message.FoxString;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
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

  /** The station's component tree (its root and all below, transient values too) as a value. */
  public BComponent load() throws Exception
  {
    FoxResponse resp = sendSync(makeRequest("load"));
    return (BComponent)ValueDocDecoder.unmarshal(((FoxObject)resp.getOptional("station")).document);
  }

  /** The slot path of the component the ord (such as "service:module:Type") resolves to at the station. */
  public String path(String ord) throws Exception
  {
    FoxRequest req = makeRequest("path");
    req.add("ord", ord);
    return sendSync(req).getString("path");
  }

  /** Runs the action of the component at the slot path on the station; what it returns. */
  public BValue invoke(SlotPath path, String action, BValue arg) throws Exception
  {
    FoxRequest req = makeRequest("invoke");
    req.add("path", path.getBody());
    req.add("action", action);
    if (arg != null) req.add(new FoxObject("arg", marshal(arg, null)));
    FoxTuple ret = sendSync(req).getOptional("return");
    return ret == null ? null : ValueDocDecoder.unmarshal(((FoxObject)ret).document);
  }

  /** Makes an edit of a proxy (a BComponentEvent's id, slot name and value) on the station's component at the slot path. */
  public void edit(SlotPath path, int id, String name, BValue value, int flags, javax.baja.sys.BFacets facets) throws Exception
  {
    FoxRequest req = makeRequest("edit");
    req.add("path", path.getBody());
    req.add("id", id);
    req.add("name", name);
    req.add("flags", flags);
    req.add("facets", facets.encodeToString());
    if (value != null) req.add(new FoxObject("value", marshal(value, null)));
    sendSync(req);
  }

  /** Has the station save itself (config.bog under its home, through its save listeners). */
  public void save() throws Exception
  {
    sendSync(makeRequest("save"));
  }

  /** The bytes of the station's file of the ord; null when it has none. */
  public byte[] file(String ord) throws Exception
  {
    FoxRequest req = makeRequest("file");
    req.add("ord", ord);
    return sendSync(req).getBlob("bytes", null);
  }

  public FoxResponse process(FoxRequest req) throws Throwable
  {
    FoxResponse resp = new FoxResponse(req);
    Context cx = getSessionContext();
    switch (req.command)
    {
      case "load":
        java.io.ByteArrayOutputStream doc = new java.io.ByteArrayOutputStream();
        try (ValueDocEncoder e = new ValueDocEncoder(doc)) { e.setEncodeTransients(true); e.encodeDocument(Sys.getStation()); }
        resp.add(new FoxObject("station", new String(doc.toByteArray(), java.nio.charset.StandardCharsets.UTF_8)));
        return resp;
      case "path":
        resp.add("path", ((BComponent)BOrd.make(req.getString("ord")).get(Sys.getStation(), cx)).getSlotPath().getBody());
        return resp;
      case "invoke":
      {
        BComponent c = component(req);
        FoxTuple arg = req.getOptional("arg");
        BValue ret;
        try { ret = c.invoke(c.getAction(req.getString("action")), arg == null ? null : ValueDocDecoder.unmarshal(((FoxObject)arg).document), cx); }
        catch (javax.baja.sys.BajaRuntimeException e) { throw e.getCause() != null ? e.getCause() : e; }   // the action's own failure goes back
        if (ret != null) resp.add(new FoxObject("return", marshal(ret, cx)));
        return resp;
      }
      case "edit":
      {
        FoxTuple value = req.getOptional("value");
        BFoxStationSpace.edit(component(req), req.getInt("id"), req.getString("name"),
          value == null ? null : ValueDocDecoder.unmarshal(((FoxObject)value).document), req.getInt("flags"),
          (javax.baja.sys.BFacets)javax.baja.sys.BFacets.NULL.decodeFromString(req.getString("facets")), cx);
        return resp;
      }
      case "save":
        Sys.getStation().save();
        return resp;
      case "file":
      {
        javax.baja.file.BIFile f;
        try { f = (javax.baja.file.BIFile)BOrd.make(req.getString("ord")).get(Sys.getStation(), cx); }
        catch (javax.baja.naming.UnresolvedException e) { return resp; }
        resp.add("bytes", f.read());
        return resp;
      }
      default: return super.process(req);
    }
  }

  /** The station's component at the request's slot path. */
  private static BComponent component(FoxRequest req) throws Exception
  {
    return (BComponent)BOrd.make("station:|slot:" + req.getString("path")).get();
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
