package com.tridium.workbench.job;

import javax.baja.job.BJob;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BEdgePane;

/**
 * BJobBar shows one job in the job monitor: its name, state and
 * progress, refreshed on the job's events.
 */
public class BJobBar
  extends BEdgePane
{
  public static BJobBar makeFor(BJob job) { return new BJobBar(); }

  public BJobBar()
  {
    setCenter(label);
  }

  public void load(BJob job)
  {
    this.job = job;
    update();
  }

  public void handleComponentEvent(BComponentEvent event) { update(); }

  void update()
  {
    if (job == null) return;
    label.setText(job.getDisplayName(null) + " " + job.getJobState() + " " + job.getProgress() + "%");
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobBar.class);

  BJob job;
  final BLabel label = new BLabel();
}
