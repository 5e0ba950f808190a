package com.tridium.orion;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.rdb.BRdbms;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Root of one Orion database. Its modules are its BOrionModule child properties, and each module
 * holds the BOrionType children.
 */
public abstract class BOrionDatabase
  extends BComponent
  implements BIOrionDatabaseObject
{

  public abstract BOrionSpace getOrionSpace();

  public abstract BRdbms getRdbms();

  public abstract String getId();

  public BOrionDatabase getOrionDatabase() { return this; }

  /**
   * Null while not in a space. Otherwise the space's nav ord is joined with the ord in space and
   * then normalized.
   */
  public BOrd getNavOrd()
  {
    BSpace space = getSpace();
    if (space == null) return null;
    BOrd result = BOrd.make(space.getNavOrd(), getOrdInSpace());
    result = result.normalize();
    return result;
  }

////////////////////////////////////////////////////////////////
// BIOrionDatabaseObject
////////////////////////////////////////////////////////////////

  public Object getHandle() { return getHandleOrd(); }
  public BOrd getHandleOrd() { return getOrdInSpace(); }
  public BOrd getOrdInSession() { return getOrdInSpace(); }
  public BOrd getOrdInSpace() { return BOrionScheme.getOrdInSpace(this); }

////////////////////////////////////////////////////////////////
// BLiveObject
////////////////////////////////////////////////////////////////

  public String getNavDescription(Context cx) { return ""; }

////////////////////////////////////////////////////////////////
// OrionDatabase
////////////////////////////////////////////////////////////////

  /**
   * Get the NameFactory instance used by this database.
   */
  public abstract BNameFactory getNameFactory(OrionType type);

  /**
   * Get the name of the database table backing
   * the specified Orion type.
   */
  public String getTableName(OrionType type)
  {
    // The factory is chosen per type, so different types in one database may follow different
    // naming rules.
    return getNameFactory(type).getTableName(this, type);
  }

  /**
   * Get the name of the database table column backing
   * the specified Orion type/property.
   */
  public String getColumnName(OrionType type, Property property)
  {
    return getNameFactory(type).getColumnName(this, type, property);
  }

  /**
   * Get the name of a database constraint for the specified Orion type/property.
   *
   * @param constraint the suffix appended to the constraint name.
   */
  public String getConstraintName(OrionType type, Property property,
                                  String constraint, boolean primaryKey)
  {
    return getNameFactory(type).getConstraintName(this, type, property, constraint, primaryKey);
  }

  /**
   * Get the name of a database index for the specified Orion type/property.
   */
  public String getIndexName(OrionType type, Property property)
  {
    return getNameFactory(type).getIndexName(this, type, property);
  }

  /**
   * Return if this Orion DB is registered on the passed OrionApp.
   */
  public boolean isRegistered(BIOrionApp orionApp)
  {
    // Not supported at this level. Any subclass that does not override this throws when it is
    // called.
    throw new UnsupportedOperationException();
  }

  public BOrionModule[] getModules()
  {
    // Modules are returned in slot order. The capacity of 16 is only an initial size, and trim()
    // returns an array of exactly the found count.
    Array<BOrionModule> temp = new Array<BOrionModule>(BOrionModule.class, 16);
    for(SlotCursor<Property> c = getProperties(); c.next(BOrionModule.class); )
      temp.add((BOrionModule)c.get());
    return (BOrionModule[])temp.trim();
  }

  public BOrionModule getModule(String name)
  {
    // Looked up by slot name, so a module's name is its slot name once mounted. getType below
    // treats null as not found.
    return (BOrionModule)get(name);
  }

  public abstract BOrionType[] getTypes();

  public abstract BOrionType getType(BTypeSpec typeSpec);

  public abstract OrionType getType(BOrionTypeId id);

  public BOrionType getType(OrionType type)
  {
    // Resolves by module name and then by type name, the same two parts used to build table names.
    BOrionModule module = getModule(type.getModule().getModuleName());
    if (module == null) return null;
    return module.getType(type.getTypeName());
  }

  public abstract BTypeDependency[] getDependentTypes(OrionType type);

  /**
   * Create an OrionSession.
   */
  public abstract OrionSession createSession(Context cx);

  /**
   * Get the icon for this type.
   */
  public BIcon getIcon() { return icon; } private static final BIcon icon = BIcon.make("module://orion/rc/orion.png");

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionDatabase.class);

}
