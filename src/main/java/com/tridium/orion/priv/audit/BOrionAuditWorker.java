package com.tridium.orion.priv.audit;

import com.tridium.orion.BAuditMode;
import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionService;
import com.tridium.orion.OrionSession;

import java.util.HashMap;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BThreadPoolWorker;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;
import javax.baja.util.QueueFullException;
import javax.baja.util.ThreadPoolWorker;
import javax.baja.util.Worker;

/**
 * Thread pool worker that runs audit events off the caller's thread, each against a database
 * session kept per database and closed when the last running pool thread stops.
 */
public class BOrionAuditWorker
  extends BThreadPoolWorker
{

  public BOrionAuditWorker()
  {
    super();
  }

  public BOrionAuditWorker( int maxThreads )
  {
    super( maxThreads );
  }

  public int getMaxQueueSize()
  {
    return getInt( maxQueueSize );
  }

  public void setMaxQueueSize( int v )
  {
    setInt( maxQueueSize, v, null );
  }

  /**
   * Static method that is used as a callback after an audited object is created.
   * <p>
   * Posts a created audit to the service's audit worker unless the
   * service's audit mode is none.
   */
  public static void auditCreated( BIOrionObject rm, OrionSession session )
  {
    BOrionService service = (BOrionService)Sys.getService( BOrionService.TYPE );
    BAuditMode mode = service.getAuditMode();
    
    if( !mode.equals(BAuditMode.none) )
    {
      BOrionAuditWorker worker = service.getAuditWorker();
      worker.postAsync(rm, BOrionAuditType.created, session.getUser().getUsername(), session.getOrionDatabase());
    }
  }

  /**
   * Static method that is used as a callback after an audited object is deleted.
   */
  public static void auditDeleted( BIOrionObject rm, OrionSession session)
  {
    BOrionService service = (BOrionService)Sys.getService( BOrionService.TYPE );
    BAuditMode mode = service.getAuditMode();
    
    if( !mode.equals(BAuditMode.none) )
    {
      BOrionAuditWorker worker = service.getAuditWorker();
      worker.postAsync(rm, BOrionAuditType.deleted, session.getUser().getUsername(), session.getOrionDatabase());
    }
  }

  /**
   * Static method that is used as a callback after an audited objects field changes.
   */
  public static void auditModified( BIOrionObject rm, Property prop, OrionSession session)
  {
    BOrionService service = (BOrionService)Sys.getService( BOrionService.TYPE );
    BAuditMode mode = service.getAuditMode();
    
    if( !mode.equals(BAuditMode.none) )
    {
      BOrionAuditWorker worker = service.getAuditWorker();
      worker.postAsync(rm, prop, BOrionAuditType.modified, session.getUser().getUsername(), session.getOrionDatabase());
    }
  }
  

  /**
   * Queues an audit of the given type for an object, without a property.
   */
  public IFuture postAsync(BIOrionObject object, BOrionAuditType auditType, String username, BOrionDatabase db)
  {
    return postAsync(object, null,  auditType, username, db);
  }

  /**
   * Queues an audit of the given type for an object.
   *
   * @param object The object that was created/modified/deleted
   * @param p The property that was modified, or null
   */
  public IFuture postAsync(BIOrionObject object, Property p, BOrionAuditType auditType, String user, BOrionDatabase db)
  {
    OrionAuditEvent event = new OrionAuditEvent( object, p, auditType, user, db );
    // Enqueue blocks the caller while the queue is full, retrying once a second with no limit; if
    // the worker is not running, or no queue has been built yet, the event is dropped by throwing
    // NotRunningException.
    if( isRunning() && queue != null )
    {
      while (true)
      {
        try
        {
          queue.enqueue( event );
          // since we don't track futures for audits we'll be returning null
          return null;
        }
        catch( QueueFullException e )
        {
          // queue is full: wait a second and retry
          try
          {
            Thread.sleep(1000L);
          }
          catch( Exception ee)
          {
            // An interrupt during the wait ends the retry loop as a QueueFullException, so the
            // event is never queued.
            throw new QueueFullException("Unable to Sleep");
          }
        }
      }
    }
    throw new NotRunningException();
  }

  public Worker getWorker() 
  {
    if( worker == null )
    {
      // The queue is sized once from maxQueueSize when the worker is first built; changing the
      // size later takes the rebuild in changed().
      queue = new Queue(getMaxQueueSize());
      worker = new AuditThreadPoolWorker( queue );
    }
    return worker;
  }

  public class AuditThreadPoolWorker
    extends ThreadPoolWorker
  {
    public AuditThreadPoolWorker( Worker.ITodo todo )
    {
      super( todo );
    }

    protected void threadStarted()
    {
      // Audits run at minimum priority so they yield to the work that produced them.
      Thread.currentThread().setPriority( Thread.MIN_PRIORITY ); 
      synchronized( sessions )
      {
        activeThreads++;
      }
    }

    protected void threadStopped()
    {
      // Sessions opened by getAuditSession are closed when the last pool thread stops, so none outlive the pool threads.
      synchronized( sessions )
      {
        if( --activeThreads <= 0 )
        {
          activeThreads = 0;
          cleanupSessions();
        }
      }
    }
  }
  
  public class OrionAuditEvent
    implements Runnable
  {
    BIOrionObject obj;
    BOrionDatabase db;
    BOrionAuditType auditType;
    String username;
    Property property;
    
    public OrionAuditEvent( BIOrionObject obj, Property p, BOrionAuditType auditType, String username, BOrionDatabase db )
    {
      this.obj = obj;
      this.auditType = auditType;
      this.username = username;
      this.property = p;
      this.db = db;
    }
    
    /**
     * The mode is read from the service when the event runs, not when it was posted, so a mode
     * change applies to events already queued.
     */
    public void run()
    {
      OrionSession session = getAuditSession( db );
      // Assumes this worker's parent is the BOrionService.
      BOrionService service = (BOrionService)getParent();
      if( auditType.equals(BOrionAuditType.created))
      {
        BOrionAudit.auditCreated(obj, username, service.getAuditMode(), session);
      }
      else if( auditType.equals(BOrionAuditType.deleted))
      {
        BOrionAudit.auditDeleted(obj, username, service.getAuditMode(), session);
      }
      else if( auditType.equals(BOrionAuditType.modified))
      {
        BOrionAudit.auditModified(obj, property, username, service.getAuditMode(), session);
      }
    }
  }

  /**
   * One session per database, created lazily and cached; access to the map is synchronized on it.
   */
  public OrionSession getAuditSession(BOrionDatabase db)
  {
    synchronized( sessions )
    {
      OrionSession session = sessions.get( db );
      if( session == null )
      {
        session = db.createSession(null);
        sessions.put( db, session );
      }

      return session;
    }
  }

  public void cleanupSessions()
  {
    synchronized( sessions )
    {
      Object[] values = sessions.values().toArray();
      for (int i = 0; i < values.length; i++)
      {
          OrionSession session = (OrionSession) values[i];
          session.close();
          session = null;
      }
      sessions.clear();
    }
  }

  protected String getWorkerThreadName()
  {
    return "BOrionAuditWorker:" + this.getParent().getName();
  }
  
  /**
   * A maxQueueSize change while running stops the worker, drops the queue and rebuilds both with
   * the new size, so events still queued at that moment are not carried over.
   */
  public void changed( Property property, Context context )
  {
      super.changed( property, context );
      // reset the worker if maxQueue changes
      if( isRunning() && property.equals( maxQueueSize ))
      {
        if( queue != null )
        {
            stopWorker();
            queue = null;
            worker = null; // leave for gc
            getWorker();
            startWorker();
        }
      }
  }
  
  HashMap<BOrionDatabase, OrionSession> sessions = new HashMap<>();
  private int activeThreads;
  Queue queue;
  ThreadPoolWorker worker;
  
  /**
   * At least one thread; the default is 1.
   */
  public static final Property maxThreads = newProperty(0, 1, BFacets.make("min", BInteger.make(1)));
  /**
   * Default 50000 entries, allowed range 5000 up to Integer.MAX_VALUE.
   */
  public static final Property maxQueueSize = newProperty(0, 50000, BFacets.makeInt(null, 5000, Integer.MAX_VALUE));
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionAuditWorker.class);
}
