// Stand-in for the relational database module's SQL Server history part
// (com.tridium.rdb.sqlserver.history): the export descriptor of a history into SQL Server.
package com.tridium.rdb.sqlserver.history;

import javax.baja.rdb.history.BRdbmsHistoryExport;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSqlServerHistoryExport extends BRdbmsHistoryExport
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlServerHistoryExport.class);
}
