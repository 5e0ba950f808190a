// Stand-in for the framework's BQL engine (com.tridium.bql.collection.BqlRow): a row over a value
// whose cells are the value's properties named by the columns.
package com.tridium.bql.collection;

import javax.baja.collection.AbstractRow;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIObject;
import javax.baja.sys.BValue;

public class BqlRow<T extends BValue> extends AbstractRow<T>
{
  public BqlRow(BITable<T> table, T rowObject) { super(table, rowObject); }

  public BIObject cell(Column column)
  {
    T o = rowObject();
    return (o instanceof BComplex) ? ((BComplex)o).get(column.getName()) : o;
  }
}
