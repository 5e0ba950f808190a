package com.tridium.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Queued items run on the queue's worker thread; the spy page lists the ones still pending. */
class ExecutionQueueTest
{
  @Test
  void workerRunsQueuedItemsAndSpyShowsPendingOnes() throws Exception
  {
    Logger logger = Logger.getLogger("schedule.scheduleManager");
    logger.setLevel(Level.FINE);
    ExecutionQueue q = new ExecutionQueue("scheduleTest", 1, 1, 2);
    q.start();
    CountDownLatch release = new CountDownLatch(1), done = new CountDownLatch(2);
    Thread[] ran = new Thread[1];
    Runnable blocker = () -> { ran[0] = Thread.currentThread(); try { release.await(); } catch (InterruptedException e) {} done.countDown(); };
    Runnable pending = new Runnable()
    {
      public void run() { done.countDown(); }
      public String toString() { return "pendingItem"; }
    };
    try
    {
      q.enqueue(blocker);
      Thread.sleep(200);       // the worker takes the blocker and waits in it
      q.enqueue(pending);
      q.enqueue(pending);      // a duplicate is ignored
      q.enqueue(() -> {});
      assertThrows(ExecutionQueue.QueueFull.class, () -> q.enqueue(() -> {}));

      StringWriter page = new StringWriter();
      SpyWriter out = new SpyWriter(page);
      Spy.resolve("sysManagers/scheduleManager").write(out);
      out.flush();
      assertTrue(page.toString().contains("pendingItem"), page.toString());

      release.countDown();
      assertTrue(done.await(5, TimeUnit.SECONDS));
      assertNotEquals(Thread.currentThread(), ran[0]);
      assertEquals("scheduleTest", ran[0].getName());
    }
    finally
    {
      release.countDown();
      q.stop();
      logger.setLevel(null);
    }
    assertThrows(IllegalStateException.class, () -> q.enqueue(() -> {}));
  }

  /** The spy root of a new station (a process of its own) lists the system managers, whatever classes have loaded. */
  @Test
  void theSpyRootOfANewStationListsTheSystemManagers(@TempDir java.nio.file.Path dir) throws Exception
  {
    String out = com.tridium.history.ui.HistoryViewsTest.runStation(dir.resolve("spy.txt"), java.util.List.of("spy", "spy sysManagers"));
    assertTrue(out.contains("<a href='sysManagers'>") && !out.contains("error"), out);
  }
}
