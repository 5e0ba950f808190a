/*
 * Shows a BEmail in an HTML page as a table with one text input per header field and a textarea
 * for the body, and rebuilds the email from the posted form. write and save use the same field
 * names: from, to, cc, bcc, subject and body. write marks every control readonly when the op
 * denies writing. Label text comes from the lexicon of the module that holds BEmailFE.
 */
package com.tridium.email.hx;

import com.tridium.email.ui.BEmailFE;

import javax.baja.email.BEmail;
import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailAddressList;
import javax.baja.email.BTextPart;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

public class BHxEmailFE
    extends BHxFieldEditor
{
  /**
   * Shared instance; the only instance state is the lexicon, which every write reads the same way.
   */
  public static final BHxEmailFE INSTANCE = new BHxEmailFE();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxEmailFE.class);
  
////////////////////////////////////////////////////////////////
// Rendering and editing
////////////////////////////////////////////////////////////////  

  public void write(HxOp op)
    throws Exception
  {
    BEmail value = (BEmail)op.get(); 
    HtmlWriter out = op.getHtmlWriter();
 
    // Five label and input rows, then one row spanning both columns for the body; getHtmlSafe
    // escapes the lexicon labels before they enter the markup.
    out.w("<table>");

    out.w("<tr>");
    out.w(" <td><b>").w(lex.getHtmlSafe("email.from", op)).w("</b></td>");
    out.w(" <td>");  writeField(out, "from", value, op); out.w(" </td>");
    out.w("</tr>");

    out.w("<tr>");
    out.w(" <td><b>").w(lex.getHtmlSafe("email.to", op)).w("</b></td>");
    out.w(" <td>");  writeField(out, "to", value, op); out.w(" </td>");
    out.w("</tr>");

    out.w("<tr>");
    out.w(" <td><b>").w(lex.getHtmlSafe("email.cc", op)).w("</b></td>");
    out.w(" <td>");  writeField(out, "cc", value, op); out.w(" </td>");
    out.w("</tr>");

    out.w("<tr>");
    out.w(" <td><b>").w(lex.getHtmlSafe("email.bcc", op)).w("</b></td>");
    out.w(" <td>");  writeField(out, "bcc", value, op); out.w(" </td>");
    out.w("</tr>");

    out.w("<tr>");
    out.w(" <td><b>").w(lex.getHtmlSafe("email.subject", op)).w("</b></td>");
    out.w(" <td>");  writeField(out, "subject", value, op); out.w(" </td>");
    out.w("</tr>");

    out.w("<tr>");
    out.w(" <td colspan='2'> ");
    out.w("<textarea ");
    if (!op.canWrite()) out.w(" readonly='readonly'");
    out.w(" ").attr("name", op.scope("body"));
    out.w("cols='40' rows='6'>");
    // The body goes through safe so markup in the message text cannot end the textarea early.
    out.safe(value.getBody().toString());
    out.w("</textarea>");
    out.w("</td>");
    out.w("</tr>");
    
    out.w("</table>");
  }
  
  /**
   * Reads the property by name with value.get(name) and writes its toString form as the input
   * value; for "to" the whole address list becomes one string, which save parses back.
   */
  void writeField(HtmlWriter out, String name, BEmail value, HxOp op)
  {
    out.w("<input type='text' size='54'");
    if (!op.canWrite()) out.w(" readonly='readonly'");
    out.w(" ").attr("name", op.scope(name));
    out.w(" ").attr("value", value.get(name).toString());
    out.w("/>");
  }

  /**
   * Changes the email from op.get in place and returns that same object. Each address field is
   * parsed by decodeFromString on the type's DEFAULT; if one parse throws, the setters already
   * called stay applied.
   */
  public BObject save(HxOp op)
    throws Exception
  {
    BEmail email = (BEmail)op.get();
    email.setFrom( (BEmailAddress)     BEmailAddress.DEFAULT.decodeFromString(op.getUnsafeFormValue("from")));
    email.setTo(   (BEmailAddressList) BEmailAddressList.DEFAULT.decodeFromString(op.getUnsafeFormValue("to")));
    email.setCc(   (BEmailAddressList) BEmailAddressList.DEFAULT.decodeFromString(op.getUnsafeFormValue("cc")));
    email.setBcc(  (BEmailAddressList) BEmailAddressList.DEFAULT.decodeFromString(op.getUnsafeFormValue("bcc")));
    
    email.setSubject(op.getUnsafeFormValue("subject"));
    // The posted body text is wrapped in a new BTextPart and replaces the whole body.
    email.setBody(new BTextPart(op.getUnsafeFormValue("body")));
    return email;
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  private LexiconModule lex = LexiconModule.make(BEmailFE.class);

}
