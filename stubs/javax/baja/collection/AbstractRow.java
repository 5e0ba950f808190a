// Stand-in for the framework's collections (javax.baja.collection): a row over an object of a table.
package javax.baja.collection;

import javax.baja.sys.BIObject;

public abstract class AbstractRow<T extends BIObject> implements Row<T>
{
  protected AbstractRow(BITable<T> table, T object)
  {
    this.table = table;
    this.object = object;
  }

  public BITable<T> getTable() { return table; }
  public T rowObject() { return object; }
  public Row<T> safeCopy() { return this; }

  private final BITable<T> table;
  private final T object;
}
