package com.tridium.workbench.ord;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BEdgePane;

/**
 * BComponentChooser lets the user pick one of the components under a root:
 * those the navigation filter shows on the way down, and the selection filter
 * accepts. The chosen component's ord is returned.
 */
@NiagaraType
public class BComponentChooser
  extends BEdgePane
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentChooser.class);

  public BComponentChooser() {}

  /**
   * Ask for a component under the root (from the start path); null when the
   * user cancels or picks none.
   */
  public static BOrd prompt(BWidget owner, String title, BComponent root, SlotPath start, RefFilter navFilter, RefFilter selectFilter)
  {
    BComponentChooser chooser = new BComponentChooser();
    BComponent from = start == null || start.getNames().length == 0 ? root : (BComponent)BOrd.make("slot:" + start).get(root);
    chooser.collect(from, navFilter, selectFilter);
    chooser.setCenter(chooser.list);
    if (BDialog.open(owner, title, chooser, BDialog.OK_CANCEL) != BDialog.OK) return null;
    int i = chooser.list.getSelectedIndex();
    return i < 0 ? null : chooser.found.get(i).getSlotPathOrd();
  }

  private void collect(BComponent c, RefFilter navFilter, RefFilter selectFilter)
  {
    c.lease();
    for (SlotCursor<Property> cur = c.getProperties(); cur.next(); )
    {
      BValue v = cur.get();
      if (!(v instanceof BComponent)) continue;
      if (selectFilter.accept(c, cur.property()))
      {
        found.add((BComponent)v);
        list.addItem(((BComponent)v).getSlotPath().toString());
      }
      if (navFilter.accept(c, cur.property())) collect((BComponent)v, navFilter, selectFilter);
    }
  }

  private final BList list = new BList();
  private final List<BComponent> found = new ArrayList<>();
}
