package com.tridium.niagaraSystemIndex;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.data.BDataChannel;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.util.BNiagaraRemoteQueryFilter;
import com.tridium.systemIndex.BSystemIndexer;
import com.tridium.systemIndex.SystemIndexLog;

import java.util.List;

import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.IFuture;
import javax.baja.util.Lexicon;

@NiagaraType
public final class BNiagaraSystemIndexImport
  extends BNiagaraSystemIndexDescriptor
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /*@ $com.tridium.niagaraSystemIndex.BNiagaraSystemIndexImport(3523142767)1.0$ @*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNiagaraSystemIndexImport.class);

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Checks the services and license before posting; on failure the execution
   * is marked failed and nothing is posted.
   */
  @Override
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    try
    {
       // The license is checked before the action is queued, with no log because none exists yet;
       // executeIndex repeats the check with the run's log.
       checkLicenseForIndexing(null);
    }
    catch (Exception e)
    {
      executeFail(e);
      // Returning null means no future is posted, so the execution ends as failed without running.
      return null;
    }
    return super.postExecute(action, arg, cx);
  }
  /**
   * Imports the entities matching the operational index queries from the remote
   * station into the system database.
   */
  @Override
  protected void executeIndex(SystemIndexLog log, Context cx)
    throws Exception
  {
    // Integer.MAX_VALUE means no entity limit applies.
    final int limit = checkLicenseForIndexing(log);
    final BFoxClientConnection conn = ((BNiagaraStation)getDevice()).getClientConnection();

    try
    {
      BNiagaraSystemIndexDeviceExt.getCategoryService(true);
      BNiagaraSystemIndexDeviceExt.getNiagaraNetwork(true);

      conn.engageNoRetry(this);

      BDataChannel channel = (BDataChannel) conn.getChannels().get("data", BDataChannel.TYPE);

      BNiagaraRemoteQueryFilter[] queryFilters =
        {
          BNiagaraRemoteQueryFilter
            .make(true, ((BNiagaraSystemIndexDeviceExt)getDeviceExt()).getReceiveExportedIndexFromRemoteStation())
        };

      // Offset 0 and count -1 ask for every match; truncation to the limit happens later in
      // toEntityStream, so the full size can be reported.
      List<Entity> entitiesList =
        channel.resolveEntitiesToList(getOperationalIndexQueries(), 0, -1, queryFilters, queryFilters);
      // only counted when a license limit applies
      int numResolvedEntities = (limit != Integer.MAX_VALUE) ? entitiesList.size() : -1;

      String stationName = ((BINiagaraStation) getDevice()).getStationName();

      // The remote session is released before the possibly long local database write, since all
      // entities are already held in the list.
      conn.disengage(this);

      BSystemIndexer.systemIndexToSystemDb(stationName,
        BNiagaraSystemIndexDeviceExt.toEntityStream(stationName, entitiesList, numResolvedEntities, limit),
        log,
        BNiagaraSystemIndexDeviceExt.SystemIndexContextHolder.INDEX_CONTEXT);

      // Example: 1200 resolved with a limit of 1000 records the exceeded message as the fault
      // cause, although the run itself succeeds.
      if (numResolvedEntities > limit)
      {
        final String[] args = new String[]{stationName, Integer.toString(numResolvedEntities), Integer.toString(limit)};
        lastLimitExceededMsg = Lexicon.make("systemIndex").getText("systemIndex.exceededEntityLimit", (Object[]) args);
        setFaultCause(lastLimitExceededMsg);
        if (log.isLoggingEnabled())
        {
          log.message("systemIndex", "systemIndex.exceededEntityLimit.noLineFeeds", args);
        }
      }//end-if
      else
      {
        lastLimitExceededMsg = null;
        // An empty fault cause clears any earlier limit message once a run stays within the limit.
        setFaultCause("");
      }//end-else
    }//end-try for engaging fox session
    finally
    {
      if (conn != null && conn.isEngaged(this))
      {
        conn.disengage(this);
      }
    }//end-finally for engaging fox session
  }

  @Override
  public void executeOk()
  {
    // The fault cause is read before super.executeOk, which may reset it.
    final String oldFaultCause = getFaultCause();
    super.executeOk();
    // keep the limit-exceeded message as fault cause after a successful run
    if (lastLimitExceededMsg != null && oldFaultCause.equals(lastLimitExceededMsg))
    {
      setFaultCause(oldFaultCause);
    }
  }

  /**
   * Answers string representation of this Index that describes what this Index will do.
   *
   * @param cx Context
   * @return {@link String} in the form of "Import My Remote Device"
   */
  @Override
  protected String getIndexDescription(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).getText("niagaraSystemIndex.indexImport", new Object[]{getDevice().getName()});
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.make(BIcon.std("index.png"), BIcon.std("badges/import.png"));
  /**
   * Volatile because it is written by the indexing run and read in executeOk, which may run on
   * another thread.
   */
  private volatile String lastLimitExceededMsg;

/////////////////////////////////////////////////
// SystemLicense
/////////////////////////////////////////////////

  private int checkLicenseForIndexing(SystemIndexLog log)
    throws Exception
  {
    BSystemIndexer.checkServicesOperational(log);
    return ((BNiagaraSystemIndexDeviceExt)getDeviceExt()).checkLicenseForIndexing();
  }
}
