// Stand-in for the UI toolkit's border pane (javax.baja.ui.pane.BBorderPane): one content widget
// with a border and padding (kept, not painted).
package javax.baja.ui.pane;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;

public class BBorderPane extends BPane
{
  public static final Property content = newProperty(0, new BNullWidget(), null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBorderPane.class);

  public BBorderPane() {}
  public BBorderPane(BWidget c) { setContent(c); }
  public BBorderPane(BWidget c, String border) { setContent(c); }
  public BBorderPane(BWidget c, BInsets padding) { setContent(c); this.padding = padding; }
  /** A pane of the content with the label in its border's top edge. */
  public BBorderPane(BWidget c, BWidget label) { setContent(c); this.label = label; }
  public BBorderPane(BWidget c, BWidget label, BBorder border) { setContent(c); this.label = label; this.border = border; }
  public BBorderPane(BWidget c, BBorder border, BInsets padding) { setContent(c); this.border = border; this.padding = padding; }
  public BBorderPane(BWidget c, BBorder border) { setContent(c); this.border = border; }
  /**
   * The pad is ignored in this stub, so no padding is set, unlike the toolkit, where this
   * constructor applies the pad to all four sides.
   */
  public BBorderPane(BWidget c, double pad) { setContent(c); }
  public BBorderPane(BWidget c, double top, double right, double bottom, double left) { setContent(c); padding = BInsets.make(top, right, bottom, left); }

  public BWidget getContent() { return (BWidget)get(content); }
  /** The pane's label widget (in the border's top edge); a null widget when it has none. */
  public BWidget getLabel() { return label == null ? new javax.baja.ui.BNullWidget() : label; }
  public void setLabel(BWidget l) { label = l; }
  public BInsets getMargin() { return margin == null ? BInsets.NULL : margin; }
  public void setMargin(BInsets m) { margin = m; }
  public BBrush getFill() { return background == null ? BBrush.NULL : background; }
  public void setContent(BWidget w) { set(content, w == null ? new BNullWidget() : w, null); }
  public BBorder getBorder() { return border; }
  public void setBorder(BBorder b) { border = b; }
  public BInsets getPadding() { return padding; }
  public void setPadding(BInsets p) { padding = p; }
  public void setFill(BBrush b) { background = b; }
  public void setBackground(BBrush b) { background = b; }
  public BBrush getBackground() { return background; }

  private BBorder border;
  private BInsets padding;
  private BBrush background;
  private BWidget label;
  private BInsets margin;
}
