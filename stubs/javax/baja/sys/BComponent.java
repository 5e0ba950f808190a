// Stand-in for the framework core (javax.baja.sys): a component in the station's tree, with dynamic
// slots, lifecycle (started, descendantsStarted, atSteadyState, stopped), actions run through doX(arg),
// topics, and links that carry a source slot's value to a target slot when it changes.
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;

public class BComponent extends BComplex implements javax.baja.tag.Entity, javax.baja.space.BISpaceNode, javax.baja.nav.BINavNode, javax.baja.security.BIProtected, javax.baja.category.BICategorizable
{
  /** The slot flags under the names that slot declarations in components use (see Flags). */
  protected static final int FLAG_READONLY = Flags.READONLY, FLAG_HIDDEN = Flags.HIDDEN;
  public static final Type TYPE = Sys.loadType(BComponent.class);
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public boolean isRunning() { return running; }
  /** Forget the handles of the tree (decoded from a document) so the station gives new ones: the stand-in keeps none. */
  public void clearHandles() {}

  public void started() throws Exception {}
  /** Called when the component stops, once its descendants have stopped. */
  public void descendantsStopped() throws Exception {}
  public void descendantsStarted() throws Exception {}
  public void atSteadyState() throws Exception {}
  public void stopped() throws Exception {}
  /** Called once the whole station has started. */
  public void stationStarted() throws Exception {}
  public void changed(Property property, Context context) {}
  public void added(Property property, Context context) {}
  public void removed(Property property, BValue oldValue, Context context) {}
  public void renamed(Property property, String oldName, Context context) {}
  public void childParented(Property property, BValue newChild, Context context) {}
  public void childUnparented(Property property, BValue oldChild, Context context) {}
  public void childrenReordered(Context context) {}
  public void parentChanged(Property property, Context context) {}
  public boolean isParentLegal(BComponent parent) { return true; }
  public boolean isChildLegal(BComponent child) { return true; }

  /** Whether the target slot may be linked from the source's slot; any link is valid here. */
  protected LinkCheck doCheckLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx) { return LinkCheck.makeValid(); }
  /** Whether a link from the source slot to the target slot of this component may be made. */
  public final LinkCheck checkLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx) { return doCheckLink(source, sourceSlot, targetSlot, cx); }
  /** A child's say on a link into its parent; valid unless overridden. */
  protected LinkCheck doCheckParentLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx) { return LinkCheck.makeValid(); }

  /** Sets the display name of a slot of this component (a format of its text). */
  public void setDisplayName(Slot slot, javax.baja.util.BFormat name, Context cx) { displayNames.put(slot.getName(), name); }
  /** The display name format set on the slot, or null. */
  public javax.baja.util.BFormat getDisplayNameFormat(Slot slot) { return displayNames.get(slot.getName()); }
  public String getDisplayName(Slot slot, Context cx)
  {
    javax.baja.util.BFormat f = slot == null ? null : displayNames.get(slot.getName());
    return f != null ? f.getFormat() : super.getDisplayName(slot, cx);
  }
  private final java.util.Map<String, javax.baja.util.BFormat> displayNames = new java.util.HashMap<>();

  /** Starts this component, then its child components, then calls descendantsStarted(). */
  public final void start()
  {
    if (running) return;
    startTree();
    if (Sys.stationSteady) steady(false);
  }

  private void startTree()
  {
    if (running) return;
    fw(10, null, null, null, null);   // the framework's "starting" callback (a service's serviceStarted)
    running = true;
    call(this::started);
    call(() -> fw(11, null, null, null, null));   // the framework's "started" callback (a failure is logged, as for started())
    for (BComponent kid : getChildComponents()) kid.startTree();
    call(this::descendantsStarted);
    activateLinks();
  }

  void steady() { steady(true); }

  /** fw(20) (steady state) comes with the station's steady state only: one started later runs it itself (BSystemIndexer). */
  private void steady(boolean fw)
  {
    if (!running) return;
    call(this::atSteadyState);
    if (fw) call(() -> fw(20, null, null, null, null));
    for (BComponent kid : getChildComponents()) kid.steady(fw);
  }

  public final void stop()
  {
    if (!running) return;
    for (BComponent kid : getChildComponents()) kid.stop();
    call(this::descendantsStopped);
    if (this instanceof BIService && !(this instanceof BAbstractService)) call(((BIService)this)::serviceStopped);   // a service stops as one (as it started, fw(10))
    call(this::stopped);
    call(() -> fw(12, null, null, null, null));   // the framework's "stopped" callback
    running = false;
  }

  interface Callback { void run() throws Exception; }

  /** Runs a lifecycle callback; what it throws (an Error too) is logged, as the station does, and the others go on. */
  static void call(Callback c)
  {
    try { c.run(); }
    catch (Exception | Error e) { java.util.logging.Logger.getLogger("sys").log(java.util.logging.Level.SEVERE, "lifecycle callback failed", e); }
  }

////////////////////////////////////////////////////////////////
// Changes
////////////////////////////////////////////////////////////////

  void fireChanged(Property p, Context cx)
  {
    changed(p, cx);   // told whether running or not, as the framework does (changed() checks isRunning() itself)
    if (p == null) return;
    call(() -> fw(2, p, cx, null, null));   // the framework's "changed" callback (3 added, 4 removed, 5 renamed below), running or not
    for (BLink link : outLinks.toArray(new BLink[0]))
      if (p.getName().equals(link.getSourceSlotName())) link.propagate(this, p);
    for (Subscriber s : subscribers.toArray(new Subscriber[0]))
      s.event(new BComponentEvent(BComponentEvent.PROPERTY_CHANGED, this, p, get(p), cx));
    proxyEdited(BComponentEvent.PROPERTY_CHANGED, p, get(p), cx);
  }

  void childAdded(Property p, Context cx)
  {
    BValue v = get(p);
    slotEvent(BComponentEvent.PROPERTY_ADDED, p, v, cx);
    if (running) added(p, cx);
    call(() -> fw(3, p, cx, null, null));
    if (v instanceof BComponent)
    {
      javax.baja.space.BComponentSpace space = running ? getComponentSpace() : null;
      if (space != null) space.mixInsOn((BComponent)v);   // the space's mix-ins declared on its type
      if (running) childParented(p, v, cx);
      if (running) ((BComponent)v).start();
    }
    if (v instanceof BLink && running) ((BLink)v).activate(this);
    proxyEdited(BComponentEvent.PROPERTY_ADDED, p, v, cx);
  }

  void childRemoved(Property p, BValue old, Context cx)
  {
    slotEvent(BComponentEvent.PROPERTY_REMOVED, p, old, cx);
    if (old instanceof BComponent) ((BComponent)old).stop();
    if (old instanceof BLink) ((BLink)old).deactivate();
    if (running)
    {
      removed(p, old, cx);
      if (old instanceof BComponent) childUnparented(p, old, cx);
    }
    call(() -> fw(4, p, old, cx, null));
    proxyEdited(BComponentEvent.PROPERTY_REMOVED, p, old, cx);
  }

  void childRenamed(Property p, String oldName, Context cx)
  {
    slotEvent(BComponentEvent.PROPERTY_RENAMED, p, BString.make(oldName), cx);
    if (running) renamed(p, oldName, cx);
    call(() -> fw(5, p, oldName, cx, null));
    proxyEdited(BComponentEvent.PROPERTY_RENAMED, p, BString.make(oldName), cx);
  }

  /** An edit made on a proxy (a component of a proxy space) goes on to its station's component. */
  private void proxyEdited(int id, Slot slot, BValue value, Context cx)
  {
    javax.baja.space.BComponentSpace space = getComponentSpace();
    if (space != null && space.isProxyComponentSpace()) space.proxyEdited(new BComponentEvent(id, this, slot, value, cx));
  }

  /** Tells the subscribers of a slot's change other than a value's (added, removed, renamed, flags, facets). */
  void slotEvent(int id, Slot slot, BValue value, Context cx)
  {
    for (Subscriber s : subscribers.toArray(new Subscriber[0])) s.event(new BComponentEvent(id, this, slot, value, cx));
  }

  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }

////////////////////////////////////////////////////////////////
// Actions and topics
////////////////////////////////////////////////////////////////

  /** An invoked action passes its argument on to the actions linked from it. */
  private void passOn(String action, BValue arg)
  {
    for (BLink link : outLinks.toArray(new BLink[0])) if (action.equals(link.getSourceSlotName())) link.deliver(arg);
  }

  public BValue invoke(Action action, BValue arg, Context cx)
  {
    javax.baja.space.BComponentSpace space = getComponentSpace();
    BComponent proxied = space == null ? null : space.getProxiedComponent(this);
    if (proxied != null && proxied != this) return proxied.invoke(action, arg, cx);   // a proxy's action runs in its station
    java.util.Optional<BValue> remote = space == null ? null : space.invokeInStation(this, action, arg, cx);   // or in its station of another process
    if (remote != null) return remote.orElse(null);
    if (action.value != null)   // a dynamic action runs on the component that holds it
    {
      BValue r;
      try { r = action.value.invoke(this, arg); }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new BajaRuntimeException(e.toString(), e); }
      passOn(action.getName(), arg);
      return r;
    }
    String name = action.getName();
    String m = "do" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (Class<?> c = getClass(); c != null; c = c.getSuperclass())
    {
      for (Method method : c.getDeclaredMethods())
      {
        if (!method.getName().equals(m)) continue;
        Class<?>[] ps = method.getParameterTypes();
        Object[] args;
        if (ps.length == 0) args = new Object[0];
        else if (ps.length == 1 && !ps[0].isPrimitive() && (arg == null || ps[0].isInstance(arg))) args = new Object[] { arg };
        else if (ps.length == 1 && ps[0] == Context.class) args = new Object[] { cx };
        else if (ps.length == 2 && !ps[0].isPrimitive() && (arg == null || ps[0].isInstance(arg))) args = new Object[] { arg, cx };
        else continue;
        try
        {
          method.setAccessible(true);
          Object r = method.invoke(this, args);
          passOn(name, arg);
          return r instanceof BValue ? (BValue)r : null;
        }
        catch (InvocationTargetException e)
        {
          Throwable t = e.getCause();
          if (t instanceof RuntimeException) throw (RuntimeException)t;
          if (t instanceof Error) throw (Error)t;
          throw new BajaRuntimeException(t.toString(), t);
        }
        catch (IllegalAccessException e) { throw new BajaRuntimeException(e); }
      }
    }
    throw new BajaRuntimeException("no method " + m + " on " + getType());
  }

  public BValue invoke(Action action, BValue arg) { return invoke(action, arg, null); }

  public BValue getActionParameterDefault(Action action) { return action.getParameterDefault(); }

  public void fire(Topic topic, BValue event, Context cx)
  {
    for (BLink link : outLinks.toArray(new BLink[0]))
      if (topic.getName().equals(link.getSourceSlotName())) link.deliver(event);
    for (Subscriber s : subscribers.toArray(new Subscriber[0]))
      s.event(new BComponentEvent(BComponentEvent.TOPIC_FIRED, this, topic, event, cx));
  }

  public void fire(Topic topic, BValue event) { fire(topic, event, null); }

////////////////////////////////////////////////////////////////
// Links
////////////////////////////////////////////////////////////////

  /** The links whose target is the given slot of this component. */
  public BLink[] getLinks(Slot slot)
  {
    List<BLink> list = new ArrayList<>();
    for (BLink l : getChildren(BLink.class)) if (slot == null || slot.getName().equals(l.getTargetSlotName())) list.add(l);
    return list.toArray(new BLink[0]);
  }

  public BLink[] getLinks() { return getLinks(null); }

  /** The links that other components hold with this component as their source. */
  public Knob[] getKnobs() { return getKnobs(null); }
  public int getKnobCount() { return outLinks.size(); }
  public Subscriber[] getSubscribers() { synchronized (subscribers) { return subscribers.toArray(new Subscriber[0]); } }

  /** The links reading the slot of this component, as knobs. */
  public Knob[] getKnobs(Slot slot)
  {
    List<Knob> list = new ArrayList<>();
    for (BLink l : outLinks) if (slot == null || slot.getName().equals(l.getSourceSlotName())) list.add(new Knob(l));
    return list.toArray(new Knob[0]);
  }

  /** True when a link writes the slot of this component. */
  public boolean isLinkTarget(Slot slot) { return getLinks(slot).length > 0; }

  /** A link from the source's slot to the slot of this component, not yet added. */
  public BLink makeLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx)
  {
    BOrd ord = source.getHandle() == null ? BOrd.NULL : BOrd.make("h:" + source.getHandle());
    return new BLink(ord, sourceSlot.getName(), targetSlot.getName(), true);
  }

  /** Link a slot of the source to a slot of this component; the link holds the source itself and is live at once. */
  public BLink linkTo(String name, BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    BLink link = new BLink(BOrd.NULL, sourceSlot.getName(), targetSlot.getName(), true);
    link.bind(source, this);
    add(name, link);
    return link;
  }

  public BLink linkTo(BComponent source, Slot sourceSlot, Slot targetSlot) { return linkTo(null, source, sourceSlot, targetSlot); }

  /** The slot path as text for display, else the name. */
  public String toDisplayPathString(Context cx) { SlotPath p = getSlotPath(); return p == null ? getDisplayName(cx) : p.toString(); }

  void activateLinks()
  {
    for (BLink l : getChildren(BLink.class)) l.activate(this);
  }

  /** The first subscriber was added to the running component. */
  public void subscribed() {}
  /** The last subscriber of the running component left. */
  public void unsubscribed() {}

  public void subscribe(Subscriber s)
  {
    boolean first = subscribers.isEmpty(); subscribers.add(s);
    if (first && isRunning()) { subscribed(); call(() -> fw(17, null, null, null, null)); }   // 17 subscribed, 18 unsubscribed
    javax.baja.space.BComponentSpace sp = first ? getComponentSpace() : null;
    if (sp != null) sp.componentSubscribed(this);   // a proxy space keeps the proxy in step with its component meanwhile
  }
  public void unsubscribe(Subscriber s)
  {
    if (!subscribers.remove(s) || !subscribers.isEmpty()) return;
    if (isRunning()) { unsubscribed(); call(() -> fw(18, null, null, null, null)); }
    javax.baja.space.BComponentSpace sp = getComponentSpace();
    if (sp != null) sp.componentUnsubscribed(this);
  }
  public boolean isSubscribed() { return !subscribers.isEmpty(); }

////////////////////////////////////////////////////////////////
// Naming
////////////////////////////////////////////////////////////////

  public SlotPath getSlotPath()
  {
    List<String> names = new ArrayList<>();
    BComplex c = this;
    while (c.getParent() != null) { names.add(0, c.getName()); c = c.getParent(); }
    if (!(c instanceof BStation)) return null;
    return new SlotPath(names.toArray(new String[0]));
  }

  public BOrd getOrdInSession() { SlotPath p = getSlotPath(); return p == null ? BOrd.NULL : BOrd.make(p.toString()); }
  public BOrd getAbsoluteOrd() { SlotPath p = getSlotPath(); return p == null ? BOrd.NULL : BOrd.make("station:|" + p); }
  public BOrd getNavOrd() { return getAbsoluteOrd(); }
  /** The ord of the component within its host: the station's ord and the slot path. */
  public BOrd getOrdInHost() { return getAbsoluteOrd(); }
  public BOrd getOrdInSpace() { return getOrdInSession(); }

  /** The session the component is reached through: this host for a component of the station, null for one outside it. */
  public javax.baja.naming.BISession getSession()
  {
    javax.baja.space.BComponentSpace space = getComponentSpace();
    if (space != null && space.isProxyComponentSpace()) return space.getSession();   // a proxy's session
    return isMounted() ? javax.baja.naming.BLocalHost.INSTANCE : null;
  }
  /** Whether the target's user may read this component (the stand-in station grants all). */
  public boolean canRead(javax.baja.naming.OrdTarget target) { return target == null || target.getPermissionsForTarget().hasOperatorRead(); }
  /** The host the component lives on: this one for a local component. */
  public javax.baja.naming.BHost getHost() { return javax.baja.naming.BLocalHost.INSTANCE; }

  public Object getHandle() { return handle; }

  public String getNavName() { return getName(); }
  /** False keeps the component out of the navigation tree. */
  public boolean isNavChild() { return true; }
  public javax.baja.nav.BINavNode[] getNavChildren() { return getChildComponents(); }
  public javax.baja.nav.BINavNode getNavParent() { return getParent() instanceof BComponent ? (BComponent)getParent() : null; }

  public BOrd getSlotPathOrd() { SlotPath p = getSlotPath(); return p == null ? BOrd.NULL : BOrd.make(p.toString()); }
  public BOrd getHandleOrd() { return BOrd.make("h:" + handle); }
  public boolean isMounted() { return getSlotPath() != null; }

  /** The station's space when this component is in the station's tree, else null. */
  public javax.baja.space.BComponentSpace getComponentSpace()
  {
    if (mountedSpace != null) return mountedSpace;   // mounted on its own (fw(1))
    BComponent top = this;
    while (top.getParent() instanceof BComponent) top = (BComponent)top.getParent();
    javax.baja.space.BComponentSpace own = javax.baja.space.BComponentSpace.spaceOf(top);
    if (own != null) return own;
    if (!isMounted() || top != Sys.station) return null;   // another station's tree (as one being booted) is in no space
    if (stationSpace == null) stationSpace = new javax.baja.space.BComponentSpace(Sys.getStation());
    return stationSpace;
  }
  public javax.baja.space.BComponentSpace getSpace() { return getComponentSpace(); }
  private static volatile javax.baja.space.BComponentSpace stationSpace;

  /** Remove every dynamic property. */
  public void removeAll(Context cx) { for (Property p : getDynamicPropertiesArray()) remove(p, cx); }
  public void removeAll() { removeAll(null); }

////////////////////////////////////////////////////////////////
// Tags and relations (the tag system: com.tridium.sys.tag)
////////////////////////////////////////////////////////////////

  /** The direct tags of this component plus those the tag dictionary service implies. */
  public javax.baja.tag.Tags tags() { return com.tridium.sys.tag.ComponentTags.all(this); }

  /** The relation slots of this component plus the relations the tag dictionary service implies. */
  public javax.baja.tag.Relations relations() { return new com.tridium.sys.tag.ComponentRelations(this); }

  public java.util.Optional<BOrd> getOrdToEntity()
  {
    BOrd ord = getAbsoluteOrd();
    return ord.isNull() ? java.util.Optional.empty() : java.util.Optional.of(ord);
  }

  /** The station's tag dictionary service, or null. */
  public javax.baja.tag.TagDictionaryService getTagDictionaryService()
  {
    BComponent[] found = Sys.getServices(Sys.loadType(javax.baja.tag.TagDictionaryService.class));
    return found.length == 0 ? null : (javax.baja.tag.TagDictionaryService)found[0];
  }

  /** The relation slots of this component. */
  public BRelation[] getComponentRelations() { return java.util.Arrays.stream(getChildren(BRelation.class)).filter(r -> !(r instanceof BLink)).toArray(BRelation[]::new); }

  /** The relation slots that other components of the station hold with this component as endpoint. */
  public RelationKnob[] getRelationKnobs()
  {
    List<RelationKnob> knobs = new ArrayList<>();
    collectKnobs(Sys.getStation(), knobs);
    return knobs.toArray(new RelationKnob[0]);
  }

  private void collectKnobs(BComponent c, List<RelationKnob> knobs)
  {
    for (BRelation r : c.getComponentRelations()) if (r.getEndpoint() == this) knobs.add(new RelationKnob(c, r));
    for (BComponent kid : c.getChildComponents()) collectKnobs(kid, knobs);
  }

  /** The security categories the component is in: none in the stand-in station. */
  /** The categories in effect: the component's own, else (a null mask) its parent's. */
  public javax.baja.category.BCategoryMask getAppliedCategoryMask()
  {
    if (!getCategoryMask().isNull()) return getCategoryMask();
    return getParent() instanceof BComponent ? ((BComponent)getParent()).getAppliedCategoryMask() : javax.baja.category.BCategoryMask.NULL;
  }
  /** The categories the component is put in (NULL: none of its own). */
  public javax.baja.category.BCategoryMask getCategoryMask() { return categoryMask; }
  public void setCategoryMask(javax.baja.category.BCategoryMask mask, Context cx) { categoryMask = mask == null ? javax.baja.category.BCategoryMask.NULL : mask; }
  private volatile javax.baja.category.BCategoryMask categoryMask = javax.baja.category.BCategoryMask.NULL;

  /** The child value (a mixin: a component, or an action such as a join action) of that type, or null. */
  public BValue getMixIn(Type type)
  {
    for (Property p : getPropertiesArray()) if (get(p).getType().is(type)) return get(p);
    return null;
  }

  /** Subscribes the component (and its descendants to the depth) for a while: a minute by default. */
  public BComponent lease() { return lease(1); }
  public BComponent lease(int depth) { return lease(depth, 60000L); }
  public BComponent lease(int depth, long timeout)
  {
    javax.baja.space.BComponentSpace space = isRunning() ? null : getComponentSpace();
    if (!isRunning() && (space == null || !space.isProxyComponentSpace())) return this;   // a proxy leased is subscribed (and so loaded)
    Subscriber s = new Subscriber();
    s.subscribe(this, depth);
    LEASES.schedule(new java.util.TimerTask() { public void run() { s.unsubscribeAll(); } }, Math.max(1L, timeout));
    return this;
  }
  private static final java.util.Timer LEASES = new java.util.Timer("lease", true);
  public static void lease(BComponent[] comps, int depth, long timeout) { for (BComponent c : comps) c.lease(depth, timeout); }
  public static void lease(BComponent[] comps, int depth) { for (BComponent c : comps) c.lease(depth); }

  /** The stand-in station has no permission categories: every component grants all permissions. */
  public javax.baja.security.BPermissions getPermissions(Context cx) { return javax.baja.security.BPermissions.all; }

  /** Put the dynamic properties in the given order (those not named keep their order, after them). */
  public void reorder(Property[] order, Context cx)
  {
    synchronized (this)
    {
      java.util.Map<Property, BValue> map = values();
      java.util.LinkedHashMap<Property, BValue> old = new java.util.LinkedHashMap<>(map);
      map.clear();
      for (java.util.Map.Entry<Property, BValue> e : old.entrySet()) if (!e.getKey().isDynamic()) map.put(e.getKey(), e.getValue());
      for (Property p : order) if (p != null && old.containsKey(p)) map.put(p, old.get(p));
      for (java.util.Map.Entry<Property, BValue> e : old.entrySet()) if (!map.containsKey(e.getKey())) map.put(e.getKey(), e.getValue());
    }
    if (running) childrenReordered(cx);
  }

  public void reorder(Property[] order) { reorder(order, null); }
  /** Move the property to the top (first) or bottom (last) of the properties. */
  public void reorderToTop(Property p) { moveTo(p, true); }
  public void reorderToBottom(Property p) { moveTo(p, false); }
  private void moveTo(Property p, boolean top)
  {
    java.util.List<Property> order = new java.util.ArrayList<>(java.util.Arrays.asList(getDynamicPropertiesArray()));
    if (!order.remove(p)) return;
    if (top) order.add(0, p); else order.add(p);
    reorder(order.toArray(new Property[0]));
  }

  /** A relation (not yet added) from this component to the endpoint. */
  public BRelation makeRelation(javax.baja.tag.Id id, BComponent endpoint, BFacets facets) { return new BRelation(id, endpoint.getAbsoluteOrd()); }

  /** True if the component is below the other in the tree. */
  public boolean isDescendentOf(BComponent other) { for (BComplex p = getParent(); p != null; p = p.getParent()) if (p == other) return true; return false; }

  /** True while the component is cut and waits to be pasted elsewhere. */
  public boolean isPendingMove() { return false; }

  /** The slot path's body, e.g. "/Services/WebService"; "" (no path) when not under the station. */
  public String toPathString() { SlotPath p = getSlotPath(); return p == null ? "" : p.getBody(); }

  public javax.baja.util.Lexicon getLexicon() { return javax.baja.util.Lexicon.make(getType()); }

  /** Writes this component's properties to a spy page. */
  public void spy(javax.baja.spy.SpyWriter out) throws Exception
  {
    out.startProps();
    for (Property p : getPropertiesArray()) out.prop(p.getName(), get(p).toString(null));
    out.endProps();
  }

  /** Runs the action on a thread of its own; the result is not waited for. */
  public javax.baja.util.IFuture post(Action action, BValue arg, Context cx)
  {
    Thread t = new Thread(new javax.baja.util.Invocation(this, action, arg, cx), getName() + ":" + action.getName());
    t.setDaemon(true);
    t.start();
    return null;
  }

  final List<BLink> outLinks = new ArrayList<>();
  private final List<Subscriber> subscribers = new ArrayList<>();
  private volatile Object handle = Integer.toHexString(HANDLES.incrementAndGet());

  /**
   * fw(1): the component's slot map (through which the framework sets a loaded component's handle).
   * fw(10): starting: the station starts a service (BIService) as one, serviceStarted ahead of
   * started() (BAbstractService does so in its started()).
   * The callbacks come with their codes and arguments: 2 changed (p, cx), 3 added (p, cx), 4 removed
   * (p, old, cx), 5 renamed (p, oldName, cx), 11 started, 12 stopped, 17 subscribed, 18 unsubscribed,
   * 20 steady state.
   */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 1) return slotMap;
    if (x == 10 && this instanceof BIService && !(this instanceof BAbstractService))
    {
      try { ((BIService)this).serviceStarted(); }
      catch (Exception | Error e) { java.util.logging.Logger.getLogger("sys.service").log(java.util.logging.Level.SEVERE, getName() + " serviceStarted failed", e); }
      return null;
    }
    return super.fw(x, a, b, c, d);
  }
  private final com.tridium.sys.schema.ComponentSlotMap slotMap = new com.tridium.sys.schema.ComponentSlotMap()
  {
    public boolean isBrokerPropsLoaded() { return true; }
    public void setHandle(Object h) { handle = h; }
    public String generateUniqueSlotName(String name) { String n = name; for (int i = 1; getSlot(n) != null; i++) n = name + i; return n; }
    public void mount(javax.baja.space.BComponentSpace s, BComplex parent, Property p) { mountedSpace = s; }
    public void setFacets(Slot s, BFacets f, Context cx) { BComponent.this.setFacets(s, f, cx); }
  };
  private volatile javax.baja.space.BComponentSpace mountedSpace;
  private static final AtomicInteger HANDLES = new AtomicInteger();
  private volatile boolean running;
}
