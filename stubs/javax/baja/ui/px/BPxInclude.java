// Stand-in for the UI toolkit's px include (javax.baja.ui.px.BPxInclude): a widget that shows the
// root widget of another px file (its ord), decoded by sync() into its "root" slot.
package javax.baja.ui.px;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BPxInclude extends BWidget
{
  public static final Property ord = newProperty(0, BOrd.NULL, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxInclude.class);

  public BPxInclude() {}

  /** The values of the included document's px variables. */
  public static final Property variables = newProperty(0, javax.baja.sys.BFacets.NULL, null);
  public javax.baja.sys.BFacets getVariables() { return (javax.baja.sys.BFacets)get(variables); }

  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v, null); }

  /** The included document's root widget; null before sync or when the ord is null. */
  public BWidget getRootWidget()
  {
    return getProperty("root") == null ? null : (BWidget)get("root");
  }

  /** Decode the included file (again) into the root slot. */
  public void sync()
  {
    if (getOrd().isNull()) return;
    try
    {
      BIFile file = (BIFile)(base == null ? getOrd().get() : getOrd().get(base.get()));
      BWidget root = new PxDecoder(file).decodeDocument();
      if (getProperty("root") != null) set("root", root);
      else add("root", root);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot include " + getOrd(), e);
    }
  }

  /** 205: the ord the include's ord is relative to. */
  @Override public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 205) { base = a instanceof BOrd ? (BOrd)a : null; return null; }
    return super.fw(x, a, b, c, d);
  }

  @Override public void computePreferredSize()
  {
    BWidget r = getRootWidget();
    if (r != null) { javax.baja.gx.Size s = r.getPreferredSize(); setPreferredSize(s.width, s.height); }
  }

  @Override public void doLayout(BWidget[] kids)
  {
    for (BWidget k : kids) k.setBounds(0, 0, getWidth(), getHeight());
  }

  private BOrd base;
}
