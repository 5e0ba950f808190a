package com.tridium.hx.gx;

import com.tridium.web.WebUtil;

import java.util.Arrays;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.IGeom;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.sys.BajaRuntimeException;

/**
 * Implementation of HxGraphics that writes JavaScript which builds the
 * drawing as an SVG tree using d3.
 */

public class HxSvgGraphics extends HxGraphics
{

  ////////////////////////////////////////////////////////////////
  // Factory
  ////////////////////////////////////////////////////////////////

  public static HxSvgGraphics makeSvg(HxOp op, String id, int width, int height)
          throws Exception
  {
    // The output is wrapped in a require callback for d3; nothing shown here writes the closing of
    // that callback.
    return new HxSvgGraphics(op, id, width, height);
  }

  private HxSvgGraphics(HxOp op, String id, int width, int height)
          throws Exception
  {
    this.op = op;
    this.out = op.getHtmlWriter();
    this.id = id;
    this.width = width;
    this.height = height;
    this.painter = new HtmlSvgPainter(out, false);
    this.filler = new HtmlSvgPainter(out, true);

    out.w("require(['d3'],function(d3){  ");
    out.w("var svg = d3.select(document.getElementById('").w(id).w("'));\n");
    out.w("var defs = svg.append('defs');");
    /*  The q stack is for preserving the states of nodes(s) when descending down
        the svg tree of elements: g, path, text, circle, ect.
     */
    out.w("var s = {g:svg, color: 'black', lineWidth: 1, p:'' };\n");
    out.w("var q = [ s ];\n");

    setBrush(BBrush.DEFAULT);
    setFont(BFont.DEFAULT);
    setPen(BPen.DEFAULT);
    clip(0, 0, width, height);
    out.w("hx.svgClearAll(svg);\n");
    // Drawing goes into a new group carrying the half-pixel translate, so emitted shapes take that
    // offset.
    out.w("s.g = s.g.append('g')");
    // same half-pixel offset that the canvas graphics applies for line drawing
    out.w(".attr('transform', 'translate(0.5, 0.5)');\n");
  }

  /**
   * overridden methods from IHxGraphics
   */
  public void setBrush(BBrush b)
  {
    brush = b;
    BBrush.Paint paint = b.getPaint();

    if (paint instanceof BBrush.LinearGradient) {

      BBrush.LinearGradient gradient = (BBrush.LinearGradient) paint;
      BBrush.Stop[] stops = gradient.getStops();

      // Works like the canvas version: for example, an angle of 180 gives pi/2, so xPercent is 100
      // and x1 is 100% while x2 is 0%.
      double angle = (gradient.getAngle() - 90) / 180.0 * Math.PI;
      angle = angle % (Math.PI * 2);

      double xPercent = Math.sin(angle)* 100;
      double yPercent = Math.cos(angle)* 100;
      double x1 = xPercent > 0 ? absAndCleanupFractions(xPercent) : 0;
      double x2 =  xPercent < 0 ? absAndCleanupFractions(xPercent) : 0;

      double y1 = yPercent > 0 ?  absAndCleanupFractions(yPercent) : 0;
      double y2 =  yPercent < 0? absAndCleanupFractions(yPercent) : 0;

      // The gradient id comes from the identity hash of the brush, so setting the same brush again
      // appends another def with the same id.
      String key ="lg"+System.identityHashCode(b);
      out.println("var id='"+key+"';");
      out.w("var gradient = svg.select('defs').append('linearGradient')");
      out.w(".attr('id', id)");
      out.w(".attr('x1', '"+x1+"%')");
      out.w(".attr('x2', '"+x2+"%')");
      out.w(".attr('y1', '"+y1+"%')");
      out.w(".attr('y2', '"+y2+"%')");
      out.println(";");
      for (BBrush.Stop stop : stops) {
        out.w("gradient.append('stop')");
        out.w(".attr('offset', '"+stop.getOffset()+"%')");
        out.w(".attr('stop-color', '" + getColorString(stop.getColor()) + "');");
      }
      //set the color with the identity of this gradient
      out.w("s.color = \"u\" +\"rl('#" + key + "')\";");
    } else if (paint instanceof BBrush.RadialGradient) {

      BBrush.RadialGradient gradient = (BBrush.RadialGradient) paint;
      BBrush.Stop[] stops = gradient.getStops();
      double radius = gradient.getRadius();
      double longest = Math.max(width, height);
      double shortest = Math.min(width, height);
      // The scale stretches the gradient box along its shorter side to keep the radial shape
      // circular; for example, 200 by 100 gives scale 1 and 2 with translate y of -0.25. A zero
      // side makes the ratio infinite.
      double ratio = longest/shortest;
      double reverse = shortest/longest;
      boolean xLarger = width > height;
      double scaleX = xLarger ? 1 : ratio;
      double scaleY = xLarger ? ratio : 1;
      double translateX = xLarger ? 0 : (1 - reverse)/-2;
      double translateY = xLarger ? (1 - reverse)/-2 : 0;

      String transform = "scale( "+scaleX+(',')+scaleY+") "+"translate(" + translateX +(',') + translateY+") ";


      String key = "rg"+System.identityHashCode(b);
      out.println("var id='"+key+"';");
      out.w("var gradient = svg.select('defs').append('radialGradient')");
      out.w(".attr('id', id)");
      out.w(".attr('gradientTransform', '"+transform+"')");
      out.w(".attr('cx', '"+ gradient.getCenter().x + "%')");
      out.w(".attr('cy', '"+ gradient.getCenter().y + "%')");
      out.w(".attr('fx', '"+ gradient.getFocal().x + "%')");
      out.w(".attr('fy', '"+ gradient.getFocal().y + "%')");
      out.println(".attr('r', '"+radius+"%');");

      for (BBrush.Stop stop : stops)
      {
        out.w("gradient.append('stop')");
        out.w(".attr('offset', '" + stop.getOffset() + "%')");
        out.println(".attr('stop-color', '" + getColorString(stop.getColor()) + "');");

      }
      //set the color with the identity of this gradient
      out.w("s.color = \"u\" +\"rl('#" + key + "')\";");
    }
    else if (paint instanceof BBrush.Image && ((BBrush.Image) paint).getImage().getOrdList().size() > 0)
    {
        BBrush.Image imageBrush = (BBrush.Image) paint;
        /*
        When the pattern is a repeating tile, we delegate the work to an SVG pattern element.
        The pattern element ensures that the tile is rendered based on the size set on the
        image, producing straightforward implementation.
         */
        if(imageBrush.getTile() == 1) // tiled
        {

          BImage image = imageBrush.getImage();
          image.syncDimensions();//insure the actual width, height
          double width = image.getWidth();
          double height = image.getHeight();
          String uri = HxUtil.escapeJsStringLiteral(WebUtil.toUri(op, op.getRequest(), image.getOrdList().get(0)));
          // Patterns are keyed by the uri hash, so the same image reused gets the same id.
          String key = "p" + uri.hashCode(); //identity of a pattern is based on hash of the uri
          out.println("var id='"+key+"';");
          out.w("var pattern = svg.select('defs').append('pattern')");
          out.w(".attr('patternUnits', 'userSpaceOnUse')");
          out.w(".attr('id', id)");
          out.w(".attr('x', '0')");
          out.w(".attr('y', '0')");
          out.w(".attr('width', '"+width+"')");
          out.w(".attr('height', '"+height+"')");
          out.w(".append('image')");
          out.w(".attr('width', '"+width+"')");
          out.w(".attr('height', '"+height+"')");
          out.w(".attr('href', '" + uri + "');");
          //set the color with the identity of this pattern
          out.w("s.color = \"u\" +\"rl('#" + key + "')\";");
        }
        else //treat image as a transparent color and do not render
        {
          out.w("s.color = '" + getColorString(BColor.transparent) + "';");

        }
    }
    else
    {
      BColor c;
      if (paint instanceof BBrush.Solid)
        c = ((BBrush.Solid) paint).getColor();
      else
        c = BColor.black;
      out.w("s.color = '" + getColorString(c) + "';");

    }
    out.w("\n");
  }

  /**
   * Formats a color for the targeted SVG format.
   * @param c - the color value to create the string.
   * @return a string in the form "rgba(r,g,b,ap) where ap is the alpha percentage
   * as a floating point value between 0 and 1.
   */
  private static String getColorString(BColor c)
  {
    return "rgba("+c.getRed()+',' +
            c.getGreen()+',' +
            c.getBlue()+',' +
            c.getAlpha()/255.0+')';
  }
  /**
   * Cleans up a coordinate percentage's double value.  This helps the cases where a
   * coordinate has very small value like .000000000000000000000000012
   *
   * @param value the coordinate percentage
   * @return the absolute coordinate value, but zero if it is very small
   */
  private static double absAndCleanupFractions(double value)
  {
    value = Math.abs(value);
    // Removes floating-point remainders such as sin(pi) so the written percentage is exactly 0.
    if(value < .0001)
    {
      return 0;
    }
    return value;

  }

  public void setPen(BPen p)
  {
    pen = p;
    out.w("s.lineWidth = " + getPen().getWidth() + ";\n");
    if (p.getDash().length>0)
    {
      out.w("s.lineDash = '");
      // SVG dash arrays are separated by spaces, while the canvas version uses commas.
      out.w(String.join(" ", Arrays.stream(p.getDash()).mapToObj(s -> Integer.toString((int)(s*getPen().getWidth()))).toArray(String[]::new)));
      out.w("';\n");
    }
    switch (pen.getCap())
    {
      case 102: out.w("s.lineCap='square';\n"); break;
      case 103: out.w("s.lineCap='round';\n"); break;
      default: // skip
    }
    switch (pen.getJoin())
    {
      case 202: out.w("s.lineJoin='round';\n"); break;
      case 203: out.w("s.lineJoin='bevel';\n"); break;
      default: // skip
    }
  }

  public void setFont(BFont font)
  {
    this.font = font;
    out.w("s.font = '");
    out.w(HxUtil.makeFont(font));
    out.w("';\n");
  }

  /**
   * The clip is tracked only on the Java side; no clipping script is written to the SVG.
   */
  public void clip(IGeom geom) {

    if (clip != null)
      clip = geom.intersection(clip);
    else
      clip = geom;

  }

  public void clip(double x, double y, double w, double h) {
    clip(new RectGeom(x, y, w, h));
  }


  public void strokeLine(double x1, double y1, double x2, double y2)
  {
    ((HtmlSvgPainter)painter).line(x1, y1, x2, y2, pen, brush);
  }

  public void strokeRect(double x, double y, double width, double height)
  {
    ((HtmlSvgPainter)painter).rect(x, y, width, height);
  }

  /**
   * Fill a rectangle with the current brush.
   */
  public void fillRect(double x, double y, double width, double height)
  {
    ((HtmlSvgPainter)filler).rect(x, y, width, height);
  }

  /**
   * Draw a multi-line string at the specified point,
   * using the current brush color.
   */
  public void drawString(String str, double x, double y) {
    if (brush.isNull()) return;
    try
    {
      ((HtmlSvgPainter)painter).text(str, x, y, tx, ty, font.getAscent());
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }


  public void clear(int width, int height)
  {
    // Nothing to do here for SVG
  }


}
