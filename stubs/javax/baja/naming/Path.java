// Stand-in for the framework's path query contract (javax.baja.naming.Path): a query made of names.
package javax.baja.naming;

public interface Path extends OrdQuery
{
  String[] getNames();
  default int depth() { return getNames().length; }
  default String nameAt(int i) { return getNames()[i]; }
  default String getLastName() { String[] n = getNames(); return n.length == 0 ? null : n[n.length - 1]; }
}
