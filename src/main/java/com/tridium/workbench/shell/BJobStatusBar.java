/*
 * Shows a label icon summing up the state of all jobs. While started, it listens to the
 * JobMonitor; started and stopped add and remove the listener as a pair. On each job event it
 * rescans every job in every listed job service, ORs one bit per job state into a mask, and picks
 * one icon from the mask. A mouse press sends the shell to the workbench job service view.
 */
package com.tridium.workbench.shell;

import com.tridium.workbench.job.JobEvent;
import com.tridium.workbench.job.JobListener;
import com.tridium.workbench.job.JobMonitor;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.BWbShell;

/**
 * BJobStatusBar shows an icon indicating the overall status of all jobs.
 */
public class BJobStatusBar extends BLabel
  implements JobListener
{
  public BJobStatusBar()
  {
    // A shell is needed for the click hyperlink, so the no-argument form is rejected.
    throw new IllegalStateException();
  }

  public BJobStatusBar(BWbShell shell)
  {
    this.shell = shell;
  }

  public boolean receiveInputEvents()
  {
    // Returning true lets mousePressed receive clicks.
    return true;
  }

  public void mousePressed(BMouseEvent e)
  {
    shell.hyperlink(ord);
  }

  public void started()
    throws Exception
  {
    super.started();
    JobMonitor.get().addListener(this);
  }

  public void stopped()
    throws Exception
  {
    super.stopped();
    JobMonitor.get().removeListener(this);
  }

  public void jobEvent(JobEvent event)
  {
    // The mask is rebuilt from scratch on every event, and the event's own contents are not read.
    state = 0;
    BJobService[] services = JobMonitor.get().list();
    for(int i=0; i<services.length; i++)
    {
      BJobService service = services[i];
      BJob[] jobs = services[i].getJobs();
      for(int j=0; j<jobs.length; j++)
      {
        // map job state ordinals onto the status bits
        switch(jobs[j].getJobState().getOrdinal())
        {
          case 0:  state |= UNKNOWN;  break;
          case 1:  state |= RUNNING;  break;
          case 2:
          case 3:  state |= CANCELED; break;
          case 4:  state |= SUCCESS;  break;
          case 5:  state |= FAILED;   break;
          default: break;
        }
      }
    }

    // With no jobs at all, the icon is cleared.
    if (state == 0)
      setImage(BImage.NULL);
    else
    {
      // The checks run in order and each can overwrite the last, so unknown beats failed and
      // canceled, which beat running, which beats success. For example, one running job and one
      // failed job give state 2|8 = 10, and the failed icon wins.
      if ((state & SUCCESS) != 0) setImage(success);
      if ((state & RUNNING) != 0) setImage(running);
      if ((state & CANCELED) != 0) setImage(failed);
      if ((state & FAILED)  != 0) setImage(failed);
      if ((state & UNKNOWN)  != 0) setImage(unknown);
    }

    // The image may have changed, so the label is laid out again.
    relayout();
  }

  private BWbShell shell;

  static BOrd ord     = BOrd.make("tool:workbench:WbJobService|slot:/");
  static BImage unknown = BImage.make("module://icons/x16/job/unknown.png");
  static BImage running = BImage.make("module://icons/x16/job/running.png");
  static BImage success = BImage.make("module://icons/x16/job/success.png");
  static BImage failed  = BImage.make("module://icons/x16/job/failed.png");

  /**
   * The state bits are distinct powers of two, so they combine in one int without clashing.
   */
  private int state = 0;
  static final int UNKNOWN  = 1;
  static final int RUNNING  = 2;
  static final int CANCELED = 4;
  static final int FAILED   = 8;
  static final int SUCCESS  = 16;

//////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStatusBar.class);
                                                                            
///////////////////////////////////////////////////////////////
// End BJobStatusBar
///////////////////////////////////////////////////////////////
}
