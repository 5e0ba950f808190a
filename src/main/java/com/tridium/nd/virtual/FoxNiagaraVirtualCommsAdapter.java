/*
 * Each call looks up its channel by name and type on the connection when it is made, then forwards
 * the target ord, the slot name, or the parent's point id with the proxy action name. handleToPath
 * is the only call that catches failures: it logs them and returns the map it has built. Logging
 * goes to the "fox.niagaraVirtual" logger, with trace at FINE, messages at INFO and errors at
 * SEVERE.
 */
package com.tridium.nd.virtual;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.data.BDataChannel;
import com.tridium.nd.point.BPointChannel;
import com.tridium.nv.BNiagaraVirtualGateway;
import com.tridium.nv.INiagaraVirtualCommsAdapter;
import com.tridium.nv.INiagaraVirtualStationAdapter;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.IProxyActionParent;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;

/**
 * The comms adapter of a station's virtual gateway over the station's fox client connection:
 * slot discovery and handle resolution go over the "niagaraVirtual" channel, writes, actions and
 * their defaults over the "point" channel, BQL queries over the "data" channel.
 */
public class FoxNiagaraVirtualCommsAdapter
  implements INiagaraVirtualCommsAdapter
{
  public FoxNiagaraVirtualCommsAdapter(BFoxClientConnection connection, INiagaraVirtualStationAdapter stationAdapter)
  {
    this.connection = connection;
    this.stationAdapter = stationAdapter;
  }

  private BNiagaraVirtualChannel virtualChannel()
  {
    // The channel is fetched again on every call rather than held, so each call uses whatever the
    // connection holds at that moment.
    return (BNiagaraVirtualChannel)connection.getChannels().get(BNiagaraVirtualChannel.CHANNEL_NAME, BNiagaraVirtualChannel.TYPE);
  }

  private BPointChannel pointChannel()
  {
    return (BPointChannel)connection.getChannels().get("point", BPointChannel.TYPE);
  }

  @Override
  public BNiagaraVirtualGateway.FullSlotInfo[] loadSlots(BOrd target, String stationName) throws Exception
  {
    return virtualChannel().discover(target);
  }

  @Override
  public BNiagaraVirtualGateway.PartialSlotInfo[] loadPartial(BOrd target, BOrd[] slotOrds, String stationName) throws Exception
  {
    return virtualChannel().discoverPartial(target, slotOrds);
  }

  @Override
  public void write(BOrd target, String slotName, BValue value, String stationName) throws Exception
  {
    // The point channel takes the target as an ord string, not as a BOrd.
    pointChannel().write(target.toString(), slotName, value);
  }

  @Override
  public BValue getActionDefault(IProxyActionParent parent, BVirtualAction va, String stationName) throws Exception
  {
    // Actions are addressed by the parent's point id together with the proxy action name, not by
    // an ord.
    return pointChannel().getActionDefault(parent.getPointId(), va.getProxyActionName());
  }

  @Override
  public BVirtualAction[] loadActions(IProxyActionParent parent, String stationName) throws Exception
  {
    return pointChannel().loadActions(parent.getPointId());
  }

  @Override
  public BValue invokeAction(IProxyActionParent parent, BVirtualAction action, BValue argument, String stationName) throws Exception
  {
    return pointChannel().invoke(parent.getPointId(), action.getProxyActionName(), argument);
  }

  @Override
  public Map<String, SlotPath> handleToPath(List<String> handles, String stationName)
  {
    Map<String, SlotPath> map = new HashMap<>();
    try
    {
      // The paths come back in the same order as the handles, so path i belongs to handle i.
      SlotPath[] paths = virtualChannel().handleToPath(handles.toArray());
      // Bounding the loop by both lengths keeps a short or long reply from indexing out of range;
      // a null path means an unresolved handle, and that handle is left out of the map.
      for (int i = 0; i < paths.length && i < handles.size(); ++i)
        if (paths[i] != null) map.put(handles.get(i), paths[i]);
    }
    catch (Exception e)
    {
      // The failure is only logged, so the caller gets an empty or partly filled map instead of an
      // exception.
      error("handleToPath", e);
    }
    return map;
  }

  @Override
  public BObject resolveBqlQuery(BOrd baseOrd, String bqlQuery) throws Exception
  {
    BDataChannel channel = (BDataChannel)connection.getChannels().get("data", BDataChannel.TYPE);
    // The prefix is added only when it is missing: "select name" becomes "bql:select name", while
    // "bql:select name" stays unchanged. The result is then appended to baseOrd.
    return channel.resolve(BOrd.make(baseOrd, BOrd.make(bqlQuery.startsWith("bql:") ? bqlQuery : "bql:" + bqlQuery)));
  }

  @Override
  public boolean isTraceOn() { return LOG.isLoggable(Level.FINE); }

  @Override
  public void trace(String msg) { LOG.fine(msg); }

  @Override
  public void message(String msg) { LOG.info(msg); }

  @Override
  public void error(String msg, Exception ex) { LOG.log(Level.SEVERE, msg, ex); }

  private final BFoxClientConnection connection;
  private final INiagaraVirtualStationAdapter stationAdapter;
  private static final Logger LOG = Logger.getLogger("fox.niagaraVirtual");
}
