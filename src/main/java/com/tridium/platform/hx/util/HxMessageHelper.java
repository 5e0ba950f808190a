package com.tridium.platform.hx.util;

import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.util.LexiconText;

/**
 * HxMessageHelper is a helper class for displaying messages in HTML pages
 *
 */
public class HxMessageHelper
{

  /**
   * Adds a message to the session which will be displayed
   * when the page is next viewed (or reloaded).
   *
   * @param keyBase   Base key used to remember this message in the session (".message" is appended)
   * @param text      Text of the message
   * @param op        The operation being utilized for the page (used to access session)
   */
  public static void addMessage(String keyBase, LexiconText text, HxOp op)
  {
    // The lexicon text is made HTML safe here because writeMessage outputs the message without
    // escaping.
    addMessage(keyBase, null, text.getHtmlSafeText(op), null, op);
  }

  /**
   * Appends a message to the session which will be displayed
   * when the page is next viewed (or reloaded).
   *
   * @param keyBase  Base key used to remember this message in the session (".message" is appended)
   * @param toAppend Text of the message
   * @param op       The operation being utilized for the page (used to access session)
   */
  public static void appendMessage(String keyBase, LexiconText toAppend, HxOp op)
  {
    appendMessage(keyBase, toAppend.getHtmlSafeText(op), op);
  }

  /**
   * Adds a message to the session which will be displayed
   * when the page is next viewed (or reloaded).
   *
   * @param keyBase Base key used to remember this message in the session (".message" is appended)
   * @param iconUri Relative or absolute path to an image which should be used to indicate the status.
   * @param text    Text of the message
   * @param op      The operation being utilized for the page (used to access session)
   */
  public static void addMessage(String keyBase, String iconUri, LexiconText text, HxOp op)
  {
    addMessage(keyBase, iconUri, text.getHtmlSafeText(op), null, op);
  }

  /**
   * Adds a message to the session which will be displayed
   * when the page is next viewed (or reloaded).
   *
   * @param keyBase Base key used to remember this message in the session (".message" is appended)
   * @param text    Text of the message
   * @param op      The operation being utilized for the page (used to access session)
   */
  public static void addMessage(String keyBase, String text, HxOp op)
  {
    addMessage(keyBase, null, text, null, op);
  }

  /**
   * Appends a message to the session which will be displayed
   * when the page is next viewed (or reloaded).
   *
   * @param keyBase  Base key used to remember this message in the session (".message" is appended)
   * @param toAppend Text of the message
   * @param op       The operation being utilized for the page (used to access session)
   */
  public static void appendMessage(String keyBase, String toAppend, HxOp op)
  {
    // Reading the existing message removes it from the session; it is written back joined with the
    // new text.
    String text = getSessionAttribute(keyBase, "message", null, op);
    if (text == null) text = toAppend;
    else text = text + toAppend;
    op.getRequest().getSession().setAttribute(keyBase + ".message", text);
  }

  /**
   * Adds a message to the session which will be displayed
   * when the page is next viewed (or reloaded).
   *
   * @param keyBase   Base key used to remember this message in the session (".message" is appended)
   * @param iconUri   Relative or absolute path to an image which should be used to indicate the status.
   * @param text      Text of the message
   * @param textColor BColor of the message
   * @param op        The operation being utilized for the page (used to access session)
   */
  public static void addMessage(String keyBase, String iconUri, String text, BColor textColor, HxOp op)
  {
    // Replaces any pending message; icon and color are only set when given, so an earlier one can
    // remain until read.
    op.getRequest().getSession().setAttribute(keyBase + ".message", text);
    if (iconUri != null)
      op.getRequest().getSession().setAttribute(keyBase + ".icon", iconUri);
    if (textColor != null)
      op.getRequest().getSession().setAttribute(keyBase + ".textColor", textColor.toHtmlString());
  }

  /**
   * Retrieves the message stored in the session from the previous page view
   * and renders it to the screen.
   *
   * @param keyBase  Base key used to remember this message in the session (".message" is appended)
   * @param op       The operation being utilized for the page (used to access session)
   * @return true if anything was written.
   */
  public static boolean writeMessage(String keyBase, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    String message = getSessionAttribute(keyBase, "message", null, op);
    // The color is read and removed before the null check, so a stale color is cleared even with
    // no message; red is the default.
    String textColor = getSessionAttribute(keyBase, "textColor", "#FF0000", op);
    String icon = getSessionAttribute(keyBase, "icon", "module://icons/x16/info.png", op);
    if (message == null) return false;
    out.w("<div style='border-bottom: 1px solid black; padding:5px; background:#ccc; font-weight: bold; color:").w(textColor).w(";'>");
    HxUtil.makeImageJS(BImage.make(BOrd.make(icon)), op);
    // The message is written raw; String overloads must be given HTML-safe text.
    out.w("&nbsp;").w(message);
    out.w("</div>");
    return true;
  }

  /**
   * Returns and removes the session attribute keyBase.field, or defValue if it is not set.
   */
  protected static String getSessionAttribute(String keyBase, String field, String defValue, HxOp op)
  {
    String attrName = keyBase + '.' + field;
    String result = (String) op.getRequest().getSession().getAttribute(attrName);
    // Missing attributes are not removed and return the default; found ones are removed, so each
    // message shows once.
    if (result == null) return defValue;
    op.getRequest().getSession().removeAttribute(attrName);
    return result;
  }

}
