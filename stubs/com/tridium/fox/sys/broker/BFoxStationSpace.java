// Stand-in for the framework's fox station space (com.tridium.fox.sys.broker.BFoxStationSpace): the
// component space of a station reached through a fox session, holding proxies of the station's
// components. The stand-in's fox sessions reach stations on this machine, and, as with
// BFoxSession.getService, the station they reach is the one that runs in this process: a proxy is a
// copy of that station's component at the same slot path, under placeholders of the same names,
// made on first use ("ip:..|fox:..|station:|slot:/a/b"). The proxies' session is the fox session,
// so what their views send through the session's channels reaches the station's own component.
// While subscribed, a proxy follows its component's changes (the session's push of events).
// A session to a station of another process (its hello names another process) has
// proxies of that station instead: its component tree, loaded whole over the session's "station"
// channel on first use and again on sync(); a proxy's actions and edits run on its component there.
package com.tridium.fox.sys.broker;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BIFoxProxySpace;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxStationSpace
  extends BComponentSpace
  implements BIFoxProxySpace
{
  public BFoxStationSpace(BFoxSession session)
  {
    super("station", null, BOrd.make("station:"));
    this.session = session;
    setRootComponent(new BStation());
  }

  public BFoxSession getFoxSession() { return session; }
  public BISession getSession() { return session; }
  public BINavNode getNavParent() { return session; }
  public BOrd getAbsoluteOrd() { return BOrd.make(session.getAbsoluteOrd(), getOrdInSession()); }
  public boolean isProxyComponentSpace() { return true; }

  /** Whether the session's station is one of another process (its proxies come over the session). */
  public boolean isRemote() { return session.getConnection().isOtherProcess(); }

  /** The session's station channel. */
  public BBrokerChannel channel() { return (BBrokerChannel)session.getConnection().getChannels().get("station", BBrokerChannel.TYPE); }

  /** A remote station's space takes its station's component tree again; the proxies it holds stay, brought up to date. */
  public synchronized void sync()
  {
    if (!isRemote()) return;
    boolean q = quiet; quiet = true;
    try { merge(getRootComponent(), channel().load()); synced = true; }
    catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException("cannot load the station of " + session.getAbsoluteOrd() + ": " + e.getMessage(), e); }
    finally { quiet = q; }
  }
  private boolean synced;

  /** The proxy takes the loaded component's values; a proxy component under it of the same type stays, and takes its own. */
  private static void merge(BComponent proxy, BComponent loaded)
  {
    for (javax.baja.sys.Property p : proxy.getDynamicPropertiesArray()) if (loaded.getProperty(p.getName()) == null) proxy.remove(p);
    for (javax.baja.sys.Property p : loaded.getPropertiesArray())
    {
      BValue v = loaded.get(p), cur = proxy.get(p.getName());
      if (cur instanceof BComponent && v instanceof BComponent && cur.getType() == v.getType()) merge((BComponent)cur, (BComponent)v);
      else follow(proxy, p, v, loaded.getFlags(p));
    }
  }

  /** Saves the station the session reaches: this process's own, or over the session the station of another, which saves itself. */
  public void saveStation() throws Exception
  {
    if (isRemote()) channel().save();
    else Sys.getStation().save();
  }

  /** The proxy of the component the ord (such as "service:module:Type") resolves to at a remote station. */
  public synchronized BComponent loadRemote(String ord)
  {
    try { return load(getRootComponent(), channel().path(ord)); }
    catch (Exception e) { throw new javax.baja.naming.UnresolvedException("cannot resolve " + ord + " at " + session.getAbsoluteOrd() + ": " + e.getMessage(), e); }
  }

  /** The proxy of the station's component of the handle (the handle ord resolved at the station); null if it has none. */
  public synchronized BComponent loadHandle(String handle)
  {
    try
    {
      String path = isRemote() ? channel().path("h:" + handle) : ((BComponent)BOrd.make("h:" + handle).get(Sys.getStation())).getSlotPath().getBody();
      return loadProxy(getRootComponent(), path);
    }
    catch (Exception e) { return null; }
  }

  /** An action of a remote station's proxy runs on its component there; null for the session's own station. */
  public java.util.Optional<BValue> invokeInStation(BComponent proxy, javax.baja.sys.Action action, BValue arg, javax.baja.sys.Context cx)
  {
    if (!isRemote()) return null;
    try { return java.util.Optional.ofNullable(channel().invoke(proxy.getSlotPath(), action.getName(), arg)); }
    catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException(e.getMessage(), e); }
  }

  /**
   * The proxy of the station's component at the slot path from the root; made on first use. The
   * proxies on the way to it are placeholders of their components' types (as a proxy's parent is
   * the proxy of its parent), filled in place when they are loaded themselves, so that the proxies
   * already loaded under them (that views hold) stay.
   */
  public synchronized BComponent loadProxy(BComponent base, String slotPath)
  {
    boolean q = quiet; quiet = true;
    try { return load(base, slotPath); }
    finally { quiet = q; }
  }

  private BComponent load(BComponent base, String slotPath)
  {
    if (!slotPath.startsWith("/")) return null;   // an absolute path is from the root, whatever the base
    if (isRemote())
    {
      if (!synced) sync();
      BComponent c = getRootComponent();
      for (String n : slotPath.substring(1).split("/"))
      {
        BValue kid = n.isEmpty() ? c : c.get(javax.baja.naming.SlotPath.unescape(n));
        if (!(kid instanceof BComponent)) return null;
        c = (BComponent)kid;
      }
      return c;
    }
    BObject real = BOrd.make("station:|slot:" + slotPath).get();
    if (!(real instanceof BComponent)) return null;
    BComponent proxy = getRootComponent();
    BValue realAt = Sys.getStation();
    String[] names = slotPath.substring(1).split("/");
    for (int i = 0; i < names.length; i++)
    {
      if (names[i].isEmpty()) continue;
      String name = javax.baja.naming.SlotPath.unescape(names[i]);
      BValue kid = proxy.get(name);
      realAt = realAt instanceof BComplex ? ((BComplex)realAt).get(name) : null;
      boolean leaf = i == names.length - 1;
      if (leaf && kid != null && kid.getType() != real.getType() && proxy.getProperty(name).isDynamic()) { proxy.remove(name); kid = null; }
      if (kid == null) proxy.add(name, kid = leaf ? ((BComponent)real).newCopy() : placeholder(realAt));
      else if (leaf && kid instanceof BComponent && placeholders.contains(kid)) fill((BComponent)kid, (BComponent)real);
      if (!(kid instanceof BComponent)) return null;
      proxy = (BComponent)kid;
    }
    return proxy;
  }

  /** The station's component at the proxy's slot path (the station the session reaches runs in this process); null if none. */
  public BComponent getProxiedComponent(BComponent proxy)
  {
    javax.baja.naming.SlotPath path = proxy.getSlotPath();
    if (path == null || isRemote()) return null;
    try
    {
      BObject real = BOrd.make("station:|" + path).get();
      return real instanceof BComponent && real.getType() == proxy.getType() ? (BComponent)real : null;
    }
    catch (RuntimeException e) { return null; }
  }

  /**
   * While a proxy is subscribed it follows its station component, as a fox session keeps subscribed
   * proxies in sync: brought up to date at once, then the component's property changes, child adds,
   * removes and renames and fired topics are made on the proxy, which tells its own subscribers.
   */
  public synchronized void componentSubscribed(BComponent proxy)
  {
    BComponent real = getProxiedComponent(proxy);
    if (real == null || real == proxy || mirrors.containsKey(proxy)) return;
    javax.baja.sys.Subscriber mirror = javax.baja.sys.Subscriber.make(e -> mirror(proxy, e));
    mirrors.put(proxy, mirror);
    mirror.subscribe(real);
    boolean q = quiet; quiet = true;
    try
    {
      for (javax.baja.sys.Property p : proxy.getDynamicPropertiesArray()) if (real.getProperty(p.getName()) == null) proxy.remove(p);
      for (javax.baja.sys.Property p : real.getPropertiesArray()) follow(proxy, p, real.get(p), real.getFlags(p));
    }
    finally { quiet = q; }
  }

  public synchronized void componentUnsubscribed(BComponent proxy)
  {
    javax.baja.sys.Subscriber mirror = mirrors.remove(proxy);
    if (mirror != null) mirror.unsubscribeAll();
  }

  private synchronized void mirror(BComponent proxy, javax.baja.sys.BComponentEvent e)
  {
    boolean q = quiet; quiet = true;
    try
    {
      if (proxy.getComponentSpace() != this) { componentUnsubscribed(proxy); return; }   // a proxy no longer in the space
      String name = e.getSlot().getName();
      switch (e.getId())
      {
        case javax.baja.sys.BComponentEvent.PROPERTY_CHANGED:
        case javax.baja.sys.BComponentEvent.PROPERTY_ADDED: follow(proxy, (javax.baja.sys.Property)e.getSlot(), e.getValue(), e.getSourceComponent().getFlags(e.getSlot())); break;
        case javax.baja.sys.BComponentEvent.PROPERTY_REMOVED:
          if (proxy.getProperty(name) != null) proxy.remove(name);
          for (BComponent p : mirrors.keySet().toArray(new BComponent[0])) if (p.getComponentSpace() != this) componentUnsubscribed(p);
          break;
        case javax.baja.sys.BComponentEvent.PROPERTY_RENAMED:
          javax.baja.sys.Property old = proxy.getProperty(((javax.baja.sys.BString)e.getValue()).getString());
          if (old != null && proxy.getSlot(name) == null) proxy.rename(old, name);
          break;
        case javax.baja.sys.BComponentEvent.TOPIC_FIRED: proxy.fire((javax.baja.sys.Topic)e.getSlot(), e.getValue()); break;
        default:
      }
    }
    catch (RuntimeException x) { java.util.logging.Logger.getLogger("fox").log(java.util.logging.Level.WARNING, "cannot follow " + proxy.getSlotPath(), x); }
    finally { quiet = q; }
  }

  /**
   * An edit made on a proxy is sent to the session's station: its component takes the same edit (a
   * copy of the value). The edits the space makes itself to follow the station are not sent back.
   */
  public synchronized void proxyEdited(javax.baja.sys.BComponentEvent e)
  {
    if (quiet) return;
    int flags = e.getSourceComponent().getFlags(e.getSlot());
    javax.baja.sys.BFacets facets = ((javax.baja.sys.Property)e.getSlot()).getFacets();
    if (isRemote() && e.getSourceComponent().getSlotPath() != null)
    {
      BValue v = e.getId() == javax.baja.sys.BComponentEvent.PROPERTY_REMOVED ? null : e.getValue();
      try { channel().edit(e.getSourceComponent().getSlotPath(), e.getId(), e.getSlot().getName(), v, flags, facets); }
      catch (Exception x) { throw new javax.baja.sys.BajaRuntimeException("cannot edit " + e.getSourceComponent().getSlotPath() + " at " + session.getAbsoluteOrd() + ": " + x.getMessage(), x); }
      return;
    }
    BComponent real = getProxiedComponent(e.getSourceComponent());
    // the station's change comes back to a subscribed proxy through its mirror, which keeps it in the space
    if (real != null) edit(real, e.getId(), e.getSlot().getName(), e.getValue(), flags, facets, e.getContext());
  }

  /** The station's component takes a proxy's edit (a BComponentEvent's id, slot name and value: a copy of it). */
  public static void edit(BComponent real, int id, String name, BValue value, int flags, javax.baja.sys.BFacets facets, javax.baja.sys.Context cx)
  {
    switch (id)
    {
      case javax.baja.sys.BComponentEvent.PROPERTY_CHANGED: if (real.getProperty(name) != null) real.set(name, value.newCopy(), cx); break;
      case javax.baja.sys.BComponentEvent.PROPERTY_ADDED:
        if (real.getProperty(name) == null) real.add(name, value.newCopy(), flags, facets, cx);
        break;
      case javax.baja.sys.BComponentEvent.PROPERTY_REMOVED: if (real.getProperty(name) != null && real.getProperty(name).isDynamic()) real.remove(name, cx); break;
      case javax.baja.sys.BComponentEvent.PROPERTY_RENAMED:
        javax.baja.sys.Property old = real.getProperty(((javax.baja.sys.BString)value).getString());
        if (old != null && real.getSlot(name) == null) real.rename(old, name, cx);
        break;
      default:
    }
  }

  /** The proxy's property takes the value (added if missing); a proxy component under it stays, following its own component. */
  private static void follow(BComponent proxy, javax.baja.sys.Property p, BValue v, int flags)
  {
    BValue cur = proxy.get(p.getName());
    if (cur == null) proxy.add(p.getName(), v.newCopy(), flags, p.getFacets());
    else if (cur instanceof BComponent && v instanceof BComponent && cur.getType() == v.getType()) return;
    else if (!cur.equivalent(v)) proxy.set(p.getName(), v.newCopy());
  }

  /** A placeholder of the real component's type (a plain component for another value), its own components placeholders too. */
  private BComponent placeholder(BValue real)
  {
    BComponent p;
    try { p = real instanceof BComponent ? (BComponent)real.getType().getInstance() : new BComponent(); }
    catch (RuntimeException e) { p = new BComponent(); }
    markPlaceholders(p);
    return p;
  }

  private void markPlaceholders(BComponent c)
  {
    placeholders.add(c);
    for (BComponent kid : c.getChildComponents()) markPlaceholders(kid);
  }

  /** The placeholder takes the real component's values; the loaded proxies under it stay, its placeholders are filled. */
  private void fill(BComponent placeholder, BComponent real)
  {
    placeholders.remove(placeholder);
    for (javax.baja.sys.Property p : real.getPropertiesArray())
    {
      BValue rv = real.get(p);
      BValue cur = placeholder.get(p.getName());
      if (cur == null) placeholder.add(p.getName(), rv.newCopy(), real.getFlags(p));
      else if (cur instanceof BComponent && placeholders.contains(cur) && rv instanceof BComponent && cur.getType() == rv.getType()) fill((BComponent)cur, (BComponent)rv);
      else if (cur instanceof BComponent && !placeholders.contains(cur)) continue;   // a proxy loaded already
      else if (!p.isDynamic()) placeholder.set(p.getName(), rv.newCopy());
    }
  }

  private final java.util.Map<BComponent, javax.baja.sys.Subscriber> mirrors = new java.util.IdentityHashMap<>();
  private final java.util.Set<BComponent> placeholders = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
  private final BFoxSession session;
  /** True while the space edits its proxies itself (loading or following them): those edits stay in the space. */
  private boolean quiet;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxStationSpace.class);
}
