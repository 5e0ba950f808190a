// Stand-in for the UI toolkit's scroll pane (javax.baja.ui.pane.BScrollPane): holds its content.
package javax.baja.ui.pane;

import javax.baja.gx.BBrush;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BScrollBarPolicy;

public class BScrollPane extends BPane
{
  public static final Property content = newProperty(0, new BNullWidget(), null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScrollPane.class);

  public BScrollPane() {}
  public BScrollPane(BWidget c) { setContent(c); }

  public BWidget getContent() { return (BWidget)get(content); }
  public void setContent(BWidget w) { set(content, w == null ? new BNullWidget() : w, null); }
  public void setViewportBackground(BBrush b) {}
  public void setHpolicy(BScrollBarPolicy p) {}
  public void setVpolicy(BScrollBarPolicy p) {}
  public void setBorder(Object b) {}
}
