/*
 * Turns generic drawing calls into PDF content-stream operators, appending them to the content
 * stream of the page set by setPage. setPage must be called before any drawing, because every
 * method writes through target. Pen and brush changes are written to the stream at once, while the
 * font is only stored and applied when text is drawn. Y coordinates are flipped from the caller's
 * top-down system to PDF's bottom-up one by transY, using the page height and, after a vertical
 * scale, the stored inverse transform tx. push and pop pair PDF save/restore operators with a
 * stack of tx values, and stream IOExceptions are rethrown as BajaRuntimeException.
 */
package com.tridium.pdf.gx;

import com.tridium.gx.micro.MicroEnv;
import com.tridium.gx.micro.MicroFontPeer;
import com.tridium.pdf.PdfCidFontInfo;

import java.io.IOException;
import java.util.ArrayList;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.gx.IEllipseGeom;
import javax.baja.gx.IGeom;
import javax.baja.gx.ILineGeom;
import javax.baja.gx.IPathGeom;
import javax.baja.gx.IPolygonGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.gx.Size;
import javax.baja.log.Log;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.util.Lexicon;

/**
 * Implementation of the Graphics interface for PDF pages.
 * <p>
 * Graphics that contain text will automatically pull the PDF font specified
 * in the PDF Lexicon.  Images can optionally contain alpha channel data.
 *
 */
public class PdfGraphics implements Graphics
{
  protected PdfGraphics()
  {
    // env is static, so one MicroEnv is created by the first instance and then shared by all later
    // ones.
    if (env == null)
      env = new MicroEnv();

    // The default font comes from the "pdf.font" lexicon entry; cjkFontType reads the same key to
    // decide whether CJK fonts are available.
    String pdfFontName = Lexicon.make("pdf").getText("pdf.font");
    font = BFont.make(pdfFontName);
  }

  /**
   * Resets per-page state: a tx left from the previous page would shift transY, and writing the
   * default pen gives the new stream explicit width, cap, join and dash values.
   */
  public void setPage(PdfPage page)
  {
    target = page;
    tx = null;

    // NOTE: set clip also make sure everything is set for this page   ;)
    setPen(BPen.make("1 capSquare joinMiter"));
    // The clip starts as the whole page, in caller coordinates with the origin at the top left.
    Size pageSize = target.getParent().getPageSize();
    clip = new RectGeom(0, 0, pageSize.width, pageSize.height);
  }

  public void useAntiAliasing(boolean b)
  {
  }

  public BBrush getBrush()
  {
    return brush;
  }

  /**
   * The same RGB values are written as both the fill colour (rg) and the stroke colour (RG), so
   * the brush also colours lines and outlines drawn afterwards.
   */
  public void setBrush(BBrush brush)
  {
    this.brush = brush;

    try
    {
      // Paints that are neither solid nor gradient fall back to white, and a gradient is reduced
      // to the colour of its first stop. For example, red 255, green 128, blue 0 becomes "1.0
      // 0.5019608 0.0 rg".
      BColor color = BColor.white;

      BBrush.Paint paint = brush.getPaint();
      if (paint instanceof BBrush.Solid)
      {
        color = ((BBrush.Solid)paint).getColor();
      }
      else if (paint instanceof BBrush.Gradient)
      {
        BBrush.Gradient grad = (BBrush.Gradient)brush.getPaint();
        BBrush.Stop[] stops = grad.getStops();
        BBrush.Stop firstStop = stops[0];
        color = firstStop.getColor();
      }

      float r = color.getRed()/255f;
      float g = color.getGreen()/255f;
      float b = color.getBlue()/255f;

      PdfStream stream = target.getContentStream();
      stream.println(r + " " + g + " " + b + " rg");
      stream.println(r + " " + g + " " + b + " RG");
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void setBrush(BColor c)
  {
    setBrush(c.toBrush());
  }

  public BPen getPen()
  {
    return pen;
  }

  /**
   * Writes the line width (w), cap (J), join (j) and dash pattern (d). Cap or join codes outside
   * the listed cases write nothing, so the previous PDF setting stays in force.
   */
  public void setPen(BPen pen)
  {
    this.pen = pen;

    try
    {
      PdfStream stream = target.getContentStream();

      stream.println(pen.getWidth() + " w");

      switch(pen.getCap())
      {
        case 101: // PDF butt cap
          stream.println("0 J");
          break;

        case 102: // PDF projecting square cap
          stream.println("2 J");
          break;

        case 103: // PDF round cap
          stream.println("1 J");
          break;
      }

      switch(pen.getJoin())
      {
        case 201: // PDF miter join
          stream.println("0 j");
          break;

        case 202: // PDF round join
          stream.println("1 j");
          break;

        case 203: // PDF bevel join
          stream.println("2 j");
          break;
      }

      // The dash array is written with phase 0. A pen dashed {3, 2} gives "[3.0 2.0 ] 0 d", and an
      // empty array gives "[] 0 d", a solid line.
      double[] dash = pen.getDash();
      stream.print("[");
      for(int i=0; i<dash.length; i++)
      {
        stream.print(dash[i] + " ");
      }
      stream.println("] 0 d");
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public BFont getFont()
  {
    return font;
  }

  public void setFont(BFont font)
  {
    this.font = font;
  }

  public BTransform getTransform()
  {
    return null;
  }

  /**
   * Each component is written as its own cm matrix in the given order, so PDF concatenates them in
   * that same order.
   */
  public void transform(BTransform transform)
  {
    try
    {
      PdfStream stream = target.getContentStream();

      BTransform.Transform[] t = transform.getTransforms();

      for(int i=0; i<t.length; i++)
      {
        // Angles are negated before use because the y axis is flipped between the caller's
        // coordinates and PDF's.
        double rad = 0f,
               sin = 0f,
               cos = 0f,
               tan = 0f;

        switch(t[i].getTransformCase())
        {
          case 1: // translate
            BTransform.Translate trans = (BTransform.Translate)t[i];
            // The y offset is negated because PDF y grows upward. The clip is moved the opposite
            // way so getClipBounds stays expressed in the new local coordinates.
            stream.println("1 0 0 1 " + trans.getX() + " " + (-trans.getY()) + " cm");
            clip.set(clip.x() - trans.getX(), clip.y() - trans.getY(),
                     clip.width(), clip.height());
            break;

          case 2: // scale
            BTransform.Scale scale = (BTransform.Scale)t[i];
            stream.println(scale.getX() + " 0 0 " + scale.getY() + " 0 0 cm");
            // The clip size is divided by the scale, so scaling by 2 halves the clip's width and
            // height in local units.
            clip.set(clip.x(), clip.y(),
                     clip.width()/scale.getX(), clip.height()/scale.getY());
            // After a vertical scale, plain page-height flipping in transY no longer matches the
            // stream, so the inverse of the whole transform is kept for transY to use.
            if (scale.getY() != 1)
              tx = transform.getInverse();
            break;

          case 3: // rotate
            BTransform.Rotate rotate = (BTransform.Rotate)t[i];
            // For 90 degrees, rad is -pi/2, sin is -1 and cos is about 6e-17, which round snaps to
            // 0, giving "0.0 -1.0 1.0 0.0 0 0 cm".
            rad = (-rotate.getAngle()/180)*Math.PI;
            sin = round(Math.sin(rad));
            cos = round(Math.cos(rad));
            stream.println(cos + " " + sin + " " + (-sin) + " " + cos + " 0 0 cm");
            break;

          case 4: // skew x
            BTransform.SkewX skewX = (BTransform.SkewX)t[i];
            rad = (-skewX.getAngle()/180)*Math.PI;
            tan = round(Math.tan(rad));
            stream.println("1 0 " + tan + " 1 0 0 cm");
            break;

          case 5: // skew y
            BTransform.SkewY skewY = (BTransform.SkewY)t[i];
            rad = (-skewY.getAngle()/180)*Math.PI;
            tan = round(Math.tan(rad));
            stream.println("1 " + tan + " 0 1 0 0 cm");
            break;

          default:
            // Unrecognised transform kinds are not IOExceptions, so this exception passes out of
            // the method unwrapped.
            throw new IllegalStateException();
        }
      }
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Unlike the translate case in transform, this only writes the matrix and leaves the clip field
   * unchanged.
   */
  public void translate(double x, double y)
  {
    try
    {
      PdfStream stream = target.getContentStream();
      stream.println("1 0 0 1 " + x + " " + (-y) + " cm");
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public IGeom getClip()
  {
    return getClipBounds();
  }

  public IRectGeom getClipBounds()
  {
    return clip;
  }

  /**
   * Only the bounding box of the geometry is used as the clip.
   */
  public void clip(IGeom geom)
  {
    IRectGeom r = geom.bounds();
    clip(r.x(), r.y(), r.width(), r.height());
  }

  /**
   * "re" takes the lower-left corner, hence transY(y)-height. "W n" intersects the clipping path
   * with that rectangle and ends the path without painting it. On a 792-high page, y=10 and
   * height=100 give a corner y of 682. The clip field is not updated.
   */
  public void clip(double x, double y, double width, double height)
  {
    try
    {
      PdfStream stream = target.getContentStream();
      stream.println(transX(x) + " " + (transY(y)-height) + " " + width + " " + height + " re");
      stream.println("W n");
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void stroke(IGeom geom)
  {
    // Geometry kinds without a case produce no output.
    switch (geom.getGeomCase())
    {
      case 1: // line
        ILineGeom l = (ILineGeom)geom;
        strokeLine(l.x1(), l.y1(), l.x2(), l.y2());
        break;

      case 2: // rect
        IRectGeom r = (IRectGeom)geom;
        strokeRect(r.x(), r.y(), r.width(), r.height());
        break;

      case 3: // ellipse
        strokeEllipse((IEllipseGeom)geom);
        break;

      case 4: // polygon
        strokePolygon((IPolygonGeom)geom);
        break;

      case 5: // path
        strokePath((IPathGeom)geom);
        break;
    }
  }

  public void fill(IGeom geom)
  {
    // There is no line case, so filling a line draws nothing.
    switch (geom.getGeomCase())
    {
      case 2: // rect
        IRectGeom r = (IRectGeom)geom;
        fillRect(r.x(), r.y(), r.width(), r.height());
        break;

      case 3: // ellipse
        fillEllipse((IEllipseGeom)geom);
        break;

      case 4: // polygon
        fillPolygon((IPolygonGeom)geom);
        break;

      case 5: // path
        fillPath((IPathGeom)geom);
        break;
    }
  }

  public void strokeLine(double x1, double y1, double x2, double y2)
  {
    // skip lines with undefined coordinates
    if (Double.isNaN(x1) || Double.isNaN(y1) ||
        Double.isNaN(x2) || Double.isNaN(y2)) return;

    try
    {
      PdfStream stream = target.getContentStream();

      stream.println(transX(x1) + " " + transY(y1) + " m");
      stream.println(transX(x2) + " " + transY(y2) + " l");
      stream.println("S");
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * "B" both fills and strokes the rectangle, so a filled rect also gets an outline drawn with the
   * current pen.
   */
  public void fillRect(double x, double y, double w, double h)
  {
    try
    {
      PdfStream stream = target.getContentStream();

      stream.println(transX(x) + " " + (transY(y)-h) + " " + w + " " + h + " re");
      stream.println("B");
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void strokeRect(double x, double y, double w, double h)
  {
    try
    {
      PdfStream stream = target.getContentStream();

      stream.println(transX(x) + " " + (transY(y)-h) + " " + w + " " + h + " re");
      stream.println("S");
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void drawString(String str, double x, double y)
  {
    try
    {
      // A CJK font and its encoding are used only when cjkFontType finds both a CJK lexicon font
      // and a character that needs it. Otherwise the PostScript name of the current font's peer is
      // used with the lexicon's "pdf.encoding".
      String fontName = "";
      String encoding = Lexicon.make("pdf").getText("pdf.encoding");

      PdfCidFontInfo.CJK cjkFont = cjkFontType(str);
      if (cjkFont != PdfCidFontInfo.CJK.UNKNOWN)
      {
        fontName = PdfCidFontInfo.getFontNameForType(cjkFont);
        encoding = PdfCidFontInfo.getFontEncodingForType(cjkFont);

        // Registers the font name with the page, using an id supplied by the parent document, so
        // the name can be used with Tf below.
        target.addFont(fontName, target.getParent().getReferenceFontId(fontName, cjkFont));

        log.trace("Added CJK font " + fontName + " with encoding " + encoding + " with ID = " + target.getParent().getReferenceFontId(fontName, cjkFont));
      }
      else
      {
        MicroFontPeer peer = (MicroFontPeer)env.makeFontPeer(font);
        fontName = peer.getPostScriptName();

        target.addFont(fontName, target.getParent().getFontId(peer));

        log.trace("Added micro font " + fontName + " with encoding " + encoding + " with ID = " + target.getParent().getFontId(peer));
      }

      byte[] bytes = str.getBytes(encoding);
      // Escaping can at most double the byte count, so four times the length never needs to grow
      // the buffer.
      PdfByteBuffer escapedBuffer = new PdfByteBuffer(4*bytes.length);

      for(int k=0; k<bytes.length; k++)
      {
        byte c = bytes[k];
        // Backslash and both parentheses are special inside PDF literal strings, so each is
        // preceded by a backslash; all other bytes are copied unchanged.
        switch(c)
        {
          case '\\':
          case '(':
          case ')':
            escapedBuffer.append_i('\\').append_i(c);
            break;

          default:
            escapedBuffer.append_i(c);
            break;
        }
      }
      byte[] escapedBytes = escapedBuffer.toByteArray();

      PdfStream stream = target.getContentStream();

      // The text is placed at the baseline point (transX(x), transY(y)) using the current font's
      // size.
      stream.print("BT /" + fontName + " " + font.getSize() + " Tf " +
                   transX(x)  + " " + transY(y) + " Td (");
      stream.print(escapedBytes);
      stream.println(") Tj ET");

      // The underline goes 2 units below the baseline in caller coordinates, and is as wide as the
      // string measured in the current font.
      if (font.isUnderline())
        drawUnderline(str, x, y);
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void drawString(char[] data, int offset, int length, double x, double y)
  {
    drawString(new String(data, offset, length), x, y);
  }

  public double getWidth(BImage image)
  {
    System.out.println("getWidth(image)");
    return 0;
  }

  public double getHeight(BImage image)
  {
    System.out.println("getHeight(image)");
    return 0;
  }

  public void drawImage(BImage img, double x, double y)
  {
    if (img == null) return;

    int w = (int)img.getWidth();
    int h = (int)img.getHeight();
    int[] pixels = img.getPixels();

    drawImage(pixels, w, h, x, y);
  }

  public void drawImage(int[] pixels, int w, int h, double x, double y)
  {
    // A null or empty pixel array draws nothing and registers no image.
    if ((pixels == null) || (pixels.length == 0)) return;

    try
    {
      // Each call creates its own image XObject named Im1, Im2 and so on from this instance's
      // counter. The name is registered with the page before the pixels are written.
      PdfStream stream = target.getContentStream();
      PdfImageStream imgStream = target.getParent().createImageStream();
      String name = "Im" + imageNum++;

      // register the image stream
      target.addXObject(name, imgStream);

      // write out the pixels
      imgStream.writePixels(pixels, w, h);

      // place the image on the content stream
      stream.println("q");

      // translate and scale
      stream.println("1 0 0 1 " + transX(x) + " " + (transY(y)-h) + " cm");
      // The first matrix moves to the image's lower-left corner and this one scales the unit
      // square to w by h. For a 20 by 10 image at (5, 5) on a 792-high page, that gives "1 0 0 1
      // 5.0 777.0 cm" then "20 0 0 10 0 0 cm". The surrounding q/Q keeps both matrices from
      // affecting later drawing.
      stream.println(w + " 0 0 " + h + " 0 0 cm");

      stream.println("/" + name + " Do");
      stream.println("Q");
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Save/Restore State
  ////////////////////////////////////////////////////////////////

  public void push()
  {
    try
    {
      target.getContentStream().println("q");
      // The saved transforms count the saved states so pop never writes an unmatched Q.
      txStack.add(tx);
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void pop()
  {
    try
    {
      // A pop with no matching push is ignored, leaving both the stream and tx unchanged.
      if (txStack.isEmpty())
        return;

      target.getContentStream().println("Q");
      // Restores the tx that was current at the matching push, so transY agrees with the matrix
      // that Q restores.
      tx = txStack.remove(txStack.size()-1);
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Dispose
  ////////////////////////////////////////////////////////////////

  public void dispose() {}

  ////////////////////////////////////////////////////////////////
  // Graphics impl
  ////////////////////////////////////////////////////////////////

  public Object support()
  {
    return null;
  }

  ////////////////////////////////////////////////////////////////
  // Internal methods
  ////////////////////////////////////////////////////////////////

  private PdfCidFontInfo.CJK cjkFontType(String s)
  {
    // The lexicon text is read once per instance and then cached.
    if (pdfFontDescription == null)
      pdfFontDescription = Lexicon.make("pdf").getText("pdf.font");

    PdfCidFontInfo.CJK type = PdfCidFontInfo.cjkFontType(pdfFontDescription);

    // only return a CJK font type if PDF supports it and the string requires it
    if (type != PdfCidFontInfo.CJK.UNKNOWN)
    {
      char[] text = s.toCharArray();
      for(int i=0; i<text.length; i++)
        if (text[i] > 0x100)
          return type;
    }

    return PdfCidFontInfo.CJK.UNKNOWN;
  }

  protected void strokeEllipse(IEllipseGeom e)
  {
    try
    {
      // "h S" closes the two curves into one path and strokes it, while fillEllipse's "h f" fills
      // without an outline.
      doEllipse(e);
      PdfStream stream = target.getContentStream();
      stream.println("h S");
    }
    catch(IOException ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }

  protected void fillEllipse(IEllipseGeom e)
  {
    try
    {
      doEllipse(e);
      PdfStream stream = target.getContentStream();
      stream.println("h f");
    }
    catch(IOException ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }

  /**
   * The ellipse is approximated by two Bezier curves from the left middle to the right middle and
   * back.
   */
  protected void doEllipse(IEllipseGeom e)
  {
    try
    {
      double x1 = transX(e.x());
      double x2 = transX(e.x() + e.width());
      // The start point is the vertical middle of the bounds; the control points sit a quarter
      // width in from each side, beyond the top and bottom edges so the curves reach them.
      double y  = transY(e.y() + e.height()/2);
      double cx1 = x1 + e.width()/4;
      double cx2 = x2 - e.width()/4;
      // Control points a sixth of the height outside the bounds make each curve peak exactly on
      // the edge. Its midpoint y is (2*(y+h/2) + 6*(y-h/6))/8, which equals y, the top. By the
      // same sum, the midpoint x lands on the centre.
      double ay = transY(e.y() - e.height()/6);
      double by = transY(e.y() + e.height()*7/6);

      PdfStream stream = target.getContentStream();

      stream.println(x1 + " " + y + " m");
      stream.println(cx1 + " " + ay + " " + cx2 + " " + ay + " " + x2 + " " + y + " c");
      stream.println(cx2 + " " + by + " " + cx1 + " " + by + " " + x1 + " " + y + " c");
    }
    catch(IOException ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }

  protected void strokePolygon(IPolygonGeom p)
  {
    try
    {
      doPolygon(p);
      PdfStream stream = target.getContentStream();
      stream.println("h S");
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  protected void fillPolygon(IPolygonGeom p)
  {
    try
    {
      doPolygon(p);
      PdfStream stream = target.getContentStream();
      stream.println("h f");
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  protected void doPolygon(IPolygonGeom p)
  {
    try
    {
      PdfStream stream = target.getContentStream();

      // The first vertex starts the subpath and each later one adds a straight segment. A polygon
      // with no points writes nothing here, so the callers write only their closing operators.
      for(int i=0; i<p.size(); i++)
      {
        double x = transX(p.x(i));
        double y = transY(p.y(i));

        if (i==0)
          stream.println(x + " " + y + " m");
        else
          stream.println(x + " " + y + " l");
      }
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  protected void strokePath(IPathGeom p)
  {
    try
    {
      PdfStream stream = target.getContentStream();
      // Path segments are written by PathSupport, which receives this instance; this method only
      // adds the painting operator. Unlike fillPath, the path is stroked without being closed.
      PathSupport.doPath(this, p);
      stream.println("S");
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  protected void fillPath(IPathGeom p)
  {
    try
    {
      PdfStream stream = target.getContentStream();
      PathSupport.doPath(this, p);
      stream.println("h f");
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * X is not flipped, since both systems have x growing to the right; only values near zero are
   * snapped.
   */
  public double transX(double x)
  {
    return round(x);
  }

  /**
   * Without tx, y maps to pageHeight - y, so y=100 on a 792-high page becomes 692.
   */
  public double transY(double y)
  {
    // flip y to top-down coordinate system
    if (tx == null)
      return round(target.getParent().getPageSize().height-y);

    else
    {
      // With tx, the page's top edge (0, height) is mapped through the inverse transform, and its
      // y becomes the origin the value is subtracted from.
      double ty = target.getParent().getPageSize().height;
      Point p = tx.transform(new Point(0, ty), null);
      return round(p.y-y);
    }
  }

  protected void drawUnderline(String str, double x, double y)
  {
    double tw = font.width(str);
    strokeLine(x, y+2, x+tw, y+2);
  }

  /**
   * Values within 1e-05 of zero become 0, so results such as cos(-pi/2) are not printed by Java in
   * exponent form.
   */
  protected double round(double d)
  {
    // snap values close to zero to zero
    return Math.abs(d) < 1e-05 ? 0 : d;
  }


  ////////////////////////////////////////////////////////////////
  // BitStream
  ////////////////////////////////////////////////////////////////

  class BitStream
  {
    public void write(int bit)
    {
      // c is the next bit position within the last byte, counting down from 7. When it is -1,
      // after eight writes or a call to next, a zeroed byte is appended first.
      if (c == -1)
      {
        // grow the byte array
        byte[] temp = new byte[bits.length+1];
        System.arraycopy(bits, 0, temp, 0, bits.length);
        bits = temp;
        c = 7;
      }

      // Bits are packed most significant first, so writing 1, 0, 1 leaves the last byte at 0xA0.
      bits[bits.length-1] |= ((byte)(bit & 0xFF) << c--);
    }

    public void next()
    {
      c = -1;
    }

    byte[] bits = new byte[1];
    int c = 7;
  }
  
  ////////////////////////////////////////////////////////////////
  // PdfByteBuffer
  ////////////////////////////////////////////////////////////////

  class PdfByteBuffer
  {
  	public PdfByteBuffer()
  	{
  		this(128);
  	}

  	public PdfByteBuffer(int size)
  	{
  		// A size below 1 falls back to 128, so the doubling growth in append_i always has a
  		// non-zero length to double.
  		if (size < 1)
  			size = 128;
  		buf = new byte[size];
  	}

  	public PdfByteBuffer append_i(int b)
  	{
  		int newcount = count + 1;
  		if (newcount > buf.length)
  		{
  			// The new capacity is twice the old one or exactly newcount, whichever is larger;
  			// count bytes are copied over.
  			byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
  			System.arraycopy(buf, 0, newbuf, 0, count);
  			buf = newbuf;
  		}
  		// Only the low 8 bits of b are stored.
  		buf[count] = (byte)b;
  		count = newcount;

  		return this;
  	}

  	/**
  	 * Returns a new array holding exactly the count bytes appended so far.
  	 */
  	public byte toByteArray()[]
  	{
  		byte newbuf[] = new byte[count];
  		System.arraycopy(buf, 0, newbuf, 0, count);
  		return newbuf;
  	}

    protected int count;
    protected byte buf[];
  }  

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  public final static Log log = Log.getLog("pdf");
  /**
   * Shared by all instances and used to create the font peers that supply PostScript names.
   */
  static MicroEnv env;
  private BFont font;
  private String pdfFontDescription = null;
  private BBrush brush = BBrush.DEFAULT;
  private BPen pen = BPen.DEFAULT;
  /**
   * Null means y is flipped by page height alone. Otherwise it holds the inverse of the last
   * transform that applied a vertical scale.
   */
  public BTransform tx = null;
  protected PdfPage target;
  private int imageNum = 1;
  /**
   * Reset to the full page by setPage and shifted or resized by transform, but not by the clip
   * methods.
   */
  private RectGeom clip = null;
  /**
   * Holds one tx entry per unmatched push; its size keeps pop from writing more Q operators than
   * there were q operators.
   */
  private ArrayList<BTransform> txStack = new ArrayList<BTransform>();
}
