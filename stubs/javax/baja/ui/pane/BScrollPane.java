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
  public void setViewportBackground(BBrush b) { viewportBackground = b; }
  public BBrush getViewportBackground() { return viewportBackground; }
  public BScrollBarPolicy getHpolicy() { return hpolicy; }
  public BScrollBarPolicy getVpolicy() { return vpolicy; }
  /**
   * These are plain fields in this stub, so these settings raise no change events and are not
   * saved, unlike the toolkit's scroll pane, where they are properties.
   */
  private BBrush viewportBackground = BBrush.NULL;
  private BScrollBarPolicy hpolicy = BScrollBarPolicy.asNeeded, vpolicy = BScrollBarPolicy.asNeeded;
  public void setBorderPolicy(javax.baja.ui.enums.BScrollBarPolicy p) {}
  /** The part of the content in view: the scroll positions and the pane's size. */
  public javax.baja.gx.RectGeom getViewport() { return new javax.baja.gx.RectGeom(hbar.getPosition(), vbar.getPosition(), getWidth(), getHeight()); }
  public javax.baja.ui.BScrollBar getHscrollBar() { return hbar; }
  public javax.baja.ui.BScrollBar getVscrollBar() { return vbar; }
  /** Scroll so the rectangle of the content is in view. */
  @Override public void scrollToVisible(javax.baja.gx.RectGeom r)
  {
    if (r.x < hbar.getPosition() || r.x + r.width > hbar.getPosition() + getWidth()) hbar.setPosition(Math.max(0, r.x));
    if (r.y < vbar.getPosition() || r.y + r.height > vbar.getPosition() + getHeight()) vbar.setPosition(Math.max(0, r.y));
  }
  private final javax.baja.ui.BScrollBar hbar = new javax.baja.ui.BScrollBar(), vbar = new javax.baja.ui.BScrollBar();
  public void setHpolicy(BScrollBarPolicy p) { hpolicy = p; }
  public void setVpolicy(BScrollBarPolicy p) { vpolicy = p; }
  public void setBorder(Object b) {}
}
