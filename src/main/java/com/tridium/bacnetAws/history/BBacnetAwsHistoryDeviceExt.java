package com.tridium.bacnetAws.history;

import com.tridium.bacnet.history.BBacnetHistoryDeviceExt;
import com.tridium.bacnetAws.job.BBacnetAwsDiscoverTrendLogsJob;

import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetAwsHistoryDeviceExt extends BBacnetHistoryDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetAwsHistoryDeviceExt.class);

  /**
   * Submit a job to discover the trend logs of the device.
   * Returns null if the device is in fatal fault.
   */
  public BOrd doSubmitTrendLogDiscoveryJob(Context cx)
  {
    // A device in fatal fault gets no job, and callers must handle the null ord.
    if(device().isFatalFault())
      return null;

    return new BBacnetAwsDiscoverTrendLogsJob(this).submit(cx);
  }

  public AgentList getAgents(Context cx) {
    // The superclass agent list is trimmed so the generic history import manager is not offered on
    // this extension.
    AgentList agents = super.getAgents(cx);
    agents.remove("bacnet:BacnetHistoryImportManager");
    return agents;
  }
}
