// Stand-in for the framework's collections (javax.baja.collection): the columns of a table.
package javax.baja.collection;

public interface ColumnList
{
  int size();

  Column get(int index);

  Column get(String name);

  /** The index of the named column, or -1. */
  default int indexOf(String name) { for (int i = 0; i < size(); ++i) if (get(i).getName().equals(name)) return i; return -1; }

  /** The columns as an array. */
  default Column[] list() { Column[] r = new Column[size()]; for (int i = 0; i < r.length; ++i) r[i] = get(i); return r; }
}
