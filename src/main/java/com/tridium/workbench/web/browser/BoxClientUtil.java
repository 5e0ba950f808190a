/*
 * Picks and drives a channel for box requests made from the workbench browser. makeHandler returns
 * no handler when a station is running. For a Fox session it returns a handler that talks through
 * the connection's "box" channel. Otherwise it returns one shared handler that feeds requests
 * straight into an in-process BBoxService. Both handler kinds share the default sendBox, which
 * runs the blocking doSendBox on a pool created lazily on first use and returns a future.
 * Unsolicited frames are routed by id to listeners registered on the handler.
 */
package com.tridium.workbench.web.browser;

import com.tridium.box.BBoxService;
import com.tridium.box.BFoxBoxChannel;
import com.tridium.box.BoxOp;
import com.tridium.box.IBoxEventHandler;
import com.tridium.fox.sys.BFoxSession;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

/**
 * Common utility methods for box UI requests.
 */
final class BoxClientUtil
{
  private BoxClientUtil()
  {
  }

  /**
   * A new Fox handler is built on each call, but the local handler is a single instance shared by
   * every caller.
   */
  static Optional<BoxHandler> makeHandler(BISession session)
  {
    // No handler when running inside a station
    if(Sys.getStation() != null) { return Optional.empty(); }

    if(session instanceof BFoxSession)
    {
      return Optional.of(new FoxBoxHandler((BFoxSession)session));
    }
    // The holder class defers building the local service until the first non-Fox request, and JVM
    // class initialization guarantees that only one instance is ever made.
    return Optional.of(LocalBoxHandlerHolder.instance);
  }

  interface BoxHandler
  {
    /**
     * Returns at once. The future completes on a pool thread with doSendBox's reply, or completes
     * exceptionally with whatever it threw, so callers must handle failure through the future.
     */
    default CompletableFuture<String> sendBox(String data)
    {
      // Must run before the submit call, because executorSrv stays null until the pool has been
      // created.
      initExecutor();

      CompletableFuture<String> future = new CompletableFuture<>();
      executorSrv.submit(() ->
      {
        try
        {
          future.complete(doSendBox(data));
        }
        catch(Exception e)
        {
          future.completeExceptionally(e);
        }
      });
      return future;
    }

    String doSendBox(String data) throws Exception;

    void registerUnsolicitedListener(String id, Consumer<String> listener);

    void unregisterUnsolicitedListener(String id);

    /**
     * Return the absolute ord of the host of the current session (station or local:)
     */
    BOrd getHostOrd();

    /**
     * Return the session ord, relative to the host.
     */
    BOrd getSessionOrdInHost();
  }

  static ExecutorService getExecutorService()
  {
    initExecutor();
    return executorSrv;
  }

  /**
   * Uses double-checked locking: the volatile flag lets callers skip the lock once the pool
   * exists, and the null check inside the lock stops two racing threads from each creating a pool.
   */
  private static void initExecutor()
  {
    if(!executorStarted)
    {
      synchronized(monitor)
      {
        if(executorSrv == null)
        {
          // Creates four threads, all named "boxUi", so at most four sends run at the same time.
          executorSrv = Executors.newFixedThreadPool(4, r -> new Thread(r, "boxUi"));
          executorStarted = true;
        }
      }
    }
  }

  private static final class FoxBoxHandler implements BoxHandler
  {
    private FoxBoxHandler(BFoxSession foxSession)
    {
      // Reuses a "box" channel already on the connection, so that handlers for the same session
      // share one channel, and adds a channel only when none is found.
      channel = (BFoxBoxChannel)foxSession.getConnection().getChannels().get("box");
      if(channel == null)
      {
        channel = new BFoxBoxChannel();
        foxSession.getConnection().getChannels().add("box", channel);
      }

      // The host and session ords are captured once here and are not refreshed later.
      hostOrd = foxSession.getHost().getAbsoluteOrd();
      sessionOrdInHost = foxSession.getOrdInHost();
    }

    @Override
    public String doSendBox(String data) throws Exception
    {
      return channel.sendBox(data);
    }

    @Override
    public void registerUnsolicitedListener(String id, Consumer<String> listener)
    {
      channel.registerUnsolicitedListener(id, listener);
    }

    @Override
    public void unregisterUnsolicitedListener(String id)
    {
      channel.unregisterUnsolicitedListener(id);
    }

    @Override
    public BOrd getHostOrd()
    {
      return hostOrd;
    }

    @Override
    public BOrd getSessionOrdInHost()
    {
      return sessionOrdInHost;
    }

    private BFoxBoxChannel channel;
    private final BOrd hostOrd;
    private final BOrd sessionOrdInHost;
  }

  private static final class LocalBoxHandler implements BoxHandler, IBoxEventHandler
  {
    private LocalBoxHandler()
    {
      try
      {
        service = new BBoxService();
        // Web storage is turned off for the in-process service, and any startup failure is logged
        // instead of thrown.
        service.setEnableWebStorage(false);
        service.serviceStarted();
      }
      catch(Exception e)
      {
        log.log(Level.SEVERE, "Cannot start local BoxService", e);
      }
    }

    @Override
    public String doSendBox(String data) throws Exception
    {
      // Each request gets a fresh BoxOp, flagged as workbench and tagged with the loopback
      // address. This handler is attached so the service can push unsolicited frames back through
      // writeBoxEvents.
      BoxOp op = new BoxOp(BFacets.make("isWorkbench", true), true, "127.0.0.1");
      op.put("boxEventHandler", this);
      StringWriter writer = new StringWriter();
      service.handleRequest(new StringReader(data), writer, op);

      return writer.toString();
    }

    @Override
    public void registerUnsolicitedListener(String id, Consumer<String> listener)
    {
      unsolicitedListeners.put(id, listener);
    }

    @Override
    public void unregisterUnsolicitedListener(String id)
    {
      unsolicitedListeners.remove(id);
    }

    @Override
    public void writeBoxEvents(String id, String boxFrame, Context cx)
    {
      // Frames whose id has no registered listener are dropped silently.
      Consumer<String> handler = unsolicitedListeners.get(id);
      if(handler != null)
      {
        handler.accept(boxFrame);
      }
    }

    @Override
    public boolean isClosed()
    {
      // The local handler never reports itself closed.
      return false;
    }

    @Override
    public BOrd getHostOrd()
    {
      return BOrd.make("local:");
    }

    @Override
    public BOrd getSessionOrdInHost()
    {
      return BOrd.make("");
    }

    private BBoxService service;
    /**
     * Synchronized map, since sends run on pool threads.
     */
    private Map<String, Consumer<String>> unsolicitedListeners = Collections.synchronizedMap(new HashMap<>());
  }

  private static final class LocalBoxHandlerHolder
  {
    private static final LocalBoxHandler instance = new LocalBoxHandler();
  }

  /**
   * Guards pool creation. Together with the two volatile fields below, it keeps pool startup
   * single and visible to all threads.
   */
  private static final Object monitor = new Object();
  private static volatile boolean executorStarted = false;
  private static volatile ExecutorService executorSrv;

  private static final Logger log = Logger.getLogger("box.wb");
}
