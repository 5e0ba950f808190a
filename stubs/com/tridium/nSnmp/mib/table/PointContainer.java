// Stand-in for the SNMP driver's MIB point container (com.tridium.nSnmp.mib.table, a package not in
// this tree): a component that holds an input table (at its identifier .1) and an output table (.2).
package com.tridium.nSnmp.mib.table;

public interface PointContainer
{
  String getObjectIdentifier();

  /** true for the input table, false for the output table. */
  PointTable getTable(boolean input);

  void registerIoObject(PointEntry entry);

  void unregisterIoObject(PointEntry entry);
}
