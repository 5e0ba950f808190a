/*
 * Defines the SQL Server release setting as a frozen enum with three ordinals, 0 for 2000, 1 for
 * 2005 and 2 for 2008. It is built either from an ordinal or from a tag, and it defaults to 2008.
 */
package com.tridium.rdb.sqlserver;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The version of the SQL Server database; from 2008 on it has a DATE type.
 */
public final class BSqlServerVersion
  extends BFrozenEnum
{
  public static final int SQL_SERVER_2000 = 0;
  public static final int SQL_SERVER_2005 = 1;
  public static final int SQL_SERVER_2008 = 2;

  public static final BSqlServerVersion sqlServer2000 = new BSqlServerVersion(SQL_SERVER_2000);
  public static final BSqlServerVersion sqlServer2005 = new BSqlServerVersion(SQL_SERVER_2005);
  public static final BSqlServerVersion sqlServer2008 = new BSqlServerVersion(SQL_SERVER_2008);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlServerVersion.class);

  /**
   * Both factories look the value up in the enum's shared range, reached through any one of its
   * constants.
   */
  public static BSqlServerVersion make(int ordinal) { return (BSqlServerVersion)sqlServer2008.getRange().get(ordinal, false); }
  public static BSqlServerVersion make(String tag) { return (BSqlServerVersion)sqlServer2008.getRange().get(tag); }

  private BSqlServerVersion(int ordinal) { super(ordinal); }

  public static final BSqlServerVersion DEFAULT = sqlServer2008;
}
