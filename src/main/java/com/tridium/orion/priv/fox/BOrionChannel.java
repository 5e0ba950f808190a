/*
 * Carries Orion database sessions and batch operations over a Fox connection, passing request
 * processing to an OrionRequest and circuit traffic to an OrionCircuit, both built over this
 * channel. On the server, a session is created when a client sends session id -1. It is then kept
 * in an int-keyed registry, and all registered sessions are closed together when the Fox session
 * closes. Client and server exchange session id, autoCommit and facets through paired setSession
 * and getSession methods, and encode property values and statement parameters as nested Fox
 * messages. While the Fox session is open, the channel also listens to nav events and pushes
 * category mask changes from local Orion spaces to the client in a buffered, delayed sync.
 */
package com.tridium.orion.priv.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionService;
import com.tridium.orion.BOrionSpace;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.PropertyValue;

import java.io.IOException;

import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.nre.util.IntHashMap;
import javax.baja.space.BSpace;
import javax.baja.sync.SetCategoryMaskOp;
import javax.baja.sync.SyncBuffer;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BOrionChannel is the fox channel named "orion".
 *
 */
public class BOrionChannel
  extends BFoxChannel
  implements NavListener
{
  public BOrionChannel()
  {
    super("orion");
  }
  
  protected boolean useSharedKeyEncryption()
  {
    return true;
  }
  
  /**
   * Gives other classes in this package access to the inherited makeEncryptionContext for this
   * channel.
   */
  Context makeOrionEncryptionContext(Context baseContext, boolean outgoing)
  {
    return makeEncryptionContext(baseContext, outgoing);
  }
  
  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    return requestHandler.process(req);
  }

  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    circuitHandler.circuitOpened(circuit);
  }
  
  public void sessionOpened()
    throws Exception
  {
    // Registering here and removing in sessionClosed ties nav events, and so category mask syncs,
    // to the lifetime of the Fox session.
    BNavRoot.INSTANCE.addNavListener(this);
  }

  public void sessionClosed(Throwable cause)
  {
    BNavRoot.INSTANCE.removeNavListener(this);
    
    // The registry is copied under its lock and the sessions are closed outside it, so the lock is
    // not held while each close runs; a failure closing one session is ignored so the remaining
    // ones still close.
    OrionSession[] sessions = null;
    synchronized(sessionReg)
    {
      sessions = (OrionSession[])sessionReg.toArray(new OrionSession[sessionReg.size()]);
    }

    for(int i=0; i<sessions.length; ++i)
    {
      try
      {
        sessions[i].close();
      }
      catch(Exception ignore) {}
    }
  }
  
  // //////////////////////////////////////////////////////////////
  // Encoders/Decoders 
  // //////////////////////////////////////////////////////////////

  void encodePropertyValues(FoxMessage msg, String name, PropertyValue[] values)
    throws Exception
  {
    // Each value becomes its own child message, all added under the same name, so
    // decodePropertyValues can read them back with msg.list(name) in the same order.
    for(int i=0; i<values.length; ++i)
    {
      FoxMessage vmsg = new FoxMessage(name);
      vmsg.add("name", values[i].getProperty().getName());
      vmsg.add("type", values[i].getProperty().getType().getTypeSpec().encodeToString());
      vmsg.add("value", PropertyValue.encodeValueToString(values[i].getValue()));
      msg.add(name, vmsg);
    }
  }
      
  /**
   * Reverses encodePropertyValues: each child's type spec is resolved to a Type, the value string
   * is decoded as that type, and the name is looked up as a property of objType, giving one
   * PropertyValue per child in message order.
   */
  PropertyValue[] decodePropertyValues(OrionType objType, FoxMessage msg, String name)
    throws Exception
  {
    FoxTuple[] msgs = msg.list(name);
    PropertyValue[] values = new PropertyValue[msgs.length];
    
    for(int i=0; i<msgs.length; ++i)
    {
      FoxMessage valueMsg = (FoxMessage)msgs[i];
      String valueName = valueMsg.getString("name");
      Type valueType = ((BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(valueMsg.getString("type"))).getResolvedType();
      BValue value = PropertyValue.decodeValueFromString(valueType, valueMsg.getString("value"));
      values[i] = new PropertyValue(objType.getProperty(valueName), value);
    }

    return values;
  }
  
  void encodeParameters(FoxMessage msg, BSimple[] paramValues)
    throws Exception
  {
    // Writes a count plus one "p" child per parameter carrying its type spec, encoded value and
    // position, which decodeParameters uses to rebuild the array.
    FoxMessage pmsg = new FoxMessage("params"); 
    pmsg.add("count", paramValues.length);

    for(int i=0; i<paramValues.length; ++i)
    {
      FoxMessage param = new FoxMessage("p");
      param.add("t", paramValues[i].getType().getTypeSpec().encodeToString());
      param.add("v", paramValues[i].encodeToString());
      param.add("i", i);
      pmsg.add("p", param);
    }

    msg.add("params", pmsg);
  }

  BSimple[] decodeParameters(FoxMessage msg)
    throws Exception
  {
    FoxMessage pmsg = (FoxMessage)msg.getOptional("params");
    // A message without a params child decodes as an empty parameter array rather than failing.
    if(pmsg == null) return new BSimple[0];

    int pcount = pmsg.getInt("count");

    FoxTuple[] plist = pmsg.list("p");
    // The declared count must fit the entries actually present, so a count of 3 with only 2 "p"
    // children is rejected before any array is sized from it.
    if(pcount < 0 || pcount > plist.length)
      throw new OrionException("Invalid parameter count. ("+pcount+")");

    BSimple[] paramValues = new BSimple[pcount];
  
    for(int i=0; i<pcount; ++i)
    {
      FoxMessage p = (FoxMessage)plist[i];
      // Each entry is placed by its own "i" index rather than by list order; an index outside
      // 0..pcount-1 is rejected, and if two entries share an index the later one overwrites the
      // earlier and another slot stays null.
      int index = p.getInt("i");
      if(index < 0 || index >= pcount)
        throw new OrionException("Invalid parameter index. ("+index+")");
      // The value is rebuilt by resolving its type spec, taking that type's instance and decoding
      // the string through it.
      Type t = ((BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(p.getString("t"))).getResolvedType();
      paramValues[index] = (BSimple)(((BSimple)t.getInstance()).decodeFromString(p.getString("v")));
    }

    return paramValues;
  }
  
  // //////////////////////////////////////////////////////////////
  // Session
  // //////////////////////////////////////////////////////////////

  private int registerSession(OrionSession session)
  {
    // nextId is guarded by this lock too. Ids run from 0 to Integer.MAX_VALUE-2 and wrap: after
    // MAX_VALUE-2 is handed out, the next candidate is (MAX_VALUE-1) % (MAX_VALUE-1) = 0, and ids
    // still in use are skipped. Since ids are never negative they never clash with -1, which asks
    // for a new session.
    synchronized(sessionReg)
    {
      int id = nextId;
      nextId = (nextId + 1) % (Integer.MAX_VALUE-1);
      while(sessionReg.get(id) != null)
      {
        id = nextId;
        nextId = (nextId + 1) % (Integer.MAX_VALUE-1);
      }

      sessionReg.put(id, session);
      return id;
    }
  }

  void unregisterSession(int sessionId)
  {
    synchronized(sessionReg)
    {
      sessionReg.remove(sessionId);
    }
  }
  
  private OrionSession getSession(int sessionId)
  {
    synchronized(sessionReg)
    {
      return (OrionSession)sessionReg.get(sessionId);
    }
  }
  
  void setSession(FoxOrionSession session, FoxRequest req)
  {
    // Client side: writes the fields that getSession(FoxMessage, FoxResponse, boolean) reads on
    // the server; a session id of -1 asks the server to create a session.
    req.add("dbId", session.getOrionDatabase().getId());
    req.add("sessionId", session.getSessionId());
    req.add("autoCommit", session.getAutoCommit());
    try
    {
      req.add("facets", session.getFacets().encodeToString());
    }
    catch(IOException e)
    {
      // A facet encoding failure is rethrown unchecked because this overload declares no checked
      // exceptions.
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * Server side load from FoxRequest
   */
  OrionSession getSession(FoxMessage req, FoxResponse resp, boolean create)
    throws Exception
  {
    int sessionId = req.getInt("sessionId");
    boolean autoCommit = req.getBoolean("autoCommit");

    // Id -1 is only accepted when create is true; the database is found by dbId through the
    // OrionService, and the new session gets the channel's session context combined with the
    // request's facets.
    if(sessionId == -1) 
    {
      if(!create)
        throw new OrionException("Invalid session id. ("+sessionId+")");
        
      String dbId = req.getString("dbId");
      BOrionService service = (BOrionService)Sys.getService(BOrionService.TYPE);
      BOrionDatabase db = service.getOrionDatabase(dbId);
      
      OrionSession session = db.createSession(new BasicContext(getSessionContext(),
        BFacets.make(req.getString("facets"))));
      session.setAutoCommit(autoCommit);
      
      // Only a newly created session has its id written to the response here.
      sessionId = registerSession(session); 
      resp.add("sessionId", sessionId);

      return session;
    }
    
    // An existing session keeps its settings except autoCommit, which follows the latest request.
    OrionSession session = getSession(sessionId);

    if(session==null)
      throw new OrionException("Invalid session id. ("+sessionId+")");
    
    //if autocommit has changed update session
    if(session.getAutoCommit()!=autoCommit)
      session.setAutoCommit(autoCommit);
    
    return session;
  }

  /**
   * Client side write of the session to a FoxCircuit
   */
  void setSession(FoxOrionSession session, FoxCircuit circuit)
    throws Exception
  {
    // Sends the same fields as the FoxRequest overload, but as a standalone "session" message,
    // flushed at once so the server's readMessage in the circuit getSession is not left waiting.
    FoxMessage req = new FoxMessage("session");

    req.add("dbId", session.getOrionDatabase().getId());
    req.add("sessionId", session.getSessionId());
    req.add("autoCommit", session.getAutoCommit());
    try
    {
      req.add("facets", session.getFacets().encodeToString());
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }

    circuit.writeMessage(req);
    circuit.flush();
  }
  
  /**
   * Server side load from FoxCircuit
   */
  OrionSession getSession(FoxCircuit circuit, FoxMessage resp, boolean create)
    throws Exception
  {
    // Reads exactly one message from the circuit, so it must be called where the client wrote its
    // session message.
    FoxMessage req = circuit.readMessage();

    int sessionId = req.getInt("sessionId");
    boolean autoCommit = req.getBoolean("autoCommit");

    if(sessionId == -1) 
    {
      if(!create)
        throw new OrionException("Invalid session id. ("+sessionId+")");
      
      String dbId = req.getString("dbId");
      BOrionService service = (BOrionService)Sys.getService(BOrionService.TYPE);
      BOrionDatabase db = service.getOrionDatabase(dbId);
      
      OrionSession session = db.createSession(new BasicContext(getSessionContext(),
        BFacets.make(req.getString("facets"))));
      session.setAutoCommit(autoCommit);
      
      sessionId = registerSession(session); 
      resp.add("sessionId", sessionId);

      return session;
    }
    
    OrionSession session = getSession(sessionId);

    if(session==null)
      throw new OrionException("Invalid session id. ("+sessionId+")");

    // Unlike the FoxRequest overload, the id is echoed for existing sessions too, so
    // assignSessionId on the client finds it.
    resp.add("sessionId", sessionId);

    //if autocommit has changed update session 
    if(session.getAutoCommit()!=autoCommit)
      session.setAutoCommit(autoCommit);

    return session;
  }

  /**
   * Client side assignment of the session id from the response
   */
  FoxMessage assignSessionId(FoxOrionSession session, FoxMessage resp)
    throws Exception
  {
    // A missing id is accepted only when the session already has one; otherwise the session is
    // opened with the id the server assigned.
    int sessionId = resp.getInt("sessionId", -1);
    if(sessionId == -1)
    { 
      if(session.getSessionId()==-1)
        throw new OrionException("Missing session id.");
    }
    else
      session.open(resp.getInt("sessionId"));
      
    return resp;
  }

  // //////////////////////////////////////////////////////////////
  // NavListener
  // //////////////////////////////////////////////////////////////

  public void navEvent(NavEvent event)
  {
    // Only events under a component in a local Orion space are relevant; spaces that are
    // BFoxOrionSpace are skipped.
    BINavNode parent = event.getParent();
    if(!(parent instanceof BComponent)) return;
    BSpace space = ((BComponent)parent).getSpace();

    if(!(space instanceof BOrionSpace) || space instanceof BFoxOrionSpace)
      return;
    
    // only category mask changes (event id 6) are synced
    if (event.getId() != 6){
      return;
    }

    // A null buffer means no sync is pending: the first qualifying event creates the buffer and
    // starts one SyncThread, and later events before that thread runs are added to the same
    // buffer.
    synchronized (syncLock)
    {
      boolean startThread = false;
      if(syncBuffer == null)
      {
        // create the sync buffer
        startThread = true;
        syncBuffer = new SyncBuffer((BOrionSpace)space, true);
      }

      switch(event.getId())
      {
        case 6:
          syncBuffer.add(new SetCategoryMaskOp((BComponent)parent, event.getNewChildName()));
          break;
      }
      
      if(startThread)
      {
        // kick off sync thread in separate thread
        new SyncThread().start();
      }
    }
  }
  
  void syncToClient()
    throws Exception
  {
    SyncBuffer toSend = null;
    synchronized(syncLock) 
    { 
      // The buffer is swapped out under the lock, so events arriving during the send start a new
      // buffer and a new thread instead of touching the one being sent.
      toSend = syncBuffer;
      syncBuffer = null;
    } 

    circuitHandler.sendSyncBufferToClient(toSend);
  }

  /**
   * Waits about one second so that category mask changes arriving close together go to the client
   * in one buffer; errors from the wait or the send are ignored.
   */
  private class SyncThread extends Thread
  {
    public void run()
    {
      // sleep for a little and then its time to sync 
      try {Thread.sleep(1000);} catch(Exception ignore) {}

      try
      {
        syncToClient();
      }
      catch(Exception ignore) {}
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields 
  ////////////////////////////////////////////////////////////////

  private IntHashMap sessionReg = new IntHashMap();
  /**
   * Next candidate session id; read and advanced only inside registerSession under the sessionReg
   * lock.
   */
  private int nextId = 0;
  
  private Object syncLock = new Object();
  /**
   * Pending category mask operations for the client, guarded by syncLock; null when nothing is
   * waiting to be sent.
   */
  private SyncBuffer syncBuffer;
  
  /**
   * The batch classes reach the circuit handler through this field to send their work.
   */
  OrionRequest requestHandler = new OrionRequest(this);
  OrionCircuit circuitHandler = new OrionCircuit(this);

  ////////////////////////////////////////////////////////////////
  // Type 
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BOrionChannel.class);
  
}
