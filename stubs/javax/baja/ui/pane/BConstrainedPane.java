// Stand-in for the UI toolkit's size-constrained pane (javax.baja.ui.pane.BConstrainedPane).
package javax.baja.ui.pane;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;

public class BConstrainedPane extends BPane
{
  public static final Property content = newProperty(0, new BNullWidget(), null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConstrainedPane.class);

  public BConstrainedPane() {}
  public BConstrainedPane(BWidget c) { setContent(c); }
  /**
   * The two minimum sizes are ignored in this stub, and the four limit setters below have empty
   * bodies, so no limit is kept, unlike the toolkit's pane.
   */
  public BConstrainedPane(BWidget c, double minWidth, double minHeight) { setContent(c); }

  public BWidget getContent() { return (BWidget)get(content); }
  public void setContent(BWidget w) { set(content, w == null ? new BNullWidget() : w, null); }
  public void setMinSize(double w, double h) { setMinWidth(w); setMinHeight(h); }
  /** The pane keeps this size whatever its content asks for. */
  public void setFixedSize(int w, int h) { setPreferredSize(w, h); setMinSize(w, h); }
  public void setFixedSize(double w, double h) { setPreferredSize(w, h); setMinSize(w, h); }
  public void setMaxSize(double w, double h) { setMaxWidth(w); setMaxHeight(h); }
  public void setMinSize(javax.baja.gx.BSize s) { setMinSize(s.width, s.height); }
  public void setMaxSize(javax.baja.gx.BSize s) { setMaxSize(s.width, s.height); }
  public void setMinWidth(double v) {}
  public void setMinHeight(double v) {}
  public void setMaxWidth(double v) {}
  public void setMaxHeight(double v) {}
}
