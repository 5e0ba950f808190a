package com.tridium.wiresheet;

import java.util.ArrayList;

import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.RelationKnob;
import javax.baja.sys.Slot;
import javax.baja.util.BWsAnnotation;

/**
 * StdComponentGlyph is the standard glyph of a component: a title bar
 * with name and type, one bar per shown slot (summary slots and slots
 * that take part in a link), and a footer bar.  The height follows the
 * visible bars; the width is the annotated width or what the title needs.
 */
public class StdComponentGlyph
  extends ComponentGlyph
{
  public StdComponentGlyph(BWireSheetPane ws, BComponent component, BWsAnnotation anno)
  {
    super(ws, component, anno);

    title = new TitleBarGlyph(ws, component);
    title.renamed();
    add(title);

    Slot[] slots = getPotentialSlots(false);
    for (int i = 0; i < slots.length; ++i)
    {
      SlotBarGlyph bar = SlotBarGlyph.make(ws, this, component, slots[i]);
      if (bar == null) continue;
      if (isLinked(slots[i]) || bar instanceof RelationBarGlyph) bar.visible = true;
      add(bar);
    }

    add(new FooterBarGlyph(ws, component));
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  /**
   * The slots that can be shown as bars: properties that are not
   * components or links, actions and topics.  Hidden slots are left
   * out unless includeHidden.
   */
  public Slot[] getPotentialSlots(boolean includeHidden)
  {
    ArrayList<Slot> list = new ArrayList<>();
    Slot[] slots = component.getSlotsArray();
    for (int i = 0; i < slots.length; ++i)
    {
      Slot slot = slots[i];
      if (!includeHidden && Flags.isHidden(component, slot)) continue;
      if (slot.isProperty())
      {
        BValue v = component.get((Property)slot);
        if (v instanceof BComponent || v instanceof BLink) continue;
        if (v instanceof BRelation && !BWsOptions.make().getShowRelations()) continue;
      }
      list.add(slot);
    }
    return list.toArray(new Slot[list.size()]);
  }

  private boolean isLinked(Slot slot)
  {
    return component.getLinks(slot).length > 0 || component.getKnobs(slot).length > 0;
  }

  /**
   * The visible bar of the named slot, or null.
   */
  public SlotBarGlyph getVisibleSlotBar(String slotName)
  {
    Glyph[] kids = getChildGlyphs();
    for (int i = 0; i < kids.length; ++i)
    {
      if (!(kids[i] instanceof SlotBarGlyph) || !kids[i].visible) continue;
      SlotBarGlyph bar = (SlotBarGlyph)kids[i];
      if (bar.slot != null && bar.slot.getName().equals(slotName)) return bar;
    }
    return null;
  }

  /**
   * The visible bar of the relation, or null.  The relation is matched
   * by its slot when it is a property of this component, else by its id.
   */
  public SlotBarGlyph getVisibleRelationBar(BRelation relation, boolean bySlot)
  {
    Glyph[] kids = getChildGlyphs();
    String id = String.valueOf(relation.getRelationId());
    for (int i = 0; i < kids.length; ++i)
    {
      if (!(kids[i] instanceof SlotBarGlyph) || !kids[i].visible) continue;
      SlotBarGlyph bar = (SlotBarGlyph)kids[i];
      if (bySlot && bar.slot != null && bar.slot == relation.getPropertyInParent()) return bar;
      if (id.equals(bar.getRelationId())) return bar;
    }
    return null;
  }

  /**
   * The visible relation bar of the knob's relation id, or null.
   */
  public SlotBarGlyph getVisibleRelationBar(RelationKnob knob)
  {
    Glyph[] kids = getChildGlyphs();
    for (int i = 0; i < kids.length; ++i)
      if (kids[i] instanceof SlotBarGlyph && kids[i].visible && knob.getRelationId().equals(((SlotBarGlyph)kids[i]).getRelationId()))
        return (SlotBarGlyph)kids[i];
    return null;
  }

////////////////////////////////////////////////////////////////
// Selection
////////////////////////////////////////////////////////////////

  /**
   * The index that colors the links of this glyph while it is
   * selected, or -1 when it is not selected.
   */
  public int getSelectionIndex() { return selectionIndex; }

  void setSelected(boolean on)
  {
    if (on && selectionIndex < 0)
      selectionIndex = ws.selection.registerNewStdSelectionIndex();
    else if (!on && selectionIndex >= 0)
    {
      ws.selection.unregisterStdSelectionIndex(selectionIndex);
      selectionIndex = -1;
    }
    super.setSelected(on);
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  /**
   * Title bar two wixels high, then one row per visible bar, then the
   * footer.
   */
  protected void doLayout(Glyph[] kids)
  {
    int w = ww;
    if (w <= 0) w = Math.max(8, (int)Math.ceil(title.calcWidth() / ws.grid.wixel) + 1);

    int row = 0;
    for (int i = 0; i < kids.length; ++i)
    {
      Glyph kid = kids[i];
      if (!kid.visible) continue;
      int h = kid == title ? 2 : 1;
      kid.setWixelBounds(0, row, w, h);
      row += h;
    }
    setWixelBounds(p, q, w, row);
  }

  /**
   * A property changed: its bar shows the new value.
   */
  public void changed(String propName)
  {
    Glyph[] kids = getChildGlyphs();
    for (int i = 0; i < kids.length; ++i)
      if (kids[i] instanceof PropertyBarGlyph && ((PropertyBarGlyph)kids[i]).slot.getName().equals(propName))
        ((PropertyBarGlyph)kids[i]).updateValueString();
    repaint();
  }

  public String toString()
  {
    return super.toString() + " " + component.getName();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final TitleBarGlyph title;
  private int selectionIndex = -1;
}
