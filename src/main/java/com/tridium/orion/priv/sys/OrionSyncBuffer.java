/*
 * Batches writes of Orion objects during a sync commit. commitOp remembers the component of an op
 * with id 115 and, once a later op targets another component or has another id, writes that
 * object's changes through a per-database session. Sessions are created lazily with auto-commit
 * off and shared in a map until endCommit commits them (rolling back on failure) or abortCommit
 * rolls them back; both then close every session and clear the map. findByHandle caches handle
 * lookups for the buffer's lifetime.
 */
package com.tridium.orion.priv.sys;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionSpace;
import com.tridium.orion.OrionSession;

import java.util.HashMap;
import java.util.Iterator;

import javax.baja.sync.SetCategoryMaskOp;
import javax.baja.sync.SyncBuffer;
import javax.baja.sync.SyncOp;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/**
 * A SyncBuffer that can be interpreted by an OrionSpace.
 */
public class OrionSyncBuffer
  extends SyncBuffer
{
  
  public OrionSyncBuffer( BOrionSpace orionSpace, boolean coalesce )
  {
    super( orionSpace, coalesce );
  }

  /**
   * Copies only the SetCategoryMaskOps into a new plain SyncBuffer with the same space and
   * coalesce setting; if none match, the result is empty.
   */
  public static SyncBuffer getCategoryOps( SyncBuffer sync )
  {
    SyncBuffer catSync = new SyncBuffer( sync.getSpace(), sync.isCoalesced() );
    SyncOp[] ops = sync.list();
    for( int i = 0; i < ops.length; ++i )
    {
      if( ops[i] instanceof SetCategoryMaskOp )
      {
        catSync.add(
          new SetCategoryMaskOp(
            ops[i].getComponent(),
            ((SetCategoryMaskOp)ops[i]).getMask()
          )
        );
      }
    }
    return catSync;
  }

  /**
   * Intercept startCommit() to reset the pending update state.
   */
  public SyncOp[] startCommit( SyncOp[] ops, Context context )
  {
    // Clears the pending flag at the start of a commit; the ops pass through unchanged.
    needUpdate = false;
    return ops;
  }

  protected OrionSession getSession( BIOrionObject obj, Context cx )
  {
    // one session per database, kept until the commit ends
    BOrionDatabase db = obj.getOrionDatabase();
    OrionSession s = null;  
    // Synchronizing the lookup and insert means concurrent callers for one database id share a
    // single session instead of each creating one.
    synchronized( sessionMap )
    {
      s = sessionMap.get( db.getId() );
      if( s == null )
      {
        s = db.createSession( cx );      
        s.setAutoCommit( false );
        sessionMap.put( db.getId(), s );
      }
    }
    
    return s;
  }
  
  protected void doUpdate( BIOrionObject obj, Context cx )
  {
    OrionSession s = getSession( obj, cx );
    if( obj.isModified() ) s.update( obj );
    // Clearing the flag lets commitOp take a new pending object on this same op.
    needUpdate = false;
  }
  
  /**
   * Intercept commitOp() to write out pending changes of the last object.
   */
  @Override
  public void commitOp( SyncOp op, Context cx ) throws Exception
  {
    // The flush runs before super.commitOp, so it saves the earlier ops' changes but not this
    // op's. For example, ops 115 on A, 115 on A, then any op on B give one update of A just before
    // B's op is applied.
    if( needUpdate )
    {
      if( last != op.getComponent() )
      {
        doUpdate( last, cx );
        last = null;
      }
      else if( op.getId() != 115 )
      {
        doUpdate( last, cx );
        last = null;
      }
    }
    // After a flush needUpdate is false, so a 115 op on a new component becomes the pending object
    // at once.
    if( !needUpdate && op.getId() == 115 )
    {
      last = (BIOrionObject)op.getComponent();
      needUpdate = true;
    }

    super.commitOp( op, cx );
  }

  /**
   * Intercept endCommit() to commit and close all open sessions.
   */
  public void endCommit() throws Exception
  { 
    // The last pending object is written here because commitOp only flushes when a later op
    // arrives.
    if( last != null && last.isModified() )
      getSession( last, null ).update( last );
    
    synchronized( sessionMap )
    {
      Iterator<OrionSession> i = sessionMap.values().iterator();
      while( i.hasNext() )
      {
        OrionSession s = i.next();
        try
        {
          // On failure the session is rolled back and still closed in finally, so one failing
          // database does not stop the others from committing.
          s.commit( );
        }
        catch( Exception ex )
        {
          ex.printStackTrace();
          try
          {
            s.rollback( );
          }
          catch( Exception exx )
          {
            exx.printStackTrace();
          }
        }
        finally
        {
          s.close( );
        }
      }
      
      sessionMap.clear();
    }
  }
  
  /**
   * Intercept abortCommit() to roll back and close all open sessions.
   */
  public void abortCommit( Exception ex )
  { 
    synchronized( sessionMap )
    {
      Iterator<OrionSession> i = sessionMap.values().iterator();
      while( i.hasNext() )
      {
        OrionSession s = i.next();
        try
        {
          s.rollback( );
        }
        catch( Exception exx )
        {
          exx.printStackTrace();
        }
        // Close is attempted even if rollback threw.
        try
        {
          s.close( );
        }
        catch( Exception exx )
        {
          exx.printStackTrace();
        }
      }
      
      sessionMap.clear();
    }
  }
  
  /**
   * map handle to component within a commit space
   */
  public BComponent findByHandle( Object handle, boolean autoLoad )
  {
    // Found components stay cached because objMap is never cleared. A null result is not cached,
    // so that handle is looked up again next time.
    BComponent c = objMap.get( handle );
    if( c == null )
    {
      c = getSpace().findByHandle( handle, autoLoad );
      if( c != null ) objMap.put( handle, c );
    }
    return c;
  }
  
  /**
   * Sessions keyed by database id, alive from first use until endCommit or abortCommit.
   */
  private HashMap<String, OrionSession> sessionMap = new HashMap<>();
  private HashMap<Object, BComponent> objMap = new HashMap<>();
  /**
   * Object whose update is deferred while needUpdate is true.
   */
  private BIOrionObject last;
  private boolean needUpdate = false;
  
}
