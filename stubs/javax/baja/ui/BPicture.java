// Stand-in for the UI toolkit's picture (javax.baja.ui.BPicture): an image scaled into the widget.
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScaleMode;
import javax.baja.ui.enums.BValign;

/**
 * This stub overrides no paint method, whereas the real picture draws its image in its bounds.
 */
public class BPicture extends BWidget
{
  public static final Property image = newProperty(0, BImage.NULL, null);
  public static final Property halign = newProperty(0, BHalign.center, null);
  public static final Property valign = newProperty(0, BValign.center, null);
  public static final Property scale = newProperty(0, BScaleMode.none, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPicture.class);

  public BPicture() {}
  public BPicture(BImage image) { setImage(image); }

  public BImage getImage() { return (BImage)get(image); }
  public void setImage(BImage v) { set(image, v, null); }
  public BHalign getHalign() { return (BHalign)get(halign); }
  public void setHalign(BHalign v) { set(halign, v, null); }
  public BValign getValign() { return (BValign)get(valign); }
  public void setValign(BValign v) { set(valign, v, null); }
  public BScaleMode getScale() { return (BScaleMode)get(scale); }
  public void setScale(BScaleMode v) { set(scale, v, null); }

  @Override public void computePreferredSize() { setPreferredSize(getImage().getWidth(), getImage().getHeight()); }
  @Override public String describe() { return "Picture " + getImage(); }
}
