/*
 * Runs as a simple job that deletes system-database entities over one connection, either all of
 * them or only those belonging to named stations. The package-private constructors pick the mode
 * by storing null or the station names, and set a localized job name that run() logs at start and
 * toString returns. When a per-station delete removes nothing, run() checks each non-local name
 * against the Niagara network. If any name is unknown it logs a failure for each one and throws.
 * Other errors are wrapped in a localized exception chosen by mode.
 */
package com.tridium.systemDb;

import com.tridium.fox.sys.NiagaraNetwork;
import com.tridium.util.ArrayUtil;

import java.util.HashSet;
import java.util.Set;

import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Job that removes all entities, or the entities of the given stations,
 * from the system database.
 */
@NiagaraProperty(
  name = "jobName",
  type = "String",
  defaultValue = "System DB Deletion",
  flags = Flags.TRANSIENT | Flags.READONLY | Flags.HIDDEN
)
@NiagaraType
public class BSystemDbDeleteJob extends BSimpleJob
{
////////////////////////////////////////////////////////////////
// baja-defined properties
//
  
////////////////////////////////////////////////////////////////
// jobName - property
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>jobName</code> property.
   * @see #getJobName
   * @see #setJobName
   */
  public static final Property jobName = newProperty(Flags.TRANSIENT | Flags.READONLY | Flags.HIDDEN, "System DB Deletion", null);

  /**
   * Get the <code>jobName</code> property.
   * @see #jobName
   */
  public String getJobName() { return getString(jobName); }

  /**
   * Set the <code>jobName</code> property.
   * @see #jobName
   */
  public void setJobName(String v) { setString(jobName, v, null); }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BSystemDbDeleteJob()
  {
  }

  /**
   * Delete-all mode: leaving stationNames null makes run() call removeAllEntities.
   */
  BSystemDbDeleteJob(BSystemDb systemDb, Context cx)
  {
    this.stationNames = null;
    this.systemDb = systemDb;
    
    // The lexicon comes from this type's module and is localized for cx, so the job name follows
    // the caller's locale.
    setJobName(Lexicon.make(TYPE.getModule(), cx).getText("systemDb.deleteAll.jobName"));
  }
  
  /**
   * Per-station mode. Calling with no names still gives a non-null empty array, so run() takes the
   * per-station path, not delete-all. Names a and b produce the joined argument "a, b" in the job
   * name.
   */
  BSystemDbDeleteJob(BSystemDb systemDb, Context cx, String...stationNames)
  {
    this.stationNames = stationNames;
    this.systemDb = systemDb;
    
    setJobName(Lexicon.make(TYPE.getModule(), cx).getText("systemDb.deleteStation.jobName", new Object[] { ArrayUtil.join(stationNames, ", ") }));
  }
////////////////////////////////////////////////////////////////
// BSimpleJob Overrides
////////////////////////////////////////////////////////////////

  @Override
  public void run(Context cx) throws Exception
  {
    log().start(getJobName());

    try 
    {
      // Try-with-resources closes the connection on every exit, including the unknown-station
      // throw below.
      try(SystemDbConnection conn = systemDb.makeConnection(cx))
      {
        int entityRemovedCount = 0;

        Set<String> possibleErrorStations = new HashSet<>();

        if(stationNames == null)
        {
          entityRemovedCount = conn.removeAllEntities(); 
        }
        else
        {
          entityRemovedCount = conn.removeStationEntities(this.stationNames);
          
          // A zero count is not necessarily an error but we want to let the user know.
          // We will only perform some basic error checks if we found no objects.
          if(entityRemovedCount == 0)
          {
            try
            {
              // The network is resolved lazily and at most once, only when some name differs from
              // the local station name; the local station itself is never flagged.
              NiagaraNetwork niagaraNetwork = null;
              for(String s : stationNames)
              {
                if(!s.equals(Sys.getStation().getStationName()))
                {
                  if (niagaraNetwork == null)
                  {
                    // Any failure here, such as the ord not resolving or the cast failing, lands
                    // in the empty catch below. Names already collected before the failure stay in
                    // the set.
                    niagaraNetwork = (NiagaraNetwork) BOrd.make("service:niagaraDriver:NiagaraNetwork").get(this, cx);
                  }
                  // Names the network does not know are collected; the set drops repeated names.
                  if(niagaraNetwork.getStation(s) == null)
                  {
                    possibleErrorStations.add(s);
                  }
                }
              }
            }
            catch(Exception e) { /* ignore any issues that could happen when resolving the NiagaraNetwork*/}
          }

        }
        
        // Success is recorded before the removed count is logged and before the unknown-station
        // check, so that check can still throw after endSuccess.
        log().endSuccess();

        // The count is logged whenever it is non-negative, including zero.
        if(entityRemovedCount >= 0) 
        {
          log().message("systemDb", "systemDb.delete.entitiesRemoved", new String[] {Integer.toString(entityRemovedCount) });
        }
        
        if(!possibleErrorStations.isEmpty())
        {
          // One failed entry is logged per unknown station, but the thrown message joins every
          // requested name. Requesting a and b with only b unknown logs b, yet the exception text
          // reads "a, b".
          possibleErrorStations.forEach(s ->  log().failed("systemDb", "systemDb.delete.noMatchingStation", new String[] { s }));
          throw new LocalizableRuntimeException("systemDb", "systemDb.delete.noMatchingStation", new Object[] { ArrayUtil.join(stationNames, ", ") });
        }
      }
    }
    catch(LocalizableRuntimeException lre)
    {
      // Localized exceptions pass through unwrapped, so the unknown-station error and errors
      // raised by makeConnection, such as the inactive database's, keep their own key.
      throw lre;  // Preserve the stack trace
    }
    catch(Exception e)
    {
      // Any other exception becomes the cause of a localized failure whose key matches the mode:
      // delete-all, or per-station with the joined names.
      if(stationNames == null)
      {
        throw new LocalizableRuntimeException("systemDb", "systemDb.deleteAll.failed", e);
      }
      else
      {
        throw new LocalizableRuntimeException("systemDb", "systemDb.deleteStation.failed", new Object[] { ArrayUtil.join(stationNames, ", ") }, e);
      }
    }
  }

  @Override
  public String toString(Context cx)
  {
    return getJobName();
  }

  /**
   * Plain fields, not slots, set only by the package-private constructors. A null value selects
   * delete-all.
   */
  private String[] stationNames;
  private BSystemDb systemDb;
  
////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * BSystemDbDeleteJob.TYPE
   */
  public static final Type TYPE = Sys.loadType(BSystemDbDeleteJob.class);


}
