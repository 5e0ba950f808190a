package com.tridium.workbench.propsheet;

import javax.baja.gx.Graphics;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BComplexEntry is the entry of a struct or component: expanding it
 * adds an entry per visible property, named "e_" + the property name;
 * collapsing removes them.
 */
public class BComplexEntry
  extends BPropertyEntry
{
  public BComplexEntry() {}

  public BComplexEntry(BFieldEditorSheet sheet, BComplexEntry parentEntry, Property property, BObject target)
  {
    super(sheet, parentEntry, property, target);
  }

  @Override
  public void init() {}

  /** Make the entry of one property of the target: a struct or component with a field editor of its own gets that editor. */
  BPropertyEntry makeEntry(Property p, BValue value)
  {
    if (value instanceof BComplex && BWbFieldEditor.make(value, target.asComplex().getSlotFacets(p)) instanceof BPropertySheetFE)
      return new BComplexEntry(sheet, this, p, value);
    return new BFieldEditorEntry(sheet, this, p, value);
  }

  @Override
  void doExpand()
  {
    BComplex c = target.asComplex();
    for (Property p : c.getPropertiesArray())
    {
      if (Flags.isHidden(c, p)) continue;
      BPropertyEntry e = makeEntry(p, c.get(p));
      add("e_" + p.getName(), e);
      e.init();
    }
  }

  @Override
  void doCollapse()
  {
    for (BPropertyEntry e : getChildEntries())
      remove(e.getPropertyInParent());
  }

  @Override
  void doUpdate(BObject target)
  {
    this.target = target;
    if (!isExpanded) return;
    BComplex c = target.asComplex();
    for (BPropertyEntry e : getChildEntries())
    {
      if (c.getProperty(e.property.getName()) == null) continue;
      e.update(c.get(e.property.getName()));
    }
  }

  /** Replace the entry of a property whose value changed type. */
  void rebuildEntry(BPropertyEntry old, BObject target)
  {
    String name = old.getName();
    boolean expanded = old.isExpanded;
    remove(name);
    BPropertyEntry e = makeEntry(old.property, (BValue)target);
    add(name, e);
    e.init();
    if (expanded) e.expand();
  }

  /** Lay out the child entries from the given y down. */
  void layoutEntries(double y)
  {
    for (BPropertyEntry e : getChildEntries())
    {
      e.setBounds(INDENT, y, getWidth() - INDENT, e.computeHeight());
      y += e.computeHeight();
    }
  }

  void paintChildren(Graphics g) {}

  @Override
  public String describe()
  {
    return displayName + (isExpanded ? "" : "  " + target.toString(null));
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComplexEntry.class);
}
