/*
 * Renders a boolean as an HTML select with a false option and a true option, and reads the
 * submitted choice back. write and save share one scoped form name, "value", so the option values
 * 'false' and 'true' written here are exactly what save compares against. Option labels come from
 * the trueText and falseText facets when present, formatted against op, and otherwise from the
 * default boolean text.
 */
package com.tridium.hx.fieldeditors;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public class BHxBooleanFE extends BHxFieldEditor
{
  public Type getType() { return TYPE; }
  
  public static final BHxBooleanFE INSTANCE = new BHxBooleanFE();
  
  public static final Type TYPE = Sys.loadType(BHxBooleanFE.class);
  
  protected BHxBooleanFE() {}
  
  public void write(HxOp op) throws Exception
  {
    BBoolean v = (BBoolean)op.get();
    HtmlWriter out = op.getHtmlWriter();
    String falseText = falseTextDef;
    String trueText = trueTextDef;
    
    BObject trueFacet = op.getFacet("trueText");
    BObject falseFacet = op.getFacet("falseText");
    if (trueFacet != null) {
      trueText = BFormat.format(trueFacet.toString(), null, op);
    }
    if (falseFacet != null) {
      falseText = BFormat.format(falseFacet.toString(), null, op);
    }
    
    // The same scoped key serves as both name and id, so save can read it as a form value and
    // update can find the element by id.
    out.w("<select ").attr("name", op.scope("value")).attr(" id", op.scope("value"));
    if (!op.canWrite())
      out.w(" disabled='disabled'");
    out.w(">");
    

    // False is written first, so it sits at selectedIndex 0 and true at 1; update relies on this
    // order.
    out
      .w("<option value='false'");
    if (!v.getBoolean())
      out.w(" selected='selected'");
    out
      .w(">").safe(falseText).w("</option>");
    


    out
      .w("<option value='true'");
    if (v.getBoolean())
      out.w(" selected='selected'");
    out
      .w(">").safe(trueText).w("</option>");
    

    out.w("</select>");
  }
  
  public void update(HxOp op)
    throws Exception
  {
    // Script is written only for read-only editors: it compares the element's current value with
    // the encoded boolean and, if they differ, resets selectedIndex to the stored value, 1 for
    // true and 0 for false.
    if (!op.canWrite())
    {
      BBoolean v = (BBoolean)op.get();
      HtmlWriter out = op.getHtmlWriter();
      



      out
        .w("var editor_value=")
        .w(v.encodeToString())
        .w(";");
      out.w("if(document.getElementById('")
        .w(op.scope("value"))
        .w("').value!=editor_value) {");
      if (v.getBoolean()) {
        out
          .w("document.getElementById('")
          .w(op.scope("value"))
          .w("').selectedIndex=1;}");
      } else {
        out
          .w("document.getElementById('")
          .w(op.scope("value"))
          .w("').selectedIndex=0;}");
      }
    }
  }
  
  /**
   * Default labels, used when the matching facet is absent.
   */
  static final String trueTextDef = BBoolean.toString(true, null);
  static final String falseTextDef = BBoolean.toString(false, null);
  
  public BObject save(HxOp op)
    throws Exception
  {
    String s = op.getFormValue("value");
    // A missing form value, as with a disabled select that the browser does not submit, keeps the
    // current value; any value other than the exact string "true" saves as false.
    if (s == null) {
      return op.get();
    }
    return s.equals("true") ? BBoolean.TRUE : BBoolean.FALSE;
  }
}
