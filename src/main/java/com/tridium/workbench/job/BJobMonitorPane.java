/*
 * Shows one header row per job service that currently has jobs, each followed by one bar per job,
 * in a scrolling single-column grid. While the widget is started it listens to the shared
 * JobMonitor. JOB_CHANGED events go to the existing bar for that job through barByJob, and every
 * other event rebuilds the whole list through reload. Setting filterService before the pane starts
 * limits the list to that one service. Each header has a button that disposes the service's jobs
 * that are no longer running.
 */
package com.tridium.workbench.job;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import java.util.HashMap;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.naming.BHost;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;

/**
 * BJobMonitorPane is the main widget for monitoring the status of jobs in
 * the ui vm.  It is used either as the side bar in the shell, or embedded
 * in a BJobServiceManager view.
 *
 */
public class BJobMonitorPane
  extends BEdgePane
  implements JobListener
{

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * Type.
   */
  public static final Type TYPE = Sys.loadType(BJobMonitorPane.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create a BJobMonitorPane.
   */
  public BJobMonitorPane()
  {
    // Rows sit together with no gap. The single column stretches, each row fills its width, and
    // rows pack against the top instead of spreading out when there are only a few.
    list.setRowGap(0);
    list.setStretchColumn(0);
    list.setColumnAlign(BHalign.fill);
    list.setValign(BValign.top);

    // The grid is wrapped in a scroll pane so a long job list scrolls, and the style class lets
    // the theme style it as a sidebar body.
    BScrollPane scrollPane = new BScrollPane(list);
    StyleUtils.addStyleClass(scrollPane, "sidebar-body");
    setCenter(scrollPane);
  }

////////////////////////////////////////////////////////////////
// BLifecycle
////////////////////////////////////////////////////////////////


  public void started() throws Exception
  {
    super.started();
    // The listener is registered before reload, so events fired from here on reach the pane, and
    // reload builds the first list from the monitor's current services.
    JobMonitor.get().addListener(this);
    reload();
  }

  public void stopped() throws Exception
  {
    super.stopped();
    // Once stopped, the pane is taken off the listener list so the monitor no longer drives a
    // widget that is not shown.
    JobMonitor.get().removeListener(this);
  }

////////////////////////////////////////////////////////////////
// JobListener
////////////////////////////////////////////////////////////////

  public void jobEvent(JobEvent event)
  {
    // Changes to an existing job only update its bar in place. Bars are looked up by job instance,
    // so a change to a job that has no bar, for example one filtered out, is ignored.
    if (event.getId() == JobEvent.JOB_CHANGED)
    {
      BJobBar bar = barByJob.get(event.getJob());
      if (bar != null) bar.handleComponentEvent(event.getComponentEvent());
    }
    else  // reload all on more dramatic job/service events
    {
      reload();
    }
  }

////////////////////////////////////////////////////////////////
// Reload
////////////////////////////////////////////////////////////////

  public void reload()
  {
    // remove old widgets
    list.removeAll();
    // The map is cleared together with the widgets so that later JOB_CHANGED events cannot reach
    // bars that were discarded.
    barByJob.clear();

    // need session label plus job bar for each job
    BJobService[] services = JobMonitor.get().list();
    // i indexes services and names headers "label"+i, while n counts bars across all services so
    // bar names stay unique. For example, with services of 2 and 3 jobs the bars are bar0 and
    // bar1, then bar2 to bar4.
    for (int n=0, i=0; i<services.length; ++i)
    {
      // services with jobs only
      BJobService service = services[i];
      BJob[] jobs = services[i].getJobs();
      if (jobs.length == 0) continue;

      // or if there is a filter service
      if (filterService != null && filterService != service) continue;

      // for each service, add a label with close all button

      String label;
      // The station name and host come from the service's fox session. If the session is not a
      // BFoxSession or any call throws, the header falls back to the service's nav ord text.
      try
      {
        BHost host = service.getHost();
        BFoxSession session = (BFoxSession)service.getSession();
        label = session.getStationName() + " on " + host.getNavDisplayName(null);
      }
      catch (Exception e)
      {
        label = service.getNavOrd().toString();
      }

      BLabel station = new BLabel(label);
      station.setFont(Theme.widget().getBoldText());

      // Each CloseAll holds its own service, so a header's button only touches that service's
      // jobs.
      BButton button = new BButton(new CloseAll(this, service));
      button.setButtonStyle(BButtonStyle.toolBar);

      BEdgePane top = new BEdgePane();
      top.setLeft(station);
      top.setRight(button);

      // Headers get a control-background fill and a black bottom line, which sets them apart from
      // job bars with their lighter grey line.
      BBorderPane bp = new BBorderPane(top, headerBorder, headerInsets);
      bp.setFill(Theme.widget().getControlBackground());
      list.add("label" + i, bp);

      // for each job, add a job bar
      for (int j=0; j<jobs.length; ++j)
      {
        BJob job = jobs[j];
        // makeFor picks the bar for the job, load fills it with the job's current state, and the
        // map entry lets later JOB_CHANGED events update this same bar.
        BJobBar bar = BJobBar.makeFor(job);
        bar.load(job);
        barByJob.put(job, bar);
        list.add("bar" + n, new BBorderPane(bar, border, insets));
        n++;
      }
    }
  }

////////////////////////////////////////////////////////////////
// CloseAll command
////////////////////////////////////////////////////////////////

  class CloseAll extends Command
  {
    public CloseAll(BWidget owner, BJobService service)
    {
      // The label is empty, so the button shows only the close icon returned by getIcon.
      super(owner, "");
      this.service = service;
    }

    public BImage getIcon() { return image; }

    /**
     * Only jobs whose state is not running are disposed, so running jobs are left alone. Nothing
     * is returned as an artifact.
     */
    public CommandArtifact doInvoke()
    {
      BJob[] jobs = service.getJobs();
      for (int i=0; i<jobs.length; ++i)
        if (!jobs[i].getJobState().isRunning())
          jobs[i].dispose();
      return null;
    }
    BJobService service;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static BImage image = BImage.make("module://icons/x16/close.png");
  static BBorder headerBorder = BBorder.make("bottom(solid 1 black)");
  static BInsets headerInsets = BInsets.make(5, 5, 5, 5);
  static BBorder border = BBorder.make("bottom(solid 1 #ccc)");
  static BInsets insets = BInsets.make(2, 5, 2, 5);

  /**
   * A one-column grid that holds header panes and job bar panes in the order reload adds them.
   */
  BGridPane list = new BGridPane(1);
  HashMap<BJob, BJobBar> barByJob = new HashMap<BJob, BJobBar>();
  /**
   * BJobServiceManager sets this before the pane starts, and reload compares it by identity.
   */
  BJobService filterService;  // if non-null, then filter display to this service
}
