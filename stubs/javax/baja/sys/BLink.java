// Stand-in for the framework core (javax.baja.sys): a link held by its target component; when the
// source slot changes (or its topic fires) the value goes to the target slot (or target action). A
// link is a kind of relation (of id "link", inbound, its endpoint the source); a component's
// relations (getComponentRelations) leave links out.
package javax.baja.sys;

import javax.baja.naming.BOrd;

public class BLink extends BRelation
{
  public static final Property sourceOrd = newProperty(0, BOrd.NULL, null);
  public static final Property sourceSlotName = newProperty(0, "", null);
  public static final Property targetSlotName = newProperty(0, "", null);
  public static final Property enabled = newProperty(0, true, null);

  public static final Type TYPE = Sys.loadType(BLink.class);
  public Type getType() { return TYPE; }

  public BLink() {}

  public BLink(BOrd source, String sourceSlot, String targetSlot, boolean enabled)
  {
    setSourceOrd(source);
    setSourceSlotName(sourceSlot);
    setTargetSlotName(targetSlot);
    setEnabled(enabled);
  }

  /** A link from a source held directly (found by its handle ord too); it binds to it as it activates. */
  protected BLink(BComponent source, String sourceSlot, String targetSlot, boolean enabled)
  {
    this(source.getHandle() == null ? BOrd.NULL : BOrd.make("h:" + source.getHandle()), sourceSlot, targetSlot, enabled);
    directSource = source;
  }

  /** A direct link from a source's slot to a slot of the component that holds the link. */
  public BLink(BComponent source, Slot sourceSlot, Slot targetSlot) { this(source, sourceSlot.getName(), targetSlot.getName(), true); }

  /** As a relation: of id "link", from the target's side (inbound), its endpoint the source. */
  public javax.baja.tag.Id getId() { return LINK_ID; }
  public BOrd getEndpointOrd() { return getSourceOrd(); }
  public boolean isInbound() { return true; }
  private static final javax.baja.tag.Id LINK_ID = javax.baja.tag.Id.newId("link");
  /** Its own slots, as a struct shows them (the relation slots it inherits stay empty). */
  public String toString(Context cx)
  {
    return "{sourceOrd=" + getSourceOrd().toString(cx) + ", sourceSlotName=" + getSourceSlotName()
      + ", targetSlotName=" + getTargetSlotName() + ", enabled=" + getEnabled() + "}";
  }

  public BOrd getSourceOrd() { return (BOrd)get(sourceOrd); }
  public void setSourceOrd(BOrd v) { set(sourceOrd, v, null); }
  public String getSourceSlotName() { return getString(sourceSlotName); }
  public void setSourceSlotName(String v) { setString(sourceSlotName, v, null); }
  public String getTargetSlotName() { return getString(targetSlotName); }
  public void setTargetSlotName(String v) { setString(targetSlotName, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public BComponent getSourceComponent() { return source; }
  /** True for a link that reaches its source through an ord resolved at run time (none here: links hold their source). */
  public boolean isIndirect() { return false; }
  /** The slot the link reads, on its (active) source; null when not active. */
  public Slot getSourceSlot() { return source == null ? null : source.getSlot(getSourceSlotName()); }
  /** The slot the link writes, on its target; null when not active. */
  public Slot getTargetSlot() { return target == null ? null : target.getSlot(getTargetSlotName()); }
  public BComponent getTargetComponent() { return target; }
  public boolean isActive() { return source != null; }

  /** Activates the link held by its target (its parent). */
  public void activate() { if (getParent() instanceof BComponent) activate((BComponent)getParent()); }

  /** Called once the target is running: finds the source and sends it the current value. */
  void activate(BComponent target)
  {
    this.target = target;
    if (source != null) return;
    if (directSource != null) { bind(directSource, target); return; }
    try { source = (BComponent)getSourceOrd().resolve(target).get(); }
    catch (RuntimeException e) { return; }
    source.outLinks.add(this);
    Slot s = source.getSlot(getSourceSlotName());
    if (s instanceof Property) propagate(source, (Property)s);
  }

  /** Join a source held directly (no ord) to the target. */
  void bind(BComponent source, BComponent target)
  {
    this.source = source;
    this.target = target;
    source.outLinks.add(this);
    Slot s = source.getSlot(getSourceSlotName());
    if (s instanceof Property) propagate(source, (Property)s);
  }

  public void deactivate()
  {
    if (source != null) source.outLinks.remove(this);
    source = null;
  }

  void propagate(BComponent src, Property p)
  {
    if (!getEnabled() || target == null) return;
    BValue v = src.get(p);
    deliver(target.getSlot(getTargetSlotName()) instanceof Action ? v.newCopy() : v);   // an action gets a copy of a property's value
  }

  void deliver(BValue value) { propagate(value); }

  /** Carries the source's value to the target slot (or invokes the target action with it: an event or action argument as it is). */
  public void propagate(BValue value)
  {
    if (!getEnabled() || target == null) return;
    Slot t = target.getSlot(getTargetSlotName());
    if (t instanceof Property)
    {
      BValue old = target.get((Property)t);
      if (value != null && !value.equivalent(old)) target.set((Property)t, value.newCopy(), null);
    }
    else if (t instanceof Action) target.invoke((Action)t, value, null);
  }

  private BComponent source;
  private transient BComponent directSource;
  private BComponent target;
}
