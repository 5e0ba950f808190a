/*
 * Parses the body of an "orion" ord into an OrionQuery and resolves it by walking down from space
 * to root, database, module, type and keyed object, throwing UnresolvedException at the first
 * level that is missing. The static getOrdInSpace methods build those ords in the other direction,
 * so an object's ord carries its type id and its key values.
 */
package com.tridium.orion;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.naming.BOrdScheme;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The "orion" ord scheme. "orion:" is the Orion space, "orion://" its root, "orion://db" a
 * database, "orion://db/module" a module, "orion://db/module/Type" a type and
 * "orion://db/module/Type/key:name=value;..." the object of the type with those key values.
 */
public class BOrionScheme
  extends BOrdScheme
{
  /**
   * The single scheme instance; the constructor is private, so no other instance is made.
   */
  public static final BOrionScheme INSTANCE = new BOrionScheme();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionScheme.class);

  private BOrionScheme()
  {
    super("orion");
  }

  public OrdQuery parse(String queryBody)
  {
    return new OrionQuery(queryBody);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    OrionQuery q = (OrionQuery)query;
    // An Orion object with a space of its own resolves in that space, else the space of the
    // station's Orion service is used.
    BOrionSpace space = base.get() instanceof BIOrionObject && ((BIOrionObject)base.get()).getOrionSpace() != null
      ? ((BIOrionObject)base.get()).getOrionSpace() : BOrionService.getService().getOrionSpace();
    if (q.isSpace()) return new OrdTarget(base, space);
    if (q.isRoot()) return new OrdTarget(base, space.getRootComponent());

    BOrionDatabase db = space.getOrionDatabase(q.getDatabaseName());
    if (db == null) throw new UnresolvedException("no orion database " + q.getDatabaseName());
    if (q.getModuleName() == null) return new OrdTarget(base, db);
    BOrionModule module = db.getModule(q.getModuleName());
    if (module == null) throw new UnresolvedException("no orion module " + q.getModuleName());
    if (q.getTypeName() == null) return new OrdTarget(base, module);
    BOrionType type = module.getType(q.getTypeName());
    if (type == null) throw new UnresolvedException("no orion type " + q.getTypeName());
    if (q.getPathLength() == 0) return new OrdTarget(base, type);

    // the object with the key values of the path's parameters
    OrionType t = type.getOrionType();
    String[] names = q.getParamNames(0);
    com.tridium.orion.sql.PropertyValue[] keys = new com.tridium.orion.sql.PropertyValue[names.length];
    try
    {
      for (int i = 0; i < names.length; i++)
      {
        Property p = t.getProperty(names[i]);
        if (p == null) throw new UnresolvedException("no property " + names[i] + " in " + t);
        BObject v = ((BSimple)p.getDefaultValue()).decodeFromString(q.getParam(0, names[i]));
        keys[i] = new com.tridium.orion.sql.PropertyValue(p, (javax.baja.sys.BValue)v);
      }
    }
    catch (java.io.IOException e)
    {
      // A key value its property cannot decode is reported as unresolved rather than as an I/O
      // failure.
      throw new UnresolvedException(e.toString());
    }
    // Try-with-resources closes the session whether the read succeeds, finds nothing or throws.
    try (OrionSession session = db.createSession(base))
    {
      BIOrionObject obj = session.read(t, keys);
      if (obj == null) throw new UnresolvedException("no orion object " + q);
      return new OrdTarget(base, (BObject)obj);
    }
  }

////////////////////////////////////////////////////////////////
// Ords in the space
////////////////////////////////////////////////////////////////

  public static BOrd getOrdInSpace(BOrionDatabase db)
  {
    return BOrd.make("orion://" + db.getId());
  }

  public static BOrd getOrdInSpace(BOrionModule module)
  {
    BOrionDatabase db = module.getOrionDatabase();
    return BOrd.make((db == null ? "orion://" : "orion://" + db.getId()) + '/' + module.getModuleName());
  }

  public static BOrd getOrdInSpace(BOrionType type)
  {
    BOrionDatabase db = type.getOrionDatabase();
    return BOrd.make((db == null ? "orion://" : "orion://" + db.getId()) + '/' + type.getModuleName() + '/' + type.getTypeName());
  }

  public static BOrd getOrdInSpace(BOrionDatabase db, BOrionTypeId typeId)
  {
    return BOrd.make("orion://" + db.getId() + '/' + typeId.getModuleName() + '/' + typeId.getTypeName());
  }

  /** The ord of the object by its key values; null while it is in no database. */
  public static BOrd getOrdInSpace(BIOrionObject obj)
  {
    BOrionDatabase db = obj.getOrionDatabase();
    if (db == null) return null;
    OrionType type = obj.getOrionType();
    StringBuilder s = new StringBuilder(getOrdInSpace(db, type.getOrionTypeId()).toString()).append("/key:");
    Property[] key = type.getKey();
    try
    {
      for (int i = 0; i < key.length; i++)
      {
        if (i > 0) s.append(';');
        s.append(key[i].getName()).append('=').append(((BSimple)obj.get(key[i])).encodeToString());
      }
    }
    catch (java.io.IOException e)
    {
      // An encoding failure of a key value is rethrown unchecked.
      throw new OrionException(e);
    }
    return BOrd.make(s.toString());
  }
}
