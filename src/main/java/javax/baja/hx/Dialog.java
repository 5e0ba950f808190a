package javax.baja.hx;

import javax.baja.io.HtmlWriter;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * Dialog is the hx dialog, one of the project's own classes of the hx package, written from its
 * callers: open writes a dialog box (title, the subclass's content, a button per command) into the
 * page; its OK button posts back to the handler command with the dialog's submit field set.
 */
public abstract class Dialog
{
  public Dialog(String title, Command handler) { this.title = title; this.handler = handler; }
  public Dialog(LexiconText title, Command handler) { this(title.getText(null), handler); }
  /** A dialog whose title comes from getTitle(HxOp). */
  public Dialog(Command handler) { this("", handler); }
  public Dialog(javax.baja.util.LexiconModule lex, String key, Command handler) { this(lex.getText(key, null), handler); }

  public String getTitle() { return title; }
  public Command getHandler() { return handler; }
  protected String getTitle(HxOp op) { return getTitle(); }

  /** The buttons: OK (submits to the handler) and Cancel. */
  public Command[] getCommands() { return new Command[] { new Submit(this), new Cancel() }; }

  /** Write the dialog's content. */
  protected void writeContent(HxOp op) throws Exception {}

  /** Write what brings an open dialog up to date; nothing by default. */
  public void updateContent(HxOp op) throws Exception {}

  /** True when the request is the dialog's submit. */
  public boolean isSubmit(HxOp op) { return op.getUnsafeFormValue(SUBMIT) != null; }

  /** Write the dialog into the page, then the script it runs once shown. */
  public void open(HxOp op)
    throws Exception
  {
    write(op);
    if (onload.length() > 0) op.getHtmlWriter().w("<script>").w(onload.toString()).w("</script>");
  }

  /** Script the dialog runs once it is shown. */
  protected final StringBuilder onload = new StringBuilder();

  /** Write the dialog box. */
  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div class='dialog' ").attr("id", op.scope("dialog")).w(">");
    out.w("<div class='dialog-header'>").safe(getTitle(op)).w("</div>");
    out.w("<div class='dialog-content'>");
    out.w("<input type='hidden' ").attr("name", op.scope(SUBMIT)).w(" value='true'/>");
    writeContent(op);
    out.w("</div>");
    out.w("<div class='dialog-buttons'>");
    for (Command c : getCommands())
    {
      out.w("<input type='button' class='button' ").attr("value", c.getDisplayName(op));
      out.w(" onclick='").w(c.getInvokeCode(op)).w("'/>");
    }
    out.w("</div></div>");
  }

  /** The OK button: fires the dialog's handler. */
  public static class Submit
    extends Command
  {
    public Submit(Dialog dialog) { super(dialog.handler == null ? null : dialog.handler.getView()); this.handler = dialog.handler; this.label = null; }
    /** A submit button with its own label. */
    public Submit(Dialog dialog, String id, LexiconText label) { super(dialog.handler == null ? null : dialog.handler.getView()); this.handler = dialog.handler; this.label = label; }
    public String getDisplayName(HxOp op) { return label != null ? label.getText(op) : Lexicon.make("hx", op).getText("ok", "OK"); }
    public String getInvokeCode(HxOp op) { return "hx.closeDialog(true);" + (handler == null ? "" : handler.getInvokeCode(op)); }
    public void handle(HxOp op) throws Exception { if (handler != null) handler.handle(op); }
    private final Command handler;
    private final LexiconText label;
  }

  /** A button of the dialog, with its own id. */
  public abstract static class DialogCommand
    extends Command
  {
    public DialogCommand(Dialog dialog, String id) { super(dialog.handler == null ? null : dialog.handler.getView()); this.id = id; }
    public String getId() { return id; }
    public void handle(HxOp op) throws Exception {}
    private final String id;
  }

  /** The Cancel button: closes the dialog. */
  public static class Cancel
    extends Command
  {
    public Cancel() { super(null); }
    public Cancel(Dialog dialog) { this(); }
    public String getDisplayName(HxOp op) { return Lexicon.make("hx", op).getText("cancel", "Cancel"); }
    public String getInvokeCode(HxOp op) { return "hx.closeDialog(false);"; }
    public void handle(HxOp op) throws Exception {}
  }

  public static final String SUBMIT = "hx-dialog-submit";

  private final String title;
  private final Command handler;
}
