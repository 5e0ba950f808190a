// Stand-in for the relational database module's SQL Server history part
// (com.tridium.rdb.sqlserver.history): the history extension of a SQL Server database.
package com.tridium.rdb.sqlserver.history;

import javax.baja.rdb.history.BRdbmsHistoryDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSqlServerHistoryDeviceExt extends BRdbmsHistoryDeviceExt
{
  public Type getExportDescriptorType() { return BSqlServerHistoryExport.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlServerHistoryDeviceExt.class);
}
