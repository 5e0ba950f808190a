/*
 * Writes the value's text, formatted with op as context and HTML-escaped through safe, and writes
 * a non-breaking space when that text is empty so the output is never blank. If formatting throws,
 * it writes a localized load-error text instead and prints the stack trace.
 */
package com.tridium.hx.fieldeditors;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BHxDefaultFE extends BHxFieldEditor
{
  public Type getType() { return TYPE; }
  
  public static final BHxDefaultFE INSTANCE = new BHxDefaultFE();
  public static final Type TYPE = Sys.loadType(BHxDefaultFE.class);
  
  protected BHxDefaultFE() {}
  
  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    try
    {
      String s = op.get().toString(op);
      if (s.length() > 0) {
        out.safe(s);
      } else
        out.w("&nbsp;");
    }
    catch (Exception e)
    {
      out.safe(Lexicon.make("bajaui", op).getText("plugin.load.error"));
      e.printStackTrace();
    }
  }
}
