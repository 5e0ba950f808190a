// Stand-in for the framework's job log (javax.baja.job): the lines a job writes while it runs.
package javax.baja.job;

import java.util.ArrayList;
import java.util.List;

public class JobLog
{
  public synchronized void message(String text) { add(JobLogItem.MESSAGE, text, null); }

  public synchronized void failed(String text, Throwable cause) { add(JobLogItem.FAILED, text, cause); }
  public synchronized void failed(String text) { add(JobLogItem.FAILED, text, null); }
  public synchronized void start(String text) { add(JobLogItem.START, text, null); }
  public synchronized void success(String text) { add(JobLogItem.SUCCESS, text, null); }

  /** The lines with their text from a module's lexicon (key, then {0}-style arguments). */
  public synchronized void success(String module, String key, Object[] args) { success(text(module, key, args)); }
  public synchronized void failed(String module, String key, Object[] args, Throwable cause) { failed(text(module, key, args), cause); }
  public synchronized void message(String module, String key) { message(module, key, (Object[])null); }
  public synchronized void message(String module, String key, Object[] args) { message(text(module, key, args)); }
  public synchronized void start(String module, String key, Object[] args) { start(text(module, key, args)); }
  public synchronized void endSuccess(String module, String key, Object[] args) { success(text(module, key, args)); }
  public synchronized void endFailed(String module, String key, Object[] args, Throwable cause) { failed(text(module, key, args), cause); }

  private static String text(String module, String key, Object[] args)
  {
    javax.baja.util.Lexicon lex = javax.baja.util.Lexicon.make(module);
    return args == null ? lex.getText(key) : lex.getText(key, args);
  }

  public synchronized void failed(String module, String key, Object[] args) { failed(text(module, key, args)); }
  public synchronized void success(String module, String key) { success(module, key, (Object[])null); }
  public synchronized void success(String module, String key, String arg) { success(module, key, new Object[] { arg }); }
  public synchronized void message(String module, String key, String arg) { message(module, key, new Object[] { arg }); }
  public synchronized void failed(String module, String key) { failed(module, key, (Object[])null); }
  public synchronized void failed(String module, String key, String arg) { failed(module, key, new Object[] { arg }); }
  public synchronized void failed(String module, String key, Throwable cause) { failed(module, key, (Object[])null, cause); }
  public synchronized void failed(String module, String key, String arg, Throwable cause) { failed(module, key, new Object[] { arg }, cause); }
  /** Ends the last started step (with text appended). */
  public synchronized void endSuccess() { success(""); }
  public synchronized void endSuccess(String appendText) { success(appendText); }
  public synchronized void endFailed(String appendText, Throwable cause) { failed(appendText, cause); }

  /** Keep at most this many items, dropping the oldest (0 or less: no cap). */
  public synchronized void setLimit(int limit) { this.limit = limit; trim(); }
  public synchronized int size() { return items.size(); }
  public synchronized JobLogItem getItem(int index) { return items.get(index); }
  public synchronized void add(JobLogItem item) { items.add(item); trim(); }

  private void add(int id, String text, Throwable cause)
  {
    add(new JobLogItem(id, text, cause));
  }

  private void trim() { while (limit > 0 && items.size() > limit) items.remove(0); }
  private int limit;

  public synchronized JobLogItem[] getItems() { return items.toArray(new JobLogItem[0]); }

  /** Drop every item. */
  public synchronized void clear() { items.clear(); }

  private final List<JobLogItem> items = new ArrayList<>();

  /** The log as text: one encoded item a line. */
  public synchronized String encode()
  {
    StringBuilder b = new StringBuilder();
    for (JobLogItem i : items) b.append(i.encode()).append('\n');
    return b.toString();
  }

  /** The log of the text that encode() wrote. */
  public static JobLog decode(String s)
  {
    JobLog log = new JobLog();
    for (String line : s.split("\n")) if (!line.isEmpty()) log.add(JobLogItem.decode(line));
    return log;
  }
}
