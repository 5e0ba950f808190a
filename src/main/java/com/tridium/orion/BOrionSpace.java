package com.tridium.orion;

import com.tridium.orion.priv.model.DynamicOrionProperty;
import com.tridium.orion.priv.model.DynamicOrionType;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.rdb.BRdbms;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The space of the Orion databases ("orion:"): its root (BOrionRoot) holds the databases by id.
 * This is the station's own space, whose databases are the local ones of the Orion service; a
 * proxy space of a remote station (BFoxOrionSpace) asks that station instead.
 */
public class BOrionSpace
  extends BComponentSpace
{
  public BOrionSpace()
  {
    super("orion", null, BOrd.make("orion:"));
  }

  /** The database of the id, or null. */
  public BOrionDatabase getOrionDatabase(String dbId)
  {
    return getRootComponent() == null ? null : (BOrionDatabase)getRootComponent().get(dbId);
  }

  /** The database kept in the relational database, or null. */
  public BOrionDatabase getOrionDatabase(BRdbms rdbms)
  {
    return getOrionDatabase(rdbms.getName());
  }

  /** The database the app (by its ord in the session) is registered on, or null. */
  public BOrionDatabase getOrionDatabaseForApp(BOrd appOrd)
  {
    return getOrionDatabaseForApp((BIOrionApp)appOrd.resolve(Sys.getStation()).get());
  }

  /** The database the app is registered on, or null. */
  public BOrionDatabase getOrionDatabaseForApp(BIOrionApp app)
  {
    for (BOrionDatabase db : getRootComponent() == null ? new BOrionDatabase[0] : getRootComponent().getChildren(BOrionDatabase.class))
      if (db instanceof BLocalOrionDatabase && ((BLocalOrionDatabase)db).isRegistered(app)) return db;
    return null;
  }

  /** The databases of the space (a proxy space asks its station for them, which may fail). */
  public BOrionDatabase[] getOrionDatabases()
    throws Exception
  {
    return getRootComponent() == null ? new BOrionDatabase[0] : getRootComponent().getChildren(BOrionDatabase.class);
  }

  public BOrionModule[] listModules(BOrionDatabase db)
  {
    return db.getModules();
  }

  public BOrionType[] listTypes(BOrionDatabase db, BOrionModule module)
  {
    return module.getTypes();
  }

////////////////////////////////////////////////////////////////
// Dynamic types
////////////////////////////////////////////////////////////////

  /** A type made at run time with the properties, such as that of the rows of a query's projection. */
  public static OrionType createDynamicType(Property[] properties)
  {
    return new DynamicOrionType(properties);
  }

  /** A property of a dynamic type holding values of the type. */
  public static Property createProperty(String name, Type type)
  {
    return new DynamicOrionProperty(name, type, (BValue)type.getInstance(), BFacets.NULL, 0);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionSpace.class);
}
