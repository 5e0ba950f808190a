/*
 * Renders any value read-only as a span holding its text, and update rewrites that span's
 * innerHTML from script. Both go through getContent, so the first render and later updates show
 * the same markup; blobs and status values get their own display text from HxTabUtil.
 */
package com.tridium.smartTableHx.fieldeditors;

import com.tridium.smartTableHx.tab.HxTabUtil;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBlob;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxSmartDefaultFE is an default read-only for Smart Forms
 * which displays the toString() of the value.
 */
public class BHxSmartDefaultFE
  extends BHxFieldEditor
{

  @Override
  public Type getType() { return TYPE; }

  protected BHxSmartDefaultFE() {}

  @Override
  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<span ");
    out.attr("id", op.scope("value"));
    out.attr("name", op.scope("value"));
    out.w(">");
    out.w(getContent(op));
    out.w("</span>");
  }




  private String getContent(HxOp op)

  {
    String text = op.get().toString(op);
    if (op.get() instanceof BBlob)
    {
      text = HxTabUtil.blobDisplay(text);
    }
    else if (op.get() instanceof BStatusValue)
    {
      text = HxTabUtil.statusValueDisplay((BStatusValue)op.get(), op);
    }

    // Newlines become <br/> before the text goes through safeWithBreaks; empty text yields a
    // non-breaking space so the span is never empty.
    if (text.length() > 0)
    {
      text = TextUtil.replace(text, "\n", "<br/>");
      return HxTabUtil.safeWithBreaks(text);
    }
    else
    {
      return "&nbsp;";
    }


  }

  @Override
  public void update(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The content is escaped as a JavaScript string literal, and the try/catch means a missing
    // element makes the script do nothing instead of throwing.
    out.w("try{").
        w("hx.$('").w(op.scope("value")).w("').innerHTML='");
    out.w(HxUtil.escapeJsStringLiteral(getContent(op)));
    out.w("';");
    out.w("}catch(err){ }");
  }

  /**
   * Shared stateless instance; BHxScheduleStatusValueFE falls back to it when no editor fits a
   * value.
   */
  public static final BHxSmartDefaultFE INSTANCE = new BHxSmartDefaultFE();
  public static final Type TYPE = Sys.loadType(BHxSmartDefaultFE.class);

}
