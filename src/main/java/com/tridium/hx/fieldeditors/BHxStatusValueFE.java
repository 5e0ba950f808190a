/*
 * Shows a status value, formatted with the op as context, in a read-only light-grey text input
 * whose width comes from the fieldWidth facet. On update it emits script that rewrites that
 * input's value and background in place.
 */
package com.tridium.hx.fieldeditors;

import java.util.logging.Logger;

import javax.baja.gx.BColor;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHxStatusValueFE extends BHxFieldEditor
{
  //////////////////////////////////////////////////////////////////////////
  // Factory
  //////////////////////////////////////////////////////////////////////////

  public static final BHxStatusValueFE INSTANCE = new BHxStatusValueFE();

  protected BHxStatusValueFE() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxStatusValueFE.class);


//////////////////////////////////////////////////////////////////////////
// Rendering
//////////////////////////////////////////////////////////////////////////

  public void write(HxOp op) throws Exception
  {
    BStatusValue statusValue = (BStatusValue)op.get();
    // fieldWidth defaults to 40 characters when the facet is absent.
    int width = ((BInteger)op.getFacets().get("fieldWidth", BInteger.make(40))).getInt();
    HtmlWriter out = op.getHtmlWriter();

    out.w("<input type='text' size='").w(width).w("'");
    out.w(" readonly='readonly'");
    out.w(" ").attr("name", op.scope("value"));
    out.w(" ").attr("id",   op.scope("value"));
    out.w(" ").attr("value", statusValue.toString(op));
    out.w(" ").attr("style","background: "+BColor.lightGrey.toString()+";");
    out.w("/>");
  }
  
//////////////////////////////////////////////////////////////////////////
// Update
//////////////////////////////////////////////////////////////////////////

  public void update(HxOp op) throws Exception
  {
    BStatusValue statusValue = (BStatusValue)op.get();
    HtmlWriter out = op.getHtmlWriter();

    // The script targets the id scoped as value, matching write, and quotes the new text with
    // single quotes. The background is reset too, so the input keeps its grey look after each
    // update.
    out.w(HxUtil.getUpdateValueInvokeCode(op.scope("value"), statusValue.toString(op), "'", op));
    out.w("document.getElementById('").w(op.scope("value")).w("').style.background='").w(BColor.lightGrey.toString()).w("';");
  }

  public static Logger log = Logger.getLogger("hx.px");

}
