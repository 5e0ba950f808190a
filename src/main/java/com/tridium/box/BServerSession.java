/*
 * Keeps one client session alive as a component under a BServerSessionChannel, holding
 * BServerSessionHandler children that the client creates, calls and removes by scid. Each renew
 * reschedules the expire action on the clock, so a session that is not renewed within the expiry
 * time removes itself from its parent. Clients can pull pending handler events through
 * pollChanges. When an operation carries a boxEventHandler and is version 2 or later, a background
 * thread instead pushes events whenever newEvents signals. Both paths drain events through
 * detachEvents, which holds the component lock and eventMon.
 */
package com.tridium.box;

import com.tridium.box.json.BoxWriter;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.SlotPath;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * BServerSession is a container for BServerSessionHandlers.
 * ServerSessions track BServerSessionHandler components.
 * <p/>
 */
public final class BServerSession
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot for the UserName property.
   */
  public static final Property userName = newProperty(65, "", null);


  /**
   * Get the string userName property.
   * @see #userName
   */
  public String getUserName() { return getString(userName); }

  /**
   * Set the string userName property.
   * @see #userName
   */
  public void setUserName(String v) { setString(userName, v, null); }

  /**
   * Slot for the Created property.
   */
  public static final Property created = newProperty(65, BAbsTime.NULL, null);


  /**
   * Get the BAbsTime created property.
   * @see #created
   */
  public BAbsTime getCreated() { return (BAbsTime)get(created); }

  /**
   * Set the BAbsTime created property.
   * @see #created
   */
  public void setCreated(BAbsTime v) { set(created, v, null); }

  /**
   * Slot for the LastPollChanges property.
   */
  public static final Property lastPollChanges = newProperty(65, BAbsTime.NULL, null);


  /**
   * Get the BAbsTime LastPollChanges property.
   * @see #lastPollChanges
   */
  public BAbsTime getLastPollChanges() { return (BAbsTime)get(lastPollChanges); }

  /**
   * Set the BAbsTime LastPollChanges property.
   * @see #lastPollChanges
   */
  public void setLastPollChanges(BAbsTime v) { set(lastPollChanges, v, null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Slot for the Renew action.
   */
  public static final Action renew = newAction(20, null);

  /**
   * Invoke the Renew action.
   * @see #renew
   */
  public void renew() { invoke(renew, null, null); }

  /**
   * Slot for the Expire action.
   */
  public static final Action expire = newAction(20, null);

  /**
   * Invoke the Expire action.
   * @see #expire
   */
  public void expire() { invoke(expire, null, null); }

////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerSession.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // getBoxService casts getParent to BServerSessionChannel and relies on this restriction.
    return parent instanceof BServerSessionChannel;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void started()
    throws Exception
  {
    // The count raised here is lowered in stopped, which keeps the box service's session count
    // balanced.
    getBoxService().incrementSessionCount();
    setCreated(BAbsTime.now());
    // Renewing on start arms the first expiry timer, so a session that is never polled still
    // expires after serverSessionExpiryTime.
    renew();
    if (log.isLoggable(Level.FINE))
    {
      log.fine("Server Session Started: " + toPathString());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stopped()
    throws Exception
  {
    if (eventThread != null)
    {
      // The flag is cleared before the notify, so the woken event thread sees it false and leaves
      // its loop.
      eventThreadAlive = false;
      synchronized (eventThreadMon)
      {
        eventThreadMon.notifyAll();
      }

      // The interrupt ends a pending wait by exception, or cuts a sleep short, after which the
      // loop test sees the cleared flag.
      eventThread.interrupt();
    }

    getBoxService().decrementSessionCount();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isNavChild()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IFuture post(Action action, BValue argument, Context cx)
  {
    // Only renew actions passing through post are counted; renewCountMon guards the counter that
    // getRenewCount reads.
    if (action == renew)
    {
      synchronized (renewCountMon)
      {
        ++renewCount;
      }
    }

    return super.post(action, argument, cx);
  }

////////////////////////////////////////////////////////////////
//Poll Changes
////////////////////////////////////////////////////////////////

  /**
   * Poll for changes.
   */
  public void pollChanges(BoxWriter out, BoxOp op)
    throws Exception
  {
    // A poll may start the push thread, and it counts as a renew, so a polling client keeps the
    // session alive.
    initEventHandler(op);

    renew();
    setLastPollChanges(BAbsTime.now());

    if (log.isLoggable(Level.FINE))
    {
      log.fine("Server Session Poll Changes: " + toPathString());
    }
    final JSONArray resp = detachEvents(op);

    // The client gets an empty array rather than null when no handler had events.
    out.value(resp == null ? new JSONArray() : resp);
  }

////////////////////////////////////////////////////////////////
//Unsolicited Messages
////////////////////////////////////////////////////////////////

  private synchronized JSONArray detachEvents(BoxOp op)
    throws Exception
  {
    JSONArray resp;

    synchronized (eventMon)
    {
      // newEvent is cleared before draining, so a newEvents call made during the loop sets it
      // again and causes another push.
      newEvent = false;

      final BServerSessionHandler[] sessionComps = (BServerSessionHandler[])getChildren(BServerSessionHandler.class);
      resp = null;

      for (final BServerSessionHandler sessionComp : sessionComps)
      {
        // Handlers that return null are skipped, and resp stays null if every handler returned
        // null. With handlers a and b where only b has events, the result is
        // [{"scid":"b","evs":...}].
        final Object events = sessionComp.detachEvents(op);
        if (events != null)
        {
          if (resp == null)
          {
            resp = new JSONArray();
          }

          final JSONObject obj = new JSONObject();
          // Unescaping undoes the SlotPath.escape applied when the handler was added, so the
          // client sees its own id.
          obj.put("scid", SlotPath.unescape(sessionComp.getName()));
          obj.put("evs", events);

          resp.put(obj);
        }
      }
    }

    return resp;
  }

  /**
   * Runs r under the session's monitor, the same lock detachEvents takes, so pushed drains are
   * serialized with other synchronized calls.
   */
  synchronized void postSynchronized(final Runnable r)
  {
    r.run();
  }

  private void consumeEvents(final BoxOp op)
  {
    newEvent = false;

    JSONArray events = null;

    try
    {
      events = detachEvents(op);
    }
    catch (Exception e)
    {
      // A failed drain is only logged, and events stays null, so nothing is sent.
      log.log(Level.SEVERE, "Error decoding events: " + toPathString(), e);
    }

    if (events != null)
    {
      final StringWriter strWtr = new StringWriter();
      final BoxWriter    out    = new BoxWriter(strWtr);

      // The events are wrapped in an envelope with protocol "box" and version 2. Its single
      // message has t "u", c "ssession" and k "evs", and its body carries the session name and the
      // event array.
      out.object()
          .key("p").value("box")
          .key("v").value(2L)
          .key("m").array()
            .object()
              .key("t").value("u")
              .key("c").value("ssession")
              .key("k").value("evs")
              .key("b").object()
                .key("id").value(getName())
                .key("d").value(events)
              .endObject()
            .endObject()
          .endArray()
        .endObject();

      final BBoxService boxService = getBoxService();
      if (boxService.hasListeners())
      {
        // Listeners receive the same text that is written to the event handler.
        boxService.notifyListeners(op, BBoxRecordType.unsolicited, strWtr.toString());
      }

      eventHandler.writeBoxEvents(getName(), strWtr.toString(), op);
    }
  }

  private void initEventHandler(final BoxOp op)
  {
    // The push handler comes from the operation under the key "boxEventHandler". Pre-version-2
    // operations never start a thread.
    final IBoxEventHandler eventHandlerLocal = (IBoxEventHandler)op.get("boxEventHandler");

    // The unlocked test avoids taking eventMon on every call. The re-check inside the lock ensures
    // only one thread is started while a handler is set.
    if (eventHandlerLocal != null && eventHandler == null && op.isVersion2OrGreater())
    {
      synchronized (eventMon)
      {
        if (eventHandler == null)
        {
          eventHandler = eventHandlerLocal;
          eventThreadAlive = true;
          eventThread = new Thread(() ->
          {
            try
            {
              while (eventThreadAlive)
              {
                synchronized (eventThreadMon)
                {
                  // The flag is checked and the wait made while holding eventThreadMon, which
                  // newEvents also holds to notify, so a signal sent just before the wait is not
                  // lost.
                  if (!newEvent)
                  {
                    eventThreadMon.wait();
                  }
                }

                // Once the handler is closed, the thread clears it and ends. A later operation
                // with a new boxEventHandler can then start a fresh thread through
                // initEventHandler.
                if (eventHandler.isClosed())
                {
                  eventHandler = null;
                  eventThreadAlive = false;
                }
                else
                {
                  //Short sleep in case more events will be queued shortly after the first.
                  try
                  {
                    Thread.sleep(20);
                  }
                  catch (InterruptedException e)
                  {
                    //ignore
                  }

                  if (newEvent)
                  {
                    // After a push the thread sleeps POLL_INTERVAL. With the default of 2000 ms,
                    // pushes happen at most about once every 2.02 seconds, counting the 20 ms
                    // gather delay.
                    postSynchronized(() -> consumeEvents(op));

                    //Short sleep after sending events to prevent spamming the client
                    try
                    {
                      Thread.sleep(POLL_INTERVAL);
                    }
                    catch (InterruptedException e1)
                    {
                      //ignore
                    }
                  }
                }
              }
            }
            catch (InterruptedException e1)
            {
              //ignore
            }
            catch (Exception e)
            {
              // Any other exception ends the thread after logging. An InterruptedException ends it
              // silently.
              log.log(Level.SEVERE, "Exception processing unsolicited BOX message", e);
            }
          }, "boxEventThread");

          eventThread.start();
        }
      }
    }
  }

  public void newEvents(final BServerSessionHandler serverSessionHandler)
  {
    // Before a push thread exists this does nothing, and events wait in the handlers for the next
    // pollChanges.
    if (eventThread != null)
    {
      newEvent = true;

      synchronized (eventThreadMon)
      {
        eventThreadMon.notifyAll();
      }
    }
  }

////////////////////////////////////////////////////////////////
//Properties
////////////////////////////////////////////////////////////////

  /**
   * Initialize be setting the userName field.
   */
  public void init(BoxOp op)
  {
    // The username is recorded from the operation that creates the session.
    setUserName(op.getUsername());
    initEventHandler(op);
  }

////////////////////////////////////////////////////////////////
//ServerSessionHandlers
////////////////////////////////////////////////////////////////

  public void makeServerSessionHandler(JSONObject body, BoxWriter out, BoxOp op)
    throws Exception
  {
    initEventHandler(op);

    // The client's scid is escaped into a legal slot name. detachEvents unescapes it again when
    // reporting events.
    String scid = SlotPath.escape(body.getString("scid"));
    Type type = Sys.getType(body.getString("scts"));
    Object arg = body.get("scarg");

    // scts names the handler's type. It must be a BServerSessionHandler, or the cast fails.
    BServerSessionHandler handler = (BServerSessionHandler)type.getInstance();

    // The handler is added before init so it is already parented. If init throws, it is removed
    // again so a failed handler does not linger.
    Property prop = add(scid, handler, 3);

    Object resp;
    try
    {
      resp = handler.init(arg, op);
    }
    catch (Exception e)
    {
      remove(prop);
      throw e;
    }

    out.value(resp);
  }

  public void removeServerSessionHandler(JSONObject body, BoxOp op)
    throws Exception
  {
    initEventHandler(op);

    String scid = SlotPath.escape(body.getString("scid"));
    remove(scid);
  }

  public void service(JSONObject body, BoxWriter out, BoxOp op)
    throws Exception
  {
    initEventHandler(op);

    String scid = SlotPath.escape(body.getString("scid"));
    String sckey = body.getString("sck").intern();

    Object arg = null;
    if (body.has("scarg"))
    {
      arg = body.get("scarg");
    }

    BServerSessionHandler handler = (BServerSessionHandler)get(scid);
    if (handler == null)
    {
      // An unknown scid is reported to the caller as an exception.
      throw new Exception("Could not find Server Session Handler: " + scid);
    }

    // The handler returns false for keys it does not support, and that becomes an error.
    boolean handled = handler.service(sckey, arg, out, op);
    if (!handled)
    {
      throw new Exception("Unsupported Key: " + sckey + " for Server Session Handler: " + scid);
    }
  }

////////////////////////////////////////////////////////////////
//Renew and Expire
////////////////////////////////////////////////////////////////

  public void doRenew()
  {
    // expireTicket starts as Clock.expiredTicket, so there is always a ticket to cancel.
    // Cancelling first leaves only one pending expire.
    expireTicket.cancel();

    // A stopped session is not rescheduled.
    if (isRunning())
    {
      expireTicket = Clock.schedule(this, serverSessionExpiryTime, expire, null);
    }

    lastRenewTime = System.currentTimeMillis();
  }

  public void doExpire()
  {
    if (log.isLoggable(Level.FINE))
    {
      log.fine("Server Session Expired: " + toPathString());
    }

    final BBoxService boxService = getBoxService();

    if (boxService.hasListeners())
    {
      boxService.notifyListeners(BFacets.DEFAULT, BBoxRecordType.status, "Server Session Expired: " + toPathString());
    }

    // The pending ticket is cancelled, and then the session detaches itself from its channel.
    expireTicket.cancel();
    ((BComponent)getParent()).remove(this);
  }

   /**
    * Return the number of renew requests received.
    */
   public long getRenewCount()
   {
      synchronized (renewCountMon)
      {
        return renewCount;
      }
   }
////////////////////////////////////////////////////////////////
// Support
///////////////////////////////////////////////////////////////

  private BBoxService getBoxService()
  {
    // The session reaches the box service only through its parent channel, so it must be parented
    // when called.
    return ((BServerSessionChannel)getParent()).getBoxService();
  }

  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps("Server Session");
    // Shows "n/a" until the first renew sets lastRenewTime.
    out.prop("Last renew time", lastRenewTime <= 0 ? "n/a" : BAbsTime.make(lastRenewTime).toString(BFacets.make("showMilliseconds", BBoolean.TRUE)));
    out.endProps();
    super.spy(out);
  }

  private long lastRenewTime = 0;
  private long renewCount = 0;
  private final Object renewCountMon = new Object();
  private Clock.Ticket expireTicket = Clock.expiredTicket;
  private static final Logger log = Logger.getLogger("box.serverSession");

  /**
   * The push cool-down in milliseconds comes from a system property, read in a privileged block.
   * It defaults to 2000, and negative values are clamped to 0.
   */
  private static final int POLL_INTERVAL =
    Math.max(AccessController.doPrivileged((PrivilegedAction<Integer>) () -> Integer.getInteger("box.serverSessionPollInterval", 2000)).intValue(), 0); // guard against negative values

  /**
   * Idle time before expiry, from a system property in milliseconds. The default of 90000 means 90
   * seconds.
   */
  private static final BRelTime serverSessionExpiryTime = BRelTime.make(AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("box.serverSessionExpiryTime", 90000)));
  /**
   * Volatile because the event thread reads and clears it while request threads set it.
   */
  private volatile IBoxEventHandler eventHandler = null;
  private final Object eventMon = new Object();
  private Thread eventThread;
  private volatile boolean eventThreadAlive;
  private final Object eventThreadMon = new Object();
  /**
   * newEvents sets it. detachEvents and consumeEvents clear it, and the event thread reads it to
   * decide whether to wait or push.
   */
  private volatile boolean newEvent = false;
}
