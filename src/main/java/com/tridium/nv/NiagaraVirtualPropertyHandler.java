/*
 * Connects one proxied property of a client virtual component to a station adapter that subscribes
 * to, reads and writes it on a remote station. make builds the handler, works out its point name
 * and registers it with the adapter, and stop unregisters it. Subscription lifecycle callbacks
 * mostly go through NiagaraProxyExtSupport. Read and write results set this handler's own read and
 * write status and timestamps, then ask the virtual component to recompute its status. The state
 * lock comes from the adapter, and an action fetch requested by fetchActionsForComponent stays
 * pending until updateActions clears it.
 */
package com.tridium.nv;

import com.tridium.nv.point.BSubscriptionState;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.INiagaraProxyExt;
import com.tridium.nv.point.NiagaraProxyExtSupport;

import java.util.logging.Logger;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * NiagaraVirtualPropertyHandler keeps track of a client virtual component property
 * being handled by proxy and its associated stationAdapter.  It does this by
 * handling at what points the proxied property has been subscribed to and unsubscribed from.
 */
final class NiagaraVirtualPropertyHandler implements INiagaraProxyExt
{
////////////////////////////////////////////////////////////////
//  Public Interface
////////////////////////////////////////////////////////////////
  private NiagaraVirtualPropertyHandler() {}

  /**
   * Create a new property handler.
   * @param stationAdapter - The NiagaraVirtualStationAdapter that is handling
   * the subscription, invocation, etc.
   * @param virtualComp - The current client virtual component being subscribed.
   * @param prop - The property in the component that is being proxied.
   */
  public static NiagaraVirtualPropertyHandler make(
                               INiagaraVirtualStationAdapter stationAdapter,
                               BNiagaraVirtualComponent virtualComp,
                               Property prop)
                               throws Exception
  {
    NiagaraVirtualPropertyHandler handler = new NiagaraVirtualPropertyHandler();
    handler.stationAdapter = stationAdapter;
    handler.virtualComp = virtualComp;
    handler.prop = prop;
    // The point name is the slot facet "nVirtualSN" when it is present, and otherwise the property
    // name; getPointId builds the slot ord from this name.
    handler.name = virtualComp.getSlotFacets(prop).gets("nVirtualSN", prop.getName());
    // Registration is the last step, so the adapter only ever receives a handler whose fields are
    // all set; stop undoes it.
    handler.stationAdapter.registerProxyExt(handler);

    return handler;
  }

////////////////////////////////////////////////////////////////
//  INiagaraProxyExt interface
////////////////////////////////////////////////////////////////
  public void subscribed()                                     { NiagaraProxyExtSupport.subscribed(this); }
  public void unsubscribed()                                   { NiagaraProxyExtSupport.unsubscribed(this); }
  public void stop()                                           { stationAdapter.unregisterProxyExt(this); }
  public void close()                                          { NiagaraProxyExtSupport.close(this); }
  public String getPointId()                                   { return virtualComp.getNiagaraVirtualCompInfo().formSlotOrd(name).toString(); }
  public boolean isDisabled()                                  { return false; }
  public int getMessageId()                                    { return messageId; }
  public String getPointType()
  {
    //status strings are registered with type "s", everything else with "v".
    return prop.getType().equals(BStatusString.TYPE) ? "s" : "v";
  }
  public boolean isActionFetchRequired() { return fetchActions; }
  public void updateActions(BVirtualAction[] actions)
  {
    // The flag is cleared before the actions are applied, so isActionFetchRequired reports false
    // from then on until fetchActionsForComponent sets it again.
    fetchActions = false;
    virtualComp.updateActions(actions);
  }
  public Object getStateLock()                                 { return stationAdapter.getStateLock(); }
  public String getStationName()                               { return stationAdapter.getStationName(); }
  public BSubscriptionState getSubscriptionState()             { return subscriptionState; }
  public void setSubscriptionState(BSubscriptionState ss)      { subscriptionState = ss; }
  public boolean isPointSubscribed()                           { return virtualComp.isSubscribed(); }
  public void setProxySubscriptionStatus(String s)             { subscriptionStatus = s; }
  public final String getSubscriptionError()                   { return subscriptionError; }
  /**
   * This route goes through NiagaraProxyExtSupport, whereas commitSubscriptionError stores the
   * text directly in the field.
   */
  public void setSubscriptionError(String err)                 { NiagaraProxyExtSupport.setSubscriptionError(this, err); }
  public void commitSubscriptionError(String err)              { subscriptionError = err; }
  public void sendingSubscribe()                               { NiagaraProxyExtSupport.sendingSubscribe(this); }
  public void sentSubscribe()                                  { NiagaraProxyExtSupport.sentSubscribe(this); }
  public void sendingUnsubscribe()                             { NiagaraProxyExtSupport.sendingUnsubscribe(this); }
  public void sentUnsubscribe()                                { NiagaraProxyExtSupport.sentUnsubscribe(this); }
  public void pendingSubscribe()
  {
    NiagaraProxyExtSupport.pendingSubscribe(this);
    // Adds the stale bit to the current read status without dropping its other bits, then has the
    // component recompute its combined status.
    readStatus = BStatus.makeStale(readStatus, true);
    virtualComp.niagaraVirtualCompUpdateStatus();
  }
  public void readFail(String cause)
  {
    // Only the read side becomes fault; writeStatus and readTicks keep their previous values.
    readStatus = BStatus.fault;
    virtualComp.getNiagaraVirtualCompInfo().setLastFailureCause(cause);
    virtualComp.niagaraVirtualCompUpdateStatus();
  }
  public void readValueOk(BValue newValue)
  {
    // The component's own info property is handed to readOkMappedVirtualInfo instead of being set
    // like an ordinary slot.
    if (prop == BNiagaraVirtualComponent.niagaraVirtualCompInfo)
    {
      virtualComp.readOkMappedVirtualInfo((BNiagaraVirtualComponentInfo)newValue);
    }
    else if (prop.getType().is(BINiagaraVirtualPropertySubstitute.TYPE)) //the substitute applies the read value itself.
    {
      BINiagaraVirtualPropertySubstitute sub = (BINiagaraVirtualPropertySubstitute) virtualComp.get(prop);
      sub.nvRead(virtualComp, newValue, readUpdateContext);
    }
    else
    {
      // The shared readUpdateContext goes along with the set, so the change is tagged with the
      // same context object as every other read-driven update.
      virtualComp.set(prop, newValue, readUpdateContext);
    }
    // The status becomes ok only after the value has been applied; if the set throws, readStatus
    // and readTicks stay as they were.
    readStatus = BStatus.ok;
    virtualComp.niagaraVirtualCompUpdateStatus();
    // Records when the last successful read happened; it is read back through getLastReadTicks.
    readTicks = Clock.ticks();
  }
  public void writeFail(String cause)
  {
    writeStatus = BStatus.fault;
    virtualComp.getNiagaraVirtualCompInfo().setLastFailureCause(cause);
    virtualComp.niagaraVirtualCompUpdateStatus();
  }

  public void writeOk()
  {
    writeStatus = BStatus.ok;
    virtualComp.niagaraVirtualCompUpdateStatus();
    // Records when the last successful write happened; getLastWriteTicks reads it back, and it
    // stays 0 until the first writeOk.
    writeTicks = Clock.ticks();
  }
  public Logger getLog()                   { return virtualComp.getLog(); }


////////////////////////////////////////////////////////////////
//  Package accessors
////////////////////////////////////////////////////////////////
  Property getProperty()                  { return prop; }
  String getName()                        { return name; }
  String getSubscriptionStatus()          { return subscriptionStatus; }
  BStatus getReadStatus()                 { return readStatus; }
  BStatus getWriteStatus()                { return writeStatus; }
  /**
   * Combines the bits of both statuses, so either side's condition shows through. For example,
   * read stale with write ok gives stale, and read ok with write fault gives fault.
   */
  BStatus getOverallStatus()              { return BStatus.make(readStatus.getBits() | writeStatus.getBits());  }
  long getLastReadTicks()                 { return readTicks; }
  long getLastWriteTicks()                { return writeTicks; }
  void fetchActionsForComponent()         { fetchActions = true; }

// Tagging support, delegated to the virtual gateway and component.
  public final String tagsToFetch() { return virtualComp.getNiagaraVirtualGateway().tagsToFetch(); }
  public final boolean persistFetchedTags() { return virtualComp.getNiagaraVirtualGateway().persistFetchedTags(); }
  public final BComponent getProxyComponentToTag() { return virtualComp; }
  public String getComponentId() { return virtualComp.getNiagaraVirtualCompInfo().getSlotOrd().toString(); }

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////
  private Property prop;
  private String name;
  /**
   * Starts stale, so the property shows as not yet read until the first readValueOk.
   */
  private BStatus readStatus    = BStatus.stale;
  private BStatus writeStatus   = BStatus.ok;
  /**
   * Assigned once, when the handler is constructed, from NiagaraProxyExtSupport's id source.
   */
  private final int messageId   = NiagaraProxyExtSupport.newMessageId();
  /**
   * These fields are volatile, while the read and write statuses and the timestamps are plain
   * fields.
   */
  private volatile BSubscriptionState subscriptionState = BSubscriptionState.unsubscribed;
  private volatile String subscriptionError;
  private volatile boolean fetchActions;
  /**
   * Set only through setProxySubscriptionStatus and read back through getSubscriptionStatus.
   */
  private String subscriptionStatus = "";
  private INiagaraVirtualStationAdapter stationAdapter;
  private BNiagaraVirtualComponent virtualComp;
  /**
   * A value of 0 means no successful read has happened yet; writeTicks follows the same rule for
   * writes.
   */
  private long readTicks = 0;
  private long writeTicks = 0;

  /**
   * Every handler passes this one static context instance on its read-driven sets.
   */
  final static Context readUpdateContext = new BasicContext();
}
