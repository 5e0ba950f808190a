/*
 * Pushes one local history to a remote station. Execution is queued on the parent station's
 * worker. There, doExecute engages the client connection and uses the archive channel to create
 * the history remotely or update its config. It then appends, through the history channel, only
 * the local records newer than the remote's last timestamp. The connection is disengaged on every
 * path that follows a successful engage.
 */
package com.tridium.nd.history;

import com.tridium.driver.util.DrUtil;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.BNiagaraStation;
import com.tridium.sys.metrics.BISubLicenseable;

import javax.baja.driver.BDevice;
import javax.baja.driver.history.BHistoryExport;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraHistoryExport is used to export a local
 * history to the remote station.
 *
 */
public class BNiagaraHistoryExport
  extends BHistoryExport
  implements BFoxClientConnection.Interest, BISubLicenseable
{
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BNiagaraHistoryExport.class);

////////////////////////////////////////////////////////////////
// Execute
////////////////////////////////////////////////////////////////

  /**
   * Overridden to dispatch execution
   * onto the station's worker.
   */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // When the device is null the invocation is dropped. The null return gives callers no future
    // to wait on.
    BNiagaraStation station = (BNiagaraStation)this.getDevice();
    if (station != null)
      station.getWorker().postAsync(new Invocation(this, action, arg, cx));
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
    executeInProgress();
    BNiagaraHistoryDeviceExt devicelet = (BNiagaraHistoryDeviceExt)this.getDeviceExt();
    try
    {
      // engageNoRetry fails at once instead of retrying. On failure the descriptor is marked
      // failed, and the connection is disengaged only if it reports being engaged.
      devicelet.getClientConnection().engageNoRetry(this);
    }
    catch(Exception e)
    {
      executeFail(e);
      if (devicelet.getClientConnection().isEngaged(this))
        devicelet.getClientConnection().disengage(this);
      return;
    }

    try
    {
      // A null id or a missing local database fails the export without an exception to report.
      if (getHistoryId().isNull())
      {
        executeFail();
        return;
      }
      
      BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = service.getDatabase();
      
      if (db == null) {
        executeFail();
        return;
      }
      
      BArchiveChannel archiveChannel = devicelet.getClientArchiveChannel();
      BHistoryChannel historyChannel = devicelet.getClientHistoryChannel();
      // The id is resolved against this station's own name, because the exported history is local.
      BHistoryId id = this.getHistoryId().fromShorthand(Sys.getStation().getStationName());

      try(HistoryDatabaseConnection conn = db.getDbConnection(null))
      {
        BIHistory history = conn.getHistory(id);
        if (history == null)
        {
          throw new HistoryNotFoundException();
        }
        
        // A null summary means the remote has no such history, so it is created; otherwise its
        // config is brought in line with the local one.
        BHistorySummary summary = historyChannel.getSummary(id);
        if (summary == null)
        {
          archiveChannel.createHistory(history.getConfig());
        }
        else
        {
          archiveChannel.updateConfig(history.getConfig());
        }
        BAbsTime startTime = null;
        if (summary != null)
        {
          startTime = summary.getLastTimestamp();
          // For example, a remote last timestamp of 10:00:00.000 gives a start of 10:00:00.001, so
          // the record already there is not sent again. A null summary or null timestamp leaves
          // the start null, and the whole history is sent.
          startTime = startTime.isNull() ? null : startTime.add(BRelTime.make(1L));
        }
        
        historyChannel.append(id, conn.timeQuery(history, startTime, null).cursor());
      }

      executeOk();
    }
    catch(Exception e)
    {
      executeFail(e);
    }
    finally
    {
      // Runs after success and failure alike, balancing the engage above.
      devicelet.getClientConnection().disengage(this);
    }
  }

////////////////////////////////////////////////////////////////
// BISubLicenseable
////////////////////////////////////////////////////////////////

  @Override
  public final String getLicenseKeyPrefix()
  {
    // If getDevice throws, the nearest BDevice ancestor found by DrUtil is used instead. The
    // prefix comes from that device when it is sub-licenseable; otherwise the result is null.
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
}
