// Stand-in for the framework's collections (com.tridium.collection.BListTable): a table over a list
// of components, read like BGenericTable.
package com.tridium.collection;

import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BListTable<T extends BComponent> extends BGenericTable<T>
{
  public BListTable(List<? extends BComponent> rows) { super(rows.toArray(new BComponent[0])); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BListTable.class);
}
