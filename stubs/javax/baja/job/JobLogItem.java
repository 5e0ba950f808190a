// Stand-in for the framework's job log entry (javax.baja.job): one line of a job's log.
package javax.baja.job;

public class JobLogItem
{
  public static final int MESSAGE = 0;
  public static final int START = 1;
  public static final int FAILED = 2;
  public static final int SUCCESS = 3;

  public JobLogItem(int id, String message, Throwable cause)
  {
    this.id = id;
    this.message = message;
    this.cause = cause;
  }

  public JobLogItem(int id, String message) { this(id, message, null); }

  /** An item as it was logged elsewhere: its time, message pattern and details pattern (or null). */
  public JobLogItem(int id, javax.baja.sys.BAbsTime timestamp, String messagePattern, String detailsPattern)
  {
    this(id, messagePattern, null);
    this.timestamp = timestamp;
    this.details = detailsPattern;
  }

  /** The message as logged (a lexicon pattern is formatted by getMessage). */
  public String getMessagePattern() { return message; }
  /** The details as logged, or null. */
  public String getDetailsPattern() { return details != null ? details : getDetails(null); }

  /** The item as one line of text, for decode: id, time, message and details, tab-separated. */
  public String encode()
  {
    String d = getDetailsPattern();
    return id + "\t" + timestamp.getMillis() + "\t" + esc(message) + "\t" + (d == null ? "" : esc(d));
  }

  public static JobLogItem decode(String s)
  {
    String[] f = s.split("\t", -1);
    return new JobLogItem(Integer.parseInt(f[0]), javax.baja.sys.BAbsTime.make(Long.parseLong(f[1])), unesc(f[2]), f.length > 3 && !f[3].isEmpty() ? unesc(f[3]) : null);
  }

  private static String esc(String s) { return s == null ? "" : s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n"); }
  private static String unesc(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) { char n = s.charAt(++i); b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n); }
      else b.append(c);
    }
    return b.toString();
  }

  public int getId() { return id; }
  public String getIdString(javax.baja.sys.Context cx) { return id == START ? "start" : id == FAILED ? "failed" : id == SUCCESS ? "success" : "message"; }
  public javax.baja.sys.BAbsTime getTimestamp() { return timestamp; }
  public String getMessage(javax.baja.sys.Context cx) { return message != null && message.contains("%lexicon(") ? javax.baja.util.BFormat.format(message, null, cx) : message; }
  /** The cause's stack trace, or null without a cause. */
  public String getDetails(javax.baja.sys.Context cx)
  {
    if (cause == null) return details;
    java.io.StringWriter w = new java.io.StringWriter();
    cause.printStackTrace(new java.io.PrintWriter(w));
    return w.toString();
  }

  /** The item as one line of text. */
  public String toString(javax.baja.sys.Context cx) { return toString(); }

  public String toString() { return (id == FAILED ? "failed: " : "") + message + (cause == null ? "" : " (" + cause + ")"); }

  private javax.baja.sys.BAbsTime timestamp = javax.baja.sys.BAbsTime.now();
  private String details;
  private final int id;
  private final String message;
  private final Throwable cause;

  /** The id, message and details in the default context. */
  public String getIdString() { return getIdString(null); }
  public String getMessage() { return getMessage(null); }
  public String getDetails() { return getDetails(null); }
}
