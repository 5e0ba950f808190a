/*
 * Base for view-bound events that supply a display name and write JavaScript into the response to
 * reload the page or navigate to another location.
 */
package javax.baja.hx;

import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;

public abstract class Command
  extends Event
{  
  public Command(BHxView view) { super(view); }

////////////////////////////////////////////////
// API
////////////////////////////////////////////////
  
  public String getDisplayName(HxOp op)
  {
    return getId();
  }
  
  public void refresh(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // reload(true) asks the browser to bypass its cache when reloading.
    out.w("window.location.reload(true);");
  }
  
  public void redirect(HxOp op, String location)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The location is escaped as a JavaScript string literal, so quotes in it cannot end the
    // hx.hyperlink argument early.
    out.w("hx.hyperlink('").w(HxUtil.escapeJsStringLiteral(location)).w("');");
  }

  public void redirect(HxOp op, BOrd ord)
    throws Exception
  {
    // The ord is resolved to a URI by the op, then sent through the string form.
    redirect(op, op.toUri(ord));
  }

}
