// Stand-in for the framework's collections (javax.baja.collection): the columns of a table.
package javax.baja.collection;

public interface ColumnList
{
  int size();

  Column get(int index);

  Column get(String name);
}
