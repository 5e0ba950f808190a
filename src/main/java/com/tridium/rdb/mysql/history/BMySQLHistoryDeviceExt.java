/*
 * A MySQL history device extension that names BMySQLHistoryExport as the type of its export
 * descriptors.
 */
package com.tridium.rdb.mysql.history;

import javax.baja.rdb.history.BRdbmsHistoryDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMySQLHistoryDeviceExt extends BRdbmsHistoryDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMySQLHistoryDeviceExt.class);

  /**
   * Export descriptors created for this extension are of the MySQL history export type.
   */
  public Type getExportDescriptorType()
  {
    return BMySQLHistoryExport.TYPE;
  }

}
