// Stand-in for the framework's collections (javax.baja.collection): a column of a table.
package javax.baja.collection;

public interface Column
{
  String getName();
}
