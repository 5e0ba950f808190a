package com.tridium.hx.px;

import com.tridium.agent.BILoadablePxView;
import com.tridium.hx.stub.StubHxOp;
import com.tridium.nre.diagnostics.DiagnosticUtil;
import com.tridium.ui.Binder;
import com.tridium.util.warmup.BWarmupConfig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.BAbstractPxView;
import javax.baja.agent.BDynamicPxView;
import javax.baja.agent.BPxView;
import javax.baja.file.BDataFile;
import javax.baja.file.BIFile;
import javax.baja.file.types.text.BPxFile;
import javax.baja.gx.BImage;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.BPxInclude;
import javax.baja.ui.px.PxDecoder;

/**
 * Caches decoded px views as component spaces, one per session, target ORD and view type; a warmup
 * entry can be taken over by the first real session that asks for the same ORD.
 */
public class HxPxCache
{
  private HxPxCache(OrdTarget target, BAbstractPxView view, String id, boolean warmup)
  {
    // Only the minimal ORD target is kept, so a long-lived entry holds less of the request's
    // target.
    this.target = HxUtil.getMinimalOrdTarget(target);
    ord = getMinimalOrd(target);
    this.view = view;
    this.id = id;
    this.warmup = warmup;
    if (view instanceof BDynamicPxView)
    {
      // Dynamic views are told apart by this unique id; equals compares it as well as the view
      // type.
      uid = ((BDynamicPxView)view).getUniqueId(target);
    }
    // Kept so requiresReload can tell when a later request arrives with different facets.
    facets = target.getFacets();
  }

  // For px files the ORD without the view query is used as the cache key,
  // otherwise the full target ORD is used.
  private static String getMinimalOrd(OrdTarget target)
  {
    if (target.get() instanceof BPxFile)
    {
      return target.getOrdWithoutViewQuery().toString();
    }
    return target.getOrd().toString();
  }

  /**
   * Get a BComponentSpace that represents a view for the target ord.
   * For GET requests, if the header "Pragma" or "Cache-Control" is set to
   * "no-cache", the cached instance is discarded and a new one is decoded.
   *
   * @param target the view target
   * @param view the px view used to decode the target, may be null if the
   *             target is a px file
   * @param checkReloadRequire if the cached instance needs to be checked for being current.
   * @param op current HxOp.
   *
   * @return the BComponentSpace.
   *
   * @throws Exception if unable to decode the px view.
   */
  public static BComponentSpace get(OrdTarget target, BAbstractPxView view, boolean checkReloadRequire, HxOp op)
    throws Exception
  {
    // The session id keys the entry; entries from the same session share one decoded space.
    String id = op.getRequest().getSession().getId();
    // A StubHxOp marks a warmup request; warmup entries match any session in equals.
    HxPxCache cacheEntry = new HxPxCache(target, view, id, op instanceof StubHxOp);
    return monitor.get(cacheEntry, checkReloadRequire, op).space;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    if (uid != null)
    {
      buf.append(uid);
    }
    else if (view != null)
    {
      buf.append(view.getName());
    }
    else
    {
      buf.append("unknown");
    }
    buf.append(" [").append(target).append("]");
    if (warmup)
    {
      buf.append(" warmup");
    }
    return buf.toString();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof HxPxCache))
    {
      return false;
    }

    HxPxCache other = (HxPxCache)obj;

    // Session ids are compared only when neither side is warmup, so a warmup entry matches a user
    // request for the same ORD and view.
    if (!warmup && !other.warmup && !other.id.equals(id))
    {
      return false;
    }

    if (!ord.equals(other.ord))
    {
      return false;
    }

    if (view == null && other.view != null)
    {
      return false;
    }

    if (view != null && other.view == null)
    {
      return false;
    }

    if (view != null)
    {
      // Uses is() on one side only, so this is not symmetric when one view type is a subtype of
      // the other.
      if (!view.getType().is(other.view.getType()))
      {
        return false;
      }

      if (view instanceof BDynamicPxView)
      {
        // For dynamic views both uids must be null or both equal.
        return (uid == null || uid.equals(other.uid)) &&
               (uid != null || other.uid == null);
      }
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    // Hashes the full target ORD while equals compares the minimal ORD; the cache is looked up by
    // indexOf, a linear equals scan, not by hash.
    return target.getOrd().hashCode();
  }

///////////////////////////////////////////////////////////////////////////
// Private Methods
///////////////////////////////////////////////////////////////////////////

  private static class HxPxBinder
    extends Binder
  {
    public HxPxBinder(BWidget owner)
    {
      super(owner);
    }

    @Override public void checkItems() { super.checkItems(); }

    /**
     * Emptied so the binder runs no worker of its own; the Monitor thread drives checkItems
     * instead.
     */
    @Override protected synchronized void checkWorker() { }

    @Override protected void postResolve(Binder.Item item, HashMap<BComponent, BComponent> toSubscribe)
    {
      OrdTarget target = item.getTarget();
      // Targets the user cannot read are dropped before subscription, so their values never reach
      // the page.
      if (target != null && !target.canRead())
      {
        item.removeTarget();
        log.warning("no read permission: "+target.getOrd());
      }
      super.postResolve(item, toSubscribe);
    }

    @Override public void unresolve()
    {
      // if we have been stopped, do not unresolve
      if (!isAlive())
      {
        return;
      }
      super.unresolve();
      // Re-resolves at once after unresolve, so a reload rebinds in the same call rather than
      // waiting for the next monitor pass.
      checkItems();
    }

    @Override
    protected void updateBindings(List<BBinding> bindings, OrdTarget target)
    {
      // mark the widgets of the updated bindings as modified
      super.updateBindings(bindings, target);
      for (BBinding binding : bindings)
      {
        // Flags each bound widget so the shell sends its new state to the client.
        BWidget widget = binding.getWidget();
        ((BHxWidgetShell)widget.getShell()).setModified(widget, false);
      }
    }

    /**
     * Don't unlink bindings for px displays.
     */
    @Override public synchronized void unbind(BBinding binding) { }

    public boolean isAlive()
    {
      return isAlive;
    }
  }

  /**
   * The monitor thread checks the cache about every half poll period. It
   * removes cached px components that have not been used within the cache
   * timeout (2 minutes by default, configurable). For items used within the
   * binding timeout it calls Binder.checkItems() on the widget. This allows
   * bindings to re-establish themselves when the target becomes available.
   */
  private static class Monitor
    implements Runnable
  {
    public Monitor()
    {
      thread = new Thread(this, "HxPxCache");
      thread.setDaemon(true);
      thread.start();
    }

    /**
     * Get the cached instance or add a new one.
     */
    public HxPxCache get(HxPxCache hxPxCache, boolean checkReloadRequire, HxOp op) throws Exception
    {

      HxPxCache cacheFallback = hxPxCache;
      HxPxCache previousCache = null;
      boolean remove = false;
      boolean reload = false;
      boolean found = false;
      boolean switchFromWarmupToUser = false;

      synchronized(this)
      {
        int i = cache.indexOf(hxPxCache);
        if (i >= 0)
        {
          hxPxCache = cache.get(i);
          previousCache = hxPxCache;

          // cache switch from pre-warm user to an active user
          if (hxPxCache.warmup && !cacheFallback.warmup)
          {
            switchFromWarmupToUser = true;
            reload = true;
            hxPxCache.target = cacheFallback.target;
            hxPxCache.facets = cacheFallback.facets;
            hxPxCache.warmup = false;
            // switch the cache session id from stub to the active user session
            hxPxCache.id = op.getRequest().getSession().getId();
          }

          // Bindings idle longer than BINDING_TIMEOUT may have been stopped by the monitor, so
          // they are re-resolved.
          if (hxPxCache.lastInterest.isBefore(Clock.time().subtract(BINDING_TIMEOUT)))
          {
            if (log.isLoggable(Level.FINER))
            {
              BRelTime difference = hxPxCache.lastInterest.delta(Clock.time());
              log.finer("Last interest is too old for " + getViewName(hxPxCache) + " : " + difference.toString() + " > " + BINDING_TIMEOUT);
            }
            reload = true; // reload if lastInterest is too old to restablish bindings
          }
          else
          {
            if (log.isLoggable(Level.FINER))
            {
              BRelTime difference = hxPxCache.lastInterest.delta(Clock.time());
              log.finer("Last interest is close enough " + getViewName(hxPxCache) + " : " + difference.toString() + " < " + BINDING_TIMEOUT);
            }
          }
          hxPxCache.lastInterest = BAbsTime.now();

          // A stale entry is taken out of the cache here and rebuilt below from cacheFallback.
          if (checkReloadRequire && (hxPxCache.requiresReload(op)))
          {
            cache.remove(hxPxCache);
            remove = true;
            if (log.isLoggable(Level.FINE))
            {
              log.fine("HxPxCache requires reload for " + getViewName(hxPxCache));
            }
          }

          if (!remove && op.getRequest().getMethod().equals("GET"))
          {
            if ("no-cache".equals(op.getRequest().getHeader("Pragma")) ||
                "no-cache".equals(op.getRequest().getHeader("Cache-Control")))
            {
              cache.remove(hxPxCache);
              remove = true;
              if (log.isLoggable(Level.FINE))
              {
                log.fine("Forced reload for " + hxPxCache.toString());
              }
            }
            else
            {
              reload = true;
            }
          }
          found = true;
        }
      }

      if (remove)
      {
        try
        {
          if (log.isLoggable(Level.FINE))
          {
            log.fine("Bindings for " + hxPxCache.toString() + " have been removed.");
          }
          // The old space and binder are stopped; the fresh request entry then goes through the
          // decode path below.
          hxPxCache.space.getRootComponent().stop();  // TODO: what if an item is removed, and another session
                                                      // added it back?
          hxPxCache.binder.stop();
          // put the cachefallback back in
          hxPxCache = cacheFallback;
          hxPxCache.lastInterest = BAbsTime.now();
        }
        catch(Exception e)
        {
          log.log(Level.SEVERE, "Unable to stop px view " + hxPxCache.toString(), e);
        }
      }
      else if (found)
      {
        if (reload)
        {
          if (log.isLoggable(Level.FINE))
          {
            log.fine("Reloading bindings for " + hxPxCache.toString());
          }
          // unresolve also calls checkItems, so bindings are re-established here.
          hxPxCache.binder.unresolve();
        }

        hxPxCache.binder.checkItems();
        if (switchFromWarmupToUser && log.isLoggable(Level.FINE))
        {
          log.fine("warmup px switched to active user " + hxPxCache.toString());
        }
        return hxPxCache;
      }

      // By now we know that the item is not cached, so initialize the
      //information required to decode the px file
      BObject targetObject = hxPxCache.target.get();
      // A data file target is itself the px file; other targets need a BPxView or BDynamicPxView.
      if (targetObject instanceof BDataFile)
      {
        hxPxCache.pxFileOrd = hxPxCache.target.getOrd();
      }
      else
      {
        if (hxPxCache.view == null)
        {
          throw new IllegalArgumentException("pxView cannot be null when using "+targetObject.getType());
        }
        if (hxPxCache.view instanceof BPxView)
        {
          hxPxCache.pxFileOrd = ((BPxView)hxPxCache.view).getPxFile();
        }
        else if (hxPxCache.view instanceof BDynamicPxView)
        {
          hxPxCache.uid = ((BDynamicPxView)hxPxCache.view).getUniqueId(hxPxCache.target);
        }
        else
        {
          throw new IllegalArgumentException("Don't know how to handle "+hxPxCache.view.getType());
        }
      }

      Context cx = new BasicContext(op.getUser(), op.getLanguage());

      BWidget widget;
      // A null pxFileOrd means a dynamic view, whose XML is generated per request, so its modified
      // time is now.
      if (!hxPxCache.pxFileOrd.isNull())
      {
        hxPxCache.pxFile = (BIFile)hxPxCache.pxFileOrd.get(targetObject);
        widget = new PxDecoder(hxPxCache.pxFile, cx).decodeDocument();
        hxPxCache.pxFileLastModified = hxPxCache.pxFile.getLastModified();
      }
      else
      {
        String xml = ((BDynamicPxView)hxPxCache.view).generateXml(hxPxCache.target.get(), hxPxCache.target);
        widget = new PxDecoder(hxPxCache.target.getOrd(), new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), cx).decodeDocument();
        hxPxCache.pxFileLastModified = BAbsTime.now();
      }

      if (op instanceof StubHxOp)
      {
        // Lets an interrupted warmup stop before widgets start and bindings are made.
        BWarmupConfig.checkInterrupted();
      }

      // Includes are synced before the shell and binder are set up, so their content gets bound
      // too.
      visitWidgets(widget, w -> {
        if (w instanceof BPxInclude)
        {
          DiagnosticUtil.diagnoseIfLoggable("BHxPxView.pxIncludeSync", () -> ((BPxInclude)w).sync());
        }
      });

      BHxWidgetShell shell = new BHxWidgetShell();
      shell.widgetSupport(new HxShellManager(shell));
      shell.init(widget, hxPxCache.target);
      hxPxCache.binder = new HxPxBinder(widget);
      // The binder must exist and be started before it is given to the shell and before the widget
      // starts.
      hxPxCache.binder.start(hxPxCache.target, hxPxCache.target);
      shell.setBinder(hxPxCache.binder);

      hxPxCache.space = new BComponentSpace("hxpx", null, BOrd.make("hxpx:"));
      hxPxCache.space.setRootComponent(widget);
      try
      {
        widget.start();
      }
      catch(Exception e)
      {
        log.log(Level.SEVERE, "Unable to start px view " + hxPxCache.toString(), e);
      }

      hxPxCache.binder.checkItems();

      // sync images
      hxPxCache.syncImages(widget);

      if (log.isLoggable(Level.FINE))
      {
        log.fine("Caching " + hxPxCache.toString());
      }
      hxPxCache.lastInterest = BAbsTime.now();
      // Added under the monitor lock; two requests that both miss can still each decode and add an
      // equal entry.
      synchronized(this)
      {
        cache.add(hxPxCache);
        // Wakes the monitor thread if it is waiting on an empty cache.
        notify();
      }

      return hxPxCache;
    }

    /**
     * Visits every widget depth-first, following a BPxInclude into its root only when that root
     * has no parent widget, so a root already in the tree is not visited twice.
     */
    private static void visitWidgets(BComplex c, Consumer<BWidget> widgetConsumer)
    {
      if (c == null)
      {
        return;
      }

      if (c instanceof BWidget)
      {
        widgetConsumer.accept((BWidget)c);

        if (c instanceof BPxInclude)
        {
          BWidget root = ((BPxInclude)c).getRootWidget();
          if (root != null && root.getParentWidget() == null)
          {
            visitWidgets(root, widgetConsumer);
          }
        }
      }

      SlotCursor<Property> cursor = c.getProperties();
      while (cursor.nextComponent())
      {
        visitWidgets((BComplex)cursor.get(), widgetConsumer);
      }
    }

    private static String getViewName(HxPxCache hxPxCache)
    {
      if (hxPxCache == null || hxPxCache.view == null)
      {
        return "unknown";
      }
      return hxPxCache.view.getName();
    }

    @Override
    public void run()
    {
      while (true)
      {
        try
        {
          HxPxCache[] cacheItems;
          synchronized(this)
          {
            // Works on a snapshot so request threads can change the cache during the pass.
            cacheItems = (HxPxCache[])cache.copy().trim();
          }
          // if the length is zero, there is nothing in the cache to account for
          int len = (cacheItems != null) ? cacheItems.length : 0;
          BAbsTime now  = BAbsTime.now();

          // calculate cache threshold
          BAbsTime CACHE_CUTOFF   = now.subtract(CACHE_TIMEOUT);
          BAbsTime BINDING_CUTOFF = now.subtract(BINDING_TIMEOUT);

          for (int i = 0; i < len; ++i)
          {
            HxPxCache hxPxCache = cacheItems[i];
            try
            {
              boolean removed = false;
              synchronized(this)
              {
                // check to see if the last interest has a value that is in the future.
                // If so then set it to match the current time to prevent the cache item
                // from appearing to be new for a long len of time before it times out.
                if (hxPxCache.lastInterest.isAfter(now))
                {
                  hxPxCache.lastInterest = now;
                }

                if (hxPxCache.lastInterest.isBefore(CACHE_CUTOFF))
                {
                  if (log.isLoggable(Level.FINE))
                  {
                    log.fine("Removing " + hxPxCache.toString());
                  }
                  cache.remove(hxPxCache);
                  removed = true;
                }
              }
              // Removed entries and entries whose binder is no longer alive are stopped; this does
              // not take them out of the cache.
              if (removed || !hxPxCache.binder.isAlive())
              {
                try
                {
                  if (log.isLoggable(Level.FINER))
                  {
                    BRelTime difference = hxPxCache.lastInterest.delta(now);
                    log.fine("Bindings for " + hxPxCache.toString() + " have been stopped: " + difference + " >= " + BINDING_TIMEOUT);
                  }
                  hxPxCache.binder.stop();
                  hxPxCache.space.getRootComponent().stop();
                }
                catch(Exception e)
                {
                  log.log(Level.SEVERE, "Unable to stop px view " + hxPxCache.toString(), e);
                }
              }
              else if (hxPxCache.lastInterest.isAfter(BINDING_CUTOFF))
              {
                if (log.isLoggable(Level.FINER))
                {
                  BRelTime difference = hxPxCache.lastInterest.delta(now);
                  log.finer("Checking bindings for " + hxPxCache.toString() + ": " + difference + " < " + BINDING_TIMEOUT);
                }
                hxPxCache.binder.checkItems();
              }
            }
            catch(Exception e)
            {
              log.log(Level.SEVERE, "Unable to update bindings for " + hxPxCache.toString(), e);
            }
          }

          // Sleep for the rest of half the polling frequency (at least 100 ms)
          // so this loop does not thrash.
          if (len > 0)
          {
            try
            {
              // Sleeps half the poll period minus the time this pass took, at least 100 ms; with a
              // 5000 ms poll and a 300 ms pass it sleeps 2200 ms.
              int sleepTime = (int)(HxUtil.getPollFreq() / 2 - BAbsTime.now().delta(now).abs().getMillis());
              Thread.sleep(Math.max(sleepTime, 100));
            }
            catch(InterruptedException ie)
            {
              if (log.isLoggable(Level.FINE))
              {
                log.log(Level.FINE, "Monitoring interrupted", ie);
              }
            }
          }
          else
          {
            if (log.isLoggable(Level.FINE))
            {
              log.fine("Monitoring paused");
            }
            synchronized(this)
            {
                // Waits while the cache is empty, at least 1000 ms per wait; get() notifies after
                // an add.
                while (cache.isEmpty())
                {
                  this.wait(Math.max(HxUtil.getPollFreq(), 1000));
                }
            }
            if (log.isLoggable(Level.FINE))
            {
              log.fine("Monitoring resumed");
            }
          }
        }
        catch(Throwable t)
        {
          log.log(Level.SEVERE, "Error in HxPxCacheMonitor", t);
        }
      }
    }

    private Thread thread;
    private static Array<HxPxCache> cache = new Array<>(HxPxCache.class);
  }

  /**
   * This will call syncDimensions() for all images.
   * @param object root component to sync
   */
  private void syncImages(BComplex object)
  {
    for(SlotCursor<Property> cursor = object.getProperties(); cursor.nextComponent();)
    {
      BComplex kid = (BComplex)cursor.get();
      if (kid instanceof BWidget)
      {
        BWidget widget = (BWidget)kid;
        for (SlotCursor<Property> slots = widget.getProperties(); slots.next(BImage.class);)
        {
          BImage image = (BImage)slots.get();
          if (image != null && !image.isNull())
          {
            image.syncDimensions();
          }
        }
      }
      syncImages(kid);
    }
    if (object instanceof BPxInclude)
    {
      BWidget root = ((BPxInclude)object).getRootWidget();
      if (root != null && root.getParent() == null)
      {
        syncImages(root);
      }
    }
  }

  private boolean requiresReload(HxOp op)
  {
    // Facet changes are ignored for warmup entries, since warmup facets differ from the user's.
    return hasFileBeenModified() || (hasFacetsBeenModified(op) && !warmup) || !binder.isAlive()
        || space != null && requiresReload((BWidget)space.getRootComponent(), op)
        || view instanceof BILoadablePxView &&
           pxFileLastModified != null &&
           ((BILoadablePxView)view).isPxViewModified(pxFileLastModified);
  }


  private boolean hasFileBeenModified()
  {
    // if we don't have a px file to check, then assume it has not been modified.
    if (pxFile == null)
    {
      return false;
    }
    else if (view instanceof BPxView && !((BPxView)view).getPxFile().equals(pxFileOrd))
    {
      // PX file have changed from our last version
      if (log.isLoggable(Level.FINE))
        log.fine("File have been changed: " + ((BPxView)view).getPxFile().getOrd() + "!=" + pxFileOrd);
      return true;
    }

    // Reads the file again through its nav ORD, so the modified time is current rather than the
    // one held in pxFile.
    BIFile currentFile = (BIFile)pxFile.getNavOrd().get();
    return !currentFile.getLastModified().equals(pxFileLastModified);
  }

  private boolean hasFacetsBeenModified(HxOp op)
  {
    BFacets newFacets = (op == null ? null : op.getFacets());
    if (facets != null && newFacets != null)
    {
      if (!facets.equals(newFacets))
      {
        if (log.isLoggable(Level.FINE))
          log.fine("Facets have been modified: " + newFacets);
        // The new facets are stored, so the same change causes only one reload.
        facets = newFacets;
        return true;
      }
    }
    return false;
  }

  /**
   * True if a widget, a child widget, a binding or an included root answers TRUE to fw(308); the
   * first TRUE stops the search.
   */
  private static boolean requiresReload(BWidget widget, Context cx)
  {
    if (widget != null)
    {
      if (BBoolean.TRUE.equals(widget.fw(308, cx, null, null, null)))  // Requires reload
      {
        return true;
      }

      for(BWidget kid : widget.getChildWidgets())
      {
        if (requiresReload(kid, cx))
        {
          return true;
        }
      }

      for(BBinding kid: widget.getBindings())
      {
        if (BBoolean.TRUE.equals(kid.fw(308, cx, null, null, null)))  // Requires reload
        {
          return true;
        }
      }
      if (widget instanceof BPxInclude)
      {
        BWidget root = ((BPxInclude)widget).getRootWidget();
        return root != null && root.getParentWidget() == null && requiresReload(root, cx);
      }
    }

    return false;
  }

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  private static final BRelTime BINDING_TIMEOUT =
    BRelTime.make(AccessController.doPrivileged((PrivilegedAction<Integer>)() ->
      Integer.getInteger("niagara.ui.pxCache.binding.timeout", (int)(HxUtil.getPollFreq() * 6)))
    );

  /**
   * Entries unused this long, 120000 ms unless set, are taken out by the monitor.
   */
  private static final BRelTime CACHE_TIMEOUT =
    BRelTime.make(AccessController.doPrivileged((PrivilegedAction<Integer>)() ->
      Integer.getInteger("niagara.ui.pxCache.timeout", 120000)));

  private String ord;                  // minimal ord of the target
  private OrdTarget target;
  private final BAbstractPxView view;  // px view or null
  private BComponentSpace space;
  private HxPxBinder binder;
  private BAbsTime lastInterest = BAbsTime.now();
  private String id;                   // session id
  private boolean warmup;
  private BOrd pxFileOrd = BOrd.NULL;  // px file ord that was used in pxview
  private BIFile pxFile;               // px file that was used by this cached object pxdecoder
  private BAbsTime pxFileLastModified;
  private BFacets facets;
  private String uid = null;

  private static Monitor monitor = new Monitor();
  private static final Logger log = Logger.getLogger("hx.px.cache");
}
