// Stand-in for the UI toolkit's label (javax.baja.ui.BLabel): text and image, nothing painted.
package javax.baja.ui;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;

public class BLabel extends BWidget
{
  public static final Property text = newProperty(0, "", null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLabel.class);

  public BLabel() {}
  public BLabel(String text) { setText(text); }
  public BLabel(String text, BFont font) { setText(text); this.font = font; }
  public BLabel(BImage image) { this.image = image; }
  public BLabel(BImage image, String text) { this.image = image; setText(text); }
  public BLabel(String text, BHalign halign) { setText(text); this.halign = halign; }
  public BLabel(BImage image, String text, BFont font) { this.image = image; setText(text); this.font = font; }

  public String getText() { return getString(text); }
  public void setText(String v) { setString(text, v == null ? "" : v, null); }
  public BImage getImage() { return image; }
  public void setImage(BImage image) { this.image = image; }
  public BFont getFont() { return font; }
  public void setFont(BFont font) { this.font = font; }
  public BBrush getForeground() { return foreground; }
  public void setForeground(BBrush b) { foreground = b; }
  public void setBackground(BBrush b) { background = b; }
  public BBrush getBackground() { return background; }
  public BHalign getHalign() { return halign; }
  public void setHalign(BHalign h) { halign = h; }
  public void setValign(BValign v) { valign = v; }
  public void setTextAlign(BHalign h) {}
  public void setImage(BImage image, boolean b) { this.image = image; }

  @Override public String describe() { return "Label \"" + getText() + "\""; }

  private BImage image;
  private BFont font;
  private BBrush foreground, background;
  private BHalign halign;
  private BValign valign;
}
