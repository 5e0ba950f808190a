/*
 * Pulls one history from a remote station into the local database. Execution is normally queued on
 * the station's worker. An execute invoked with the syncHistoryPoll context instead runs at once
 * on the calling thread, and an AtomicBoolean stops two runs from overlapping. Each run engages
 * the client connection, fetches the remote config, and creates or reconfigures the local history.
 * It then streams in records newer than the local last timestamp and disengages.
 */
package com.tridium.nd.history;

import com.tridium.driver.util.DrUtil;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.history.RecordInputCursor;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.BNiagaraStation;
import com.tridium.sys.metrics.BISubLicenseable;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.baja.driver.BDevice;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraHistoryImport is used to import history data from a remote station.
 *
 */
public class BNiagaraHistoryImport
  extends BHistoryImport
  implements BFoxClientConnection.Interest, BISubLicenseable
{

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BNiagaraHistoryImport.class);
  
  /**
   * @return the {@link Type} for the {@code BNiagaraHistoryImport} class.
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }
 
////////////////////////////////////////////////////////////////
// Execute
////////////////////////////////////////////////////////////////

  /**
   * Overridden to dispatch execution
   * onto the station's worker.
   */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // Only the execute action under the syncHistoryPoll context runs inline. Every other case
    // posts an Invocation, which is dropped when there is no station.
    if ((this.execute == action) && (syncHistoryPoll == cx))
    {
      this.doExecute();
    }
    else
    {
      BNiagaraStation station = (BNiagaraStation)this.getDevice();
      if (station != null)
      {
        station.getWorker().postAsync(new Invocation(this, action, arg, cx));
      }
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// doExecute
////////////////////////////////////////////////////////////////

  /**
   * Determine if the descriptor is
   * operational.
   */
  public boolean isUnoperational()
  {
    return isFatalFault() || isDisabled();
  }

  /**
   * Perform the execute action when being run on the station's worker.
   */
  public void doExecute()
  {
    // If a run is already in progress, this call does nothing, and a pending state is reset to
    // idle so the descriptor is not left pending for a run that will not happen.
    if(executeInProgress.getAndSet(true))
    {
      if (this.getState() == BDescriptorState.pending) { this.setState(BDescriptorState.idle); }
      return;
    }
    try
    {
      this.executeInProgress();
      BNiagaraHistoryDeviceExt devicelet = (BNiagaraHistoryDeviceExt)this.getDeviceExt();
      try
      {
        // On engage failure the descriptor fails and the connection is disengaged only if it
        // reports being engaged. The outer finally still clears the in-progress flag.
        devicelet.getClientConnection().engageNoRetry(this);
      }
      catch(Exception e)
      {
        this.executeFail(e);
        if (devicelet.getClientConnection().isEngaged(this))
        {
          devicelet.getClientConnection().disengage(this);
        }
        return;
      }

      try
      {
        if (this.getHistoryId().isNull()) { this.executeFail("History id is null."); return; }
        BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
        BHistoryDatabase db = service.getDatabase();
        if (db == null) { this.executeFail("Local history database not available."); return; }
        BHistoryChannel channel = devicelet.getClientHistoryChannel();
        // Unlike exports, the id is resolved against the device name, that is, the remote station
        // the history comes from.
        BHistoryId id = this.getHistoryId().fromShorthand(this.getDevice().getName());
        // The remote config is adapted by makeLocalConfig before it creates a new local history or
        // reconfigures the existing one.
        BHistoryConfig config = this.makeLocalConfig(channel.getConfig(id));
        try(HistoryDatabaseConnection conn = db.getDbConnection(null))
        {
          if (!conn.exists(id))
          {
            conn.createHistory(config);
          }
          else
          {
            conn.reconfigureHistory(config);
          }

          BIHistory history = conn.getHistory(id);

          BAbsTime lastTimestamp = conn.getLastTimestamp(history);
          // Starts one millisecond past the newest local record. A last timestamp of 10:00:00.000
          // therefore queries from 10:00:00.001, and no stored record is fetched twice.
          BAbsTime startTime = lastTimestamp.add(BRelTime.make(1L));
          // The final argument is true only when on-demand polling is enabled and
          // updateHistorySubscriptionCount(0) returns more than zero. The cursor is then given the
          // remote station's record version.
          Cursor<BHistoryRecord> c = channel.timeQuery(id, startTime, null, (this.getOnDemandPollEnabled() ? this.updateHistorySubscriptionCount(0) > 0 : false));

          ((RecordInputCursor)c).setHistoryVersion(this.getHistoryVersion());
          // Each incoming record is set to version 2 before being appended, whatever version the
          // cursor was given.
          while (c.next())
          {
            BHistoryRecord rec = c.get();
            rec.setHistoryVersion(2);
            conn.append(history, rec);
          }
        }
        this.executeOk();
      }
      catch(Exception e)
      {
        this.executeFail(e);
      }
      finally
      {
        devicelet.getClientConnection().disengage(this);
      }
    }
    finally
    {
      // Cleared on every path, including the early returns, so later executes are not locked out.
      executeInProgress.set(false);
    }
  }

  /**
   * Record format version of the remote station: 1 for AX (3.x), 2 otherwise.
   */
  protected int getHistoryVersion()
  {
    // Reads the version of the nearest BNiagaraStation ancestor: a version string beginning with
    // "3" gives 1, and any other gives 2.
    BNiagaraStation ns = (BNiagaraStation)DrUtil.getParent(this, BNiagaraStation.TYPE);
    return ns.getVersion().startsWith("3") ? 1 : 2;
  }
  
////////////////////////////////////////////////////////////////
// BISubLicenseable
////////////////////////////////////////////////////////////////

  @Override
  public final String getLicenseKeyPrefix()
  {
    // If getDevice throws, DrUtil's nearest BDevice ancestor is used instead. Its prefix is
    // returned when it is sub-licenseable; otherwise the result is null.
    BDevice parentDevice = null;
    try
    {
      parentDevice = getDevice();
    }
    catch (Exception e)
    {
      parentDevice = (BDevice) DrUtil.getParent(this, BDevice.TYPE);
    }
    if (BISubLicenseable.isSubLicenseable(parentDevice))
    {
      return ((BISubLicenseable)parentDevice).getLicenseKeyPrefix();
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  final AtomicBoolean executeInProgress = new AtomicBoolean(false);

}
