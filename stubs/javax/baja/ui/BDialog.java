// Stand-in for the UI toolkit's modal dialog (javax.baja.ui.BDialog). Nothing is shown: open()
// builds the dialog around its content and returns the answer of the responder (by default the
// affirmative button: OK or YES); messages and errors are printed and kept as the last message.
package javax.baja.ui;

import java.util.function.ToIntFunction;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDialog extends BWindow
{
  public static final int OK = 1;
  public static final int CANCEL = 2;
  public static final int OK_CANCEL = 3;
  public static final int YES = 4;
  public static final int NO = 8;
  public static final int YES_NO = 12;
  public static final int YES_NO_CANCEL = 14;
  /** The buttons and results under their lower case names. */
  public static final int ok = OK, okCancel = OK_CANCEL, yes = YES, no = NO, yesNo = YES_NO, cancel = CANCEL;

  public static final BImage ERROR_ICON = BImage.make("module://icons/x32/error.png");
  public static final BImage WARNING_ICON = BImage.make("module://icons/x32/warning.png");
  public static final BImage QUESTION_ICON = BImage.make("module://icons/x32/question.png");
  public static final BImage INFO_ICON = BImage.make("module://icons/x32/info.png");
  public static final String TITLE_ERROR = "Error";

  /** Answers each dialog opened: given the dialog, returns the button pressed. */
  public static ToIntFunction<BDialog> responder = d -> (d.buttons & OK) != 0 ? OK : (d.buttons & YES) != 0 ? YES : CANCEL;
  /** The text of the last message, error or prompt. */
  public static String lastMessage;
  /** The answers prompt() gives, first in first out; when empty a prompt takes its default text. */
  public static final java.util.Deque<String> promptAnswers = new java.util.ArrayDeque<>();

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDialog.class);

  public BDialog() {}
  public BDialog(BWidget owner, String title, boolean modal, BWidget content)
  {
    super(content);
    this.owner = owner;
    setTitle(title);
  }
  public BDialog(BWidget owner, String title) { this(owner, title, true, null); }
  public BDialog(BWidget owner, String title, boolean modal) { this(owner, title, modal, null); }

  public BWidget getOwner() { return owner; }
  /** Paints the dialog's child widgets, each at its place. */
  public void paintChildren(javax.baja.gx.Graphics g) { for (BWidget k : getChildWidgets()) paintChild(g, k); }
  public int getButtons() { return buttons; }
  public void setButtons(int buttons) { this.buttons = buttons; }
  /** Close the dialog with this result. */
  public void close(int result) { this.result = result; close(); }
  /** The button the dialog was closed with. */
  protected int getCloseResult() { return result; }
  @Override public void open() { super.open(); result = responder.applyAsInt(this); answered(result); close(); }
  /** Called with the button the responder pressed, before the dialog closes (for dialogs that act on their buttons). */
  protected void answered(int button) {}

////////////////////////////////////////////////////////////////
// Convenience
////////////////////////////////////////////////////////////////

  public static int open(BWidget owner, String title, Object content, int buttons, BImage icon)
  {
    BDialog d = new BDialog(owner, title, true, content instanceof BWidget ? (BWidget)content : new BLabel(String.valueOf(content)));
    d.buttons = buttons;
    d.open();
    return d.result;
  }
  public static int open(BWidget owner, String title, Object content, int buttons) { return open(owner, title, content, buttons, null); }
  /** As open, with details (when not null) shown below the content. */
  public static int open(BWidget owner, String title, Object content, int buttons, BImage icon, String details)
  {
    return open(owner, title, details == null ? content : content + "\n" + details, buttons, icon);
  }
  public static int open(BWidget owner, String title, Object content) { return open(owner, title, content, OK, null); }
  /** As open, with the failure (when not null) shown below the content. */
  public static int open(BWidget owner, String title, Object content, int buttons, BImage icon, Throwable failure)
  {
    return open(owner, title, content, buttons, icon, failure == null ? null : failure.toString());
  }

  public static int message(BWidget owner, String title, Object msg, int buttons) { return show("message", owner, title, msg, buttons); }
  public static int message(BWidget owner, String title, Object msg) { return show("message", owner, title, msg, OK); }
  public static int message(BWidget owner, Object msg) { return show("message", owner, null, msg, OK); }
  public static int info(BWidget owner, String title, Object msg) { return show("info", owner, title, msg, OK); }
  public static int info(BWidget owner, String title, Object msg, int buttons) { return show("info", owner, title, msg, buttons); }
  public static int warning(BWidget owner, String title, Object msg) { return show("warning", owner, title, msg, OK); }
  public static int warning(BWidget owner, String title, Object msg, int buttons) { return show("warning", owner, title, msg, buttons); }
  public static int confirm(BWidget owner, Object msg) { return show("confirm", owner, null, msg, YES_NO); }
  public static int confirm(BWidget owner, String title, Object msg) { return show("confirm", owner, title, msg, YES_NO); }
  public static int confirm(BWidget owner, String title, Object msg, int buttons) { return show("confirm", owner, title, msg, buttons); }
  public static int error(BWidget owner, Object msg) { return show("error", owner, TITLE_ERROR, msg, OK); }
  public static int error(BWidget owner, String title, Object msg) { return show("error", owner, title, msg, OK); }
  public static int error(BWidget owner, String title, Object msg, Throwable e) { return show("error", owner, title, e == null ? msg : msg + ": " + e, OK); }
  public static int error(BWidget owner, String title, Object msg, String details) { return show("error", owner, title, details == null ? msg : msg + ": " + details, OK); }
  public static int info(BWidget owner, Object msg) { return show("info", owner, null, msg, OK); }
  public static int error(BWidget owner, Throwable e) { return show("error", owner, TITLE_ERROR, String.valueOf(e), OK); }

  public static String prompt(BWidget owner, String title, String def, int columns)
  {
    lastMessage = title;
    String a = promptAnswers.poll();
    return a != null ? a : def;
  }

  static int show(String kind, BWidget owner, String title, Object msg, int buttons)
  {
    lastMessage = String.valueOf(msg instanceof Throwable ? msg.toString() : msg);
    System.out.println("[" + kind + "] " + (title == null ? "" : title + ": ") + lastMessage);
    return open(owner, title, msg, buttons, null);
  }

  private BWidget owner;
  private int buttons = OK;
  private int result;
}
