/*
 * Adds a test job to the station and builds a progress event whose factory returns that job, then
 * handles the event in a stub op. The test checks the dialog header, the progress bar and the
 * onload script that stores the job's handle ord. It then sets the job's progress, sends a poll
 * carrying the job and event ids to the event's dialog, and checks the bar width it writes.
 * cleanUp removes the job after each test.
 */
package com.tridium.hx.progress;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.hx.HxOp;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.hx.BHxNavContainerView;
import com.tridium.web.stub.StubWebOp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The progress event opens a dialog on the submitted job and its polls write the job's progress. */
class HxProgressJobDialogTest
{
  @AfterEach
  void cleanUp()
  {
    if (Sys.getStation().get("hxJob") != null) Sys.getStation().remove("hxJob");
  }

  /**
   * A minimal job type registered through Sys.loadType, so that it has a Type the station can
   * hold.
   */
  public static class BTestJob extends BJob
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestJob.class);
  }

  @Test
  void opensTheDialogAndPollsTheProgress()
    throws Exception
  {
    BTestJob job = new BTestJob();
    Sys.getStation().add("hxJob", job);
    // The lambda ignores the dialog and the op and hands back the job already in the station.
    HxProgressJobDialog.ProgressEvent event =
      HxProgressJobDialog.makeProgress("Working", BHxNavContainerView.INSTANCE, (dlg, op) -> job);

    HxOp op = new HxOp(new StubWebOp(BOrd.make("station:|slot:/").resolve()));
    event.handle(op);
    String html = op.getContent().toString();
    assertTrue(html.contains("<div class='dialog-header'>Working</div>"), html);
    assertTrue(html.contains("<div id='progbar' class='progressJobDialog-bar'></div>"), html);
    // The onload scripts are joined because the form value line may sit in any one of them.
    assertTrue(String.join("", op.getOnload()).contains("hx.setFormValue('job', '" + job.getHandleOrd() + "');"), String.join("", op.getOnload()));

    job.setProgress(40);
    StubWebOp.Request poll = new StubWebOp.Request();
    // The poll names both the job's handle ord and the event id, as the dialog's own form would
    // post them.
    poll.params.put("job", job.getHandleOrd().toString());
    poll.params.put("job-event-id", event.getId());
    HxOp pollOp = new HxOp(new StubWebOp(BOrd.make("station:|slot:/").resolve(), poll));
    event.getDialog().updateContent(pollOp);
    // A progress of 40 becomes a bar width of 40%.
    assertTrue(pollOp.getContent().toString().contains("elem.style.width='40%';"), pollOp.getContent().toString());
  }
}
