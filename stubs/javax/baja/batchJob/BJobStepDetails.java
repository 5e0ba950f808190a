// Stand-in for the batch job module's step details (javax.baja.batchJob): the state, times and log
// of one run of a step; ending it also writes its result to the job's log.
package javax.baja.batchJob;

import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Localizable;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BJobStepDetails extends BComponent
  implements javax.baja.platform.ICancelHint
{
  public static final Property state = newProperty(1, BJobState.unknown, null);
  public BJobState getState() { return (BJobState)get(state); }
  public void setState(BJobState v) { set(state, v, null); }

  public static final Property startTime = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }

  public static final Property endTime = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStepDetails.class);

  public BJobStepDetails() {}

  /** The step the details are of: their parent, or the step given when they were made. */
  public BJobStep getStep()
  {
    return step != null ? step : getParent() instanceof BJobStep ? (BJobStep)getParent() : null;
  }
  protected void setStep(BJobStep step) { this.step = step; }

  public BBatchJob getJob() { BJobStep s = getStep(); return s == null ? null : s.getJob(); }

  /** The name of the stage the step is in. */
  public String getStageName()
  {
    for (BComplex p = getStep(); p != null; p = p.getParent())
      if (p instanceof BJobStage) return ((BJobStage)p).getStageName();
    return "";
  }

  /** The text of this run, as it appears in the job's log. */
  public String getSubject() { BJobStep s = getStep(); return s == null ? getType().getTypeName() : s.toString(null); }

  public Lexicon getStepLexicon() { BJobStep s = getStep(); return s == null ? getLexicon() : s.getLexicon(); }

  public JobLog log() { return log; }

  /** Whether the job of the run was asked to cancel. */
  public boolean isCanceled() { BJobStep s = getStep(); return s != null && s.isCanceled(); }

  // the run: start it, then end it in a state

  /** Marks the run as begun. */
  public void begin()
  {
    set(startTime, BAbsTime.now(), null);
    setState(BJobState.running);
  }

  /** Ends the run in the state (once), and writes the result to the job's log. */
  public void complete(BJobState s)
  {
    synchronized (this)
    {
      if (getState().isComplete()) return;
      set(endTime, BAbsTime.now(), null);
      setState(s);
    }
    BBatchJob job = getJob();
    if (job == null) return;
    String line = getSubject() + ": " + s.getTag();
    if (s == BJobState.success) job.log().success(line);
    else if (s == BJobState.failed) job.log().failed(line + lastFailure(), (Throwable)null);
    else job.log().message(line);
  }

  private String lastFailure()
  {
    JobLogItem[] items = log.getItems();
    for (int i = items.length - 1; i >= 0; i--)
      if (items[i].getId() == JobLogItem.FAILED) return " (" + items[i].getMessagePattern() + ")";
    return "";
  }

  public void success() { complete(BJobState.success); }
  public void cancel() { complete(BJobState.canceled); }
  public void failed(Throwable cause)
  {
    String text = cause instanceof Localizable ? ((Localizable)cause).toString(null) : String.valueOf(cause);
    log.failed(text, cause);
  }

  // log lines, their text from a module's lexicon

  public void message(String text) { log.message(text); }
  public void message(String module, String key, Object... args) { log.message(text(Lexicon.make(module), key, args)); }
  public void start(String module, String key, Object... args) { begin(); log.start(text(Lexicon.make(module), key, args)); }
  public void success(String module, String key, Object... args) { log.success(text(Lexicon.make(module), key, args)); }
  public void failed(String module, String key, Object... args) { log.failed(text(Lexicon.make(module), key, args)); }
  public void failed(String module, String key, Throwable cause) { log.failed(text(Lexicon.make(module), key, null) + ": " + cause, cause); }
  public void failed(String module, String key, Object arg, Throwable cause) { failed(module, key, new Object[] { arg }, cause); }
  public void failed(String module, String key, Object[] args, Throwable cause) { log.failed(text(Lexicon.make(module), key, args) + ": " + cause, cause); }
  /** Ends the run as succeeded. */
  public void endSuccess() { success(); }
  public void endSuccess(String module, String key, Object... args) { success(module, key, args); success(); }
  /** Ends the run as failed, with the reason. */
  public void endFailed(String module, String key, Object... args) { failed(module, key, args); complete(BJobState.failed); }

  /** Lines with their text from the step's lexicon. */
  public void vaMessage(String key, Object... args) { log.message(text(getStepLexicon(), key, args)); }
  public void vaSuccess(String key, Object... args) { log.success(text(getStepLexicon(), key, args)); }
  public void vaFailed(String key, Object... args) { log.failed(text(getStepLexicon(), key, args)); }

  /** The lexicon's text of the key with the arguments; where the lexicon has none, the key and the arguments. */
  static String text(Lexicon lex, String key, Object[] args)
  {
    if (lex.get(key) != null) return args == null ? lex.getText(key) : lex.getText(key, args);
    StringBuilder s = new StringBuilder(key);
    if (args != null && args.length > 0)
    {
      s.append(' ');
      for (int i = 0; i < args.length; i++) s.append(i > 0 ? ", " : "").append(args[i]);
    }
    return s.toString();
  }

  /** Removes the details' files; the details go with their step. */
  public void doDispose() throws Exception {}

  private transient BJobStep step;
  private final transient JobLog log = new JobLog();
}
