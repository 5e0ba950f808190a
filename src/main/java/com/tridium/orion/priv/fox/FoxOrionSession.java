/*
 * Implements an OrionSession by forwarding each database operation to the fox channel of the
 * owning BFoxOrionDatabase. Raw SQL, DDL, transactions and query-style updates and deletes go
 * through the channel's requestHandler, while object reads, writes, selects and scans go through
 * its circuitHandler. The session's state is a single int: SESSION_INIT until open assigns an id,
 * then SESSION_CLOSED once closed() runs. Each remote call rethrows OrionException unchanged and
 * wraps any other exception in an OrionException, and the mapped methods first convert a BObject
 * through MapHelper.
 */
package com.tridium.orion.priv.fox;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.util.MapHelper;
import com.tridium.orion.sql.BSqlUpdate;
import com.tridium.orion.sql.BatchStatement;
import com.tridium.orion.sql.PropertyValue;

import javax.baja.query.BExpression;
import javax.baja.query.BQuery;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.RdbmsContext;
import javax.baja.rdb.ddl.DdlCommand;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BTypeSpec;

/**
 * Orion session whose operations are carried out over a fox channel.
 */
public class FoxOrionSession
  implements OrionSession
{
  /**
   * The context may be null, because every context accessor below falls back when it is absent.
   * Each session gets its own MapHelper, and sessionId starts at SESSION_INIT.
   */
  public FoxOrionSession(BFoxOrionDatabase db, Context context)
  {
    this.db = db;
    this.context = context;
    this.mapHelper = new MapHelper();
  }
  
  /**
   * @return OrionDatabase instance
   */
  public BOrionDatabase getOrionDatabase()
  {
    return this.db;
  }

  /**
   * @return Rdbms context for operation execution
   */
  public RdbmsContext getRdbmsContext() 
  {
    // A closed session throws here, even if a context was cached earlier, so the cached value is
    // never handed out after close.
    checkClosed();

    // The RDBMS context is resolved lazily and cached for the life of the session. Only the first
    // call asks the channel for the type spec; later calls return the same instance without
    // another round trip.
    if (rdbmsContext == null)
    {
      try {
        BOrionChannel channel = db.getChannel(); 
        BTypeSpec spec = channel.requestHandler.getRdbmsTypeSpec(this);
        // The spec's instance is cast to BRdbms, and a failing cast is a plain exception, so it
        // reaches the generic catch and comes out wrapped as "Operation failed.".
        this.rdbmsContext = ((BRdbms)spec.getInstance()).getRdbmsContext();
      } catch (OrionException ex) {
        // OrionException is rethrown as-is so that it is not wrapped a second time by the generic
        // catch below; every channel call in this class repeats this pattern.
        throw ex;
      } catch (Exception ex) {
        throw new OrionException("Operation failed.", ex);
      }
    }

    return rdbmsContext;
  }
  
  /**
   * Open a fox session.
   */
  void open(int sessionId) 
  {
    // Only a closed session is rejected, so open can also run on a session that already holds an
    // id and will replace that id.
    checkClosed();
    this.sessionId = sessionId;
  }
  
  /**
   * @return fox session id.
   */
  public int getSessionId()
  {
    return this.sessionId;
  }
  
  // ----------------------------------------------------------------------
  // Commit
  // ----------------------------------------------------------------------
  
  /**
   * Set session default autoCommit state.
   */
  public void setAutoCommit(boolean auto)
  {
    // The flag is only stored on this object; no channel request is made when it changes.
    checkClosed();
    this.autoCommit = auto;
  }

  /**
   * @return default autoCommit state.
   */
  public boolean getAutoCommit()
  {
    return autoCommit;
  }

  /**
   * Commits all pending transactions.
   * 
   * @see OrionSession#commit
   */
  public void commit()
  {
    // Unlike the operations guarded by checkClosed, commit on a closed session returns quietly
    // instead of throwing.
    if (!isOpen()) return;

    try {
      BOrionChannel channel = db.getChannel(); 
      channel.requestHandler.commit(this);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * Rolls back pending operations.
   * 
   * @see OrionSession#rollback
   */
  public void rollback()
  {
    // Like commit, rollback on a closed session is a silent no-op rather than an error.
    if (!isOpen()) return;
    try {
      BOrionChannel channel = db.getChannel(); 
      channel.requestHandler.rollback(this);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * Return true if this session has not yet been closed.
   */
  public boolean isOpen() 
  {
    // Both SESSION_INIT (-1) and any assigned id count as open; only SESSION_CLOSED (-2) does not.
    // A newly constructed session therefore reports true before open has been called.
    return sessionId != SESSION_CLOSED;
  }
  
  /**
   * Check to ensure not closed.
   */ 
  private void checkClosed()
  {
    // This guard rejects only SESSION_CLOSED, so operations are still attempted while the session
    // is in SESSION_INIT.
    if (sessionId == SESSION_CLOSED)
      throw new OrionException("Session has been closed.");
  }
  
  // ----------------------------------------------------------------------
  // Factory
  // ----------------------------------------------------------------------
  
  /**
   * Close this session.
   */
  public void close()
  {
    // Transient session, never opened.
    if (sessionId == SESSION_INIT) sessionId = SESSION_CLOSED;
    
    // An INIT session has just been turned into CLOSED, so it returns here without any channel
    // call. An opened session keeps its id past this point.
    if (!isOpen()) return;
    
    try {
      BOrionChannel channel = db.getChannel(); 
      // The id is not cleared here; the session only becomes closed when closed() is invoked. If
      // this request throws, the session stays open.
      channel.requestHandler.closeSession(this);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * Signal session is closed.
   */
  public void closed()
  {
    // This marks the session closed locally, without any channel traffic. After it, guarded
    // operations throw, while commit, rollback and close do nothing.
    sessionId = SESSION_CLOSED;
  }
  
  // ----------------------------------------------------------------------
  // I/O
  // ----------------------------------------------------------------------
  
  /**
   * Invoke a DDL command.
   * 
   * @see OrionSession#invokeDdl
   */
  public void invokeDdl(DdlCommand ddl)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel(); 
      // The DDL text is rendered locally against the RDBMS context, which may itself cost one
      // channel request the first time. Only the resulting text is sent through the request
      // handler.
      channel.requestHandler.invokeDdl(this, ddl.getDdl(getRdbmsContext()));
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * Insert a new object.
   * 
   * @see OrionSession#insert(BIOrionObject)
   */
  public void insert(BIOrionObject obj)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel(); 
      // Object inserts travel through the circuit handler, while the SQL insert overloads below
      // use the request handler.
      channel.circuitHandler.insert(this, obj);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * Insert a new object.
   * 
   * @see OrionSession#insert(String)
   */
  public int insert(String sql)
  {
    // A null parameter array marks the SQL as unparameterized; the string form simply delegates to
    // the parameterized one.
    return insert(sql, null);
  }
  
  /** 
   * Insert a new object.
   * 
   * @see OrionSession#insert(String, BSimple[])
   */
  public int insert(String sql, BSimple[] paramValues)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel(); 
      // The int from insertRaw is returned to the caller unchanged.
      return channel.requestHandler.insertRaw(this, sql, paramValues);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * Insert a new object.
   * 
   * @see OrionSession#mappedInsert(BObject)
   */
  public void mappedInsert(BObject object)
  {
    // MapHelper converts the BObject, and Java overload resolution on the mapped result's type
    // picks which insert below receives it.
    insert(mapHelper.mapForInsert(object));
  }
  
  /**
   * Tests key non-destructively whether it exists within the passed object and returns true.  If it does not
   * exist, it returns false.
   * 
   * @see OrionSession#exists(BIOrionObject)
   */
  public boolean exists(BIOrionObject obj)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel();
      // The key property values are extracted from the object itself, so the existence check
      // depends only on its type and key properties.
      return channel.requestHandler.exists(this, obj.getOrionType(), PropertyValue.makeKeys(obj));
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }  
  }
  
  /**
   * @see OrionSession#exists(OrionType, PropertyValue[])
   */
  public boolean exists(OrionType type, PropertyValue[] propValues)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel();
      // The caller supplies the property values, so the check can match on properties other than
      // the object's keys.
      return channel.requestHandler.exists(this, type, propValues);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }  
  }
  
  /**
   * @see OrionSession#mappedRead(BObject)
   */
  public BIOrionObject mappedRead(BObject object)
  {
    checkClosed();
    // The mapped object is filled in place by read(BIOrionObject). A null from that read means no
    // row was found, and then null is returned instead of the half-filled object.
    BIOrionObject orionObject = mapHelper.mapForRead(object);
    if (read(orionObject) == null) return null;
    return orionObject;
  }
  
  /**
   * @see OrionSession#read(BQuery)
   */
  public BIOrionObject read(BQuery query)
  {
    checkClosed();
    
    try {
      BOrionChannel channel = db.getChannel(); 
      
      // The whole cursor is materialized to count the matches. For example, a query matching two
      // rows yields a length of 2 and falls through to the exception.
      BIOrionObject[] res = channel.circuitHandler.qselect(this, query).toArray();

      switch(res.length)
      {
        case 0: return null;
        case 1: return res[0];
        default:
        {
          // This exception is thrown inside the try but is an OrionException, so it reaches the
          // caller as-is rather than wrapped.
          throw new OrionException("More than one object found");
        }
      }
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * @see OrionSession#read(BIOrionObject)
   */
  public BIOrionObject read(BIOrionObject obj)
  {
    checkClosed();
    
    try {
      BOrionChannel channel = db.getChannel(); 

      // The circuit handler returns a separate object, and a null result means nothing matched.
      BIOrionObject result = channel.circuitHandler.read(this, obj);
      
      if (result == null) return null;
      else
      {
        // The result is copied into the caller's object, and that same reference is returned, so
        // callers that ignore the return value still see the loaded state.
        copyAfterRead(obj, result); 
        return obj;        
      }
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }

  private void copyAfterRead(BIOrionObject obj, BIOrionObject readResult)
  {
    // The types are compared by identity, so two distinct OrionType instances count as a mismatch
    // even if they describe the same table.
    final OrionType type1 = obj.getOrionType(), type2 = readResult.getOrionType();
    if (type1 != type2) throw new OrionException("Type mismatch: " + type1 + " != " + type2);

    // State is copied first and the database reference is set afterwards, so the object ends up
    // bound to this session's database regardless of what the result carried.
    obj.copyFrom(readResult);
    obj.setOrionDatabase(getOrionDatabase());
  }

  /**
   * @see OrionSession#read(OrionType, BSimple)
   */
  @SuppressWarnings("deprecation")
  public BIOrionObject read(OrionType type, BSimple key)
  {
    checkClosed();

    try {
      BOrionChannel channel = db.getChannel(); 

      // This single-key lookup uses a deprecated API, hence the suppressed warning on the method.
      return channel.circuitHandler.read(this, type, key);      
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * @see OrionSession#read(OrionType, PropertyValue)
   */
  public BIOrionObject read(OrionType type, PropertyValue propValue)
  {
    // A single property value is wrapped in a one-element array so that both forms share the
    // multi-property path.
    return read(type, new PropertyValue[] { propValue });
  }
  
  /**
   * @see OrionSession#read(OrionType, PropertyValue[])
   */
  public BIOrionObject read(OrionType type, PropertyValue[] propValues)
  {
    checkClosed();
    
    try {
      BOrionChannel channel = db.getChannel(); 
      // Unlike read(BIOrionObject), the object found is returned directly, with no copy step.
      return channel.circuitHandler.read(this, type, propValues);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * @see OrionSession#read(OrionType, String)
   */
  public BIOrionObject read(OrionType type, String sql)  
  {
    checkClosed();

    try {
      BOrionChannel channel = db.getChannel(); 
      // This is the plain SQL variant; the parameterized variant below goes through preadRaw
      // instead.
      return channel.circuitHandler.readRaw(this, type, sql);      
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * @see OrionSession#read(OrionType, String, BSimple[])
   */
  public BIOrionObject read(OrionType type, String sql, BSimple[] paramValues)
  {
    checkClosed();

    try {
      BOrionChannel channel = db.getChannel(); 
      return channel.circuitHandler.preadRaw(this, type, sql, paramValues);      
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * @see OrionSession#update(BSqlUpdate)
   */
  public int update(BSqlUpdate update)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel();
      // The int returned by qupdate is passed back unchanged.
      return channel.requestHandler.qupdate(this, update);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }  
  }
  
  /**
   * @see OrionSession#update(String)
   */
  public int update(String sql)
  {
    // As with insert, null parameters select the unparameterized path of the overload below.
    return update(sql, null);
  }
  
  /**
   * @see OrionSession#update(String, BSimple[])
   */
  public int update(String sql, BSimple[] paramValues)
  {
    checkClosed();

    try {
      BOrionChannel channel = db.getChannel(); 
      return channel.requestHandler.updateRaw(this, sql, paramValues);      
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * @see OrionSession#update(BIOrionObject)
   */
  public void update(BIOrionObject obj)
  {
    // A plain update defaults forceUpdate to false.
    update(obj, false);
  }
  
  /**
   * @see OrionSession#update(BIOrionObject, boolean)
   */
  public void update(BIOrionObject obj, boolean forceUpdate)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel(); 
      // The forceUpdate flag is passed to the circuit handler untouched.
      channel.circuitHandler.update(this, obj, forceUpdate);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * @see OrionSession#mappedUpdate(BObject)
   */
  public void mappedUpdate(BObject object)
  {
    // The mapped result's static type decides which update overload runs.
    update(mapHelper.mapForUpdate(object));
  }
  
  /**
   * @see OrionSession#persist(BIOrionObject)
   */
  public void persist(BIOrionObject obj)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel(); 
      // Persist goes through the circuit handler, like the other object writes.
      channel.circuitHandler.persist(this, obj);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * @see OrionSession#delete(OrionType, BExpression)
   */
  public int delete(OrionType type, BExpression condition)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel();
      // Deletion by type and condition goes through the request handler, and its int result is
      // returned as-is.
      return channel.requestHandler.qdelete(this, type, condition);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }  
  }
  
  /**
   * @see OrionSession#delete(String)
   */
  public int delete(String sql)
  {
    // Null parameters again mean unparameterized SQL.
    return delete(sql, null);
  }
  
  /**
   * @see OrionSession#delete(String, BSimple[])
   */
  public int delete(String sql, BSimple[] paramValues)
  {
    checkClosed();

    try {
      BOrionChannel channel = db.getChannel(); 
      return channel.requestHandler.deleteRaw(this, sql, paramValues);      
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * @see OrionSession#mappedDelete(BObject)
   */
  public boolean mappedDelete(BObject object)
  {
    // Only delete(BIOrionObject) returns boolean, so the mapped value is passed to that overload,
    // and its result is whether the circuit handler reported a deletion.
    return delete(mapHelper.mapForDelete(object));
  }
  
  /**
   * @see OrionSession#delete(BIOrionObject)
   */
  public boolean delete(BIOrionObject obj)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel(); 
      return channel.circuitHandler.delete(this, obj);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  // ----------------------------------------------------------------------
  // Iteration
  // ----------------------------------------------------------------------
  
  /*
   * @see OrionSession#select(BQuery)
   */
  public OrionCursor select(BQuery query)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel(); 
      // The cursor is returned unread, unlike read(BQuery), which materializes it and requires at
      // most one match.
      return channel.circuitHandler.qselect(this, query);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /*
   * @see OrionSession#select(OrionType, String)
   */
  public OrionCursor select(OrionType type, String sql)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel(); 
      return channel.circuitHandler.select(this, type, sql);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }  
  
  /*
   * @see OrionSession#select(OrionType, String, BSimple[])
   */
  public OrionCursor select(OrionType type, String sql, BSimple[] paramValues)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel(); 
      return channel.circuitHandler.pselect(this, type, sql, paramValues);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }  
  
  /**
   * @see OrionSession#select(OrionType, PropertyValue)
   */
  public OrionCursor select(OrionType type, PropertyValue propValue)
  {
    // A single property value is wrapped in an array so that it shares the multi-property select.
    return select(type, new PropertyValue[] { propValue });
  }
  
  /**
   * @see OrionSession#select(OrionType, PropertyValue[])
   */
  public OrionCursor select(OrionType type, PropertyValue[] propValues)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel(); 
      return channel.circuitHandler.select(this, type, propValues);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }  
  
  /**
   * @see OrionSession#scan(OrionType)
   */
  public OrionCursor scan(OrionType type)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel(); 
      return channel.circuitHandler.scan(this, type);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }
  
  /**
   * @see OrionSession#linkedScan(BIOrionObject, OrionType, OrionType)
   */
  public OrionCursor linkedScan(BIOrionObject object, OrionType linkType, OrionType scanType)
  {
    checkClosed();
    try {
      BOrionChannel channel = db.getChannel(); 
      // The object and both types are passed to the circuit handler unchanged.
      return channel.circuitHandler.linkedScan(this, object, linkType, scanType);
    } catch (OrionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OrionException("Operation failed.", ex);
    }
  }

  // ----------------------------------------------------------------------
  // Batch
  // ----------------------------------------------------------------------
  
  /**
   * @see OrionSession#batchInsert(OrionType)
   */
  public BatchStatement batchInsert(OrionType type)
  {
    // The batch objects are created without checkClosed; they capture this session and the channel
    // current at the time of the call.
    return new FoxBatchInsert(this, db.getChannel(), type);
  }
  
  /**
   * @see OrionSession#batchUpdate(OrionType)
   */
  public BatchStatement batchUpdate(OrionType type)
  {
    return new FoxBatchUpdate(this, db.getChannel(), type);
  }
  
  /**
   * @see OrionSession#batchPersist(OrionType)
   */
  public BatchStatement batchPersist(OrionType type)
  {
    return new FoxBatchPersist(this, db.getChannel(), type);
  }
  
  /**
   * @see OrionSession#batchDelete(OrionType)
   */
  public BatchStatement batchDelete(OrionType type)
  {
    return new FoxBatchDelete(this, db.getChannel(), type);
  }
  
  // ----------------------------------------------------------------------
  // Context
  // ----------------------------------------------------------------------
  
  public Context getBase()      { return context; }
  
  public String getLanguage()   
  { 
    // A null context falls back to the system language.
    if (context != null) return context.getLanguage();
    else return Sys.getLanguage(); 
  }
  
  public BFacets getFacets()    
  { 
    // A null context yields BFacets.DEFAULT rather than null.
    if (context != null) return context.getFacets();
    else return BFacets.DEFAULT;
  }
  
  public BObject getFacet(String key) 
  { 
    // With no context, every facet lookup returns null.
    if (context != null) return context.getFacet(key); 
    else return null;
  }

  /**
   * With no context there is no user, and null is returned.
   */
  public BUser getUser()      
  { 
    if (context != null) return context.getUser(); 
    else return null;
  }

  // ----------------------------------------------------------------------
  // Variables
  // ----------------------------------------------------------------------
  
  private BFoxOrionDatabase db; 
  /**
   * This context may be null; it is what getBase returns and what the accessors above consult.
   */
  private Context context;
  /**
   * Sessions default to auto-commit until setAutoCommit changes this flag.
   */
  private boolean autoCommit = true;
  /**
   * This holds either one of the two negative sentinels or the id assigned by open.
   */
  private int sessionId = SESSION_INIT;
  private MapHelper mapHelper;
  /**
   * This is null until the first getRdbmsContext call fills it in; it is then never reset.
   */
  private RdbmsContext rdbmsContext;
  
  /**
   * The two sentinels must stay distinct, because close uses SESSION_INIT to tell a never-opened
   * session from one that needs a channel close.
   */
  private static final int SESSION_INIT   = -1;
  private static final int SESSION_CLOSED = -2;
}
