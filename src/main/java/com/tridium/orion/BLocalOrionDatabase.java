/*
 * Maintains an Orion object model on top of a relational database component and keeps that
 * database's tables in step with it. Apps register first; boot then registers each app's Orion
 * types plus two internal types as module and type child components and records them in a type
 * list and an id map. It then starts the Rdbms and opens the database: the model is committed, one
 * table definition is built per type, and tables are created or upgraded app by app under a
 * version row. After commit no more types can be registered. Sessions come from createSession,
 * which calls the makeSession factory and then the sessionOpened hook.
 */
package com.tridium.orion;

import com.tridium.orion.priv.audit.BOrionAudit;
import com.tridium.orion.priv.db.DbOrionSession;
import com.tridium.orion.priv.db.TableDefinition;
import com.tridium.orion.priv.model.SortingUtil;
import com.tridium.orion.priv.util.BOrionAppVersion;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.orion.sql.TableBuilder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.category.BCategoryMask;
import javax.baja.nre.util.Array;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.ddl.DdlCommand;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 *  BLocalOrionDatabase
 *
 */
public class BLocalOrionDatabase extends BOrionDatabase
{
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * Returned by the getType() override.
   */
  public static final Type TYPE = Sys.loadType(BLocalOrionDatabase.class);
  
  /////////////////////////////////////////////////////////////////////////////
  // Bootstrap
  /////////////////////////////////////////////////////////////////////////////
  
  /**
   * Initialize with the owning service and the Rdbms.
   */
  public void init(BOrionService service, BRdbms rdb)
  {
    // Must run before any other method here, since getId, boot, open and the table checks all
    // dereference service or rdb.
    this.service = service;
    this.rdb = rdb;
  }

  /**
   * Return the database id, which is the name of the Rdbms component.
   */  
  public String getId() { return rdb.getName(); }
  
  /**
   * Get the Orion space this database is registered on.
   */
  public BOrionSpace getOrionSpace() { return service.getOrionSpace(); }

  /**
   * Boot the Orion database.  Registers the OrionType definitions to the current
   * running session.
   */
  public void boot()
  {
    // Each app's types are registered with that app as owner, so makeNameFactory can look for a
    // NameFactory agent on the app itself.
    BIOrionApp[] apps = getApps();

    // Register all OrionType definitions.
    for (int i=0; i<apps.length; ++i)
    {
      OrionType[] types = apps[i].getOrionTypes();
      // An app that returns null from getOrionTypes contributes no types but is still processed by
      // open.
      if (types != null)
      {
        for (int j=0; j<types.length; ++j)
          registerType(types[j], apps[i]);
      }
    }
    
    // register the internal Orion types.
    registerType(BOrionAppVersion.ORION_TYPE, null);
    // The internal types have no owner app, so their name factory comes from this database's
    // agents or the default.
    registerType(BOrionAudit.ORION_TYPE, null);

    // start database if necessary
    if (!getRdbms().isRunning()) getRdbms().start();    
    
    // Opened only after the Rdbms is running, because doesTableExist and every session need a
    // working connection.
    open();
  }

  /**
   * Open the database connection and create a set base types.  This method 
   * will create a schema for all apps registered through the registerApp()
   * method.  
   */
  private void open()
  {
    // Cache the types to the database
    commitTypes();
    // Table definitions must exist before ensureTableExists and createOrUpgradeApp, which look
    // them up in tablesByType.
    createTableMap();
    
    OrionSession session = null;
    try
    {
      // The testMode value is read from the service by name; if it is absent or false, existing
      // tables are kept, and if it is true, every table is dropped so all of them are recreated
      // below.
      BBoolean testMode = (BBoolean)service.get("testMode");
      if (testMode != null && testMode.getBoolean()) dropAllTables();
      
      session = createSession(null);
      
      // generate system tables
      ensureTableExists(session, BOrionAppVersion.ORION_TYPE);
      // System tables come before the apps, because createOrUpgradeApp reads and writes
      // BOrionAppVersion rows.
      ensureTableExists(session, BOrionAudit.ORION_TYPE);
      
      // generate all tables that don't exist
      BIOrionApp[] apps = SortingUtil.sortApps(this, getApps());
      // Apps are processed in the order SortingUtil.sortApps returns, not in registration order.
      for (int i=0; i<apps.length; ++i)
        createOrUpgradeApp(session, apps[i]);
    }
    catch (RuntimeException ex)
    {
      // Runtime exceptions are logged and rethrown unchanged, while checked exceptions are logged
      // and wrapped in an OrionException.
      log.log(Level.SEVERE, "Cannot create database schema.", ex);
      throw ex;
    }
    catch (Exception ex)
    {
      log.log(Level.SEVERE, "Cannot create database schema.", ex);
      throw new OrionException("Cannot create database schema.", ex);
    }
    finally
    {
      // The session is closed whether the schema work succeeded or failed.
      if (session != null) session.close();
    }
  }
  
  /**
   * Notify all registered apps that the Orion database is ready.  
   */
  void orionReady()
  {
    BIOrionApp[] apps = getApps();
    for (int i=0; i<apps.length; ++i)
    {
      try
      {
        // Each app is notified on its own, so an exception from one app is logged and the
        // remaining apps are still notified.
        apps[i].orionReady(this);
      }
      catch (Exception x)
      {
        log.log(Level.SEVERE, "App notification failed for " + apps[i], x);
      }
    }
  }
  
  /**
   * Close the database.
   */
  public void close()
  {
  }
  
  
  /////////////////////////////////////////////////////////////////////////////
  // Database App Management
  /////////////////////////////////////////////////////////////////////////////
  
  /**
   * Register an IOrionApp to this database.
   */
  public void registerApp(BIOrionApp app)
  {
    // appList serves as the lock for both appList and appSet, which keeps the two in step;
    // registering the same app twice does nothing.
    synchronized (appList) 
    {
      if (!appList.contains(app)) 
      {
        appList.add(app);
        appSet.add(app);
      }
    }
  }
  
  /**
   * Membership is checked through the hash set instead of scanning the array.
   */
  public boolean isRegistered(BIOrionApp app)
  {
    synchronized(appList)
    {
      return appSet.contains(app);
    }
  }
  
  /**
   * Unregister an IOrionApp from this database.
   */
  public void unregisterApp(BIOrionApp app)
  {
    synchronized (appList) 
    {
      appList.remove(app);
      appSet.remove(app);
    }
  }
  
  /**
   * Get the list of currently registered IOrionApps.
   */
  public BIOrionApp[] getApps()
  {
    synchronized (appList) 
    {
      // The cast relies on appList having been created with BIOrionApp.class as its component
      // type.
      return (BIOrionApp[])appList.trim();
    }
  }
  

  /////////////////////////////////////////////////////////////////////////////
  // Types
  /////////////////////////////////////////////////////////////////////////////
  
  /**
   * Get the NameFactory registered for an OrionType.
   */
  public BNameFactory getNameFactory(OrionType type)
  {
    // A type passed to registerType always has an entry; a dynamic type without one gets the
    // default factory, and any other unknown type throws.
    BNameFactory f = typeToFactory.get(type);
    if (f == null) 
    { 
      if (type.isDynamic())
      {
        return BNameFactory.INSTANCE;
      }
      else
      {
        throw new IllegalStateException("Cannot find NameFactory for type " + type);
      }
    }
    return f;
  }
  
  /**
   * Find the name factory for a type: the app's NameFactory agent, else this
   * database's, else the default.
   */
  private BNameFactory makeNameFactory(OrionType type, BIOrionApp app)
  {
    AgentList list;
    // The app's own agent wins over the database's agent. findNameFactoryAgents throws when there
    // is more than one, so a size of 1 means exactly one and a size of 0 falls through. Example:
    // an app with no agent on a database with one agent gets the database's factory.
    if ((app != null) && ((list = findNameFactoryAgents((BObject)app)).size() == 1))
    {
      return (BNameFactory)list.getDefault().getInstance();
    }
    if (((list = findNameFactoryAgents(this)).size() == 1))
    {
      return (BNameFactory)list.getDefault().getInstance();
    }
    return BNameFactory.INSTANCE;
  }
  
  private static AgentList findNameFactoryAgents(BObject obj)
  {
    // Only the agents whose type is BNameFactory are kept.
    AgentList list = obj.getAgents().filter(AgentFilter.is(BNameFactory.TYPE));
    if (list.size() > 1)
    {
      throw new IllegalStateException("More than one NameFactory found: " + list);
    }
    return list;
  }

  /**
   * Register an Orion type on this database.
   */
  public void registerType(OrionType newType, BIOrionApp owner) 
  {
    // Registration is only allowed before commitTypes runs in open; later types would have no
    // table definition.
    if (committed)
      throw new OrionException("Cannot add " + newType.getOrionTypeId() + " to the database model.  The database model has already been committed.");
    
    String moduleName = newType.getModule().getModuleName();
    // There is one BOrionModule child per module name, created when the first type from that
    // module arrives. A category mask stored in the service's ORD map is applied to it under
    // Context.decoding.
    BOrionModule module = (BOrionModule)get(moduleName);
    if (module == null)
    {
      module = new BOrionModule(moduleName);
      add(moduleName, module);
      BCategoryMask cats = service.getOrdMap().getCategoryMask(module.getOrdInSession());
      if (cats != null)
      {
        module.setCategoryMask(cats, Context.decoding);
      }
    }

    BOrionType dbType = new BOrionType(newType);
    // The type component is stored under its type name inside its module, and it also picks up any
    // category mask stored for its ORD.
    module.add(dbType.getOrionType().getTypeName(), dbType);
    BCategoryMask cats = service.getOrdMap().getCategoryMask(dbType.getOrdInSession());
    if (cats != null)
    {
      dbType.setCategoryMask(cats, Context.decoding);
    }
    
    OrionType mtype = newType;  
    // typeList and idMap each use their own lock. If a type's id is already present, the map entry
    // is replaced, but the list keeps both entries.
    synchronized (typeList)
    {
      typeList.add(mtype);
    }
    synchronized (idMap)
    {
      idMap.put(mtype.getOrionTypeId(), mtype);
    }

    // dynamic name factory hooks.
    typeToFactory.put(newType, makeNameFactory(newType, owner));
  }

  /**
   * Return the top level BOrionTypes.
   */
  public BOrionType[] getTypes()
  {
    // Walks two levels, modules and then their types, and skips any child slots of other classes.
    Array<BOrionType> temp = new Array(BOrionType.class, 64);
    SlotCursor<Property> modules = getProperties();
    while (modules.next(BOrionModule.class))
    {
      BOrionModule module = (BOrionModule)modules.get();
      SlotCursor<Property> types = module.getProperties();
      while (types.next(BOrionType.class))
      {
        temp.add((BOrionType)types.get());
      }
    }
    return (BOrionType[])temp.trim();
  }
  
  /**
   * Find a BOrionType by its spec, or return null.
   */
  public BOrionType getType(BTypeSpec typeSpec)
  {
    String moduleName = typeSpec.getModuleName();
    String typeName = typeSpec.getTypeName();
    // Returns null when the module has no component or the type is not in it.
    BOrionModule module = getModule(moduleName);
    if (module == null) return null;
    return module.getType(typeName);
  }
  
  /**
   * Return the registered OrionType for the given id.
   */
  public OrionType getType(BOrionTypeId id)
  {
    synchronized (idMap)
    {
      return idMap.get(id);
    }
  }
  
  /**
   * Return the dependencies of the type.  This method performs reverse lookup
   * of properties with the given type as a target.
   */
  public BTypeDependency[] getDependentTypes(OrionType baseType)
  {
    // Scans every registered type for BRef properties whose default targets baseType. Example: a
    // property customer on Order that refers to Customer gives a dependency of Order.customer on
    // Customer, together with the name of Customer's first key property. baseType must therefore
    // have at least one key property.
    BOrionTypeId baseTypeId = baseType.getOrionTypeId();
    Array temp = new Array(BTypeDependency.class);

    synchronized (typeList)
    {
      for (Iterator i = typeList.iterator(); i.hasNext(); )
      {
        OrionType type = (OrionType)i.next(); 
        Property[] props = type.getProperties();
        for (int j=0; j<props.length; ++j)
        {
          Property p = props[j];
          if (p.getType() == BRef.TYPE)
          {
            BRef def = (BRef)p.getDefaultValue();
            if (def.getTargetOrionTypeId().equals(baseTypeId))
            {
              temp.add(BTypeDependency.make(type.getOrionTypeId(), 
                                            p.getName(),
                                            baseType.getOrionTypeId(),
                                            baseType.getKey()[0].getName()));
            }
          }
        }
      }
    }
    return (BTypeDependency[])temp.trim();
  }
  
  private void createTableMap()
  {
    BOrionType[] ot = getTypes();
    // Builds one definition per type component, in getTypes order, and indexes it by type id for
    // createTable, dropTable, doesTableExist and fw.
    tableDefs = new TableDefinition[ot.length];
    for (int i=0; i<ot.length; ++i)
    {
      tableDefs[i] = new TableDefinition(this, ot[i].getOrionType());
      tablesByType.put(ot[i].getOrionTypeId(), tableDefs[i]);
    }
  }
  
  /**
   * Commit the types.  Resolves references and topologically sorts the
   * types per their dependencies.
   */
  private void commitTypes()
  {
    // resolve references
    for (int i=0; i<typeList.size(); ++i)
    {
      // Every reference is resolved before any hierarchy is checked, and committed is set only
      // after sorting, so a failure leaves the model uncommitted.
      OrionType t = (OrionType)typeList.get(i);
      resolve(t);
    }
    
    // validate type hierarchy
    for (int i=0; i<typeList.size(); ++i)
    {
      OrionType t = (OrionType)typeList.get(i);
      validateTypeHierarchy(t);
    }
    
    // typeList is replaced with a new Array in the order sortTypes returns, and later code such as
    // dropTables reads it in that order.
    typeList = new Array(SortingUtil.sortTypes(this, (OrionType[])typeList.trim()));

    committed = true;
  }

  /**
   * Resolve an Orion type to it's local equivalent.
   */
  private void resolve(OrionType type)
  {
    // Scanning stops checking for a key after the first one is found, but every property still has
    // its reference resolved.
    boolean hasKey = false;
    Property[] properties = type.getProperties();
    for (int i=0; i < properties.length; ++i)
    {
      // resolve the reference
      resolve(type, properties[i]);

      // determine key violation
      if (!hasKey) hasKey = BOrionObject.isKey(properties[i]);
    }
    
    // Association types are exempt from the rule that a type needs an identity property.
    if (!type.isAssociation() && !hasKey) 
    {
      throw new OrionException("Non-association types must have at least one identity property. (" + 
                                type.getOrionTypeId() + ")");
    }
  }

  /**
   * Resolve an Orion type property to it's local equivalent.
   */
  private void resolve(OrionType type, Property p)
  {
    // Only BRef properties are checked, and the target id must already be in idMap, which means it
    // was registered.
    if (p.getType() != BRef.TYPE) return;
    
    BRef ref = (BRef)p.getDefaultValue();
    BOrionTypeId targetTypeId = ref.getTargetOrionTypeId();
    OrionType targetType = getType(targetTypeId);
    if (targetType == null)
    {
      throw new OrionException("Cannot resolve target type for ref " + type.getTypeName() + "." + p.getName() + "->" + targetTypeId);
    }
  }
  
  /**
   * Validate that the given types' hierarchy is good.
   */
  private void validateTypeHierarchy(OrionType type)
  {
    HashMap<BOrionTypeId, OrionType> hierarchy = new HashMap<BOrionTypeId, OrionType>();
    // Follows the supertype chain and fails the second time an id is seen. Example: A extends B
    // extends A visits A, then B, then A again and throws. A chain ending in null passes.
    for (OrionType t = type; t != null; t = t.getOrionSuperType()) 
    {
      if (hierarchy.get(t.getOrionTypeId()) != null)
      {
        throw new OrionException("Cycle detected in type hierarchy for " + this);
      }
      hierarchy.put(t.getOrionTypeId(), t);
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // Schema
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Create the tables for all the registered types.
   */
  public DdlCommand[] createTables()
  {
    // Tables are created in tableDefs order, so this needs createTableMap to have run.
    Array<DdlCommand> arr = new Array(DdlCommand.class);
    for (int i=0; i<tableDefs.length; ++i)
    {
      TableBuilder tb = new TableBuilder(this, tableDefs[i].getOrionType());
      arr.addAll(tb.createTable());     
    }
    return (DdlCommand[])arr.trim();
  }
  
  /**
   * Drop the tables for all the registered types.
   */
  public DdlCommand[] dropTables()
  {
    // Types are sorted and then walked from last to first, and each type's own DDL is also
    // reversed. Drops therefore run in the exact reverse of the order that sortTypes and
    // tb.dropTable give.
    Array<DdlCommand> arr = new Array(DdlCommand.class);
    
    // sort the types for dependencies.
    OrionType[] orionTypes = 
      SortingUtil.sortTypes(this, (OrionType[])typeList.trim());

    for (int i=orionTypes.length-1; i >= 0; --i)
    {
      TableBuilder tb = new TableBuilder(this, orionTypes[i]);
      DdlCommand[] ddl = tb.dropTable();
      for (int j=ddl.length-1; j>=0; --j)
        arr.add(ddl[j]);
    }
    return (DdlCommand[])arr.trim();
  }

  /**
   * Create the table for the specific OrionType.
   */
  public DdlCommand[] createTable(OrionType type)
  {
    // The type must have a table definition from createTableMap, or tableDef is null.
    TableDefinition tableDef = (TableDefinition)tablesByType.get(type.getOrionTypeId());
    TableBuilder tb = new TableBuilder(this, tableDef.getOrionType());
    return tb.createTable();
  }
  
  /**
   * Drop the table for the specific OrionType.
   */
  public DdlCommand[] dropTable(OrionType type)
  {
    TableDefinition tableDef = (TableDefinition)tablesByType.get(type.getOrionTypeId());
    TableBuilder tb = new TableBuilder(this, tableDef.getOrionType());
    return tb.dropTable();
  }

  private void dropAllTables() 
  { 
    rdb.getRdbmsContext();
    OrionSession session = createSession(null);
      
    // drop schema before attempting to create
    DdlCommand[] drop = dropTables();
    // Each drop runs on its own, so a failure, for example a table that does not exist yet, is
    // only logged and the remaining drops still run.
    for (int d = 0; d < drop.length; d++)
    {
      try 
      { 
        session.invokeDdl(drop[d]); 
      } 
      catch (Exception e)
      { 
        log.log(Level.SEVERE, "DROP FAILED: " + e.getMessage());
      }
    }
    
    session.close();
  }
  
  private void ensureTableExists(OrionSession session, OrionType type)
  {
    // Nothing is created when the table is already there, so repeated boots keep existing data.
    if (!doesTableExist(session, type)) 
    {
      rdb.getRdbmsContext();
      DdlCommand[] ddl = createTable(type);
      for (int i=0; i<ddl.length; ++i)
      {
        session.invokeDdl(ddl[i]);
      }
    }   
  }

  private boolean doesTableExist(OrionSession session, OrionType type) 
  {
    TableDefinition def = tablesByType.get(type.getOrionTypeId());
    String tableName = def.getTableName();
    String schemaName = null;
    String[] tableTypes = null;

    // The Rdbms implementation is matched by its type spec. HSQLDB, Oracle and DB2 get the table
    // name upper-cased before the metadata lookup. MySQL passes its databaseName property as the
    // catalog argument of getTables and limits the lookup to TABLE entries.
    BTypeSpec spec = rdb.getType().getTypeSpec();
    
    if (spec.equals(BTypeSpec.make("rdbHsqlDb:HsqlDatabase")) ||
        spec.equals(BTypeSpec.make("rdbOracle:OracleDatabase")) ||
        spec.equals(BTypeSpec.make("rdbDb2:Db2Database")))
    {
      tableName = tableName.toUpperCase();
    }
    if (spec.equals(BTypeSpec.make("rdbMySQL:MySQLDatabase")))
    {
      BComponent comp = (BComponent)rdb;
      schemaName = comp.get("databaseName").toString();
      tableTypes = new String[] { "TABLE" };
    }
    
    Connection conn = null;
    try
    {
      conn = rdb.getConnection();
      DatabaseMetaData md = conn.getMetaData();
      ResultSet tables = md.getTables(schemaName, null, tableName, tableTypes);
      // The table counts as existing when the metadata result has at least one row.
      boolean exists = tables.next();
      tables.close();
      
      return exists;
    }
    catch (RuntimeException ex) { throw ex; }
    catch (Exception e)
    {
      // Checked exceptions are wrapped, and the finally block closes the connection and ignores
      // any error from closing it.
      throw new BajaRuntimeException(e);
    }
    finally { try { conn.close(); } catch (Exception e) { } }
  }

  /**
   * Create the tables for the specific app, or upgrade its schema.
   */
  private void createOrUpgradeApp(OrionSession session, BIOrionApp app)
    throws Exception
  {
    // A missing version row for this app's type spec means the app's tables were never created.
    BOrionAppVersion persisted = 
      (BOrionAppVersion)session.read(BOrionAppVersion.ORION_TYPE, 
        new PropertyValue(BOrionAppVersion.app, app.getType().getTypeSpec()));
    
    // app does not yet exist, create tables and version.
    if (persisted == null)
    {
      rdb.getRdbmsContext();
      // The app's types are created in sorted order, and each needs a table definition from boot.
      OrionType[] types = 
        SortingUtil.sortTypes(session.getOrionDatabase(), app.getOrionTypes());
      for (int i=0; i<types.length; ++i)
      {
        DdlCommand[] ddl = createTable(types[i]);
        for (int j=0; j<ddl.length; ++j)
          session.invokeDdl(ddl[j]);
      }
      
      persisted = new BOrionAppVersion();
      persisted.setApp(app.getType().getTypeSpec());
      persisted.setSchemaVersion(app.getSchemaVersion());
      session.insert(persisted);
    }
    // app exists, perform upgrades if necessary
    else
    {
      // The app's version is compared with the stored one: higher runs the upgrade and stores the
      // new version, lower throws, and equal does nothing. Example: stored 1.0 and app 1.2 calls
      // performSchemaUpgrade with 1.0 and then updates the row to 1.2.
      int compareTo = app.getSchemaVersion().compareTo(persisted.getSchemaVersion());
      if (compareTo > 0)
      {
        app.performSchemaUpgrade(this, persisted.getSchemaVersion());
        persisted.setSchemaVersion(app.getSchemaVersion());
        session.update(persisted);
      }
      else if (compareTo < 0)
      {
        throw new OrionException("Application version mismatch: " +
                                 app.getType().getTypeSpec() + 
                                 " has version " + app.getSchemaVersion() +
                                 "database  has version " + 
                                 persisted.getSchemaVersion());
      }
    }
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Session Management
  /////////////////////////////////////////////////////////////////////////////
  
  /**
   * Open a session for reading/writing Orion objects.
   */
  public OrionSession createSession(Context cx)
  {
    // Subclasses can change the session class through makeSession; sessionOpened is called after
    // construction, and here it does nothing.
    OrionSession s = makeSession(cx);
    sessionOpened(s);
    return s;
  }
  
  protected OrionSession makeSession(Context cx)
  {
    return new DbOrionSession(this, cx);
  }
  
  public void sessionOpened(OrionSession session)
  {
  }

  public void sessionClosed(OrionSession session)
  {
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Accessors
  /////////////////////////////////////////////////////////////////////////////
  
  public BOrionService getOrionService()
  {
    return service; 
  }
  
  public BRdbms getRdbms()
  {
    return rdb;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Framework
  /////////////////////////////////////////////////////////////////////////////

  @Override
  public Object fw(int op, Object a, Object b, Object c, Object d)
  {
    // Operation 701 returns the table definition for the OrionType in a, or null if none is
    // mapped; every other operation goes to the superclass.
    switch (op)
    {
      // table definition for an OrionType
      case 701:
        return tablesByType.get(((OrionType)a).getOrionTypeId());
      default:
        return super.fw(op,a,b,c,d);
    }
  }  
  
  @Override 
  public void setCategoryMask(BCategoryMask catMask, Context cx)
  {
    // The mask is recorded on the service under this component's ORD in session before the
    // component's own mask is set.
    BOrionService.getService().setCategoryMask(getOrdInSession(), catMask);
    super.setCategoryMask(catMask, cx);
  }

  ////////////////////////////////////////////////////////////////
  // fields
  ////////////////////////////////////////////////////////////////
  
  public static Logger log = Logger.getLogger("orion");

  /**
   * Set by init; it supplies the Orion space, the ORD category map and the testMode flag.
   */
  private BOrionService service;
  
  // Database Applications
  private Array<BIOrionApp> appList = new Array(BIOrionApp.class);
  /**
   * Mirrors appList for fast lookups and is guarded by the appList lock.
   */
  private HashSet<BIOrionApp> appSet = new HashSet<BIOrionApp>();
  
  // OrionType definitions
  private Array<OrionType> typeList = new Array(OrionType.class); 
  /**
   * Maps type ids to registered types for reference resolution and getType lookups.
   */
  private HashMap<BOrionTypeId, OrionType> idMap = new HashMap<BOrionTypeId, OrionType>();
  /**
   * Set by commitTypes, after which registerType throws.
   */
  private boolean committed = false;
  
  // Dynamic Name Support
  private HashMap<OrionType, BNameFactory> typeToFactory = new HashMap<OrionType, BNameFactory>();
  
  // RDB Support
  private BRdbms rdb;
  /**
   * Null until open builds it, so createTables needs open to have run first.
   */
  private TableDefinition[] tableDefs;
  /**
   * Filled once by createTableMap and only read after that.
   */
  private Map<BOrionTypeId, TableDefinition> tablesByType = 
    new HashMap<BOrionTypeId, TableDefinition>();
}
