/*
 * Chooses which history import type the manager offers for a discovered BACnet log, based on its
 * object type. Trend-log-multiple and event-log objects get their own import types, and every
 * other object gets the plain history import.
 */
package com.tridium.bacnetAws.ui.history;

import com.tridium.bacnet.history.BBacnetHistoryImport;
import com.tridium.bacnet.history.BBacnetTrendLogMultipleImport;
import com.tridium.bacnet.job.BDiscoveryLog;
import com.tridium.bacnet.ui.history.BBacnetHistoryImportManager;
import com.tridium.bacnetAws.history.BBacnetEventLogImport;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BBacnetAwsHistoryImportManager extends BBacnetHistoryImportManager
{
  public static final Type TYPE = Sys.loadType(BBacnetAwsHistoryImportManager.class);
  
  public Type getType()
  {
    return TYPE;
  }
  
  /**
   * dis must be a BDiscoveryLog, because both branches cast it without checking. Each result holds
   * exactly one type.
   */
  @Override
  protected MgrTypeInfo[] myTypes(Object dis) 
  {
    // object type 27: trend-log-multiple
    if (((BDiscoveryLog)dis).getObjectId().getObjectType() == 27)
    {
      return MgrTypeInfo.makeArray(BBacnetTrendLogMultipleImport.TYPE);
    }
    // object type 25: event-log
    else if (((BDiscoveryLog)dis).getObjectId().getObjectType() == 25)
    {
      return MgrTypeInfo.makeArray(BBacnetEventLogImport.TYPE);
    }
    // Fallback for every object type other than 27 and 25.
    return MgrTypeInfo.makeArray(BBacnetHistoryImport.TYPE);
  }
}
