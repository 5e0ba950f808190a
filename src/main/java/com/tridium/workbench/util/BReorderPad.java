package com.tridium.workbench.util;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BEdgePane;

/**
 * BReorderPad lists the dynamic properties of a container in their
 * order; moveUp/moveDown change the order, newOrder() gives it.
 */
public class BReorderPad
  extends BEdgePane
{
  public BReorderPad() { container = null; }

  public BReorderPad(BIPropertyContainer container)
  {
    this.container = container;
    for (Property p : ((javax.baja.sys.BComplex)container).getDynamicPropertiesArray()) order.add(p);
    setCenter(list);
    fill();
  }

  void fill()
  {
    list.removeAllItems();
    for (Property p : order) list.addItem(container.getDisplayName(p, null));
  }

  /** Move the property at the index one up. */
  public void moveUp(int i) { if (i > 0) { order.add(i - 1, order.remove(i)); fill(); } }

  /** Move the property at the index one down. */
  public void moveDown(int i) { if (i < order.size() - 1) { order.add(i + 1, order.remove(i)); fill(); } }

  /** The properties in the order they had. */
  public Property[] oldOrder() { return ((javax.baja.sys.BComplex)container).getDynamicPropertiesArray(); }

  /** The properties in the order the user gave. */
  public Property[] newOrder() { return order.toArray(new Property[0]); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReorderPad.class);

  final BIPropertyContainer container;
  final List<Property> order = new ArrayList<>();
  final BList list = new BList();
}
