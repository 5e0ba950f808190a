// Stand-in for the batch job module's step details view (com.tridium.batchJob.ui.driver): a
// workbench view of one step run on one device: its device, state and times above, its log in a
// table, and a pane of buttons the step's own view may add to.
package com.tridium.batchJob.ui.driver;

import com.tridium.batchJob.ui.JobTable;
import com.tridium.platform.ui.util.BButtonPane;

import javax.baja.batchJob.BJobStepDetails;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.view.BWbComponentView;

public class BDeviceStepDetailsView extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceStepDetailsView.class);

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    BGridPane upper = new BGridPane(2);
    BButtonPane buttons = new BButtonPane();
    JobTable.LogModel log = new JobTable.LogModel();
    loadDetails(this, value, (BJobStepDetails)value, upper, buttons, log);
    setContent(new BEdgePane(upper, buttons, null, null, new JobTable(log)));
  }

  /** Fills the panes from the details: device, state and times, and the log. */
  public void loadDetails(BWidget owner, BObject base, BJobStepDetails details, BGridPane upperPane,
                          BButtonPane buttons, JobTable.LogModel logModel)
    throws Exception
  {
    if (details instanceof BDeviceStepDetails)
      pair(upperPane, "Device", String.valueOf(((BDeviceStepDetails)details).getDeviceId()));
    pair(upperPane, "Step", details.getSubject());
    pair(upperPane, "State", details.getState().getTag());
    pair(upperPane, "Start", details.getStartTime().toString(null));
    pair(upperPane, "End", details.getEndTime().toString(null));
    logModel.load(details.log());
  }

  private static void pair(BGridPane pane, String label, String value)
  {
    pane.add(null, new BLabel(label));
    pane.add(null, new BLabel(value));
  }
}
