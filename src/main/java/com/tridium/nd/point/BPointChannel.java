package com.tridium.nd.point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.tridium.data.BToDataTable;
import com.tridium.data.DataTableDecoder;
import com.tridium.data.DataTableEncoder;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.INiagaraProxyExt;
import com.tridium.nv.point.NiagaraProxyExtSupport;

import javax.baja.collection.BITable;
import javax.baja.data.BIDataValue;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The "point" fox channel between two stations. The client side subscribes the proxy points of a
 * remote station ("sub", "unsub"), invokes actions on the remote components ("invoke",
 * "actionDefault") and fetches their tags ("tags"); the server side answers those requests and its
 * ServerWorker sends the subscribed values as they change ("change").
 *
 * A point message ("pt") holds the message id "mid" of the proxy extension; the request adds the
 * point ord "pid", the type code "t" (n, b, e, s or v), the minimum and maximum send times in ms,
 * and whether actions and which tags are wanted; the answer holds the value "v" and status "s",
 * or the error "err".
 */
public class BPointChannel
  extends BFoxChannel
{
  public BPointChannel() { super("point"); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointChannel.class);

////////////////////////////////////////////////////////////////
// Client side
////////////////////////////////////////////////////////////////

  /** Subscribe the proxy extensions on the remote station; their first values are applied. */
  public void subscribe(List<INiagaraProxyExt> exts)
    throws Exception
  {
    FoxRequest req = makeRequest("sub");
    for (INiagaraProxyExt ext : exts)
    {
      FoxMessage pt = new FoxMessage("pt");
      pt.add("mid", ext.getMessageId());
      pt.add("pid", ext.getPointId());
      pt.add("t", ext.getPointType());
      long min = BNiagaraTuningPolicy.MIN_SEND_TIME_DEFAULT.getMillis();
      long max = BNiagaraTuningPolicy.MAX_SEND_TIME_DEFAULT.getMillis();
      if (ext instanceof BNiagaraProxyExt)
      {
        BNiagaraTuningPolicy policy = ((BNiagaraProxyExt)ext).getNiagaraTuningPolicy();
        if (policy != null)
        {
          min = policy.getMinUpdateTime().getMillis();
          max = policy.getMaxUpdateTime().getMillis();
        }
      }
      pt.add("minSend", (int)min);
      pt.add("maxSend", (int)Math.min(max, Integer.MAX_VALUE));
      if (ext.isActionFetchRequired()) pt.add("fetchActions", true);
      String tags = ext.tagsToFetch();
      if (ext.persistFetchedTags() && tags != null && !tags.isEmpty()) pt.add("fetchRemoteTags", tags);
      req.add(pt);
    }
    FoxResponse resp = sendSync(req);
    applyUpdates(resp);
  }

  /**
   * Unsubscribe on the remote station: the list holds proxy extensions or the message ids
   * (Integer) of extensions already stopped.
   */
  public void unsubscribe(List<?> list)
    throws Exception
  {
    FoxRequest req = makeRequest("unsub");
    for (Object o : list)
      req.add("mid", o instanceof INiagaraProxyExt ? ((INiagaraProxyExt)o).getMessageId() : ((Integer)o).intValue());
    sendSync(req);
  }

  /** Invoke the proxied action on the remote component of the proxy extension. */
  public BValue invoke(INiagaraProxyExt ext, BVirtualAction action, BValue arg)
    throws Exception
  {
    return invoke(ext.getPointId(), action.getProxyActionName(), arg);
  }

  /** Invoke the action on the remote component of the ord; returns its result (null for none). */
  public BValue invoke(String ord, String actionName, BValue arg)
    throws Exception
  {
    FoxRequest req = makeRequest("invoke");
    req.add("ord", ord);
    req.add("action", actionName);
    if (arg != null) req.add("arg", ValueDocEncoder.marshal(arg));
    return toReturn(sendSync(req));
  }

  /** The default argument of the proxied action on the remote component. */
  public BValue getActionDefault(INiagaraProxyExt ext, BVirtualAction action)
    throws Exception
  {
    return getActionDefault(ext.getPointId(), action.getProxyActionName());
  }

  /** The default argument of the action on the remote component of the ord. */
  public BValue getActionDefault(String ord, String actionName)
    throws Exception
  {
    FoxRequest req = makeRequest("actionDefault");
    req.add("ord", ord);
    req.add("action", actionName);
    return toReturn(sendSync(req));
  }

  /** The actions the user may invoke on the remote component of the ord. */
  public BVirtualAction[] loadActions(String ord)
    throws Exception
  {
    FoxRequest req = makeRequest("actions");
    req.add("ord", ord);
    FoxResponse resp = sendSync(req);
    checkError(resp);
    FoxTuple actions = resp.getOptional("actions");
    return actions instanceof FoxMessage ? ServerEntry.messageToActions((FoxMessage)actions, log) : new BVirtualAction[0];
  }

  /** Set the slot of the remote component of the ord to the value. */
  public void write(String ord, String slotName, BValue value)
    throws Exception
  {
    FoxRequest req = makeRequest("write");
    req.add("ord", ord);
    req.add("slot", slotName);
    req.add("value", ValueDocEncoder.marshal(value));
    checkError(sendSync(req));
  }

  /** Fetch the tags (names split by ';') of the remote component of the proxy extension. */
  public Map<String, BIDataValue> fetchRemoteTags(INiagaraProxyExt ext, String tags)
    throws Exception
  {
    FoxRequest req = makeRequest("tags");
    req.add("ord", ext.getComponentId());
    req.add("tags", tags);
    FoxResponse resp = sendSync(req);
    checkError(resp);
    Map<String, BIDataValue> map = new HashMap<>();
    FoxTuple list = resp.getOptional("tags");
    if (list instanceof FoxMessage)
      ServerEntry.messageToTags((FoxMessage)list, log, tags, ext, map);
    return map;
  }

  /**
   * Resolve the query ord (such as a BQL query) on the remote station; the table it gives. A
   * requester under a station of the other side's network has it run at that station.
   */
  public BObject discover(BComponent requester, BOrd query)
    throws Exception
  {
    FoxRequest req = makeRequest("discover");
    for (javax.baja.sys.BComplex c = requester; c != null; c = c.getParent())
      if (c instanceof BNiagaraStation) { req.add("station", ((BNiagaraStation)c).getStationName()); break; }
    req.add("ord", query.toString());
    FoxResponse resp = sendSync(req);
    checkError(resp);
    return DataTableDecoder.decode(new DataInputStream(new ByteArrayInputStream(resp.getBlob("table", new byte[0]))));
  }

  /**
   * The slots of the component of the ord at the station of the name (a station of the other side's
   * network; "" for the other side itself): the component's own slot first, then its child slots.
   */
  public com.tridium.nv.BSlotInfo[] discoverSlots(String stationName, BOrd ord)
    throws Exception
  {
    FoxRequest req = makeRequest("slots");
    req.add("station", stationName);
    req.add("ord", ord.toString());
    FoxResponse resp = sendSync(req);
    checkError(resp);
    FoxTuple[] infos = resp.list("info");
    com.tridium.nv.BSlotInfo[] r = new com.tridium.nv.BSlotInfo[infos.length];
    for (int i = 0; i < r.length; i++)
      r[i] = (com.tridium.nv.BSlotInfo)ValueDocDecoder.unmarshal(((com.tridium.fox.message.FoxString)infos[i]).value);
    return r;
  }

  /** The files in the directory of the path at the station of the name ("" for the other side itself). */
  public Object[] discoverFiles(String stationName, javax.baja.file.FilePath path)
    throws Exception
  {
    FoxRequest req = makeRequest("files");
    req.add("station", stationName);
    req.add("path", path.getBody());
    FoxResponse resp = sendSync(req);
    checkError(resp);
    FoxTuple[] files = resp.list("file");
    Object[] r = new Object[files.length];
    for (int i = 0; i < r.length; i++)
    {
      FoxMessage f = (FoxMessage)files[i];
      r[i] = com.tridium.fox.sys.file.BFileChannel.msgToStore(null, path.merge(f.getString("name")), f);
    }
    return r;
  }

  /** Apply the point messages of a subscribe answer or of a change request. */
  private void applyUpdates(FoxMessage msg)
  {
    BNiagaraPointDeviceExt points = getPoints();
    if (points == null) return;
    for (FoxTuple t : msg.list("pt"))
    {
      FoxMessage pt = (FoxMessage)t;
      INiagaraProxyExt ext = points.getProxyExt(pt.getInt("mid", -1));
      if (ext == null) continue;
      try
      {
        String err = pt.getString("err", null);
        if (err != null)
        {
          NiagaraProxyExtSupport.setSubscriptionError(ext, err);
          ext.readFail(err);
          continue;
        }
        NiagaraProxyExtSupport.setSubscriptionError(ext, null);
        ext.readValueOk(decodeValue(ext.getPointType(), pt));

        FoxTuple actions = pt.getOptional("actions");
        if (actions instanceof FoxMessage)
          ext.updateActions(ServerEntry.messageToActions((FoxMessage)actions, log));

        FoxTuple tags = pt.getOptional("tags");
        if (tags instanceof FoxMessage)
          ServerEntry.messageToTags((FoxMessage)tags, log, ext.tagsToFetch(), ext, null);
      }
      catch (Exception e)
      {
        log.error("Cannot apply update of " + ext.getPointId(), e);
        ext.readFail(e.toString());
      }
    }
  }

  /** The status value that a point message holds for the type code. */
  private BValue decodeValue(String type, FoxMessage pt)
    throws Exception
  {
    String v = pt.getString("v");
    if (type.charAt(0) == 'v') return ValueDocDecoder.unmarshal(v);

    BStatus status = (BStatus)BStatus.ok.decodeFromString(pt.getString("s", BStatus.ok.encodeToString()));
    BStatusValue value;
    switch (type.charAt(0))
    {
      case 'n': value = new BStatusNumeric(Double.parseDouble(v), status); break;
      case 'b': value = new BStatusBoolean(Boolean.parseBoolean(v), status); break;
      case 'e': value = new BStatusEnum(BDynamicEnum.make(Integer.parseInt(v)), status); break;
      default:  value = new BStatusString(v); value.setStatus(status); break;
    }
    return value;
  }

  private static void checkError(FoxMessage resp)
  {
    String err = resp.getString("err", null);
    if (err != null) throw new IllegalStateException(err);
  }

  private static BValue toReturn(FoxResponse resp)
    throws Exception
  {
    checkError(resp);
    String ret = resp.getString("return", null);
    return ret == null ? null : ValueDocDecoder.unmarshal(ret);
  }

  /** The proxy points of the station this connection is for. */
  private BNiagaraPointDeviceExt getPoints()
  {
    return getConnection() == null ? null
      : getConnection().getConnectionTarget(BNiagaraStation.class).map(BNiagaraStation::getPoints).orElse(null);
  }

////////////////////////////////////////////////////////////////
// Server side
////////////////////////////////////////////////////////////////

  @Override
  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    String cmd = req.command;
    FoxResponse resp = new FoxResponse(req);
    switch (cmd)
    {
      case "sub":
        for (FoxTuple t : req.list("pt"))
          resp.add(new ServerEntry((FoxMessage)t).init(this));
        return resp;

      case "unsub":
        ServerWorker worker = getServerWorker();
        if (worker != null)
          for (FoxTuple t : req.list("mid"))
            worker.unsub(Integer.parseInt(((com.tridium.fox.message.FoxString)t).value));
        return resp;

      case "change":
        applyUpdates(req);
        return resp;

      case "discover":
        try
        {
          BNiagaraStation station = forward(req.getString("station", ""));
          if (station != null)
          {
            BPointChannel channel = (BPointChannel)station.getClientConnection().getChannels().get("point", BPointChannel.TYPE);
            FoxRequest fwd = channel.makeRequest(cmd);
            fwd.add("ord", req.getString("ord"));
            resp.addAll(channel.sendSync(fwd));
            return resp;
          }
          BObject result = BOrd.make(req.getString("ord")).get(Sys.getStation());
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataTableEncoder.encode(BToDataTable.toDataTable((BITable<?>)result), new DataOutputStream(bytes), getSessionContext());
          resp.add("table", bytes.toByteArray());
        }
        catch (Exception e)
        {
          resp.add("err", e.toString());
        }
        return resp;

      case "slots":
      case "files":
        try
        {
          BNiagaraStation station = forward(req.getString("station", ""));
          if (station != null)
          {
            BPointChannel channel = (BPointChannel)station.getClientConnection().getChannels().get("point", BPointChannel.TYPE);
            FoxRequest fwd = channel.makeRequest(cmd);
            fwd.add("station", "");
            if (cmd.equals("slots")) fwd.add("ord", req.getString("ord"));
            else fwd.add("path", req.getString("path"));
            resp.addAll(channel.sendSync(fwd));
            return resp;
          }
          if (cmd.equals("slots"))
          {
            javax.baja.naming.OrdTarget t = BOrd.make(req.getString("ord")).resolve(Sys.getStation());
            BComponent target = t.getComponent();
            if (!getPermissionsFor(target).hasOperatorRead()) throw new SecurityException("Invalid permissions");
            // a property of the component that is no component: its own slot alone
            if (t.get() != target) resp.add("info", ValueDocEncoder.marshal(slotInfo(target, t.getPropertyInParent(), (BValue)t.get())));
            else
            {
              resp.add("info", ValueDocEncoder.marshal(slotInfo(target.getParent() instanceof BComponent ? (BComponent)target.getParent() : null, target.getPropertyInParent(), target)));
              for (Property p : target.getPropertiesArray())
                if (!Flags.isHidden(target, p)) resp.add("info", ValueDocEncoder.marshal(slotInfo(target, p, target.get(p))));
            }
          }
          else
          {
            javax.baja.file.BIFile dir = javax.baja.file.BFileSystem.INSTANCE.findFile(new javax.baja.file.FilePath(req.getString("path")));
            if (dir == null || !dir.isDirectory()) throw new IllegalArgumentException("No directory " + req.getString("path"));
            if (!getPermissionsFor(dir).hasOperatorRead()) throw new SecurityException("Invalid permissions");
            for (javax.baja.file.BIFile f : ((javax.baja.file.BDirectory)dir).listFiles())
            {
              FoxMessage m = new FoxMessage("file");
              m.add("name", f.getFileName());
              m.add("dir", f.isDirectory());
              m.add("size", String.valueOf(f.getSize()));
              m.add("modified", String.valueOf(f.getLastModified().getMillis()));
              resp.add(m);
            }
          }
        }
        catch (Exception e)
        {
          resp.add("err", e.toString());
        }
        return resp;

      case "invoke":
      case "actionDefault":
      case "tags":
      case "actions":
      case "write":
        try
        {
          BComponent target = (BComponent)BOrd.make(req.getString("ord")).get(Sys.getStation());
          BPermissions permissions = getPermissionsFor(target);
          if (cmd.equals("tags"))
          {
            if (!permissions.hasOperatorRead()) throw new SecurityException("Invalid permissions");
            resp.add(ServerEntry.tagsToMessage(target, permissions, log, req.getString("tags")));
            return resp;
          }
          if (cmd.equals("actions"))
          {
            resp.add(ServerEntry.actionsToMessage(target, permissions, log, true));
            return resp;
          }
          if (cmd.equals("write"))
          {
            Property p = target.getProperty(req.getString("slot"));
            if (p == null) throw new IllegalArgumentException("No property " + req.getString("slot"));
            if (!(Flags.isOperator(target, p) ? permissions.hasOperatorWrite() : permissions.hasAdminWrite()))
              throw new SecurityException("Invalid permissions");
            target.set(p, ValueDocDecoder.unmarshal(req.getString("value")), getSessionContext());
            return resp;
          }
          Action action = target.getAction(req.getString("action"));
          if (action == null) throw new IllegalArgumentException("No action " + req.getString("action"));
          if (!(Flags.isOperator(target, action) ? permissions.hasOperatorInvoke() : permissions.hasAdminInvoke()))
            throw new SecurityException("Invalid permissions");
          BValue ret;
          if (cmd.equals("actionDefault"))
            ret = target.getActionParameterDefault(action);
          else
          {
            String arg = req.getString("arg", null);
            ret = target.invoke(action, arg == null ? null : ValueDocDecoder.unmarshal(arg), getSessionContext());
          }
          if (ret != null) resp.add("return", ValueDocEncoder.marshal(ret));
        }
        catch (Exception e)
        {
          resp.add("err", e.toString());
        }
        return resp;

      default:
        throw new InvalidCommandException(cmd);
    }
  }

  /** The station of this station's network that a request names, when it is not this station itself. */
  private static BNiagaraStation forward(String stationName)
  {
    if (stationName.isEmpty() || stationName.equals(Sys.getStation().getStationName())) return null;
    com.tridium.nd.BNiagaraNetwork net = (com.tridium.nd.BNiagaraNetwork)Sys.getService(com.tridium.nd.BNiagaraNetwork.TYPE);
    BNiagaraStation station = net == null ? null : (BNiagaraStation)net.getStation(stationName);
    if (station == null) throw new IllegalArgumentException("No station " + stationName);
    return station;
  }

  /** What a manager learns of the slot: name, ord, type, facets and flags. */
  private static com.tridium.nv.BSlotInfo slotInfo(BComponent parent, Property p, BValue value)
  {
    com.tridium.nv.BSlotInfo info = new com.tridium.nv.BSlotInfo();
    BComponent c = value instanceof BComponent ? (BComponent)value : null;
    info.setSlotName(p == null ? "" : p.getName());
    info.setSlotDisplayName(javax.baja.util.BFormat.make(p == null || parent == null ? info.getSlotName() : parent.getDisplayName(p, null)));
    info.setSlotOrd(c != null ? c.getAbsoluteOrd() : BOrd.make(parent.getAbsoluteOrd() + "/" + p.getName()));
    info.setIsComponent(c != null);
    info.setIsFrozen(p != null && p.isFrozen());
    info.setTypeSpec(value.getType().getTypeSpec().toString());
    if (parent != null && p != null)
    {
      info.setFacets(parent.getSlotFacets(p));
      info.setSlotFlags(parent.getFlags(p));
    }
    return info;
  }

  /** Send the changes of the subscribed points to the client station. */
  public void sendChange(FoxRequest msg)
    throws Exception
  {
    sendAsync(msg);
  }

  /** The server worker of the station that opened this connection; null when there is none. */
  public ServerWorker getServerWorker()
  {
    BNiagaraPointDeviceExt points = getPoints();
    return points == null ? null : points.serverWorker;
  }

  /** The value as text for the 'v' type code. */
  public String encodeValueToString(BValue value)
    throws Exception
  {
    return ValueDocEncoder.marshal(value);
  }

  /** Add or set a read-only tag slot fetched from the remote component. */
  public static void addProxyTag(BComponent target, String name, BIDataValue value, int flags, BFacets facets)
  {
    String slot = SlotPath.escape(name);
    Property p = target.getProperty(slot);
    if (p == null)
      target.add(slot, (BValue)value, flags | Flags.READONLY, facets);
    else
      target.set(p, (BValue)value);
  }

  public final FoxLog log = FoxLog.make("fox.point");
}
