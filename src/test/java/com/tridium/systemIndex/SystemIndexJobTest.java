/*
 * Checks two limits of system index jobs. Submitting a job disposes the oldest finished jobs
 * beyond the per-type maximum while keeping running ones. The job log holds at most 10000 items,
 * dropping the oldest first. Jobs left by a test are removed after it.
 */
package com.tridium.systemIndex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.sys.service.ServiceManager;

import java.util.Arrays;
import java.util.List;

import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.sys.BComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SystemIndexJobTest
{
  /**
   * Removes every system index job so that the next test counts from zero.
   */
  @AfterEach
  void removeJobs()
  {
    BComponent service = BJobService.getService();
    for (BSystemIndexJob job : service.getChildren(BSystemIndexJob.class))
      service.remove(job.getPropertyInParent());
  }

  @Test
  void submitDisposesOldestFinishedJobsBeyondTheMaximum()
  {
    BJobService service = BJobService.getService();
    // The per-type cap is read from ServiceManager, so the test follows whatever it is set to.
    int max = ServiceManager.jobMaxCountPerType;
    BSystemIndexJob running = new BSystemIndexJob("running");
    running.setJobState(BJobState.running);
    // The running job is added first, then max finished jobs, giving max + 1 old jobs. For
    // example, with a max of 5: 1 running + 5 done + the new one makes 7, so the two oldest
    // finished jobs, done[0] and done[1], must go to bring the count back to 5.
    service.add(null, running);
    BSystemIndexJob[] done = new BSystemIndexJob[max];
    for (int i = 0; i < max; i++)
    {
      done[i] = new BSystemIndexJob("done" + i);
      done[i].setJobState(BJobState.success);
      service.add(null, done[i]);
    }

    BSystemIndexJob next = new BSystemIndexJob("next");
    next.submit(null);

    // max + 1 old jobs: two must go for the new one, the running job is never disposed
    List<BSystemIndexJob> left = Arrays.asList(service.getChildren(BSystemIndexJob.class));
    assertEquals(max, left.size());
    assertTrue(left.contains(running));
    assertTrue(left.contains(next));
    assertFalse(left.contains(done[0]));
    assertFalse(left.contains(done[1]));
    assertTrue(left.contains(done[2]));
  }

  @Test
  void jobLogIsCappedAndKeepsItsCapAfterReset()
  {
    BSystemIndexJob job = new BSystemIndexJob();
    // The log is reset before writing, which checks that the cap still holds after a reset.
    job.resetLog();
    // Writing 10005 messages into a log capped at 10000 drops m0 to m4, so the oldest item left is
    // "m5".
    for (int i = 0; i < 10005; i++) job.log().message("m" + i);
    assertEquals(10000, job.log().size());
    assertEquals("m5", job.log().getItem(0).getMessage(null));
  }
}
