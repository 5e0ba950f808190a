// Stand-in for the batch job module's device job list (com.tridium.batchJob.ui.driver): a workbench
// view listing the batch jobs that name one device.
package com.tridium.batchJob.ui.driver;

import java.util.ArrayList;
import java.util.List;

import com.tridium.batchJob.ui.BBatchJobList;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BValueList;
import javax.baja.batchJob.driver.BDeviceNetworkJob;
import javax.baja.batchJob.driver.BNetworkBatchAgent;
import javax.baja.driver.BDevice;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.workbench.view.BWbComponentView;

public class BDeviceJobList extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceJobList.class);

  /** The device whose jobs are listed: the view's value. */
  protected BDevice getDevice() { return (BDevice)getCurrentValue(); }

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    BDevice device = getDevice();
    Object id = BNetworkBatchAgent.forNetwork(device.getNetwork()).getBatchDeviceId(device);
    List<BBatchJob> jobs = new ArrayList<>();
    for (BBatchJob j : ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).getJobs())
    {
      if (!(j instanceof BDeviceNetworkJob)) continue;
      BValueList ids = ((BDeviceNetworkJob)j).getDevicesToProcess();
      for (int i = 0; i < ids.size(); i++) if (ids.getValue(i).equals(id)) { jobs.add(j); break; }
    }
    setContent(new BTable(new BBatchJobList.JobsModel(jobs.toArray(new BBatchJob[0]))));
  }
}
