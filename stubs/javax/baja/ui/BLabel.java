// Stand-in for the UI toolkit's label (javax.baja.ui.BLabel): text and image with their alignment,
// font and brushes; nothing is painted, the layout (getLabelLayout) is worked out plainly.
package javax.baja.ui;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BAlign;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;

public class BLabel extends BWidget
{
  public static final Property text = newProperty(0, "", null);
  public static final Property image = newProperty(0, BImage.NULL, null);
  public static final Property font = newProperty(0, BFont.NULL, null);
  public static final Property foreground = newProperty(0, BBrush.NULL, null);
  public static final Property background = newProperty(0, BBrush.NULL, null);
  public static final Property halign = newProperty(0, BHalign.center, null);
  public static final Property valign = newProperty(0, BValign.center, null);
  public static final Property textToIconAlign = newProperty(0, BAlign.left, null);
  public static final Property textIconGap = newProperty(0, 4d, null);
  public static final Property blink = newProperty(0, false, null);
  public static final Property wordWrapEnabled = newProperty(0, false, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLabel.class);

  public BLabel() {}
  public BLabel(String text) { setText(text); }
  public BLabel(String text, BFont font) { setText(text); setFont(font); }
  public BLabel(BImage image) { setImage(image); }
  public BLabel(BImage image, String text) { setImage(image); setText(text); }
  public BLabel(String text, BHalign halign) { setText(text); setHalign(halign); }
  public BLabel(String text, BFont font, BHalign halign) { setText(text); setFont(font); setHalign(halign); }
  public BLabel(BImage image, String text, BFont font) { setImage(image); setText(text); setFont(font); }

  public String getText() { return getString(text); }
  public void setText(String v) { setString(text, v == null ? "" : v, null); }
  public BImage getImage() { return (BImage)get(image); }
  public void setImage(BImage v) { set(image, v == null ? BImage.NULL : v, null); }
  public BFont getFont() { return (BFont)get(font); }
  public void setFont(BFont v) { set(font, v == null ? BFont.NULL : v, null); }
  public BBrush getForeground() { return (BBrush)get(foreground); }
  public void setForeground(BBrush b) { set(foreground, b == null ? BBrush.NULL : b, null); }
  public void setBackground(BBrush b) { set(background, b == null ? BBrush.NULL : b, null); }
  public BBrush getBackground() { return (BBrush)get(background); }
  public BHalign getHalign() { return (BHalign)get(halign); }
  public void setHalign(BHalign h) { set(halign, h == null ? BHalign.center : h, null); }
  public BValign getValign() { return (BValign)get(valign); }
  public void setValign(BValign v) { set(valign, v == null ? BValign.center : v, null); }
  public BAlign getTextToIconAlign() { return (BAlign)get(textToIconAlign); }
  public void setTextToIconAlign(BAlign v) { set(textToIconAlign, v, null); }
  public double getTextIconGap() { return getDouble(textIconGap); }
  public void setTextIconGap(double v) { setDouble(textIconGap, v, null); }
  public boolean getBlink() { return getBoolean(blink); }
  public void setBlink(boolean v) { setBoolean(blink, v, null); }
  public boolean getWordWrapEnabled() { return getBoolean(wordWrapEnabled); }
  public void setWordWrapEnabled(boolean v) { setBoolean(wordWrapEnabled, v, null); }
  /** Wraps the text at words to lines of at most the width (in pixels). */
  public void setWordWrapEnabled(boolean v, double width) { setWordWrapEnabled(v); wrapWidth = width; }
  public double getWordWrapWidth() { return wrapWidth; }
  private double wrapWidth;
  public void setTextAlign(BHalign h) {}
  public void setPadding(javax.baja.gx.BInsets padding) { this.padding = padding; }
  public javax.baja.gx.BInsets getPadding() { return padding; }
  private javax.baja.gx.BInsets padding = javax.baja.gx.BInsets.NULL;
  public void setImage(BImage image, boolean b) { setImage(image); }

  /** Where the image and text fall in the label's box. */
  public Layout getLabelLayout()
  {
    return new Layout(new LabelLayout(getText(), getImage(), getFont(), getTextToIconAlign(), getTextIconGap(),
      getHalign(), getValign(), getWidth(), getHeight()));
  }

  @Override public void computePreferredSize()
  {
    javax.baja.gx.Size s = getLabelLayout().layout.preferred;
    setPreferredSize(s.width, s.height);
  }

  /** Draws the text at its place in the label's box (the image is not drawn). */
  @Override public void paint(javax.baja.gx.Graphics g)
  {
    // Only the text is drawn here, and nothing at all when it is empty, whereas the real label
    // also paints its image beside the text.
    if (getText().isEmpty()) return;
    Layout l = getLabelLayout();
    g.setFont(l.getLayoutFont());
    if (!getForeground().isNull()) g.setBrush(getForeground());
    g.drawString(getText(), l.getTextGeom().x + l.getAlignmentOffsets().x(), l.getTextGeom().y + l.getAlignmentOffsets().y());
  }

  /** The layout of a label: image and text areas (the text's y is its baseline), the offsets that
   *  align them in the box, the line height and the font laid out with. */
  public static class Layout
  {
    Layout(LabelLayout layout) { this.layout = layout; }
    public RectGeom getImageGeom() { return layout.imageGeom; }
    public RectGeom getTextGeom() { return layout.textGeom; }
    public Point getAlignmentOffsets() { return layout.offsets; }
    public double getLineHeight() { return layout.lineHeight; }
    public BFont getLayoutFont() { return layout.font; }
    final LabelLayout layout;
  }

  @Override public String describe() { return "Label \"" + getText() + "\""; }
}
