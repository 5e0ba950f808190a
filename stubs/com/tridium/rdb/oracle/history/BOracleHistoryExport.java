// Stand-in for the relational database module's Oracle history part
// (com.tridium.rdb.oracle.history): the export descriptor of a history into Oracle.
package com.tridium.rdb.oracle.history;

import javax.baja.rdb.history.BRdbmsHistoryExport;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOracleHistoryExport extends BRdbmsHistoryExport
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOracleHistoryExport.class);
}
