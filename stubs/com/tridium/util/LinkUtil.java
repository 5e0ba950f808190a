// Stand-in for the framework's link text helpers (com.tridium.util.LinkUtil): how a link, knob or
// relation is shown to the user ("source.slot -> target.slot").
package com.tridium.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.Flags;
import javax.baja.sys.Knob;
import javax.baja.sys.RelationKnob;

public final class LinkUtil
{
  private LinkUtil() {}

  public static String toDisplay(BLink link) { return toDisplaySource(link) + " -> " + toDisplayTarget(link); }
  public static String toDisplay(Knob knob) { return toDisplay(knob.getLink()); }
  public static String toDisplay(BRelation r) { return toDisplaySource(r) + " -> " + toDisplayTarget(r); }
  public static String toDisplay(RelationKnob k) { return toDisplaySource(k) + " -> " + toDisplayTarget(k); }

  public static String toDisplaySource(BLink link)
  {
    BComponent s = link.getSourceComponent();
    return (s != null ? name(s) : String.valueOf(link.getSourceOrd())) + "." + link.getSourceSlotName();
  }
  public static String toDisplayTarget(BLink link) { return name(link.getParent()) + "." + link.getTargetSlotName(); }
  public static String toDisplaySource(Knob knob) { return toDisplaySource(knob.getLink()); }
  public static String toDisplayTarget(Knob knob) { return toDisplayTarget(knob.getLink()); }

  public static String toDisplaySource(BRelation r) { return name(r.getParent()) + "." + r.getRelationId(); }
  public static String toDisplayTarget(BRelation r) { return String.valueOf(r.getEndpointOrd()); }
  public static String toDisplaySource(RelationKnob k) { return name(k.getRelationComponent()) + "." + k.getRelationId(); }
  public static String toDisplayTarget(RelationKnob k) { return String.valueOf(k.getRelation().getEndpointOrd()); }

  /** A link is composite when its slot on the target carries the composite flag. */
  public static boolean isCompositeLink(BLink link)
  {
    if (link == null || !(link.getParent() instanceof BComponent) || link.getPropertyInParent() == null) return false;
    return (((BComponent)link.getParent()).getFlags(link.getPropertyInParent()) & Flags.COMPOSITE) != 0;
  }

  private static String name(BComplex c) { return c == null ? "?" : c.getName() == null ? c.getType().getTypeName() : c.getName(); }
}
