package com.tridium.orion;

import javax.baja.naming.BOrd;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BAbstractOrionApp defines a simple and straight-forward Orion database
 *  application.  The details of the database registration are handled by this
 *  abstract class and the subclass is only responsible for defining the types to
 *  be stored in the Orion database through the getOrionTypes() method.
 *
 */
public abstract class BAbstractOrionApp  
  extends BAbstractService
  implements BIOrionApp, BIOrionDatabaseObject
{

////////////////////////////////////////////////////////////////
// Property "dbOrd"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code dbOrd} property.
   * @see #getDbOrd
   * @see #setDbOrd
   */
  public static final Property dbOrd = newProperty(0, BOrd.NULL, BFacets.make("targetType", "rdb:Rdbms"));
  
  /**
   * Get the {@code dbOrd} property.
   * @see #dbOrd
   */
  public BOrd getDbOrd() { return (BOrd)get(dbOrd); }
  
  /**
   * Set the {@code dbOrd} property.
   * @see #dbOrd
   */
  public void setDbOrd(BOrd v) { set(dbOrd, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractOrionApp.class);
  
  /**
   * Fault the service when the ORD is null or cannot be resolved to an Rdbms; serviceStarted only
   * registers the app when this leaves the status without a fault.
   */
  public void checkConfig()
  {
    if (getDbOrd().isNull())
    {
      configFatal("Database ORD not configured.");
      return;
    }
    BRdbms db = null;
    try
    {
      // The cast also runs here so that an ORD resolving to something other than an Rdbms fails
      // the check too.
      db = (BRdbms)getDbOrd().resolve(this).get();
    }
    catch (Exception x)
    {
      configFatal("Database ORD not configured properly.");
      x.printStackTrace();
    }
  }

  /**
   * Registration happens only once the configuration check passes, so an unconfigured app never
   * reaches the Orion database.
   */
  @Override
  public void serviceStarted()
  {
    checkConfig();
    if (!getStatus().isFault())
    {
      registerApp();
    }
  }

  public void registerApp()
  {
    // Assumes an Orion service is installed and that it hands back a local database for this
    // Rdbms.
    BOrionService service = (BOrionService)Sys.getService(BOrionService.TYPE);
    BRdbms db = getRdbms();
    BLocalOrionDatabase odb = (BLocalOrionDatabase)service.getOrionDatabase(db);
    odb.registerApp(this);
  }

  /**
   * Resolve the configured database ORD to its Rdbms.
   */
  public BRdbms getRdbms()
  {
    // Throws rather than returning null, so callers such as getOrionDatabase and createSession
    // fail fast when no ORD is set.
    if (getDbOrd().isNull())
    {
      throw new OrionException("Database ORD not configured.");
    }
    return (BRdbms)getDbOrd().resolve(this).get();
  }

  /**
   * @see com.tridium.orion.BIOrionDatabaseObject#getOrionDatabase()
   */
  @Override
  public BOrionDatabase getOrionDatabase()  
  {
    BRdbms db = getRdbms();
    // The database is looked up through the orion: space rather than the service, so each call
    // resolves against the current space.
    BOrionSpace space = (BOrionSpace)BOrd.make("orion:").resolve(this).get();
    return space.getOrionDatabase(db);
  }

  public OrionSession createSession(Context cx)
  {
    return getOrionDatabase().createSession(cx);
  }
  
  @Override
  public void orionReady(BOrionDatabase db) 
  {
  }

  /**
   * A changed ORD is not applied live; the app is faulted until restart, because registration
   * happened at start against the old database.
   */
  @Override
  public void changed(Property p, Context cx)
  {
    if (!isRunning()) 
    {
      return;
    }
    
    if (p.equals(dbOrd))
    {
      // Changes made while the station is still starting up do not fault the service.
      if (Sys.getStation().isRunning())
      {
        configFatal("Database ORD changed, restart required.");
      }
    }
  }
}
