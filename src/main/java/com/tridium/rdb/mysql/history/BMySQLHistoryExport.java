/*
 * A MySQL history export descriptor type that registers its Type and otherwise inherits all
 * behavior.
 */
package com.tridium.rdb.mysql.history;

import javax.baja.rdb.history.BRdbmsHistoryExport;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMySQLHistoryExport extends BRdbmsHistoryExport
{
  public static final Type TYPE = Sys.loadType(BMySQLHistoryExport.class);

  @Override
  public Type getType()
  {
    return TYPE;
  }

}
