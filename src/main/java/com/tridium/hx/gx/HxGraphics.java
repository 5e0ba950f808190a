/*
 * Turns drawing calls into JavaScript text written to the op's HTML writer, which paints the 2D
 * context g of the element with the given id inside a self-invoking function. The constructor
 * opens that function and emits the default brush, font, pen and clip. dispose closes it, so
 * dispose must be the last call. Shapes are written either as direct canvas or hx helper calls, or
 * through two HtmlCanvasPainter instances: one strokes and one fills. tx, ty and clip mirror the
 * translation and clip on the Java side so that gradient points and clip bounds can be computed,
 * and push and pop save and restore them.
 */
package com.tridium.hx.gx;

import com.tridium.gx.geom.PathGeomPainter;
import com.tridium.gx.geom.PolygonGeomPainter;
import com.tridium.hx.px.BHxPxGraphics;
import com.tridium.web.WebUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.BRectGeom;
import javax.baja.gx.BTransform;
import javax.baja.gx.IEllipseGeom;
import javax.baja.gx.IGeom;
import javax.baja.gx.ILineGeom;
import javax.baja.gx.IPathGeom;
import javax.baja.gx.IPolygonGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BajaRuntimeException;

public class HxGraphics implements IHxGraphics
{

  ////////////////////////////////////////////////////////////////
  // Factory
  ////////////////////////////////////////////////////////////////

  public static HxGraphics make(HxOp op, String id, int width, int height)
    throws Exception
  {
    return new HxGraphics(op, id, width, height);
  }

  /**
   * Leaves every field unset, so a subclass must assign op, out, id, size, painter and filler
   * itself and emit its own preamble, as HxSvgGraphics does.
   */
  protected HxGraphics()
  {
  }

  private HxGraphics(HxOp op, String id, int width, int height)
    throws Exception
  {
    this.op = op;
    this.out = op.getHtmlWriter();
    this.id = id;
    this.width = width;
    this.height = height;
    // Both painters write to the same context variable g; the boolean selects filling for filler
    // and stroking for painter.
    this.painter = new HtmlCanvasPainter(out, "g", false);
    this.filler = new HtmlCanvasPainter(out, "g", true);

    // Opens the function that dispose closes; the script-side images array holds the Image objects
    // created for tiled image brushes.
    out.w("(function(){\n");
    out.w("var g = document.getElementById('").w(id).w("').getContext('2d');\n");
    out.w("var images = [];\n");
    out.w("g.textAlign='left';");
    out.w("g.textBaseline='top';");
    // This push is matched by the painter.pop in dispose.
    painter.push();
    // Goes straight to the painter rather than this.translate, so tx, ty and the clip stay
    // unshifted by this half-pixel offset.
    painter.translate(0.5, 0.5); // by default Canvas context uses 0.0 origin for line drawing
    setBrush(BBrush.DEFAULT);
    setFont(BFont.DEFAULT);
    setPen(BPen.DEFAULT);
    clip(0, 0, width, height);
  }

  /*************************************************************************
   * overridden methods from IHxGraphics
   *************************************************************************/
  /**
   * Use anti-aliasing if true, disable if false.
   * This is a no-op here.
   */
  public void useAntiAliasing(boolean b)
  {
  }

  public BBrush getBrush() {
    return brush;
  }

  @Override
  public void setBrush(BBrush b)
  {
    brush = b;

    BBrush.Paint paint = b.getPaint();
    if (paint instanceof BBrush.LinearGradient)
    {
      BBrush.LinearGradient gradient = (BBrush.LinearGradient) paint;
      BBrush.Stop[] stops = gradient.getStops();

      // Subtracts 90 from the angle and converts degrees to radians; an angle of 90 gives 0 rad,
      // so sin is 0 and cos is 1, and the gradient runs vertically through the centre.
      double angle = (gradient.getAngle() - 90) / 180.0 * Math.PI;
      // Java's % keeps the sign, so a negative angle stays in (-2π, 0].
      angle = angle % (Math.PI * 2);

      // adjust x1, y1, x2, y2 for force whole gradient to fill the bounds
      double penOffset = BHxPxGraphics.getPenOffset(op.get());
      // l is the diagonal. The two points sit l/2 either side of the centre, so the gradient spans
      // the whole box at any angle. For example, 30x40 gives l=50, and at 0 rad p1.y=(40+50)/2=45
      // and p2.y=-5. Subtracting tx and ty undoes the current translation.
      double l = Math.sqrt(Math.pow(height, 2) + Math.pow(width, 2));
      Point p1 = new Point(-tx + ((width + (Math.sin(angle) * (l))) / 2) + penOffset,
                           -ty + ((height + (Math.cos(angle) * (l))) / 2) + penOffset);
      Point p2 = new Point(-tx + ((width + (Math.sin(angle) * (-l))) / 2) + penOffset,
                           -ty + ((height + (Math.cos(angle) * (-l))) / 2) + penOffset);

     out.w("hx.setLinearGradient(g,"+(int)p1.x+","+(int)p1.y+","+(int)p2.x+","+(int)p2.y+","+
           toStopArrayString(stops)+");");
    }
    else if (paint instanceof BBrush.RadialGradient)
    {
      BBrush.RadialGradient gradient = (BBrush.RadialGradient) paint;
      BBrush.Stop[] stops = gradient.getStops();
      double penOffset = BHxPxGraphics.getPenOffset(op.get());
      double r = 0.0; // notice we are building a gradient that starts at focal
                      // point so start radius is 0.0

      // these are switched because we need to align pen offset to focal point,
      // so focal = start point
      Point p1 = new Point(penOffset - tx + (width * gradient.getFocal().x() / 100),
                           penOffset - ty + (height * gradient.getFocal().y() / 100));
      Point p2 = new Point(penOffset - tx + (width * gradient.getCenter().x() / 100),
                           penOffset - ty + (height * gradient.getCenter().y() / 100));

      //compute actual radius
      int longest = Math.max(width, height);
      if(longest == -1)
      {
        r = 0;
      }
      else
      {
        r = (longest * gradient.getRadius() / 100);
      }

      out.w("hx.setRadialGradient(g,"+(int)p1.x+","+(int)p1.y+",0,"+(int)p2.x+","+(int)p2.y+","+
            (int)r+","+toStopArrayString(stops)+");");
    }
    else if (paint instanceof BBrush.Image && ((BBrush.Image)paint).getImage().getOrdList().size() > 0)
    {
       BBrush.Image imageBrush = (BBrush.Image) paint;
       if (imageBrush.getTile() == 1) // tiled
       {
         String uri = HxUtil.escapeJsStringLiteral(WebUtil.toUri(op, op.getRequest(), imageBrush.getImage().getOrdList().get(0)));
         // The key index equals the list size before the add below, so images[i] in the script
         // always pairs with images.get(i) used in dispose.
         String imageKey = "images[" + images.size() + "]";
         out.w(imageKey).w(" = new Image();\n"); // defer directly instantiate because of .onload function
         // This onload body is left open. Everything emitted afterwards runs only once the image
         // loads, until dispose writes the closing brace.
         out.w(imageKey).w(".onload = function(){\n");
         out.w(imageKey).w(".onload=null;\n");

         out.w("var pattern = g.createPattern(").w(imageKey).w(", 'repeat');\n");
         out.w("hx.setColorObject(g, pattern);\n");
         images.add(uri);
       }
       else
       {
        // A non-tiled image brush becomes fully transparent, so shapes drawn with it show nothing.
        out.w("hx.setColor(g, 0, 0, 0, 0);\n");
       }
    }
    else
    {
      // Any paint type other than Solid is drawn black. Alpha is scaled from 0–255 to 0–1, so 255
      // gives 1.0.
      BColor c;
      if (paint instanceof BBrush.Solid)
        c = ((BBrush.Solid) paint).getColor();
      else
        c = BColor.black;
      out.w("hx.setColor(g," + c.getRed() + ","
         + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha()/255.0 + ");\n");
    }
  }

  /**
   * Produces a script array of [offset,'color'] pairs; no stops gives "[]".
   */
  private static String toStopArrayString(BBrush.Stop[] stops)
  {
    StringBuilder s = new StringBuilder("[");
    for (int i=0; i<stops.length; ++i)
    {
      if (i > 0) s.append(",");
      s.append("[").append(stops[i].getOffset()).append(",'").append(stops[i].getColor().toHtmlStringWithAlpha()).append("']");
    }
    s.append("]");
    return s.toString();
  }

  @Override
  public void setBrush(BColor c)
  {
    setBrush(c.toBrush());
  }

  public BPen getPen() {
    return pen;
  }

  @Override
  public void setPen(BPen p)
  {
    pen = p;
    out.w("g.lineWidth = " + getPen().getWidth() + ";\n");
    if (p.getDash().length>0)
    {
      out.w("g.setLineDash([");
      // Each dash entry is multiplied by the pen width and truncated, so dash {2,1} at width 3
      // emits [6,3]. An empty dash emits no setLineDash call.
      out.w(String.join(",", Arrays.stream(p.getDash()).mapToObj(s -> Integer.toString((int)(s*getPen().getWidth()))).toArray(String[]::new)));
      out.w("]);\n");
    }
    // Only cap codes 102 and 103 and join codes 202 and 203 emit a setting; any other code leaves
    // the context's current value.
    switch (pen.getCap())
    {
      case 102: out.w("g.lineCap='square';\n"); break;
      case 103: out.w("g.lineCap='round';\n"); break;
      default: // skip
    }
    switch (pen.getJoin())
    {
      case 202: out.w("g.lineJoin='round';\n"); break;
      case 203: out.w("g.lineJoin='bevel';\n"); break;
      default: // skip
    }
  }

  public BFont getFont() {
    return font;
  }

  public void setFont(BFont font)
  {
    this.font = font;
    // The font is assigned only when the context exposes a truthy font property.
    out.w("if(g.font){\n");
    out.w("g.font = '").w(HxUtil.makeFont(font)).w("';\n");
    out.w("}\n");
  }

  /**
   * Translations go through this.translate so tx, ty and the clip follow. Scale and rotate reach
   * only the painter, so the Java-side offsets and clip do not reflect them. A scale with a NaN
   * factor is skipped.
   */
  public void transform(BTransform btransform) {
    if (btransform == null) return;
    for (BTransform.Transform x: btransform.getTransforms()) {
      switch (x.getTransformCase()) {
        case 1: // translate
          BTransform.Translate translate = (BTransform.Translate) x;
          this.translate(translate.getX(), translate.getY());
          break;
        case 2: // scale
          BTransform.Scale scale = (BTransform.Scale) x;
          if (!(Double.isNaN(scale.getY()) || Double.isNaN(scale.getX())))
            painter.scale(scale.getX(), scale.getY());
          break;
        case 3: // rotate
          BTransform.Rotate rotate = (BTransform.Rotate) x;
          painter.rotate(rotate.getAngle());
          break;
        default:
      }
    }
  }

  public void translate(double x, double y) {
    tx += x;
    ty += y;
    painter.translate(x, y);

    // adjust clip as well
    if (clip != null) {
      IRectGeom bounds = clip.bounds();
      clip = BRectGeom.make(bounds.x()-x, bounds.y()-y, bounds.width(), bounds.height());
    }
  }

  /*************************************************************************
   * overridden methods from IGraphics
   *************************************************************************/

  public IGeom getClip() {
    return clip;
  }

  public IRectGeom getClipBounds() {
    return getClip().bounds();
  }
  
  public void clip(IGeom geom) {
    // The new clip is the intersection with the old one. Only its bounds, truncated to ints, are
    // sent to hx.clipRect, so non-rectangular clips act as their bounding box.
    if (clip != null)
      clip = geom.intersection(clip);
    else
      clip = geom;

    IRectGeom r = clip.bounds();
    out.w("hx.clipRect(g,").w((int)r.x()).w(",").w((int)r.y())
       .w(",").w((int)r.width()).w(",").w((int)r.height()).w(");\n");
  }
  
  public void clip(double x, double y, double w, double h) {
    clip(new RectGeom(x, y, w, h));
  }

  public void stroke(IGeom geom) {
    // Geometry cases other than 1–5 emit nothing.
    switch (geom.getGeomCase()) {
      case 1: // line
        ILineGeom l = (ILineGeom) geom;
        strokeLine(l.x1(), l.y1(), l.x2(), l.y2()); break;
      case 2: // rect
        IRectGeom r = (IRectGeom) geom;
        strokeRect(r.x(), r.y(), r.width(), r.height()); break;
      case 3: // ellipse
        drawEllipse((IEllipseGeom)geom, false); break;
      case 4: // polygon
        drawPolygon((IPolygonGeom)geom, false); break;
      case 5: // path
        drawPath((IPathGeom)geom, false); break;
    }
  }

  public void fill(IGeom geom) {
    // There is no line case here, so filling a line geometry emits nothing.
    switch (geom.getGeomCase()) {
      case 2: // rect
        IRectGeom r = (IRectGeom) geom;
        fillRect(r.x(), r.y(), r.width(), r.height()); break;
      case 3: // ellipse
        drawEllipse((IEllipseGeom)geom, true); break;
      case 4: // polygon
        drawPolygon((IPolygonGeom)geom, true); break;
      case 5: // path
        drawPath((IPathGeom)geom, true); break;
    }
  }

  public void strokeLine(double x1, double y1, double x2, double y2)
  {
    // Coordinates are rounded to the nearest integer; Math.round(2.5) is 3 and Math.round(-2.5) is
    // -2.
    out.w("hx.strokeLine(g,"
      + Math.round(x1) + "," + Math.round(y1) + ","
      + Math.round(x2) + "," + Math.round(y2)
      + ");\n");
  }

  public void strokeRect(double x, double y, double width, double height)
  {
    out.w("g.strokeRect("
      + Math.round(x) + "," + Math.round(y) + ","
      + Math.round(width) + "," + Math.round(height)
      + ");\n");
  }

  /**
   * Fill a rectangle with the current brush.
   */
  public void fillRect(double x, double y, double width, double height)
  {
    out.w("g.fillRect("
      + Math.round(x) + "," + Math.round(y) + ","
      + Math.round(width) + "," + Math.round(height)
      + ");\n");
  }
  
  /**
   * Draw a multi-line string at the specified point,
   * using the current brush color.
   */
  public void drawString(String str, double x, double y) {
    // A null brush draws no text at all.
    if (brush.isNull()) return;
    try
    {
      // Makes x and y absolute and moves y up by the ascent. The fillText branch subtracts tx and
      // ty again and adds 2. For example, ty=5, y=20 and ascent 12 give 13 absolute, and fillText
      // gets 10. The fallback gets the absolute value plus explicit colour and font.
      x = tx + x;
      y = ty + y - font.getAscent();

      out.w("if(g.fillText){\n");
       out.w("g.fillText(\"").w(HxUtil.escapeJsStringLiteral(str)).w("\",")
                  .w((int)(x - tx)).w(",").w((int)(y - ty + 2)).w(");\n");
      out.w("} else {\n");
        out.w("hx.drawString('").w(id).w("',\"").w(HxUtil.escapeJsStringLiteral(str))
           .w("\",'").w(HxUtil.makeColor(brush, BColor.black).toHtmlString()).w("','")
           .w(HxUtil.makeFont(font)).w("',").w((int)x).w(",").w((int)y).w(");\n");
      out.w("}\n");
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }
  
  /**
   * Draw a mulit-line string at the specified point,
   * using the current brush color.
   */
  public void drawString(char[] data, int offset, int length, double x, double y) {
    drawString(new String(data, offset, length), x, y);
  }
  
  /**
   * Draw the specified image at the specified position.
   */
  public void drawImage(BImage img, double x, double y)
  {
    // Needs at least one ord. Each call creates a new Image and calls drawImage right after
    // setting src, without waiting for onload.
    if(img != null && img.getOrdList().size() > 0)
    {
      out.w("if(g.drawImage) {\n");
      String uri = HxUtil.escapeJsStringLiteral(WebUtil.toUri(op, op.getRequest(), img.getOrdList().get(0)));
      out.w("var img = new Image();\n");
      out.w("img.src='" + uri + "';\n");
      out.w("g.drawImage(img, " + (int)x + "," + (int)y + ");");
      out.w("}\n");
    }
  }

  private void drawEllipse(IEllipseGeom e, boolean fill) {
    // Converts the bounding box to centre and radii: box (10,20,40,30) gives centre (30,35), rx 20
    // and ry 15.
    double rx = e.width() / 2;
    double ry = e.height() / 2;
    double centerX = e.x() + rx;
    double centerY = e.y() + ry;

    (fill?filler:painter).ellipse(centerX, centerY, rx, ry, 0);
  }

  private void drawPolygon(IPolygonGeom p, boolean fill) {
    PolygonGeomPainter.paint(p, fill?filler:painter);
  }

  private void drawPath(IPathGeom p, boolean fill) {
    PathGeomPainter.paint(p, fill?filler:painter);
  }

  public void clear(int width, int height)
  {
    // The width and height are emitted as quoted strings.
    out.w("hx.clearCanvas(g,'").w(width).w("','").w(height).w("','").w(id).w("');\n");
  }

  @Override
  public void clear() {
    clear(width, height);
  }

  public void push()
  {
    // Keeps the painter's state stack in step with the Java-side stack; every push needs a
    // matching pop, and a pop with no push throws from Stack.pop.
    painter.push();
    HxGraphics.GxState s = new HxGraphics.GxState();
    s.tx = tx; s.ty = ty; s.brush = brush; s.pen = pen; s.font = font; s.clip = clip;
    stack.push(s);
  }

  public void pop()
  {
    painter.pop();
    HxGraphics.GxState s = stack.pop();
    tx = s.tx; ty = s.ty; brush = s.brush; pen = s.pen; font = s.font; clip = s.clip;
  }

  public void dispose()
  {
    // Matches the push in the constructor.
    painter.pop();
    // close each onload function opened for an image pattern, then start loading its image
    for(int i = images.size() - 1; i >= 0; i--)
    {
      String imageKey = "images[" + i + "]";
      out.w("};\n");
      out.w(imageKey).w(".src='"+images.get(i)+"';\n");
    }
    out.w("})();\n");
  }

  /**
   * Snapshot of the Java-side drawing state that push stores and pop restores.
   */
  static class GxState
  {
    public double tx;
    public double ty;
    public BBrush brush;
    public BPen pen;
    public BFont font;
    public IGeom clip;
  }

  // Instance Fields
  private final Stack<HxGraphics.GxState> stack = new Stack<>();
  protected String id;
  protected int width;
  protected int height;
  protected double tx;
  protected double ty;
  protected BBrush brush;
  protected BPen pen;
  protected BFont font;
  protected IGeom clip;
  /**
   * URIs of tiled-image brushes, indexed like the script-side images array.
   */
  protected final ArrayList<String> images = new ArrayList<>();
  /**
   * painter strokes and filler fills; only painter takes part in push, pop, translate, scale and
   * rotate.
   */
  protected HtmlAbstractPainter painter;
  protected HtmlAbstractPainter filler;
  protected HxOp op;
  protected HtmlWriter out;
}
