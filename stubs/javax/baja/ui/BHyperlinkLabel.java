// Stand-in for the UI toolkit's hyperlink label (javax.baja.ui.BHyperlinkLabel): a label that links
// to an ord.
package javax.baja.ui;

import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Clicking does nothing in this stub, whereas the real hyperlink label follows its ord when
 * clicked.
 */
public class BHyperlinkLabel extends BLabel
{
  public static final Property ord = newProperty(0, BOrd.NULL, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHyperlinkLabel.class);

  public BHyperlinkLabel() {}
  public BHyperlinkLabel(String text, BOrd ord) { super(text); setOrd(ord); }

  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v == null ? BOrd.NULL : v, null); }
  public void setPadding(BInsets padding) { this.padding = padding; }
  public BInsets getPadding() { return padding; }

  @Override public String describe() { return "Link \"" + getText() + "\" -> " + getOrd(); }

  private BInsets padding = BInsets.NULL;
}
