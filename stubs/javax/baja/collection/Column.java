// Stand-in for the framework's collections (javax.baja.collection): a column of a table.
package javax.baja.collection;

public interface Column
{
  String getName();
  default String getDisplayName(javax.baja.sys.Context cx) { return getName(); }
  default javax.baja.sys.BFacets getFacets() { return javax.baja.sys.BFacets.NULL; }
}
