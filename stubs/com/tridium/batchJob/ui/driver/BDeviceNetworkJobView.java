// Stand-in for the batch job module's device network job view (com.tridium.batchJob.ui.driver): a
// workbench view of a device network job: its state, each stage's steps and their runs on the
// devices, the job's log, and a link to the list of jobs.
package com.tridium.batchJob.ui.driver;

import com.tridium.batchJob.ui.JobTable;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BHyperlinkLabel;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.view.BWbComponentView;

public class BDeviceNetworkJobView extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetworkJobView.class);

  /** Where the list of jobs is. */
  protected BOrd getJobListOrd() { return BOrd.make("service:batchJob:BatchJobService"); }

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    BBatchJob job = (BBatchJob)value;
    BGridPane steps = new BGridPane(3);
    for (BJobStage stage : job.getStages())
      for (BJobStep step : stage.getStepArray())
      {
        BJobStepDetails[] runs = step.getJobStepDetails();
        if (runs.length == 0) { steps.add(null, new BLabel(stage.getStageName())); steps.add(null, new BLabel(step.toString(null))); steps.add(null, new BLabel("-")); }
        for (BJobStepDetails d : runs)
        {
          steps.add(null, new BLabel(stage.getStageName()));
          steps.add(null, new BLabel(d.getSubject()));
          steps.add(null, new BLabel(d.getState().getTag()));
        }
      }
    JobTable.LogModel log = new JobTable.LogModel();
    log.load(job.log());
    BGridPane top = new BGridPane(1);
    top.add(null, new BLabel(job.getName() + ": " + job.getJobState().getTag()));
    top.add(null, new BHyperlinkLabel("Jobs", getJobListOrd()));
    top.add(null, steps);
    setContent(new BEdgePane(top, null, null, null, new JobTable(log)));
  }
}
