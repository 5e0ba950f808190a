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

public class BComponent extends BComplex implements javax.baja.tag.Entity, javax.baja.space.BISpaceNode, javax.baja.nav.BINavNode, javax.baja.security.BIProtected
{
  public static final Type TYPE = Sys.loadType(BComponent.class);
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public boolean isRunning() { return running; }

  public void started() throws Exception {}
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
  public void parentChanged(Property property, Context context) {}
  public boolean isParentLegal(BComponent parent) { return true; }
  public boolean isChildLegal(BComponent child) { return true; }

  /** Whether the target slot may be linked from the source's slot; any link is valid here. */
  protected LinkCheck doCheckLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx) { return LinkCheck.makeValid(); }
  /** A child's say on a link into its parent; valid unless overridden. */
  protected LinkCheck doCheckParentLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx) { return LinkCheck.makeValid(); }

  /** Sets the display name of a slot of this component (a format of its text). */
  public void setDisplayName(Slot slot, javax.baja.util.BFormat name, Context cx) { displayNames.put(slot.getName(), name); }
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
    if (Sys.stationSteady) steady();
  }

  private void startTree()
  {
    if (running) return;
    running = true;
    call(this::started);
    fw(11, null, null, null, null);   // the framework's "started" callback
    for (BComponent kid : getChildComponents()) kid.startTree();
    call(this::descendantsStarted);
    activateLinks();
  }

  void steady()
  {
    if (!running) return;
    call(this::atSteadyState);
    for (BComponent kid : getChildComponents()) kid.steady();
  }

  public final void stop()
  {
    if (!running) return;
    for (BComponent kid : getChildComponents()) kid.stop();
    call(this::stopped);
    running = false;
  }

  interface Callback { void run() throws Exception; }

  static void call(Callback c)
  {
    try { c.run(); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

////////////////////////////////////////////////////////////////
// Changes
////////////////////////////////////////////////////////////////

  void fireChanged(Property p, Context cx)
  {
    if (running) changed(p, cx);
    if (p == null) return;
    for (BLink link : outLinks.toArray(new BLink[0]))
      if (p.getName().equals(link.getSourceSlotName())) link.propagate(this, p);
    for (Subscriber s : subscribers.toArray(new Subscriber[0]))
      s.event(new BComponentEvent(BComponentEvent.PROPERTY_CHANGED, this, p, get(p), cx));
  }

  void childAdded(Property p, Context cx)
  {
    BValue v = get(p);
    if (running) added(p, cx);
    if (v instanceof BComponent)
    {
      if (running) childParented(p, v, cx);
      if (running) ((BComponent)v).start();
    }
    if (v instanceof BLink && running) ((BLink)v).activate(this);
  }

  void childRemoved(Property p, BValue old, Context cx)
  {
    if (old instanceof BComponent) ((BComponent)old).stop();
    if (old instanceof BLink) ((BLink)old).deactivate();
    if (running)
    {
      removed(p, old, cx);
      if (old instanceof BComponent) childUnparented(p, old, cx);
    }
  }

  void childRenamed(Property p, String oldName, Context cx)
  {
    if (running) renamed(p, oldName, cx);
  }

  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }

////////////////////////////////////////////////////////////////
// Actions and topics
////////////////////////////////////////////////////////////////

  public BValue invoke(Action action, BValue arg, Context cx)
  {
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
  public BLink[] getKnobs() { return outLinks.toArray(new BLink[0]); }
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

  public void subscribe(Subscriber s) { boolean first = subscribers.isEmpty(); subscribers.add(s); if (first && isRunning()) subscribed(); }
  public void unsubscribe(Subscriber s) { if (subscribers.remove(s) && subscribers.isEmpty() && isRunning()) unsubscribed(); }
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
  public BOrd getOrdInSpace() { return getOrdInSession(); }

  /** The session the component is reached through; null for a local component. */
  public javax.baja.naming.BISession getSession() { return null; }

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
    if (!isMounted()) return null;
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
  public BRelation[] getComponentRelations() { return getChildren(BRelation.class); }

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
  public javax.baja.category.BCategoryMask getAppliedCategoryMask() { return javax.baja.category.BCategoryMask.NULL; }

  /** The child (a mixin) of that type, or null. */
  public BComponent getMixIn(Type type)
  {
    for (BComponent kid : getChildComponents()) if (kid.getType().is(type)) return kid;
    return null;
  }

  public BComponent lease() { return this; }
  public BComponent lease(int depth) { return this; }
  public BComponent lease(int depth, long timeout) { return this; }
  public static void lease(BComponent[] comps, int depth, long timeout) { for (BComponent c : comps) c.lease(depth, timeout); }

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
  }

  public void reorder(Property[] order) { reorder(order, null); }

  /** A relation (not yet added) from this component to the endpoint. */
  public BRelation makeRelation(javax.baja.tag.Id id, BComponent endpoint, BFacets facets) { return new BRelation(id, endpoint.getAbsoluteOrd()); }

  /** True if the component is below the other in the tree. */
  public boolean isDescendentOf(BComponent other) { for (BComplex p = getParent(); p != null; p = p.getParent()) if (p == other) return true; return false; }

  /** True while the component is cut and waits to be pasted elsewhere. */
  public boolean isPendingMove() { return false; }

  /** The slot path's body, e.g. "/Services/WebService"; null when not under the station. */
  public String toPathString() { SlotPath p = getSlotPath(); return p == null ? null : p.getBody(); }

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
  private final String handle = Integer.toHexString(HANDLES.incrementAndGet());
  private static final AtomicInteger HANDLES = new AtomicInteger();
  private volatile boolean running;
}
