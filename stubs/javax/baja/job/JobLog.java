// Stand-in for the framework's job log (javax.baja.job): the lines a job writes while it runs.
package javax.baja.job;

import java.util.ArrayList;
import java.util.List;

public class JobLog
{
  public synchronized void message(String text) { add(JobLogItem.MESSAGE, text, null); }

  public synchronized void failed(String text, Throwable cause) { add(JobLogItem.FAILED, text, cause); }
  public synchronized void failed(String text) { add(JobLogItem.FAILED, text, null); }
  public synchronized void start(String text) { add(JobLogItem.MESSAGE, text, null); }
  public synchronized void success(String text) { add(JobLogItem.MESSAGE, text, null); }

  public synchronized JobLogItem[] getItems() { return items.toArray(new JobLogItem[0]); }

  private void add(int id, String text, Throwable cause)
  {
    items.add(new JobLogItem(id, text, cause));
  }

  private final List<JobLogItem> items = new ArrayList<>();
}
