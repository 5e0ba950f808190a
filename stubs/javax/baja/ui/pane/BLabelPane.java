// Stand-in for the UI toolkit's labelled pane (javax.baja.ui.pane.BLabelPane): a label over content.
package javax.baja.ui.pane;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;

public class BLabelPane extends BPane
{
  public static final Property label = newProperty(0, new BLabel(), null);
  public static final Property content = newProperty(0, new BNullWidget(), null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLabelPane.class);

  public BLabelPane() {}
  public BLabelPane(BLabel l, BWidget c) { setLabel(l); setContent(c); }
  public BLabelPane(String text, BWidget c) { this(new BLabel(text), c); }

  public BLabel getLabel() { return (BLabel)get(label); }
  public void setLabel(BLabel l) { set(label, l == null ? new BLabel() : l, null); }
  public BWidget getContent() { return (BWidget)get(content); }
  public void setContent(BWidget w) { set(content, w == null ? new BNullWidget() : w, null); }
}
