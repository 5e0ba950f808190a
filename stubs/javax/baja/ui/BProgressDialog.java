// Stand-in for the UI toolkit's progress dialog (javax.baja.ui.BProgressDialog): runs a worker
// while a dialog shows its progress. The stand-in toolkit shows nothing: open() runs the worker on
// the calling thread and returns when it is done; its progress texts go to the dialog's message.
package javax.baja.ui;

import javax.baja.gx.BBrush;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BProgressDialog
  extends BDialog
{
  /** Runs the worker under a progress dialog of the title. */
  public static void open(BWidget owner, String title, Worker worker)
  {
    BProgressDialog dlg = new BProgressDialog(owner, title);
    worker.dialog = dlg;
    try { worker.doRun(); }
    catch (Exception e) { worker.failure = e; }
  }

  /** As open, with the dialog's icon. */
  public static void open(BWidget owner, String title, Worker worker, javax.baja.gx.BImage icon) { open(owner, title, worker); }

  /**
   * Runs the work under a progress dialog whose bar shows no figure; what the work returns, empty
   * when it failed.
   */
  public static <T> java.util.Optional<T> openIndeterminate(BWidget owner, String title, Work<T> work)
  {
    BProgressDialog dlg = new BProgressDialog(owner, title);
    dlg.bar.setIndeterminate(true);
    try { return java.util.Optional.ofNullable(work.run(dlg)); }
    catch (Exception e)
    {
      java.util.logging.Logger.getLogger("ui").log(java.util.logging.Level.WARNING, title + " failed", e);
      return java.util.Optional.empty();
    }
  }

  /** The work of an indeterminate progress dialog. */
  public interface Work<T>
  {
    T run(BProgressDialog dialog) throws Exception;
  }

  /** The label that shows the dialog's message. */
  public BLabel getMessageLabel() { return messageLabel; }
  private final BLabel messageLabel = new BLabel("");

  public BProgressDialog() {}
  BProgressDialog(BWidget owner, String title) { super(owner, title, true, null); }

  public ProgressBar getProgressBar() { return bar; }

  /** The text the worker last showed. */
  public String getMessage() { return message; }

  /** The bar of the dialog: its range, or indeterminate, and its brushes. */
  public static class ProgressBar
  {
    public void setIndeterminate(boolean v) { indeterminate = v; }
    public boolean isIndeterminate() { return indeterminate; }
    public void setBackgroundBrush(BBrush b) {}
    public void setBarBrush(BBrush b) {}
    private boolean indeterminate;
  }

  /** The work the dialog runs; doCancel is called when the user cancels it. */
  public abstract static class Worker
  {
    public abstract void doRun() throws Exception;
    public void doCancel() throws Exception {}
    public BProgressDialog getDialog() { return dialog; }
    /** Shows the text as the work's progress. */
    public void updateProgress(String text) { if (dialog != null) dialog.message = text; }
    /** Shows the percent done and the text as the work's progress. */
    public void updateProgress(int percent, String text) { updateProgress(text); }
    /** What doRun threw; null when it ended normally. */
    public Exception getFailure() { return failure; }
    BProgressDialog dialog;
    Exception failure;
  }

  private final ProgressBar bar = new ProgressBar();
  private volatile String message = "";

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgressDialog.class);
}
