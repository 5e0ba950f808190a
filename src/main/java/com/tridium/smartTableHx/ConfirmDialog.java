/*
 * A confirmation dialog whose body is a question icon beside a bold message. getMessage picks the
 * text in order: the message passed to open(String, HxOp), then the constructor message, then the
 * lexicon's "areYouSure" text. writeContent renders through the static writeWarning, which other
 * code can also call to emit the same HTML table. writeWarning passes each line through
 * HxTabUtil.safe separately, then turns newlines into <br/> tags.
 */
package com.tridium.smartTableHx;

import com.tridium.smartTableHx.tab.HxTabUtil;

import javax.baja.gx.BImage;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

public class ConfirmDialog
  extends Dialog
{
  public ConfirmDialog(String title, Command handler)
  {
    super(title, handler);
  }

  public ConfirmDialog(String title, Command handler, String msg)
  {
    this(title, handler);
    this.msg = msg;
  }

  public String getMessage(HxOp op)
  {
    if (openMessage != null)
      return openMessage;
    if (msg != null)
      return msg;
    return Lexicon.make(getClass()).getText("areYouSure");
  }

  public BIcon getQuestionIcon(HxOp op)
  {
    return BIcon.make(Lexicon.make(getClass()).get("question.icon"));
  }

  public void open(String msg, HxOp op)
    throws Exception
  {
    // The override is held only while open(op) runs, so getMessage sees it during rendering;
    // clearing it afterward lets later opens fall back to msg or the lexicon text.
    this.openMessage = msg;
    open(op);
    this.openMessage = null;
  }

  protected void writeContent(HxOp op)
    throws Exception
  {
    writeWarning(BImage.make(getQuestionIcon(op)), getMessage(op), op);
  }

  public static void writeWarning(String message, HxOp op)
    throws Exception
  {
    // The static path has no instance for getClass(), so the lexicon is found through the module
    // that holds ConfirmDialog.
    Lexicon lex = Lexicon.make(Sys.getModuleForClass(ConfirmDialog.class).getModuleName());
    writeWarning(BImage.make(BIcon.make(lex.get("question.icon"))), message, op);
  }

  public static void writeWarning(BImage image, String message, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<table><tr><td>");
    HxUtil.makeImageJS(image, null, null, null, op);
    out.w("<td> ");
    out.w("</td>");
    out.w("<td>");

    // Break the lines up, being careful to only escape HTML for segments between the breaks (so the breaks still work)
    String[] split = TextUtil.split(message, '\n');
    for (int i = 0; i < split.length; ++i)
    {
      split[i] = HxTabUtil.safe(split[i]);
    }
    message = TextUtil.join(split, '\n');
    message = TextUtil.replace(message, "\n", "<br/>");

    out.w(" <b>").w(message).w("</b>");
    out.w("</td></tr></table>");
  }

  protected String msg;
  protected String openMessage;
}
