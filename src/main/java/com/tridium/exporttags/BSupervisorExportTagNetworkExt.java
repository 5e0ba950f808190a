package com.tridium.exporttags;

import com.tridium.exporttags.category.BCategoryFilterExt;
import com.tridium.exporttags.util.BConnectInfo;
import com.tridium.exporttags.util.BExportTagWorker;
import com.tridium.exporttags.util.BStationInformation;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxSession;
import com.tridium.nd.BNiagaraNetwork;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.driver.BNetworkExt;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * BSupervisorExportTagNetworkExt is a service running on supervisor stations that
 * manages station join requests sent from subordinate stations.
 *
 */
public final class BSupervisorExportTagNetworkExt
    extends BNetworkExt
    implements BIService, BIAlarmSource
{

  ////////////////////////////////////////////////////////////////
  // Property "worker"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code worker} property.
   * @see #getWorker
   * @see #setWorker
   */
  public static final Property worker = newProperty(4, new BExportTagWorker(), null);
  
  /**
   * Get the {@code worker} property.
   * @see #worker
   */
  public BExportTagWorker getWorker() { return (BExportTagWorker)get(worker); }
  
  /**
   * Set the {@code worker} property.
   * @see #worker
   */
  public void setWorker(BExportTagWorker v) { set(worker, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "status"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(67, BStatus.ok, null);
  
  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "categoryFilters"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code categoryFilters} property.
   * @see #getCategoryFilters
   * @see #setCategoryFilters
   */
  public static final Property categoryFilters = newProperty(0, new BCategoryFilterExt(), null);
  
  /**
   * Get the {@code categoryFilters} property.
   * @see #categoryFilters
   */
  public BCategoryFilterExt getCategoryFilters() { return (BCategoryFilterExt)get(categoryFilters); }
  
  /**
   * Set the {@code categoryFilters} property.
   * @see #categoryFilters
   */
  public void setCategoryFilters(BCategoryFilterExt v) { set(categoryFilters, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "alarmSourceInfo"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code alarmSourceInfo} property.
   * @see #getAlarmSourceInfo
   * @see #setAlarmSourceInfo
   */
  public static final Property alarmSourceInfo = newProperty(0, new BAlarmSourceInfo(), null);
  
  /**
   * Get the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  
  /**
   * Set the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "lastJoin"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code lastJoin} property.
   * The timestamp of the last received join event.
   * @see #getLastJoin
   * @see #setLastJoin
   */
  public static final Property lastJoin = newProperty(1, BAbsTime.NULL, null);
  
  /**
   * Get the {@code lastJoin} property.
   * The timestamp of the last received join event.
   * @see #lastJoin
   */
  public BAbsTime getLastJoin() { return (BAbsTime)get(lastJoin); }
  
  /**
   * Set the {@code lastJoin} property.
   * The timestamp of the last received join event.
   * @see #lastJoin
   */
  public void setLastJoin(BAbsTime v) { set(lastJoin, v, null); }

  //////////////////////////////////////////////////////////////////////////
  // Property "stationFolderPath"
  //////////////////////////////////////////////////////////////////////////

  /**
   * The path to a folder in a local station where the generated station
   * folders for subordinate stations will reside. Specifies an enclosing
   * folder (container component) for stations that are generated during
   * a join.
   */
  public static final Property stationFolderPath = newProperty(0, BOrd.make("slot:"),
      BFacets.make("fieldEditor", "exportTags:OrdVariableFE"));

  /**
   * Get the {@code stationFolderPath} property.
   *
   * @see #stationFolderPath
   */
  public BOrd getStationFolderPath() { return (BOrd)get(stationFolderPath); }

  /**
   * Set the {@code stationFolderPath} property.
   *
   * @see #stationFolderPath
   */
  public void setStationFolderPath(BOrd v) { set(stationFolderPath, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "profileExportTags"
  ////////////////////////////////////////////////////////////////

  /**
   * Enable to print diagnostic messages to standard output for
   * a variety of export-related operations.
   */
  public static final Property profileExportTags =
      newProperty(0, false, null);

  /**
   * Get the {@code profileExportTags} property.
   *
   * @see #profileExportTags
   */
  public boolean getProfileExportTags() { return getBoolean(profileExportTags); }

  /**
   * Set the {@code profileExportTags} property.
   *
   * @see #profileExportTags
   */
  public void setProfileExportTags(boolean v) { setBoolean(profileExportTags, v, null); }

  //////////////////////////////////////////////////////////////////////////
  // Property "logLimit"
  //////////////////////////////////////////////////////////////////////////

  /**
   * Limit for the number of export job log items that are stored and
   * displayed. Set to -1 for unlimited.
   */
  public static final Property logLimit = newProperty(0, 600,
      BFacets.make(BFacets.make("min", -1), BFacets.make("max", 10000)));

  /**
   * Get the {@code logLimit} property.
   *
   * @see #logLimit
   */
  public int getLogLimit() { return getInt(logLimit); }

  /**
   * Set the {@code logLimit} property.
   *
   * @see #logLimit
   */
  public void setLogLimit(int v) { setInt(logLimit, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "ackAlarm"
  ////////////////////////////////////////////////////////////////

  /**
   * Action fired to acknowledge an alarm.
   * @return {@code BBoolean}
   */
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);

  /**
   * Invoke the {@code ackAlarm} action.
   * Action fired to acknowledge an alarm.
   * @return {@code BBoolean}
   */
  public BBoolean ackAlarm(BAlarmRecord ackRequest) { return (BBoolean)invoke(ackAlarm, ackRequest, null); }

  ////////////////////////////////////////////////////////////////
  // Action "joinStation"
  ////////////////////////////////////////////////////////////////

  /**
   * The joinStation action is a request to join a subordinate
   * host to the supervisor station.
   * @return BOrd
   */
  public static final Action joinStation = newAction(4, new BConnectInfo(), null);

  /**
   * Invoke the {@code joinStation} action.
   * The joinStation action is a request to join a subordinate
   * host to the supervisor station.
   * @return BOrd
   */
  public BOrd joinStation(BConnectInfo p) { return (BOrd)invoke(joinStation, p, null); }

  ////////////////////////////////////////////////////////////////
  // Topic "joinCompleted"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Topic reports event that a join operation was completed.
   */
  public static final Topic joinCompleted = newTopic(0, null);
  
  /**
   * Fire an event for the {@code joinCompleted} topic.
   * Topic reports event that a join operation was completed.
   * @see #joinCompleted
   */
  public void fireJoinCompleted(BString event) { fire(joinCompleted, event, null); }

  ////////////////////////////////////////////////////////////////
  // Topic "joinFailed"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Topic reports event that a join operation failed.
   */
  public static final Topic joinFailed = newTopic(0, null);
  
  /**
   * Fire an event for the {@code joinFailed} topic.
   * Topic reports event that a join operation failed.
   * @see #joinFailed
   */
  public void fireJoinFailed(BString event) { fire(joinFailed, event, null); }

  //region Type
  @Override
  public Type getType() { return TYPE; }
  /**
   * Runs on a supervisor. It takes join requests from subordinates as the joinStation action and
   * runs each one as a BSupervisorJoinJob.
   */
  public static final Type TYPE = Sys.loadType(BSupervisorExportTagNetworkExt.class);
  //endregion Type

  /**
   * This extension has a parent legal only when the parent is a BNiagaraNetwork.
   */
  public boolean isParentLegal(BComponent parent)
  {
    // getNiagaraNetwork() casts the parent without checking it; this rule is what keeps that cast
    // valid.
    return parent instanceof BNiagaraNetwork;
  }

  /**
   * Return the icon for the export extension.
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  /**
   * Update the status property from the parent network's status.
   */
  public void updateStatus()
  {
    // Copies the parent network's status. This requires the extension to be mounted under its
    // network, or getParent() returns null.
    setStatus(getNiagaraNetwork().getStatus());
  }

  /**
   * Return the parent niagara network.
   */
  private BNiagaraNetwork getNiagaraNetwork()
  {
    return (BNiagaraNetwork)getParent();
  }

  /**
   * Export network extension implements BIService
   */
  @Override
  public Type[] getServiceTypes()
  {
    // Registers only under its own type, which is the lookup that subordinates reach through the
    // service:exportTags ord.
    return new Type[] { getType() };
  }

  /**
   * Handle service started.
   */
  @Override
  public void serviceStarted() throws Exception
  {
    // The join action and station information mix-ins exist only while the service runs;
    // serviceStopped removes the same two types again.
    getComponentSpace().enableMixIn(BJoinAction.TYPE);
    getComponentSpace().enableMixIn(BStationInformation.TYPE);
  }

  /**
   * Handle service stopped.
   */
  @Override
  public void serviceStopped() throws Exception
  {
    getComponentSpace().disableMixIn(BJoinAction.TYPE);
    getComponentSpace().disableMixIn(BStationInformation.TYPE);
  }

  /**
   * joinStation action (from subordinate station to supervisor station).
   *
   * Potential IP address sources, in order of priority:
   *    1. client-configured IP address (set to value other than null Ord)
   *    2. client Fox session IP address (IP address of subordinate station if provided in cx)
   * @param info         - properties of the subordinate station requesting
   *   to join the supervisor station.
   *
   * @param cx           - context of the request; may carry the Fox session id.
   *
   * @return an ORD to the supervisor join job created in this station as
   *   a result of the action.
   */
  public BOrd doJoinStation(BConnectInfo info, Context cx)
    throws Exception
  {
    // A host ord set by the client always wins. Only when it is null does the join fall back to
    // the caller's Fox session address. Without a session id in the context facets, the host stays
    // null.
    if (info.getHostOrd().isNull() && cx != null && cx.getFacets() != null)
    {
      // Use Fox session remote host if HostOrd is not configured by client
      BString sessionId = (BString)cx.getFacets().get("foxSessionId");
      if (sessionId != null)
      {
        FoxSession session = Fox.getSession(sessionId.getString());
        // Fox.getSession is used without a null check, so the session id must still belong to a
        // live session when this runs.
        info.setHostOrd(BOrd.make("ip:" + session.getRemoteHost()));
      }
    }
    // Submit returns the new job's slot path; prefixing "station:|" turns it into an absolute ord
    // that the subordinate can poll over Fox.
    return BOrd.make("station:|" + new BSupervisorJoinJob(this, info).submit(cx));
  }

  /**
   * Ack an alarm.
   *
   * @param ackRequest A valid request to ack an alarm.
   * @return always {@code BBoolean.TRUE}
   */
  public BBoolean doAckAlarm(BAlarmRecord ackRequest)
  {
    // Acknowledgement is accepted and nothing else is done; every request gets TRUE.
    return BBoolean.TRUE;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////// 
  
  private static final BIcon icon = BIcon.std("sync.png");
}
