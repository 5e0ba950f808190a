// Part of the UI toolkit stand-in: where a label's (or button's) image and text fall in its box,
// worked out plainly from the font's metrics, the image size, the text-to-icon alignment and gap,
// and the label's alignment (the geometry BLabel.Layout answers).
package javax.baja.ui;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.enums.BAlign;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;

class LabelLayout
{
  LabelLayout(String text, BImage image, BFont font, BAlign textToIcon, double gap,
              BHalign halign, BValign valign, double width, double height)
  {
    this.font = font == null || font.isNull() ? BFont.DEFAULT : font;
    double iw = image == null || image.isNull() ? 0 : image.getWidth();
    double ih = image == null || image.isNull() ? 0 : image.getHeight();
    double tw = text == null || text.isEmpty() ? 0 : this.font.width(text);
    lineHeight = this.font.getHeight();
    double th = tw == 0 ? 0 : lineHeight;
    double g = iw > 0 && tw > 0 ? gap : 0;
    double cw, ch;
    if (textToIcon == BAlign.top || textToIcon == BAlign.bottom)
    {
      cw = Math.max(iw, tw);
      ch = ih + g + th;
      boolean imageFirst = textToIcon == BAlign.bottom;
      imageGeom = new RectGeom((cw - iw) / 2, imageFirst ? 0 : th + g, iw, ih);
      textGeom = new RectGeom((cw - tw) / 2, (imageFirst ? ih + g : 0) + lineHeight, tw, th);
    }
    else if (textToIcon == BAlign.center)
    {
      cw = Math.max(iw, tw);
      ch = Math.max(ih, th);
      imageGeom = new RectGeom((cw - iw) / 2, (ch - ih) / 2, iw, ih);
      textGeom = new RectGeom((cw - tw) / 2, (ch - th) / 2 + lineHeight, tw, th);
    }
    else
    {
      cw = iw + g + tw;
      ch = Math.max(ih, th);
      boolean imageFirst = textToIcon != BAlign.right;
      imageGeom = new RectGeom(imageFirst ? 0 : tw + g, (ch - ih) / 2, iw, ih);
      textGeom = new RectGeom(imageFirst ? iw + g : 0, (ch - th) / 2 + lineHeight, tw, th);
    }
    double ox = halign == BHalign.center ? (width - cw) / 2 : halign == BHalign.right ? width - cw : 0;
    double oy = valign == BValign.center ? (height - ch) / 2 : valign == BValign.bottom ? height - ch : 0;
    offsets = new Point(Math.max(0, ox), Math.max(0, oy));
    preferred = new javax.baja.gx.Size(cw, ch);
  }

  final BFont font;
  final double lineHeight;
  final RectGeom imageGeom, textGeom;
  final Point offsets;
  final javax.baja.gx.Size preferred;
}
