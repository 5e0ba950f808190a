/*
 * Imports records from a remote oBIX history into the local history database. doExecute reads the
 * newest local timestamp and asks the remote history for later records with an obix:HistoryFilter
 * query. It checks the response href and recInfo, then derives the record type and time zone
 * through updateConfig and merges the facet overrides. It creates or reconfigures the local
 * history, then appends one record per returned item. Execute requests go through post, which
 * marks the import pending and hands an ArchiveInvocation to the parent device extension; a
 * license fault found by checkObixLicense makes every later execution fail at once.
 */
package com.tridium.obix.driver.history;

import com.tridium.history.SchemaChangeException;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.util.BDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.IFuture;

import obix.Abstime;
import obix.Contract;
import obix.List;
import obix.Obj;
import obix.Str;
import obix.Uri;

/**
 * BObixHistoryImport imports an oBIX history into the local history database.
 *
 */
public class BObixHistoryImport
  extends BHistoryImport
  implements BIStatus
{
////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  /**
   * href
   */
  public static final Property href = newProperty(0, "", null);

  /**
   * Get href - the URI to the obix history
   */
  public String getHref() { return getString(href); }

  /**
   * Set href - the URI to the obix history
   */
  public void setHref(String v) { setString(href, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the type of this component.
   */
  public Type getType() { return TYPE; }
  
  /**
   * Type
   */
  public static final Type TYPE = Sys.loadType(BObixHistoryImport.class);

////////////////////////////////////////////////////////////////
// Component lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Queues the license check on the oBIX network unless disabled.
   */
  public final void atSteadyState()
    throws Exception
  {
    // The superclass runs first so the base import is in steady state before the license check is
    // queued and the subclass hook runs.
    super.atSteadyState();
    
    // check license unless we're disabled
    if (!isDisabled()) 
    {
      // The license check is queued on the network rather than run inline; checkObixLicense does
      // nothing once a check has completed.
      getObixNetwork().enqueue(new Runnable()
      {
        public void run()
        {
          checkObixLicense();
        }
      });
    }
      
    // Empty here, so subclasses can add steady-state work; it runs after the check has been
    // queued, not after the check has finished.
    hImportAtSteadyState();
  }
  
  /**
   * Re-enabling a running import triggers the license check directly; changes made before the
   * component is running are ignored, because atSteadyState handles that case.
   */
  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);

    if (!isRunning())
    {
      return;
    }

    if (prop.equals(enabled))
    {
      if (!isDisabled())
      {
        checkObixLicense();
      }
    }
  }

  /**
   * Query the remote history for records newer than the last local
   * record and append them to the local history.
   */
  public void doExecute() 
  {
    // fatalFault is set only by configFatal after a license fault, and nothing in this class
    // clears it, so every execution after that fails with the same cause.
    if (fatalFault == true)
    {
      executeFail(fatalFaultCause);
      return;
    }

    if (getHistoryId().isNull())
    {
      executeFail("History id is null.");
      return;
    }

    // The import is marked in progress before any database or remote work, so every return below
    // must end in executeOk or executeFail.
    executeInProgress();

    // A placeholder value, so the catch block can still dump something if the remote invoke never
    // assigns a response.
    Obj results = new Str("empty");
    try
    {
      BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = service.getDatabase();
      if (db == null)
      {
        executeFail("Local history database not available.");
        return;
      }
      
      // The configured id is expanded using the client's name, and this expanded id is the key for
      // every database lookup below.
      BHistoryId id = getHistoryId().fromShorthand(getObixClient().getName());

      BIHistory history = null;
      BAbsTime lastTimestamp = null;
      // We need to limit the scope of the HistoryDatabaseConnection
      try(HistoryDatabaseConnection conn = db.getDbConnection(null))
      {  
        // With no local history, history and lastTimestamp stay null, so the query has no start
        // and asks for every remote record, and the history is created further down.
        if (conn.exists(id))
        {
          history = conn.getHistory(id);
          lastTimestamp = conn.getLastTimestamp(history);
        }

        // construct the history filter query
        Obj query = new Obj();
        String reqHref = getHref();
        // A trailing slash is added so the request and the href match at the next check agree, for
        // example "/obix/histories/x" becomes "/obix/histories/x/".
        if (!reqHref.endsWith("/")) reqHref += "/";  // enforce trailing slash on request
        query.setIs(new Contract("obix:HistoryFilter"));
        // start is one millisecond after the newest stored record, for example a last record at
        // 1000 ms gives start 1001, so that record is not fetched again.
        if (lastTimestamp != null) query.add(new Abstime("start", lastTimestamp.getMillis() + 1));

        results = getObixClient().obixInvoke(new Uri(reqHref), query);
        String resultsPath = results.getHref().getPath();
        // A root path is accepted; any other response path must end with the requested href, for
        // example "/a/obix/histories/x/" matches "/obix/histories/x/".
        if (!resultsPath.equals("/") && !results.getHref().getPath().endsWith(reqHref))
        {
          getLogger().fine("Mismatch: returned href [" + results.getHref().getPath()  + "] doesn't equal requested href [" + reqHref + "]\n");
          executeFail("Mismatch: respHref != reqHref");
          return;
        }

        Obj oRecInfo = results.get("recInfo");
        String recInfo = (oRecInfo != null) ? oRecInfo.getStr() : null;

        // recordInfo persists across executions and starts null, so the first value is always
        // accepted. On a mismatch the new value is stored before failing, so the change fails
        // exactly one run: "A" then "B" fails once, and the next "B" proceeds.
        if (recordInfo != null && !recordInfo.equals(recInfo))
        {
          // the record info changed since the last import, so fail this execution
          getLogger().fine("Record type mismatch on " + this + " (id=" + id + ") [" + getHref() + "]: " + 
            "Incoming record info " + recInfo + " does not match current record info " + recordInfo);
          executeFail("Record Type mismatch");
          recordInfo = recInfo;
          return;
        }
        recordInfo = recInfo;

        Obj list = results.get("data");
        Obj[] records = list.list();
        int len = records.length;
        // With no records, the import succeeds without creating, reconfiguring or touching the
        // local history.
        if (records == null || len == 0) // no records
        {
          executeOk();
          return;
        }

        // A fresh config is built on each run; updateConfig fills in its time zone and record type
        // and merges the prototype's facets into the valueFacets override read next.
        BHistoryConfig config = new BHistoryConfig();
        config.setId(id);
        updateConfig(results, config);

        // now see if schema facet overrides were specified
        BFacets facets = (BFacets)getConfigOverrides().get("valueFacets");

        // Facet URIs are resolved only on the first execution that gets records. The result is
        // stored back in the valueFacets override, so later runs and makeLocalConfig reuse it
        // without asking the remote server again.
        if (firstExecute)
        {
          firstExecute = false;
          if (facets != null)
          {
            // check if we have an uri of boolean settings
            String uri = facets.gets("boolUri", null);
            if (uri != null)
            {
              // Each lookup is merged in only when the client returns a non-null result; a failed
              // lookup leaves the facets as they were.
              BFacets boolFacets = getObixClient().makeBoolRange(new Uri(uri));
              if (boolFacets != null)
              {
                facets = BFacets.make(facets, boolFacets);
              }
            }

            // if configured, then init the range from enum uri
            uri = facets.gets("enumUri", null);
            if (uri != null)
            {
              BEnumRange range = getObixClient().makeEnumRange(new Uri(uri));
              if (range != null)
              {
                facets = BFacets.make(facets, "range", range);
              }
            }

            // if configured, then init units from uri
            uri = facets.gets("unitsUri", null);
            if (uri != null)
            {
              BUnit unit = getObixClient().makeUnits(new Uri(uri));
              if (unit != null)
              {
                facets = BFacets.make(facets, "units", unit);
              }
            }
          }
          getConfigOverrides().set("valueFacets", facets);
        }

        // The derived config is passed through the base class's override handling to get the
        // config the local database actually uses.
        config = makeLocalConfig(config);

        // if history does not exist locally then create it
        if (history == null)
        {
          try
          {
            getLogger().fine("Creating db history for href " + getHref() + " with config:" + 
                config + " {id=" + config.getId() + "; rectype=" + config.getRecordType() + "; schema=" + 
                         config.getSchema() + "}");
            
            try { getLogger().fine("current config type:" + conn.getHistory(getHistoryId()).getConfig().getRecordType() + " schema=" + 
                                                                                        conn.getHistory(getHistoryId()).getConfig().getSchema()); }
            catch (Exception ex) { getLogger().fine("Cannot show old config type:" + ex);}
            try { getLogger().fine("new config type:" + config.getRecordType() + "; schema=" + 
                                                                                        config.getSchema()); }
            catch (Exception ex) { getLogger().fine("Cannot show old config type:" + ex);}
            
            
            // The history is looked up again after creation because appends below need the stored
            // history handle.
            conn.createHistory(config);
            history = conn.getHistory(id);
          }
          catch (SchemaChangeException sce)
          {
            // The current and new configs are logged for diagnosis and the exception is rethrown,
            // so the outer catch fails the execution.
            getLogger().log(Level.FINE, "SchemaChangeException for href " + getHref() + " [id=" + getHistoryId() + "]" + sce, sce);
            try { getLogger().fine("current config type:" + conn.getHistory(getHistoryId()).getConfig().getRecordType() + " schema=" + 
                conn.getHistory(getHistoryId()).getConfig().getSchema()); }
            catch (Exception ex) { getLogger().fine("Cannot show old config type:" + ex);}
            try { getLogger().fine("new config type:" + config.getRecordType() + "; schema=" + 
                config.getSchema()); }
            catch (Exception ex) { getLogger().fine("Cannot show old config type:" + ex);}
            throw sce;
          }
        }
        else
        {
          // configchange starts true and is cleared only when the stored and derived record types
          // match; it only decides whether diagnostic logging runs.
          boolean configchange = true;
          try
          {
            if (conn.getHistory(getHistoryId()).getConfig().getRecordType().equals(config.getRecordType()))
              configchange = false;
          }
          catch (Exception ex)
          {
            getLogger().fine("Check history config for oBIX history import on " + getHref() + ": Could not determine config change:" + ex);
          }
          
          if (configchange && getLogger().isLoggable(Level.FINE))
          {
            getLogger().fine("Reconfigure history for href " + getHref() + " [id=" + getHistoryId() + "]; "
              + "resp href=" + results.getHref().getPath());
            getLogger().fine("response data:" + list);
            list.dump();
            getLogger().fine("response data:" + list);
            list.dump();
                                  
            try { getLogger().fine("current config type:" + conn.getHistory(getHistoryId()).getConfig().getRecordType() + " schema=" + 
                                                                                        conn.getHistory(getHistoryId()).getConfig().getSchema()); }
            catch (Exception ex) { getLogger().fine("Cannot show old config type:" + ex);}
            try { getLogger().fine("new config type:" + config.getRecordType() + "; schema=" + 
                                                                                        config.getSchema()); }
            catch (Exception ex) { getLogger().fine("Cannot show old config type:" + ex);}
          }

          // Reconfiguration runs on every execution that returns records, whether or not the
          // record type changed.
          conn.reconfigureHistory(config);
        }       
       
        BTimeZone tz = null;
        // The time zone is resolved once from the first timestamped record
        // and reused for all following records
        for (int i = 0; i < len; i++)
        {
          Obj record = records[i];

          BHistoryRecord rec = config.makeRecord();

          Abstime ts = (Abstime)record.get("timestamp");
          // A record without a timestamp keeps whatever timestamp makeRecord gave it.
          if (ts != null)
          {
            // When no matching zone exists, one is built from the Java zone's raw offset, which
            // excludes daylight saving.
            if (tz == null)
            {
              TimeZone jtz = ts.getTimeZone();
              tz = BTimeZone.getTimeZone(jtz.getID());
              if (tz == null) tz = BTimeZone.make(jtz.getID(), jtz.getRawOffset());
            }
            rec.setTimestamp(BAbsTime.make(ts.getMillis(), tz));
          }
          Obj val = record.get("value");

          // Each remote value is converted using the merged facets, and its status and value are
          // copied into the record's "status" and "value" slots.
          BStatusValue sv = getObixClient().makeStatusValue(val, facets);
          rec.set("status", sv.getStatus());
          rec.set("value", sv.getValueValue());
          // Records are appended in the order the server returned them.
          conn.append(history, rec);
        }
        executeOk();
      }
    } 
    catch (Exception e)
    {
      // Any failure, including a rethrown SchemaChangeException, is logged and fails the
      // execution; at FINE level the response is dumped, or the placeholder if none arrived.
      getLogger().log(Level.SEVERE, "Error importing history for href " + getHref() + " in " + getObixClient(), e);
      executeFail(e);
      if (getLogger().isLoggable(Level.FINE))
      {
        getLogger().fine("results");
        results.dump();
      }
    }
  }

////////////////////////////////////////////////////////////////
// BHistoryImport
////////////////////////////////////////////////////////////////

  /**
   * Return the device extension type: {@link BObixHistoryDeviceExt}.
   */
  public Type getDeviceExtType() { return BObixHistoryDeviceExt.TYPE; }

////////////////////////////////////////////////////////////////
// Logger
////////////////////////////////////////////////////////////////

  /**
   * Get the logger of the parent device extension.
   */
  public Logger getLogger()
  {
    // Throws IllegalStateException when no ancestor is an oBIX history device extension.
    return getObixHistoryDeviceExt().getLogger();
  }

////////////////////////////////////////////////////////////////
// ObixClient/Network
////////////////////////////////////////////////////////////////
  
  /**
   * Convenience to return our oBIX client.
   */
  public BObixClient getObixClient()
  {
    return getObixHistoryDeviceExt().getObixClient();
  }

  /**
   * Find and cache the parent oBIX history device extension.
   */
  public BObixHistoryDeviceExt getObixHistoryDeviceExt()
  {
    // The device extension is cached after the first ancestor walk; stopped clears the cache so it
    // is found again after a restart.
    if (deviceExt != null) return deviceExt;
    BComplex p = getParent();
    for (; p != null; p = p.getParent())
    {
      if (p instanceof BObixHistoryDeviceExt)
      {
        deviceExt = (BObixHistoryDeviceExt)p;
        return deviceExt;
      }
    }
    throw new IllegalStateException();
  }

  /**
   * Convenience to return our ObixNetwork.
   */
  public BObixNetwork getObixNetwork()
  {
    return getObixClient().getObixNetwork();
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Handles the execute action by posting an ArchiveInvocation
   * to the parent device extension.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    if (action == BDescriptor.execute)
    {
      // Fatal or disabled imports drop the request without recording a failure.
      if (fatalFault || this.isFatalFault() || this.isDisabled()) return null;
      
      // A down device records a failed execution instead of being queued.
      if (isDown())
      {
        executeFail("Device is down");
        return null;
      }
      // Only an idle import is queued, so a pending or running execution is never queued twice.
      if (getState() != BDescriptorState.idle) return null;

      // The attempt time and pending state are set before hand-off; doExecute later moves the
      // state on through executeInProgress.
      setLastAttempt(Clock.time());
      setState(BDescriptorState.pending);
      return postExecute(action, arg, cx);
    }
    else
    {
      return super.post(action, arg, cx);
    }
  }

  public IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // The device extension receives the work as an ArchiveInvocation and decides when it runs.
    return getObixHistoryDeviceExt().post(new ArchiveInvocation(this, action, arg, cx));
  }

////////////////////////////////////////////////////////////////
// Animation
////////////////////////////////////////////////////////////////

  public void stopped()
    throws Exception
  {
    // Status goes down and the cached device extension is dropped when the component stops.
    setStatus(BStatus.down);
    deviceExt = null;
    super.stopped();
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  protected void hImportAtSteadyState()
    throws Exception
  {
  }
  
  /**
   * Sets the config's time zone and record type from the response, and merges the prototype's
   * facets into the valueFacets override.
   */
  void updateConfig(Obj results, BHistoryConfig config)
  {
    // Use the "of" to find the type of history record
    List list = (List)results.get("data");
    Contract of = list.getOf();
    Obj proto = null;
    int i = of.size();
    // The contract list is scanned from the end, so the last resolved contract that has a "value"
    // child supplies the prototype.
    while (--i >= 0) // go backwards
    {
      Uri uri = of.get(i);
      if (!uri.isResolved()) continue;
      proto = uri.getResolved().get("value");
      if (proto != null) break;
    }

    Obj[] records = list.list();
    Obj record = null;
    // The time zone comes from the first record only, and falls back to the local zone when that
    // record has no timestamp; an empty list leaves the config's time zone unset.
    if (records.length > 0)
    {
      record = records[0]; // grab first record

      Abstime ts = (Abstime)record.get("timestamp");
      BTimeZone btz = null;
      if (ts != null)
      {
        TimeZone jtz = ts.getTimeZone();
        btz = BTimeZone.getTimeZone(jtz.getID());
        if (btz == null) btz = BTimeZone.make(jtz.getID(), jtz.getRawOffset());
      }
      if (btz == null) btz = BTimeZone.getLocal();
      config.setTimeZone(btz);
    }

    // If we didn't find the value in the "bag", then just grab it
    // from the first record.
    if (proto == null && record != null) proto = record.get("value");

    // With no prototype from the contracts or the first record, the record type and facet override
    // are left unchanged.
    if (proto != null)
    {
      // grab facets for the prototype value (assume all the same)
      BFacets facets = getObixClient().makeFacets(BFacets.DEFAULT, proto);
      
      // merge into the value facets override
      BFacets base = (BFacets)getConfigOverrides().get("valueFacets");
      // The override is added when absent and merged when present, so facets resolved earlier are
      // kept.
      if (base == null) 
      {
        getConfigOverrides().add("valueFacets", facets);
      }
      else
      {
        facets = BFacets.make(base, facets);
        getConfigOverrides().set("valueFacets", facets);
      }

      // Bool maps to boolean, enum to enum, int, real and reltime to numeric, and everything else
      // to string trend records.
      if (proto.isBool())
      {
        config.setRecordType(BBooleanTrendRecord.TYPE.getTypeSpec());
      }
      else if (proto.isEnum())
      {
        config.setRecordType(BEnumTrendRecord.TYPE.getTypeSpec());
      }
      else if (proto.isInt() || proto.isReal() || proto.isReltime())
      {
        config.setRecordType(BNumericTrendRecord.TYPE.getTypeSpec());
      }
      else
      {
        config.setRecordType(BStringTrendRecord.TYPE.getTypeSpec());
      }
    }
  }
  
  private void checkObixLicense()
  {
    // Once a check has completed it is never repeated for this instance.
    if (licenseChecked) return;
    
    
    Boolean isTridium = getObixClient().isTridiumServer();
    // A null answer means the server kind is unknown; licenseChecked stays false, so a later call
    // tries again.
    if (isTridium == null) return;

    // Check the foreign history license limit if we're not a tridium server
    if (!isTridium)
    {
      // Only non-Tridium servers are counted against the foreign history limit; a non-null result
      // is the fault message.
      String licenseFault = getObixNetwork().checkObixLimit("foreignHistory.limit");
      if (licenseFault != null) configFatal(licenseFault);
    }
    // set this so we don't bother checking again
    licenseChecked = true;
  }

  private void configFatal(String cause)
  {
    // Records the fault permanently and fails the current execution with the same cause.
    fatalFault = true;
    fatalFaultCause = cause;
    executeFail(cause);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private BObixHistoryDeviceExt deviceExt = null;
  /**
   * True until the first execution that returns records resolves the facet URIs.
   */
  private boolean firstExecute = true;
  private boolean licenseChecked = false;
  private boolean fatalFault = false;
  private String fatalFaultCause = null;
  /**
   * The recInfo string from the last response that reached the check; null until then.
   */
  private String recordInfo = null;

}
