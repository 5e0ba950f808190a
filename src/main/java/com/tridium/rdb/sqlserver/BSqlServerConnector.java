/*
 * Frozen enum with two connector choices, jtds (ordinal 0 and the default) and mssql (ordinal 1),
 * that the database and its connection pool use to pick the JDBC driver and URL syntax.
 */
package com.tridium.rdb.sqlserver;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Selects the Database Connector to use for SQL Server databases.
 */
@NiagaraType
@NiagaraEnum(
  range = { @Range("jtds"), @Range("mssql")
  },
  defaultValue = "jtds")
public final class BSqlServerConnector
  extends BFrozenEnum
{

  public static BSqlServerConnector make(int ordinal)
  {
    // Looks the ordinal up in the enum range shared by both values.
    return (BSqlServerConnector) jtds.getRange().get(ordinal, false);
  }

  public static BSqlServerConnector make(String tag)
  {
    // Looks the value up by its tag, jtds or mssql.
    return (BSqlServerConnector) jtds.getRange().get(tag);
  }

  private BSqlServerConnector(int ordinal)
  {
    super(ordinal);
  }

  public static final int JTDS = 0;
  public static final int MSSQL = 1;

  public static final BSqlServerConnector jtds = new BSqlServerConnector(JTDS);
  public static final BSqlServerConnector mssql = new BSqlServerConnector(MSSQL);
  // Used by the connection pool when the database's connector is null.
  public static final BSqlServerConnector DEFAULT = jtds;

  // Boilerplate
  public Type getType()
  {
    return TYPE;
  }

  public final static Type TYPE = Sys.loadType(BSqlServerConnector.class);
}
