package com.tridium.orion;

import com.tridium.orion.priv.audit.BOrionAuditWorker;

import java.util.logging.Level;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BOrdToCategoryMap;
import javax.baja.naming.BOrd;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The Orion service: it keeps the station's Orion space, one local Orion database for each
 * relational database that Orion apps are registered on (the apps register as they start), and
 * boots those databases once the station is at steady state. A database whose relational database
 * is in fatal fault (such as an unlicensed one) is not booted. It also holds the audit settings and
 * the category masks given to the databases, modules and types (by their ords in the space).
 */
public class BOrionService
  extends BAbstractService
  implements javax.baja.util.BIRestrictedComponent
{
  /** How changes of auditable Orion objects are audited. */
  public static final Property auditMode = newProperty(0, BAuditMode.DEFAULT, null);
  public BAuditMode getAuditMode() { return (BAuditMode)get(auditMode); }
  public void setAuditMode(BAuditMode v) { set(auditMode, v, null); }

  /** Writes the audit records off the callers' threads. */
  public static final Property auditWorker = newProperty(0, new BOrionAuditWorker(), null);
  public BOrionAuditWorker getAuditWorker() { return (BOrionAuditWorker)get(auditWorker); }

  /** The category masks of the databases, modules and types, by their ords in the Orion space. */
  public static final Property ordMap = newProperty(Flags.HIDDEN | Flags.READONLY, BOrdToCategoryMap.DEFAULT, null);
  public BOrdToCategoryMap getOrdMap() { return (BOrdToCategoryMap)get(ordMap); }
  public void setOrdMap(BOrdToCategoryMap v) { set(ordMap, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionService.class);

  /** The station's Orion service. */
  public static BOrionService getService()
  {
    return (BOrionService)Sys.getService(TYPE);
  }

  public BOrionService()
  {
    space.setRootComponent(new BOrionRoot());
  }

////////////////////////////////////////////////////////////////
// Databases
////////////////////////////////////////////////////////////////

  public BOrionSpace getOrionSpace() { return space; }

  /** The local Orion database kept in the relational database, made on first use. */
  public synchronized BOrionDatabase getOrionDatabase(BRdbms rdb)
  {
    BLocalOrionDatabase db = (BLocalOrionDatabase)space.getOrionDatabase(rdb);
    if (db == null)
    {
      db = new BLocalOrionDatabase();
      db.init(this, rdb);
      space.getRootComponent().add(rdb.getName(), db);
    }
    return db;
  }

  /** The Orion database of the id (the name of its relational database), or null. */
  public BOrionDatabase getOrionDatabase(String dbId)
  {
    return space.getOrionDatabase(dbId);
  }

  /** Keep the category mask given to the object of the ord in the Orion space. */
  public void setCategoryMask(BOrd ord, BCategoryMask mask)
  {
    setOrdMap(getOrdMap().setCategoryMask(ord, mask));
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /** Boot the databases the apps registered on as the station started, then tell the apps they are ready. */
  public void atSteadyState()
    throws Exception
  {
    for (BOrionDatabase odb : space.getOrionDatabases())
    {
      BLocalOrionDatabase db = (BLocalOrionDatabase)odb;
      if (booted.contains(db)) continue;
      if (db.getRdbms().isFatalFault())
      {
        BLocalOrionDatabase.log.log(Level.SEVERE, "Cannot boot Orion database " + db.getId() + ": " + db.getRdbms().getStatus() + " " + db.getRdbms().getFaultCause());
        continue;
      }
      try
      {
        db.boot();
        booted.add(db);
        db.orionReady();
      }
      catch (Exception e)
      {
        BLocalOrionDatabase.log.log(Level.SEVERE, "Cannot boot Orion database " + db.getId(), e);
      }
    }
  }

  public void serviceStopped()
    throws Exception
  {
    for (BOrionDatabase db : space.getOrionDatabases())
      if (db instanceof BLocalOrionDatabase) ((BLocalOrionDatabase)db).close();
  }

  private final BOrionSpace space = new BOrionSpace();
  private final java.util.Set<BLocalOrionDatabase> booted = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
}
