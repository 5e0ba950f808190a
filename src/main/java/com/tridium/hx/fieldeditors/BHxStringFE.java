/*
 * Edits a string either as a single-line text input or, when the multiLine facet is true, as a
 * three-row textarea, with the width taken from the fieldWidth facet (40 by default). Both forms
 * use the scoped name value, which save reads back. Read-only ops get a readonly attribute, and
 * update pushes the current value by script only for those.
 */
package com.tridium.hx.fieldeditors;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHxStringFE extends BHxFieldEditor
{
//////////////////////////////////////////////////////////////////////////
// Factory
//////////////////////////////////////////////////////////////////////////

  public static final BHxStringFE INSTANCE = new BHxStringFE();

  protected BHxStringFE() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxStringFE.class);

//////////////////////////////////////////////////////////////////////////
// Write
//////////////////////////////////////////////////////////////////////////

  public void write(HxOp op) throws Exception
  {
    BString value = (BString)op.get();
    HtmlWriter out = op.getHtmlWriter();
    boolean multLine = ((BBoolean)op.getFacets().get("multiLine", BBoolean.FALSE)).getBoolean();
    
    int width = ((BInteger)op.getFacets().get("fieldWidth", BInteger.make(40))).getInt();
    
    if (!multLine)
    {
      out.w("<input type='text' size='").w(width).w("'");
      out.w(" ").attr("name", op.scope("value"));
      out.w(" ").attr("id",   op.scope("value"));
      // In single-line mode the value is written through attr(). In the textarea it is written as
      // element content through safe().
      out.w(" ").attr("value", value.toString());
      if(!op.canWrite()) out.w(" readonly='readonly'");
      out.w("/>");
    }
    else 
    {
      out.w("<textarea rows='3' cols='").w(width).w("'");
      out.w(" ").attr("name", op.scope("value"));
      out.w(" ").attr("id",   op.scope("value"));
      if(!op.canWrite()) out.w(" readonly='readonly'");
      out.w(">");
      out.safe(value.getString());
      out.w("</textarea>");
    }
  }

//////////////////////////////////////////////////////////////////////////
// Update
//////////////////////////////////////////////////////////////////////////

  public void update(HxOp op) throws Exception
  {
    // Editable fields get no script on update, so text a user is typing is not overwritten.
    if (!op.canWrite())
    {
      BString value = (BString)op.get();
      HtmlWriter out = op.getHtmlWriter();
      out.w(HxUtil.getUpdateValueInvokeCode(op.scope("value"), value.toString(), "'", op));
    }
  }

//////////////////////////////////////////////////////////////////////////
// Load
//////////////////////////////////////////////////////////////////////////

  public BObject save(HxOp op) throws Exception
  {
    // The input and the textarea both submit under this name, so one read covers either mode.
    String value = op.getUnsafeFormValue("value");
    return BString.make(value);
  }
}
