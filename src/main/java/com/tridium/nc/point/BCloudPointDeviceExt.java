/*
 * Point-level side of a cloud-connected device. It holds the settings for batch value uploads and
 * runs three fixed-rate upload tasks on a small scheduled thread pool. It also answers cloud read
 * and write commands for its points and keeps a capped set of change-of-value (COV) points.
 * started() builds the executor, and the fast, normal and slow tasks are scheduled once the
 * station reaches steady state; stopped() cancels them and shuts the pool down. Incoming commands
 * reach four callback objects, which pass decoding and replies to handlers made by the device's
 * factory. COV activation links a source point's out slot into its proxy extension and schedules
 * its own timed deactivation; one lock serialises both actions.
 */
package com.tridium.nc.point;

import com.tridium.json.JSONArray;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.BNiagaraCloudNetwork;
import com.tridium.nc.CloudMessageCallback;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.devices.CloudDecodeMsg;
import com.tridium.nc.devices.CloudEncodeMsg;
import com.tridium.nc.devices.CloudMessage;
import com.tridium.nc.devices.CloudPointData;
import com.tridium.nc.devices.CloudReadHandler;
import com.tridium.nc.devices.CloudWriteHandler;
import com.tridium.nc.devices.sentience.SentienceRegisterCmdRequestV1;
import com.tridium.nc.devices.sentience.points.CloudMultiPointData;
import com.tridium.ndriver.discover.BINDiscoveryObject;
import com.tridium.ndriver.discover.BNDiscoveryPreferences;
import com.tridium.ndriver.point.BNPointDeviceExt;
import com.tridium.nre.util.NamedThreadFactory;
import com.tridium.util.CompUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BIStatusValue;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BCloudPointDeviceExt represents the functionality of BNDevice in the
 * context of a device and the points that live under it.
 */
@NiagaraType
@NiagaraProperties({
  //available to discovery
  @NiagaraProperty(name = "discoveryPreferences",
                   type = "BCloudPointDiscoveryPreferences",
                   defaultValue = "new BCloudPointDiscoveryPreferences()",
                   flags = 4),
  //parameters
  @NiagaraProperty(
    name = "batchUpdateEnabled",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "batchSize",
    type = "int",
    defaultValue = "500",
    facets = {
      @Facet(name = "BFacets.MIN", value = "BInteger.make(100)"),
      @Facet(name = "BFacets.MAX", value = "BInteger.make(10000)")
    }
  ),
  @NiagaraProperty(
    name = "priorityUpdateInterval",
    type = "baja:RelTime",
    defaultValue = "BRelTime.makeSeconds(30)",
    facets = @Facet(name = "BFacets.MIN", value = "BRelTime.makeSeconds(5)")
  ),
  @NiagaraProperty(
    name = "standardUpdateInterval",
    type = "baja:RelTime",
    defaultValue = "BRelTime.makeMinutes(5)",
    facets = @Facet(name = "BFacets.MIN", value = "BRelTime.makeSeconds(60)")
  ),
  @NiagaraProperty(
    name = "backgroundUpdateInterval",
    type = "baja:RelTime",
    defaultValue = "BRelTime.makeMinutes(15)",
    facets = @Facet(name = "BFacets.MIN", value = "BRelTime.makeMinutes(5)")
  ),
  @NiagaraProperty(
    name = "maxCovPoints",
    type = "int",
    defaultValue = "MAX_COV_POINTS"
  ),
  @NiagaraProperty(
  name = "useHandleForPointId",
  type = "boolean",
  defaultValue = "true"
  )
})
@NiagaraActions({
  @NiagaraAction(
    name = "learnPoints",
    parameterType = "BCloudLearnConfig",
    defaultValue = "new BCloudLearnConfig()",
    returnType = "BOrd",
    flags = 4
  ),
  @NiagaraAction(
    name = "setCovActive",
    parameterType = "BSetCovParameter",
    defaultValue = "BSetCovParameter.make(\"\")",
    returnType = "BBoolean",
    flags = 4
  ),
  @NiagaraAction(
    name = "setCovInactive",
    parameterType = "BSetCovParameter",
    defaultValue = "BSetCovParameter.make(\"\")",
    returnType = "BBoolean",
    flags = 4
  )
})
public class BCloudPointDeviceExt extends BNPointDeviceExt
{
  // Default for the maxCovPoints property, which doSetCovActive uses as the upper bound on how
  // many proxy extensions may be in COV mode at the same time.
  private static final int MAX_COV_POINTS = 20;

  private static final Lexicon LEX = Lexicon.make("nCloudDriver");

////////////////////////////////////////////////////////////////
// Property "discoveryPreferences"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code discoveryPreferences} property.
 * @see #getDiscoveryPreferences
 * @see #setDiscoveryPreferences
 */
public static final Property discoveryPreferences = newProperty(4, new BCloudPointDiscoveryPreferences(),null);

/**
 * Get the {@code discoveryPreferences} property.
 * @see #discoveryPreferences
 */
@Override
public BCloudPointDiscoveryPreferences getDiscoveryPreferences() { return (BCloudPointDiscoveryPreferences)get(discoveryPreferences); }

/**
 * Set the {@code discoveryPreferences} property.
 * @see #discoveryPreferences
 */
public void setDiscoveryPreferences(BCloudPointDiscoveryPreferences v) { set(discoveryPreferences, v,null); }

////////////////////////////////////////////////////////////////
// Property "batchUpdateEnabled"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code batchUpdateEnabled} property.
 * @see #getBatchUpdateEnabled
 * @see #setBatchUpdateEnabled
 */
public static final Property batchUpdateEnabled = newProperty(0, true,null);

/**
 * Get the {@code batchUpdateEnabled} property.
 * @see #batchUpdateEnabled
 */
public boolean getBatchUpdateEnabled() { return getBoolean(batchUpdateEnabled); }

/**
 * Set the {@code batchUpdateEnabled} property.
 * @see #batchUpdateEnabled
 */
public void setBatchUpdateEnabled(boolean v) { setBoolean(batchUpdateEnabled, v,null); }

////////////////////////////////////////////////////////////////
// Property "batchSize"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code batchSize} property.
 * @see #getBatchSize
 * @see #setBatchSize
 */
public static final Property batchSize = newProperty(0, 500,
  BFacets.make(
      BFacets.make("min", BInteger.make(100)),
      BFacets.make("max", BInteger.make(10000))
    )
  );

/**
 * Get the {@code batchSize} property.
 * @see #batchSize
 */
public int getBatchSize() { return getInt(batchSize); }

/**
 * Set the {@code batchSize} property.
 * @see #batchSize
 */
public void setBatchSize(int v) { setInt(batchSize, v,null); }

////////////////////////////////////////////////////////////////
// Property "priorityUpdateInterval"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code priorityUpdateInterval} property.
 * @see #getPriorityUpdateInterval
 * @see #setPriorityUpdateInterval
 */
public static final Property priorityUpdateInterval = newProperty(0, BRelTime.makeSeconds(30),
  BFacets.make("min", BRelTime.makeSeconds(5))
);

/**
 * Get the {@code priorityUpdateInterval} property.
 * @see #priorityUpdateInterval
 */
public BRelTime getPriorityUpdateInterval() { return (BRelTime)get(priorityUpdateInterval); }

/**
 * Set the {@code priorityUpdateInterval} property.
 * @see #priorityUpdateInterval
 */
public void setPriorityUpdateInterval(BRelTime v) { set(priorityUpdateInterval, v,null); }

////////////////////////////////////////////////////////////////
// Property "standardUpdateInterval"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code standardUpdateInterval} property.
 * @see #getStandardUpdateInterval
 * @see #setStandardUpdateInterval
 */
public static final Property standardUpdateInterval = newProperty(0, BRelTime.makeMinutes(5),
  BFacets.make("min", BRelTime.makeSeconds(60))
);

/**
 * Get the {@code standardUpdateInterval} property.
 * @see #standardUpdateInterval
 */
public BRelTime getStandardUpdateInterval() { return (BRelTime)get(standardUpdateInterval); }

/**
 * Set the {@code standardUpdateInterval} property.
 * @see #standardUpdateInterval
 */
public void setStandardUpdateInterval(BRelTime v) { set(standardUpdateInterval, v,null); }

////////////////////////////////////////////////////////////////
// Property "backgroundUpdateInterval"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code backgroundUpdateInterval} property.
 * @see #getBackgroundUpdateInterval
 * @see #setBackgroundUpdateInterval
 */
public static final Property backgroundUpdateInterval = newProperty(0,
                                                                    BRelTime.makeMinutes(15),
                                                                    BFacets.make("min", BRelTime.makeMinutes(5))
);

/**
 * Get the {@code backgroundUpdateInterval} property.
 * @see #backgroundUpdateInterval
 */
public BRelTime getBackgroundUpdateInterval() { return (BRelTime)get(backgroundUpdateInterval); }

/**
 * Set the {@code backgroundUpdateInterval} property.
 * @see #backgroundUpdateInterval
 */
public void setBackgroundUpdateInterval(BRelTime v) { set(backgroundUpdateInterval, v,null); }

////////////////////////////////////////////////////////////////
// Property "maxCovPoints"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code maxCovPoints} property.
 * @see #getMaxCovPoints
 * @see #setMaxCovPoints
 */
public static final Property maxCovPoints = newProperty(0, MAX_COV_POINTS,null);

/**
 * Get the {@code maxCovPoints} property.
 * @see #maxCovPoints
 */
public int getMaxCovPoints() { return getInt(maxCovPoints); }

/**
 * Set the {@code maxCovPoints} property.
 * @see #maxCovPoints
 */
public void setMaxCovPoints(int v) { setInt(maxCovPoints, v,null); }

////////////////////////////////////////////////////////////////
// Property "useHandleForPointId"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code useHandleForPointId} property.
 * @see #getUseHandleForPointId
 * @see #setUseHandleForPointId
 */
public static final Property useHandleForPointId = newProperty(0, true, null);

/**
 * Get the {@code useHandleForPointId} property.
 * @see #useHandleForPointId
 */
public boolean getUseHandleForPointId() { return getBoolean(useHandleForPointId); }

/**
 * Set the {@code useHandleForPointId} property.
 * @see #useHandleForPointId
 */
public void setUseHandleForPointId(boolean v) { setBoolean(useHandleForPointId, v,null); }

////////////////////////////////////////////////////////////////
// Action "learnPoints"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code learnPoints} action.
 * @see #learnPoints(BCloudLearnConfig parameter)
 */
public static final Action learnPoints = newAction(4, new BCloudLearnConfig(),null);

/**
 * Invoke the {@code learnPoints} action.
 * @see #learnPoints
 */
public BOrd learnPoints(BCloudLearnConfig parameter) { return (BOrd)invoke(learnPoints, parameter,null); }

////////////////////////////////////////////////////////////////
// Action "setCovActive"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code setCovActive} action.
 * @see #setCovActive(BSetCovParameter parameter)
 */
public static final Action setCovActive = newAction(4, BSetCovParameter.make(""),null);

/**
 * Invoke the {@code setCovActive} action.
 * @see #setCovActive
 */
public BBoolean setCovActive(BSetCovParameter parameter) { return (BBoolean)invoke(setCovActive, parameter,null); }

////////////////////////////////////////////////////////////////
// Action "setCovInactive"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code setCovInactive} action.
 * @see #setCovInactive(BSetCovParameter parameter)
 */
public static final Action setCovInactive = newAction(4, BSetCovParameter.make(""),null);

/**
 * Invoke the {@code setCovInactive} action.
 * @see #setCovInactive
 */
public BBoolean setCovInactive(BSetCovParameter parameter) { return (BBoolean)invoke(setCovInactive, parameter,null); }

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudPointDeviceExt.class);

//endregion Type


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BCloudPointDiscoveryLeaf[] EMPTY_DISCOVERY_POINTS = new BCloudPointDiscoveryLeaf[0];

  // Used as both the core and the maximum thread count of every PointExecutor, so the three batch
  // tasks scheduled by startUpdateThreads can each run on their own thread.
  private static final int EXECUTOR_POOL_SIZE = 3;

  // Built in started() and shut down in stopped(). Each batch-update future below is scheduled on
  // it, and changed() schedules replacement tasks on it when an interval changes.
  private ScheduledExecutorService updater;
  // Handles for the fast, normal and slow batch tasks. They are null until startUpdateThreads
  // runs. stopped() cancels them and sets them back to null, so the next start schedules fresh
  // tasks.
  private ScheduledFuture updateFuturePriority;
  private ScheduledFuture updateFutureStandard;
  private ScheduledFuture updateFutureBackground;

  // Reverse lookup from a source control point to the cloud proxy extension registered for it
  // through registerPoint. It is a plain HashMap that does no locking of its own.
  private final Map<BControlPoint, BCloudProxyExt> proxyExtBySourcePointMap = new HashMap<>();

  // One callback per command kind, created with the extension and returned by the getters further
  // down. Each inner class reaches the device and network through this outer instance, so the
  // extension must sit under a cloud device and network when a message arrives.
  private final CloudPointRead readCallback = new CloudPointRead();
  private final CloudMultiPointRead multiReadCallback = new CloudMultiPointRead();
  private final CloudPointWrite writeCallback = new CloudPointWrite();
  private final CloudMultiPointWrite multiWriteCallback = new CloudMultiPointWrite();


  // Proxy extensions currently in COV mode. started() replaces it with a new set and
  // descendantsStopped() sets it to null. doSetCovActive, doSetCovInactive and spy read and change
  // it only while holding covLock.
  private Set<BCloudProxyExt> covPoints = new HashSet<>();
  // Pending timed deactivations, keyed by the point id string from BSetCovParameter.
  // doSetCovInactive uses this map to cancel a ticket when a point leaves COV mode before its time
  // runs out.
  private final Map<String, Clock.Ticket> covCancelTickets = new HashMap<>();
  // Declared static, so every instance of this extension in the station shares this one lock. It
  // guards covPoints and covCancelTickets.
  private static final ReentrantLock covLock = new ReentrantLock();

//region Component Lifecycle
  @Override
  public void started() throws Exception {
    // The superclass starts first. After that, the COV set and the executor are rebuilt, because
    // stopped() and descendantsStopped() discarded both.
    super.started();

    // The argument is only the HashSet's initial capacity, not a limit; doSetCovActive enforces
    // the cap against the current property value.
    covPoints = new HashSet<>(getMaxCovPoints());

    // Start batch updater threads
    updater = new PointExecutor("nCD[" + getDevice().getName() + "].batchPtUpdate", 2, TimeUnit.MINUTES);

    // The executor built above names its threads after the device and has a keep-alive of two
    // minutes. If the station has already reached steady state, the batch tasks are scheduled at
    // once. Otherwise startUpdateThreads waits for the atSteadyState() callback below.
    if (Sys.atSteadyState()) startUpdateThreads();
  }

  @Override
  public void stopped() throws Exception {
    // Each future is cancelled with interruption, so an upload in progress is interrupted. The
    // handles are then cleared before the pool goes down, so later code starts from null handles.
    super.stopped();

    // Stop batch updater threads
    if (updateFuturePriority != null) {
      updateFuturePriority.cancel(true);
      updateFuturePriority = null;
    }
    if (updateFutureStandard != null) {
      updateFutureStandard.cancel(true);
      updateFutureStandard = null;
    }
    if (updateFutureBackground != null) {
      updateFutureBackground.cancel(true);
      updateFutureBackground = null;
    }
    // shutdownNow also discards queued runs. A terminated executor cannot be reused, which is why
    // started() always builds a new one.
    updater.shutdownNow();
  }

  @Override
  public void descendantsStopped() throws Exception {
    super.descendantsStopped();
    // Dropping the set means COV membership does not carry over a restart; started() supplies an
    // empty set.
    covPoints = null;
  }

  @Override
  public void descendantsStarted() throws Exception
  {
    super.descendantsStarted();

    // Log the fault cause of the first proxy point found in fatal fault
    BControlPoint[] points = getPoints();
    // Logs the fault cause of only the first point whose proxy is in fatal fault, then stops
    // scanning. The cast means every point under this extension is expected to carry a
    // BCloudProxyExt.
    for(BControlPoint point : points)
    {
      BCloudProxyExt proxyExt = (BCloudProxyExt)point.getProxyExt();
      if(proxyExt.isFatalFault())
      {
        log.warning(proxyExt.getFaultCause());
        break;
      }
    }
  }

  @Override
  public void atSteadyState() throws Exception {
    super.atSteadyState();
    // Schedules the batch tasks when the station reaches steady state. started() covers the case
    // where the station was already at steady state when this extension started.
    startUpdateThreads();
  }

  @Override
  public AgentList getAgents(Context cx) {
    // Remove the NPointManager agent
    AgentList agents = super.getAgents(cx);
    // Removes the ndriver:NPointManager agent and keeps every other agent that the superclass
    // lists for this context.
    agents.remove("ndriver:NPointManager");
    return agents;
  }

  private void startUpdateThreads() {
    // Nothing is scheduled while batch updates are disabled; changed() calls this method again
    // when the flag is switched on. The first runs are staggered by initial delays of 0, 5 and 15
    // seconds. Each period is the matching interval property in whole seconds, so the defaults
    // give 30, 300 and 900 seconds.
    if (getBatchUpdateEnabled())
    {
      updateFuturePriority = updater.scheduleAtFixedRate(
        new BatchPointUpdater(this, BPollFrequency.fast),
        0L,
        getPriorityUpdateInterval().getSeconds(),
        TimeUnit.SECONDS);

      updateFutureStandard = updater.scheduleAtFixedRate(
        new BatchPointUpdater(this, BPollFrequency.normal),
        5L,
        getStandardUpdateInterval().getSeconds(),
        TimeUnit.SECONDS);

      updateFutureBackground = updater.scheduleAtFixedRate(
        new BatchPointUpdater(this, BPollFrequency.slow),
        15L,
        getBackgroundUpdateInterval().getSeconds(),
        TimeUnit.SECONDS);
    }
  }
//endregion Component Lifecycle

//region nDriver

  @Override
  public void changed(Property p, Context cx) {
    super.changed(p, cx);

    // Changes made while the component is not running are ignored here. started() and
    // atSteadyState() read the current property values when they schedule the tasks.
    if (!this.isRunning()) return;

    if (p.equals(batchUpdateEnabled)) {
      if (getBatchUpdateEnabled()) {
        startUpdateThreads();
      } else {
        // Cancelling with false lets a run in progress finish, unlike in stopped(). The old
        // handles are kept, and startUpdateThreads overwrites them when the flag is switched back
        // on.
        if (updateFuturePriority != null) updateFuturePriority.cancel(false);
        if (updateFutureStandard != null) updateFutureStandard.cancel(false);
        if (updateFutureBackground != null) updateFutureBackground.cancel(false);
      }
    } else if (p.equals(batchSize)) {
      // Clamps zero or negative sizes to 1. The setter fires changed() again, and that second call
      // does nothing because 1 is positive.
      if (getBatchSize() <= 0)
        setBatchSize(1);
    } else if (p.equals(priorityUpdateInterval)) {
      // A new interval takes effect only by cancelling the fixed-rate task and scheduling a
      // replacement. The new fast task runs immediately, with a delay of 0, and then repeats at
      // the new period. For example, setting 10 seconds gives runs at 0, 10, 20 and so on.
      if (getBatchUpdateEnabled()) {
        updateFuturePriority.cancel(false);
        updateFuturePriority = updater.scheduleAtFixedRate(
          new BatchPointUpdater(this, BPollFrequency.fast),
          0L,
          getPriorityUpdateInterval().getSeconds(),
          TimeUnit.SECONDS);
      }
    } else if (p.equals(standardUpdateInterval)) {
      // Same replacement for the normal task. It runs first after 5 seconds and then at the new
      // standard interval.
      if (getBatchUpdateEnabled()) {
        updateFutureStandard.cancel(false);
        updateFutureStandard = updater.scheduleAtFixedRate(
          new BatchPointUpdater(this, BPollFrequency.normal),
          5L,
          getStandardUpdateInterval().getSeconds(),
          TimeUnit.SECONDS);
      }
    } else if (p.equals(backgroundUpdateInterval)) {
      // Same replacement for the slow task. It runs first after 15 seconds and then at the new
      // background interval.
      if (getBatchUpdateEnabled()) {
        updateFutureBackground.cancel(false);
        updateFutureBackground = updater.scheduleAtFixedRate(
          new BatchPointUpdater(this, BPollFrequency.slow),
          15L,
          getBackgroundUpdateInterval().getSeconds(),
          TimeUnit.SECONDS);
      }
    } else if (p.equals(useHandleForPointId)) {
      // Update point ids based on currently defined preference
      BControlPoint[] points = getPoints();
      // Rebuilds the point id of every point under this extension so that existing points follow
      // the new preference at once. makePointId derives each id from the point's cloud proxy.
      for (BControlPoint point : points) {
        CloudUtilities.cloudProxy(point).setPointId(
          CloudUtilities.makePointId(CloudUtilities.cloudProxy(point)));
      }
    }
  }


  @Override
  public void renamed(Property p, String oldName, Context cx) {
    // Only control points whose proxy is a BCloudProxyExt are handled. After the rename, their
    // point id is rebuilt by makePointId. Any other renamed slot is left alone.
    BValue pt = get(p);

    if (pt.getType().is(BControlPoint.TYPE)) {
      BValue px = ((BControlPoint)pt).getProxyExt();

      if (px instanceof BCloudProxyExt) {
        ((BCloudProxyExt)px).setPointId(CloudUtilities.makePointId(((BCloudProxyExt)px)));
      }
    }
  }

  /**
   * Called for point learn
   */
  public BOrd doLearnPoints(BCloudLearnConfig parameter, Context cx) {
    // Runs the learn as a job and returns the job's ord right away; the job does the actual work.
    BCloudPointLearnJob job = new BCloudPointLearnJob(this, parameter);
    return job.submit(null);
  }


  // These three type hooks tell the driver framework which device, point folder and proxy
  // extension types belong to this extension.
  @Override
  public Type getDeviceType()
  {
    return BCloudDevice.TYPE;
  }

  @Override
  public Type getPointFolderType()
  {
    return BCloudPointFolder.TYPE;
  }

  @Override
  public Type getProxyExtType()
  {
    return BCloudProxyExt.TYPE;
  }

  @Override
  public BOrd doSubmitDiscoveryJob(BNDiscoveryPreferences prefs)
  {
    // Stores one copy of the preferences on this extension and gives the job a separate copy.
    // Later edits to either one, or to the caller's object, do not affect the others.
    setDiscoveryPreferences((BNDiscoveryPreferences) prefs.newCopy());
    BCloudPointDiscoveryJob job = new BCloudPointDiscoveryJob(this);
    job.setDiscoveryPreferences((BNDiscoveryPreferences)prefs.newCopy());
    return job.submit(null);
  }

  @Override
  public BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs) throws Exception
  {
    // Keeps a copy of the preferences. It then resolves their point query against this extension
    // to get a table of control points, which is read through a cursor.
    BCloudPointDiscoveryPreferences cprefs = (BCloudPointDiscoveryPreferences)prefs.newCopy();
    setDiscoveryPreferences(cprefs);

    BITable result = (BITable) cprefs.getPointQuery().resolve(this).get();
    TableCursor<BControlPoint> cursor = result.cursor();
    String thisSlotPath = getSlotPath().toString();

    ArrayList<BCloudPointDiscoveryLeaf> points = new ArrayList<>();

    while(cursor.next()) {
      BControlPoint point = cursor.get();
      String slotPath = point.getSlotPath().toString();
      // Skips any point whose slot path begins with this extension's own path, so points already
      // under it are not offered again. For example, with this extension at
      // /Drivers/Net/Dev/points, a point at /Drivers/Net/Dev/points/Temp is skipped.
      if(slotPath.startsWith(thisSlotPath)) continue;

      points.add(BCloudPointDiscoveryLeaf.make(point));
    }

    // Passing the shared zero-length array lets toArray allocate an array of the right size. When
    // nothing matched, toArray returns that shared empty array itself.
    return points.toArray(EMPTY_DISCOVERY_POINTS);
  }

//endregion nDriver

//region Cloud Messaging

  public CloudMessageCallback getReadCallback()
  {
    return readCallback;
  }

  // Single-point read command. onMessage gets a read handler from the device factory to decode the
  // request and answer it. enabled() gates the command on the network's point-read permission.
  // getResponse and getResponseParams build a reply that carries only a status message.
  private class CloudPointRead implements CloudMessageCallback
  {
    @Override
    public void onMessage(String messageId, CloudMessage decodedMessage, Context cx)
    {
      CloudReadHandler readHandler = getCloudDevice().getFactory().createReadHandler();
      readHandler.handleResponse((CloudDecodeMsg)decodedMessage, messageId, cx);
    }

    @Override
    public boolean enabled()
    {
      return getNiagaraCloudNetwork().getPointReadAllowed();
    }

    @Override
    public CloudEncodeMsg getResponse()
    {
      BCloudDevice device = (BCloudDevice)getDevice();
      return device.getFactory().createPointReadResponseMsg();
    }

    @Override
    public Map<String, Object> getResponseParams(String messageId, CloudDecodeMsg decodedMessage, int code, String message)
    {
      BCloudDevice device = (BCloudDevice)getDevice();
      // Only the message text goes into the reply, under the device's STATUS key; the message id,
      // decoded request and code are not used.
      Map<String, Object> rv = new HashMap<>();
      //Put Failure
      rv.put(device.getConstant("STATUS"), message);

      return rv;
    }
  }

  public CloudMessageCallback getMultiReadCallback()
  {
    return multiReadCallback;
  }

  // Multi-point read command. It has the same shape as the single read, but the handler's
  // multi-response path answers it, and the reply lists one entry for each requested point.
  private class CloudMultiPointRead implements CloudMessageCallback
  {
    @Override
    public void onMessage(String messageId, CloudMessage decodedMessage, Context cx)
    {
      CloudReadHandler readHandler = getCloudDevice().getFactory().createReadHandler();
      readHandler.handleMultiResponse((CloudDecodeMsg)decodedMessage, messageId, cx);
    }

    @Override
    public boolean enabled()
    {
      return getNiagaraCloudNetwork().getPointReadAllowed();
    }

    @Override
    public CloudEncodeMsg getResponse()
    {
      BCloudDevice device = (BCloudDevice)getDevice();
      return device.getFactory().createMultiPointReadResponseMsg();
    }

    @Override
    public Map<String, Object> getResponseParams(String messageId, CloudDecodeMsg decodedMessage, int code, String message)
    {
      BCloudDevice device = (BCloudDevice)getDevice();
      Map<String, Object> rv = new HashMap<>();
      List<CloudPointData> cloudPointDataList = new ArrayList<>();
      //Put Failure
      rv.put(device.getConstant("POINTVALUES"), cloudPointDataList);

      // Echoes each id in the request's POINTIDS array with the same message and a null value. For
      // example, ids [a, b] with message "x" add entries built from (a, "x", null) and (b, "x",
      // null) under POINTVALUES.
      JSONArray points = (JSONArray)decodedMessage.getData(device.getConstant("POINTIDS"));

      for(int lcv = 0; lcv < points.length(); lcv++)
      {
        cloudPointDataList.add(new CloudMultiPointData(points.getString(lcv), message, null));
      }

      return rv;
    }
  }

  public CloudMessageCallback getWriteCallback()
  {
    return writeCallback;
  }

  // Single-point write command. The write handler both applies the value and sends the answer.
  // enabled() follows the network's point-write permission rather than its read permission.
  private class CloudPointWrite implements CloudMessageCallback
  {
    @Override
    public void onMessage(String messageId, CloudMessage decodedMessage, Context cx)
    {
      CloudWriteHandler writeHandler = getCloudDevice().getFactory().createWriteHandler();
      writeHandler.handleWriteAndReponse((CloudDecodeMsg)decodedMessage, messageId, cx);
    }

    @Override
    public boolean enabled()
    {
      return getNiagaraCloudNetwork().getPointWriteAllowed();
    }

    @Override
    public CloudEncodeMsg getResponse()
    {
      BCloudDevice device = (BCloudDevice)getDevice();
      return device.getFactory().createPointWriteResponseMsg();
    }

    @Override
    public Map<String, Object> getResponseParams(String messageId, CloudDecodeMsg decodedMessage, int code, String message)
    {
      BCloudDevice device = (BCloudDevice)getDevice();
      // The reply carries only the message, under the device's RESULT key.
      Map<String, Object> rv = new HashMap<>();
      //Put Failure
      rv.put(device.getConstant("RESULT"), message);

      return rv;
    }
  }

  public CloudMessageCallback getMultiWriteCallback()
  {
    return multiWriteCallback;
  }

  // Multi-point write command, gated on the same write permission as the single write. Its reply
  // has one entry per point in the request.
  private class CloudMultiPointWrite implements CloudMessageCallback
  {
    @Override
    public void onMessage(String messageId, CloudMessage decodedMessage, Context cx)
    {
      CloudWriteHandler writeHandler = getCloudDevice().getFactory().createWriteHandler();
      writeHandler.handleMultiWriteAndReponse((CloudDecodeMsg)decodedMessage, messageId, cx);
    }

    @Override
    public boolean enabled()
    {
      return getNiagaraCloudNetwork().getPointWriteAllowed();
    }

    @Override
    public CloudEncodeMsg getResponse()
    {
      BCloudDevice device = (BCloudDevice)getDevice();
      return device.getFactory().createMultiPointWriteResponseMsg();
    }

    @Override
    public Map<String, Object> getResponseParams(String messageId, CloudDecodeMsg decodedMessage, int code, String message)
    {
      BCloudDevice device = (BCloudDevice)getDevice();
      Map<String, Object> rv = new HashMap<>();
      List<CloudPointData> cloudPointDataList = new ArrayList<>();
      //Put Failure
      rv.put(device.getConstant("POINTVALUES"), cloudPointDataList);

      // Write requests hold objects, not bare ids. Each POINTWRITES entry is a JSON object, and
      // its POINTID field supplies the id that is echoed back with the message.
      JSONArray points = (JSONArray)decodedMessage.getData(device.getConstant("POINTWRITES"));

      for(int lcv = 0; lcv < points.length(); lcv++)
      {
        cloudPointDataList.add(new CloudMultiPointData(points.getJSONObject(lcv).getString(
          device.getConstant("POINTID")), message, null));
      }

      return rv;
    }
  }

  // Asks the cloud connector to send the four point command kinds (single and multi read and
  // write) to this station. The send is asynchronous. Its outcome is only logged, so callers get
  // no result, and nothing here retries after a failure.
  public void registerForCommands()
  {
    ArrayList<SentienceRegisterCmdRequestV1.RegisterCommandTypes> list = new ArrayList<>();
    list.add(SentienceRegisterCmdRequestV1.RegisterCommandTypes.POINT_READ_REQUEST);
    list.add(SentienceRegisterCmdRequestV1.RegisterCommandTypes.POINT_WRITE_REQUEST);
    list.add(SentienceRegisterCmdRequestV1.RegisterCommandTypes.MULTI_POINT_READ_REQUEST);
    list.add(SentienceRegisterCmdRequestV1.RegisterCommandTypes.MULTI_POINT_WRITE_REQUEST);
    CloudEncodeMsg registerCmdReq = getCloudDevice().getFactory().createRegisterCmdRequestMsg(list);

    getCloudDevice().resolveConnector()
                    .sendMessage(registerCmdReq.encode(null), registerCmdReq.getProperties(null))
                    .whenComplete((resp, err) ->
                                  {
                                    if(err != null)
                                    {
                                      log.warning("Failed to register point read/write commands");
                                    }
                                    else
                                    {
                                      log.fine("Point read/write commands registered successfully");
                                    }
                                  });
  }

//endregion Cloud Messaging

//region Lookups
  public final BNiagaraCloudNetwork getNiagaraCloudNetwork()
  {
    // These casts assume this extension sits under a BNiagaraCloudNetwork and a BCloudDevice; any
    // other parent makes them throw ClassCastException.
    return (BNiagaraCloudNetwork)getNetwork();
  }

  public final BCloudDevice getCloudDevice()
  {
    return (BCloudDevice)getDevice();
  }

  // Returns null when no proxy is registered for the given source point; the keys are the point
  // objects themselves.
  public final BCloudProxyExt getProxyExtBySource(BControlPoint sourcePoint) {
    return proxyExtBySourcePointMap.get(sourcePoint);
  }

  /**
   * Register a source Point to a proxy point extension.
   */
  void registerPoint(BControlPoint sourcePoint, BCloudProxyExt proxyExt) {
    // A later registration for the same source point replaces the earlier mapping.
    proxyExtBySourcePointMap.put(sourcePoint, proxyExt);
  }

  /**
   * Remove the mapping for a source point if it maps to the given proxy extension.
   */
  void unregisterPoint(BControlPoint sourcePoint, BCloudProxyExt proxyExt) {
    // The identity check protects a newer registration. If another proxy has since been registered
    // for the source point, unregistering the old proxy leaves the map unchanged.
    if (proxyExtBySourcePointMap.get(sourcePoint) == proxyExt)
      proxyExtBySourcePointMap.remove(sourcePoint);
  }
//endregion Lookups


//region Misc Classes
  public static class PointExecutor extends ScheduledThreadPoolExecutor {
    /**
     * Core and maximum pool size are both EXECUTOR_POOL_SIZE, and NamedThreadFactory names the
     * threads with the given prefix.
     */
    public PointExecutor(String threadPrefix, long keepAliveTime, TimeUnit keepAliveUnits) {
      super(EXECUTOR_POOL_SIZE, new NamedThreadFactory(threadPrefix));
      setMaximumPoolSize(EXECUTOR_POOL_SIZE);
      setKeepAliveTime(keepAliveTime, keepAliveUnits);
    }
  }
//endregion Misc Classes

//region Public Static
  /**
   * Writes a value from the cloud to the proxy extension of the given point.
   *
   * @return false if the value is not valid for the point type, otherwise true
   */
  public static boolean writePoint(BControlPoint pxPoint, final Object objValue, final String messageId, final Context cx) {
    // Chooses a conversion by point type, wraps the value in a status value and passes it to the
    // point's cloud proxy through writeFromCloud. For numeric points, Number values convert
    // directly and anything else is parsed from its string form. For example, "21.5" gives 21.5,
    // while "warm" throws NumberFormatException and the method returns false.
    if (pxPoint instanceof BNumericPoint) {
      try  {
        BDouble dblval;

        if (objValue instanceof Number)
          dblval = BDouble.make(((Number)objValue).doubleValue());
        else
          dblval = BDouble.make(Objects.toString(objValue));

        final BIStatusValue statusValue = BStatusValue.make(dblval);
        CloudUtilities.cloudProxy(pxPoint).writeFromCloud((BStatusValue)statusValue, cx);
      }
      catch (NumberFormatException nfe) {
        log.warning(() -> String.format("Attempted to set non-numeric value %s %s", objValue, messageId));
        return false;
      }
    }
    else if (pxPoint instanceof BBooleanPoint) {
      // Only a real Boolean is accepted. The string "true" or the numbers 0 and 1 are logged and
      // refused with false.
      if (!(objValue instanceof Boolean)) {
        log.warning(() -> String.format("Attempted to set non-boolean value %s %s", objValue, messageId));
        return false;
      }

      final Boolean value = ((Boolean)objValue);
      final BBoolean value2 = BBoolean.make(value);
      final BIStatusValue statusValue = BStatusValue.make(value2);
      CloudUtilities.cloudProxy(pxPoint).writeFromCloud((BStatusValue)statusValue, cx);
    }
    else if(pxPoint instanceof BEnumPoint) {
      try {
        // The point's range facet defines the valid ordinals and tags for both branches below.
        BEnumRange range = (BEnumRange)((BEnumPoint)pxPoint).getEnumFacets().get("range");

        BDynamicEnum bde;

        // Any Number is truncated to an int by intValue, so 2.7 becomes ordinal 2 before the range
        // check. With a range holding ordinals 0, 1 and 2, a value of 3 is refused.
        if (objValue instanceof Number) { //Ordinal
          // Any Number type is converted to an int ordinal.
          int ordinalValue = ((Number)objValue).intValue();
          if (!range.isOrdinal(ordinalValue)) {
            log.warning(() -> String.format("Attempted to set invalid ordinal %d %s", ordinalValue, messageId));
            return false;
          }
          bde = BDynamicEnum.make(ordinalValue, range);
        }
        else {  //Tag
          // A non-number is treated as a tag through its string form. An unknown tag makes
          // range.get throw InvalidEnumException, which the catch below turns into false.
          final String tagValue = Objects.toString(objValue);
          //Get throws InvalidEnumException
          bde = BDynamicEnum.make(range.get(tagValue).getOrdinal(), range);
        }

        BIStatusValue statusValue = BStatusValue.make(bde);
        CloudUtilities.cloudProxy(pxPoint).writeFromCloud((BStatusValue)statusValue, cx);
      }
      catch (InvalidEnumException e) {
        log.warning(() -> String.format("Attempted to set invalid tag %s %s",Objects.toString(objValue), messageId));
        return false;
      }
    }
    else if (pxPoint instanceof BStringPoint) {
      // String points accept any value. A null value becomes the text "null" through
      // Objects.toString.
      final String value = Objects.toString(objValue);
      final BString value2 = BString.make(value);
      final BIStatusValue statusValue = BStatusValue.make(value2);
      CloudUtilities.cloudProxy(pxPoint).writeFromCloud((BStatusValue)statusValue, cx);
    }

    // Also returned for point types not matched above; in that case nothing is written.
    return true;
  }

//endregion Public Static

  //Cov

  public BBoolean doSetCovActive(BSetCovParameter covInfo, Context cx) {
    // Only permit this to issue if calling user has admin write privilege
    if (!cx.getUser().getPermissionsFor(this).hasAdminWrite()) {
      // A refused request returns FALSE instead of throwing. This method needs a non-null context
      // with a user, unlike doSetCovInactive, which also accepts a null context.
      log.warning(() -> String.format("Attempt to set COV point %s active: access not allowed %s", covInfo.getPointId(), covInfo.getMessageId()));
      return BBoolean.FALSE;
    }

    String pointId = covInfo.getPointId();
    // The point id is resolved through CloudUtilities. An unknown id returns FALSE before the lock
    // is taken.
    BControlPoint export = CloudUtilities.getPoint(pointId);
    
    if (export == null) return BBoolean.FALSE;
    
    BCloudProxyExt proxyExt = CloudUtilities.cloudProxy(export);

    // The lock covers the membership check, the size cap, the slot and link changes and the ticket
    // map. Concurrent activations therefore cannot push covPoints past maxCovPoints.
    covLock.lock();

    try {
      // If point already active for cov return true
      if (covPoints.contains(proxyExt)) return BBoolean.TRUE;

      // A repeat activation of an active point returns TRUE above without rescheduling its ticket,
      // so the original expiry still stands. The cap counts current members: with maxCovPoints at
      // 20 and 20 active points, a 21st request is refused.
      int maxCov = getMaxCovPoints();
      if (covPoints.size() >= maxCov) {
        log.fine(() -> String.format("Attempt to add COV point %s beyond max allowed size of %s cov points %s", pointId, maxCov, covInfo.getMessageId()));
        return BBoolean.FALSE;
      }

      // Find source point, then link its out slot to the cov value slot
      BControlPoint srcPoint = proxyExt.getPoint();
      // The covToCloudValue slot is added only after this check passes, so a failed check leaves
      // no slot on the proxy ext.
      if (srcPoint == null || proxyExt.isFault()) {
        // Both fault cases return FALSE before anything is added, so covPoints and the ticket map
        // stay unchanged.
        log.fine(() -> String.format("Cannot add COV point %s; station %s %s", pointId, (srcPoint == null ? "source point not found" : "proxy point in fault"), covInfo.getMessageId()));
        return BBoolean.FALSE;
      }

      // Add slot and link for point to be used by cov processing
      CompUtil.setOrAdd(proxyExt, "covToCloudValue", proxyExt.getPointValue().newCopy(), 7, null, null);

      // Create link and add to proxy points
      BLink covLink = new BLink(srcPoint.getHandleOrd(), "out", "covToCloudValue", true);
      // The link carries each change of the source point's out slot into covToCloudValue, which
      // was seeded above with a copy of the current point value. doSetCovInactive removes both
      // slots.
      proxyExt.add("covLink", covLink, 2, Context.decoding);

      // Update access for point to know its registered for cov
      proxyExt.setIsCovActive(true);
      //Add to set of cov points
      covPoints.add(proxyExt);

      // Schedule a cancellation for this cov point
      Clock.Ticket cancelTicket =
        Clock.schedule(this,
          proxyExt.getCloudTuningPolicy().getCovModeDuration(),
                     setCovInactive,
                     covInfo);
      // After the COV duration set by the proxy's tuning policy, the setCovInactive action is
      // invoked on this component with the same parameter. The ticket is stored by point id so an
      // earlier deactivation can cancel it.
      covCancelTickets.put(pointId, cancelTicket);

      return BBoolean.TRUE;
      
    } finally {
      // Releasing the lock in finally covers every early return inside the try.
      covLock.unlock();
    }
  }

  // A null context skips the permission check. Any non-null context must belong to a user with
  // admin write on this component.
  public BBoolean doSetCovInactive(BSetCovParameter covInfo, Context cx) {
    // Permit only if cx is null or user has admin write
    if (cx != null && !cx.getUser().getPermissionsFor(this).hasAdminWrite()) {
      log.warning(() -> String.format("Attempt to set COV point %s inactive: access not allowed %s", covInfo.getPointId(), covInfo.getMessageId()));
      return BBoolean.FALSE;
    }

    String pointId = covInfo.getPointId();
    
    BControlPoint export = CloudUtilities.getPoint(pointId);
    
    // An unknown id returns here, before the try, so its pending ticket, if any, is left in the
    // map and not cancelled.
    if (export == null) return BBoolean.FALSE;
    
    BCloudProxyExt proxyExt = CloudUtilities.cloudProxy(export);

    covLock.lock();

    try {
      // If point not in cov points return
      if (!covPoints.contains(proxyExt)) return BBoolean.TRUE;

      // Remove from slot db
      if (proxyExt.get("covToCloudValue") != null) proxyExt.remove("covToCloudValue");
      // Each slot is removed only if present, so a missing slot does not stop the rest of the
      // deactivation.
      if (proxyExt.get("covLink") != null) proxyExt.remove("covLink");

      // Update access for point to know its no longer registered for cov
      proxyExt.setIsCovActive(false);

      covPoints.remove(proxyExt);

      // TRUE is returned both when the point was active and when it was not, so callers cannot
      // tell the two cases apart.
      return BBoolean.TRUE;
    } finally {
      // Runs on every path through the try, including the not-active early return. Any pending
      // expiry ticket for this id is therefore removed and cancelled before the lock is released.
      Clock.Ticket ticket = covCancelTickets.remove(pointId);

      if (ticket != null) ticket.cancel();

      covLock.unlock();
    }
  }
  
  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    // Writes the scheduling state first, then the COV tables read under covLock, then the map from
    // source points to proxies, and finally the superclass output.
    out.startProps();
    out.trTitle("CloudPointDeviceExt", 2);
    out.prop("updater", updater);
    out.prop("updateFuturePriority", updateFuturePriority);
    out.prop("updateFutureStandard", updateFutureStandard);
    out.prop("updateFutureBackground", updateFutureBackground);

    {
      out.startTable(true);
      out.trTitle("COV Points", 3);
      out.w("<tr>").th("SlotPath").th("PointId").th("OrdPath").w("</tr>\n");

      // Both COV tables are written while the lock is held, so the set and the ticket map are seen
      // in one consistent state. The endTable after the finally block closes the second table.
      covLock.lock();

      try
      {
        for(BCloudProxyExt px : covPoints)
        {
          out.tr(px.getSlotPath(), px.getPointId(), px.getOrdPath());
        }
        out.endTable();

        out.startTable(true);
        out.trTitle("COV Cancellation Tickets", 2);
        out.w("<tr>").th("PointId").th("Ticket").w("</tr>\n");
        for(Map.Entry<String, Clock.Ticket> stringTicketEntry : covCancelTickets.entrySet())
        {
          out.tr(stringTicketEntry.getKey(), stringTicketEntry.getValue());
        }
      }
      finally
      {
        covLock.unlock();
      }
    }
    out.endTable();

    {
      // Proxy Ext Map
      out.prop("Proxy Ext Map size", proxyExtBySourcePointMap.size());
      out.startTable(true);
      out.trTitle("Proxy Ext Map By Source Point", 3);
      out.w("<tr>").th("Source Point").th("Cloud Proxy Ext").th("Point Id").w("</tr>\n");

      // Writes one row per registered source point: the source's slot path, the proxy's slot path
      // and the proxy's point id.
      proxyExtBySourcePointMap.forEach((key, value) -> out.tr(key.getSlotPath(), value.getSlotPath(), value.getPointId()));
      out.endTable();
    }

    out.endProps();
    super.spy(out);
  }

  // Shared by the static writePoint and by the instance methods. Many messages pass a supplier, so
  // String.format runs only when that level is logged.
  private static final Logger log = Logger.getLogger("ncloud.point");
}
