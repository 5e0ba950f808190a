// Stand-in for the UI toolkit's canvas pane (javax.baja.ui.pane.BCanvasPane): a pane of the view
// size whose children sit where their layouts say, scaled to the pane by the scale mode.
package javax.baja.ui.pane;

import javax.baja.gx.BBrush;
import javax.baja.gx.BSize;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScaleMode;
import javax.baja.ui.enums.BValign;

public class BCanvasPane extends BPane
{
  public static final Property viewSize = newProperty(0, BSize.make(400, 400), null);
  public static final Property halign = newProperty(0, BHalign.center, null);
  public static final Property valign = newProperty(0, BValign.center, null);
  public static final Property scale = newProperty(0, BScaleMode.none, null);
  public static final Property minScaleFactor = newProperty(0, 0d, null);
  public static final Property maxScaleFactor = newProperty(0, 0d, null);
  public static final Property background = newProperty(0, BBrush.NULL, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCanvasPane.class);

  public BCanvasPane() {}

  public BSize getViewSize() { return (BSize)get(viewSize); }
  public void setViewSize(BSize v) { set(viewSize, v, null); }
  public BHalign getHalign() { return (BHalign)get(halign); }
  public void setHalign(BHalign v) { set(halign, v, null); }
  public BValign getValign() { return (BValign)get(valign); }
  public void setValign(BValign v) { set(valign, v, null); }
  public BScaleMode getScale() { return (BScaleMode)get(scale); }
  public void setScale(BScaleMode v) { set(scale, v, null); }
  public double getMinScaleFactor() { return getDouble(minScaleFactor); }
  public void setMinScaleFactor(double v) { setDouble(minScaleFactor, v, null); }
  public double getMaxScaleFactor() { return getDouble(maxScaleFactor); }
  public void setMaxScaleFactor(double v) { setDouble(maxScaleFactor, v, null); }
  @Override public BBrush getBackground() { return (BBrush)get(background); }
  public void setBackground(BBrush v) { set(background, v, null); }

  @Override public void computePreferredSize() { setPreferredSize(getViewSize().width(), getViewSize().height()); }

  /** The children sit where their layouts say, in the view size's coordinates. */
  @Override public void doLayout(BWidget[] kids)
  {
    // This stub lays children out in the view size only: the scale mode, alignment and scale
    // factor limits are stored but never used, unlike the toolkit, which scales and aligns the
    // view within the pane.
    for (BWidget kid : kids) kid.getLayout().layout(kid, getViewSize().width(), getViewSize().height());
  }
}
