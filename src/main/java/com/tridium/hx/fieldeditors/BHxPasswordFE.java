/*
 * Renders a password property as two masked HTML inputs, a value and a confirmation, and turns the
 * submitted pair back into a BPassword. write lays out the table, writeField emits each input with
 * inline key handlers, and getEncoding supplies a placeholder of SUBSTITUTE characters that stands
 * for an existing password without revealing its text. save reads both fields back: a placeholder
 * in both keeps the current password, while a placeholder in only one field or differing text
 * raises a mismatch error. When the request may not change passwords, the inputs are disabled and
 * save returns the current value untouched.
 */
package com.tridium.hx.fieldeditors;

import com.tridium.web.WebUtil;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.LexiconModule;

public class BHxPasswordFE
  extends BHxFieldEditor
{

////////////////////////////////////////////////////////////////
// Methods - HxFieldEditor processing
////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    // The request's permission decides read-only here, and writeField also disables the inputs
    // when op.canWrite() is false.
    boolean readOnly = !WebUtil.isPasswordChangeAllowed(op.getRequest());
    write(lex.getText("user.password", op), lex.getText("user.confirm", op), op, readOnly);
  }

  public void write(String passwordLex, String confirmLex, HxOp op, boolean readOnly)
    throws Exception
  {
    BPassword value = (BPassword)op.get();
    HtmlWriter out = op.getHtmlWriter();

    out.w("<table>");
    out.w("<tr>");
    out.w(" <td>").safe(passwordLex).w(": ").w("</td>");
    out.w(" <td>"); writeField(out, "value", value, op, readOnly); out.w(" </td>");
    out.w("</tr>");
    out.w("<tr>");
    out.w(" <td>").safe(confirmLex).w(": ").w("</td>");
    out.w(" <td>"); writeField(out, "confirm", value, op, readOnly); out.w(" </td>");
    out.w("</tr>");
    out.w("</table>");
  }

  void writeField(HtmlWriter out, String name, BPassword value, HxOp op, boolean readOnly)
 {
    // Empty for a default password, otherwise eight SUBSTITUTE characters whatever the real
    // length.
    String encoded = getEncoding(value, op);
    out.w("<input type='password' size='20' autocomplete='off'");
    if (!op.canWrite() || readOnly)
    {
      out.w(" disabled='disabled'");
    }
    out.w(" ").attr("name", op.scope(name));
    out.w(" ").attr("value", encoded);
    out.w(" ").attr("autocomplete", "off");
    
    String modifiedInvokeCode = "hx.setFormValue(&quot;" + op.scope("modified") + "&quot;, true);";
    out.w(" onkeydown='var key=window.event?window.event.keyCode:event.which; ");
    if (encoded.length() == 0) //only update the modified hidden input when this is a new password
    {
      // Key codes of 46 and below, such as Tab, Backspace and Delete, do not flag a new password
      // as modified.
      out.w("if(key > 46){" + modifiedInvokeCode + "}");
    }
    // While the field still holds the placeholder, a character key or Backspace clears it, Tab
    // passes through, and any other key selects the text and is cancelled, so the placeholder is
    // never partly edited.
    out.w("if(this.value.indexOf(String.fromCharCode(").w((int)SUBSTITUTE)
       .w("))!=-1) { if(key > 46 || key == 8) this.value=this.value.substring(0,0); else if(key != 9){this.select(); return false;}};'");
    // Selecting the placeholder on focus or click lets the next keystroke replace it whole.
    out.w(" onfocus='if(this.value.indexOf(String.fromCharCode(").w((int)SUBSTITUTE).w("))!=-1){this.select();}'");
    out.w(" onclick='if(this.value.indexOf(String.fromCharCode(").w((int)SUBSTITUTE).w("))!=-1){this.select();}'");
    // Any committed change sets the modified flag, including edits to an existing password.
    out.w(" onchange='" + modifiedInvokeCode + "'");
    out.w("/>");
  }
  
  public String getEncoding(BPassword password, HxOp op)
  {
    int length = 8;
    String encoding = "";

    // A default password shows an empty field, so its length is 0; any other password shows eight
    // placeholder characters.
    if (password.isDefault())
    {
      length = 0;
    }
    else
    {
      length = 8;
    }

    for (int i = 0; i < length; ++i)
      encoding += SUBSTITUTE;
    
    return encoding;
  }

  public BObject save(HxOp op)
    throws Exception
  {
    BPassword password = (BPassword)op.get();
    if (!WebUtil.isPasswordChangeAllowed(op.getRequest()))
    {
      return password;
    }
    getEncoding(password, op);
    String value = op.getUnsafeFormValue("value");
    String confirm = op.getUnsafeFormValue("confirm");
    String modified = op.getFormValue("modified");

    if (value == null || confirm == null)
    {
      // A post lacking either field leaves the password unchanged.
      return op.get();
    }

    // restore last set password if the password field is not changed
    if ((value.indexOf(SUBSTITUTE) > -1) && (confirm.indexOf(SUBSTITUTE) > -1))
    {
      return op.get();
    }
    else if ((value.indexOf(SUBSTITUTE) > -1) || (confirm.indexOf(SUBSTITUTE) > -1))
    {
      throw new LocalizableException(UiLexicon.bajaui(), "user.passwordMismatch");
    }

    if (!value.equals(confirm))
    {
      throw new LocalizableException(UiLexicon.bajaui(), "user.passwordMismatch");
    }

    // A default password is replaced only when the modified flag was posted; for example, blank
    // matching fields with no keystroke keep the default, while any matching text replaces a
    // non-default password.
    if (!(modified == null && password.isDefault()))
    {
      password = BPassword.make(value);
    }
    
    return password;
  }

////////////////////////////////////////////////////////////////
// Type Management
////////////////////////////////////////////////////////////////

  protected BHxPasswordFE()
  {
  }

  /** The Singleton instance of this class. */
  public static final BHxPasswordFE INSTANCE = new BHxPasswordFE();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPasswordFE.class);

////////////////////////////////////////////////////////////////
// Class Statics
////////////////////////////////////////////////////////////////

  static final LexiconModule lex =  LexiconModule.make("bajaui");
  /**
   * Placeholder character written into the inputs and recognised by save and the inline scripts.
   */
  protected static final char SUBSTITUTE = (char)0xFFFD;

}
