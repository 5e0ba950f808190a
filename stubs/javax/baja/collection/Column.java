// Stand-in for the framework's collections (javax.baja.collection): a column of a table.
package javax.baja.collection;

public interface Column
{
  String getName();
  default String getDisplayName(javax.baja.sys.Context cx) { return getName(); }
  default javax.baja.sys.BFacets getFacets() { return javax.baja.sys.BFacets.NULL; }
  /** The type of the column's values. */
  default javax.baja.sys.Type getType() { return javax.baja.sys.BObject.TYPE; }
  default int getFlags() { return 0; }
}
