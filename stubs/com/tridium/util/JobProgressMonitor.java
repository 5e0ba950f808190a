// Stand-in for the framework's job progress helper (com.tridium.util): waits for a job (found by
// its ord) to end, handing each new item of its log to a consumer, and returns the job.
package com.tridium.util;

import java.util.function.Consumer;

import javax.baja.job.BJob;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public class JobProgressMonitor
{
  public JobProgressMonitor(BOrd jobOrd, BObject base, Consumer<JobLogItem> consumer)
  {
    this.jobOrd = jobOrd;
    this.base = base;
    this.consumer = consumer;
  }

  /** A consumer that passes each item's message (in the context's language) on. */
  public static Consumer<JobLogItem> makeJobLogItemMessageConsumer(Consumer<String> messages, Context cx)
  {
    return item -> messages.accept(item.getMessage(cx));
  }

  public BJob waitAndReadLog() throws Exception
  {
    BJob job = (BJob)jobOrd.get(base);
    int read = 0;
    while (true)
    {
      boolean done = job.getJobState().isComplete();
      JobLogItem[] items = job.log().getItems();
      for (; read < items.length; read++) consumer.accept(items[read]);
      if (done) return job;
      Thread.sleep(200);
    }
  }

  private final BOrd jobOrd;
  private final BObject base;
  private final Consumer<JobLogItem> consumer;
}
