/*
 * Controls which views a proxied remote schedule offers: web scheduler agents are filtered out
 * unless the remote station's version is at least 4.6. The check runs once per component space and
 * its result is cached. Outside a station it is asked of the remote side over a Fox RPC that
 * invokes the public isScheduleViewSupported method. Inside a station that method reads the
 * gateway's station adapter directly.
 */
package com.tridium.nv.comps;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.BNiagaraVirtualGateway;
import com.tridium.schedule.BIWebScheduler;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BISession;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

/**
 * BNiagaraVirtualSchedule proxies the interface provided by schedule in a 
 * remote station. 
 */
@NiagaraType
public abstract class BNiagaraVirtualSchedule extends BNiagaraVirtualComponent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualSchedule.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Access 
////////////////////////////////////////////////////////////////

  @Override
  public AgentList getAgents(Context cx)
  {    
    AgentList list = super.getAgents(cx);

    boolean supportedStation = false;
    BComponentSpace space = getComponentSpace();
    if (space != null)
    {
      // Only the first computed result per component space is kept, including a false caused by a
      // failed RPC, so later calls reuse it; without a component space nothing is cached and the
      // views are hidden.
      supportedStation = SCHEDULE_VIEW_SUPPORT_CACHE.computeIfAbsent(space, s -> isScheduleViewSupported());
    }
    if (!supportedStation)
    {
      // hide the web scheduler views when the station does not support them
      list = list.filter((Predicate<AgentInfo>) (AgentInfo inf) ->
      {
        return !inf.getAgentType().is(BIWebScheduler.TYPE);
      });
    }
    return list;
  }

  private boolean isScheduleViewSupported()
  {
    boolean supportedStation = false;
    if (Sys.getStation() == null)  // not running in a station: ask the remote side
    {
      BISession session = this.getSession();
      if (session != null && session instanceof BFoxSession)
      {
        BFoxSession fs = (BFoxSession) session;
        try
        {
          // The RPC targets this component's nav ord on the remote side; an empty result counts as
          // unsupported, and any exception is logged and leaves the result false.
          supportedStation = (Boolean) fs.rpc(this.getNavOrd(), "isScheduleViewSupported").orElse(false);
        }
        catch (Exception err)
        {
          this.getLog().log(Level.SEVERE, "Could not query schedule view support", err);
        }
      }
    }
    else
    {
      supportedStation = isScheduleViewSupported(null);
    }
    return supportedStation;
  }

  @NiagaraRpc(
    permissions = "unrestricted",
    transports = { @Transport(type = TransportType.fox) }
  )
  public boolean isScheduleViewSupported(Context context)
  {
    BNiagaraVirtualGateway gateway = getNiagaraVirtualGateway();
    Version currentVersion = gateway.getStationAdapter().getStationVersion(SUPPORTED_SCHEDULE_VIEW_VERSION);
    // Returns true when the reported version compares equal to or above 4.6, for example 4.6
    // itself.
    return currentVersion.compareTo(SUPPORTED_SCHEDULE_VIEW_VERSION) >= 0;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private final static Map<BComponentSpace, Boolean> SCHEDULE_VIEW_SUPPORT_CACHE
    = Collections.synchronizedMap(new WeakHashMap<>());
  private final static Version SUPPORTED_SCHEDULE_VIEW_VERSION = new Version("4.6");

}
