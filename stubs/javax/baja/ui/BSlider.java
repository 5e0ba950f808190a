// Stand-in for the UI toolkit's slider (javax.baja.ui.BSlider): a value between min and max.
package javax.baja.ui;

import javax.baja.gx.BBrush;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BOrientation;

public class BSlider extends BWidget
{
  public static final Property value = newProperty(0, 0d, null);
  public static final Property min = newProperty(0, 0d, null);
  public static final Property max = newProperty(0, 100d, null);
  public static final Property orientation = newProperty(0, BOrientation.horizontal, null);
  public static final Property thumbBrush = newProperty(0, BBrush.NULL, null);
  public static final Property trackBrush = newProperty(0, BBrush.NULL, null);
  public static final Topic actionPerformed = newTopic(0, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSlider.class);

  public BSlider() {}

  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }
  public double getMin() { return getDouble(min); }
  public double getMax() { return getDouble(max); }
  public void setMin(double v) { setDouble(min, v, null); layoutTrack(); }
  public void setMax(double v) { setDouble(max, v, null); layoutTrack(); }
  /** The step the value moves by. */
  public double getIncrement() { return increment; }
  public void setIncrement(double v) { increment = v; }
  public boolean isHorizontal() { return getOrientation() == BOrientation.horizontal; }

  /** Lays out the track along the widget and the thumb's size; realSize is the value range, viewSize the track's length in pixels. */
  public void doLayout(BWidget[] kids) { layoutTrack(); }
  private void layoutTrack()
  {
    double tw = com.tridium.ui.theme.Theme.slider().getThumbWidth(this);
    boolean h = isHorizontal();
    realSize = Math.max(getMax() - getMin(), 1e-9);
    viewSize = Math.max((h ? getWidth() : getHeight()) - tw, 0);
    thumbPoint = tw / 2;
    if (h) { track.set(0, getHeight() / 2 - 2, getWidth(), 4); thumb.set(thumb.x(), 0, tw, getHeight()); }
    else { track.set(getWidth() / 2 - 2, 0, 4, getHeight()); thumb.set(0, thumb.y(), getWidth(), tw); }
  }

  protected final javax.baja.gx.RectGeom track = new javax.baja.gx.RectGeom();
  protected final javax.baja.gx.RectGeom thumb = new javax.baja.gx.RectGeom();
  protected double realSize = 100, viewSize, thumbPoint;
  private double increment = 1;
  public BOrientation getOrientation() { return (BOrientation)get(orientation); }
  public BBrush getThumbBrush() { return (BBrush)get(thumbBrush); }
  public BBrush getTrackBrush() { return (BBrush)get(trackBrush); }

  @Override public String describe() { return "Slider " + getValue() + " [" + getMin() + ".." + getMax() + "]"; }
}
