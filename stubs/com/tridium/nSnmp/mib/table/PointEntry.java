// Stand-in for the SNMP driver's MIB point entry (com.tridium.nSnmp.mib.table, a package not in this
// tree): a station point that the agent serves as one row of an input or output table.
package com.tridium.nSnmp.mib.table;

import com.tridium.nSnmp.snmptypes.SnmpVar;

public interface PointEntry
{
  /** The row index in its table. */
  int getIndex();

  /** The name shown in the row. */
  String getPointName();

  /** True for a point that managers may set (an input table row). */
  boolean isSettablePoint();

  /** The value, encoded as the entry's variable type. */
  SnmpVar getValue();

  /** Throws when the value can not be set into the point. */
  void tryDecodeForSet(SnmpVar var) throws Exception;

  /** Sets the value from a manager; returns the value now held, or null when it failed. */
  SnmpVar setValue(SnmpVar var);
}
