/*
 * Writes JavaScript that builds SVG from vector drawing calls, working on a state object s and a
 * stack q that the emitted script expects to exist. Path commands append SVG path letters to the
 * string s.p, and finish turns that string into a path element once something has been drawn.
 * Ellipses, lines, rectangles and text append their own elements to the current group s.g.
 * Transforms nest a new group that carries a transform attribute, push saves a copy of s on q and
 * pop restores it, and each element's styling is passed to px.styleSvg with a fill flag.
 */
package com.tridium.hx.gx;

import javax.baja.gx.BBrush;
import javax.baja.gx.BPen;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;

/**
 * Vector painter HTML SVG.
 *
 */
public class HtmlSvgPainter
  extends HtmlAbstractPainter
{

  public HtmlSvgPainter(HtmlWriter out, boolean fill)
  {
    this.out     = out;
    this.fill    = fill;
  }

  @Override
  public void arcTo(double x, double y, double rx, double ry, double angleDegrees, boolean largeArcFlag, boolean sweepFlag)
  {
    // SVG arc flags must be the digits 1 or 0, hence flag(); the end point comes after the flags.
    out.w("s.p+='A"+rx+' '+ry+' '+angleDegrees+' '+flag(largeArcFlag)+' '+flag(sweepFlag)+' '+x+' '+y+"';");
  }

  private static char flag(boolean flag)
  {
    return flag ? '1' : '0';
  }

  @Override
  public void beginPath()
  {
  }

  @Override
  public void bezierCurveTo(double x, double y, double x1, double y1, double x2, double y2)
  {
    out.w("s.p+='C"+x1+' '+y1+' '+x2+' '+y2+' '+x+' '+y+"';");
  }

  @Override
  public void closePath()
  {
    out.w("s.p+='Z';");
    closed = true;
  }

  @Override
  public void finish()
  {
    // closed lets a path that has no last point still be written when closePath was called.
    if ((getLastPoint() != null) || closed)
    {
      out.w("var elem = s.g.append('path')");
      out.w(".attr('d', s.p)");
      addStyle();
      out.w(";");
    }
  }

  @Override
  public void lineTo(double x, double y)
  {
    out.w("s.p+='L"+x+" "+y+"'; ");
  }

  @Override
  public void moveTo(double x, double y)
  {
    out.w("s.p+='M"+x+" "+y+"'; ");
  }

  @Override
  public void quadraticCurveTo(double x, double y, double x1, double y1)
  {
    out.w("s.p+='Q"+x1+' '+y1+' '+x+' '+y+"';");
  }

  @Override
  public void ellipse(double centerX, double centerY, double rx, double ry, double angleDegrees)
  {
    // Translating to the center, rotating, then translating back makes the rotation pivot on the
    // ellipse's center, since SVG rotate turns about the origin; pop leaves these groups.
    push();
    translate(centerX, centerY);
    rotate(angleDegrees);
    translate(-centerX, -centerY);
    out.w("var elem = s.g.append('ellipse')");
    out.w(".attr('cx', '"+centerX+"')");
    out.w(".attr('cy', '"+centerY+"')");
    out.w(".attr('rx', '"+rx+"')");
    out.w(".attr('ry', '"+ry+"')");
    addStyle();
    out.w(";");
    pop();
  }

  public void line(double x1, double y1, double x2, double y2, BPen pen, BBrush brush)
  {
    BBrush.Paint paint = brush.getPaint();
    boolean isGradient = paint instanceof BBrush.Gradient;

    boolean horizontal = y1 == y2;
    boolean vertical = x1 == x2;
    boolean flat = horizontal || vertical;
    boolean simplePen = (pen.getDash().length == 0) && (pen.getCap() != 103);
    boolean crisp = flat && simplePen && !isGradient;
    // A flat gradient line with a plain pen becomes a filled rect of thickness s.lineWidth centred
    // on the line; with cap 102 it grows by half the pen width at each end, so a vertical line at
    // x=10 from y=5 to 25 with width 2 becomes y=4, height 22.
    if (isGradient && flat && simplePen)
    {
      double startX = Math.min(x1, x2);
      double startY = Math.min(y1, y2);
      double width = Math.abs(x2 - x1);
      double height = Math.abs(y2 - y1);

      out.w("var elem = s.g.append('rect')");
      if (vertical)
      {
        if (pen.getCap() == 102)
        {
          startY -= (pen.getWidth() / 2.0);
          height += pen.getWidth();
        }
        out.w(".attr('x', "+startX+" - s.lineWidth/2)");
        out.w(".attr('y', "+startY+')');
        out.w(".attr('width', s.lineWidth)");
        out.w(".attr('height', "+height+')');
      }
      else
      {
        if (pen.getCap() == 102)
        {
          startX -= (pen.getWidth() / 2.0);
          width += pen.getWidth();
        }
        out.w(".attr('x', "+startX+')');
        out.w(".attr('y', "+startY+" - s.lineWidth/2)");
        out.w(".attr('width', "+width+')');
        out.w(".attr('height', s.lineWidth)");
      }
      // The rect takes the place of a stroke, so it is styled as filled whatever the painter's
      // fill flag.
      addStyle(true);
    }
    else
    {
      if (isGradient && vertical)
      {
        // nudge x2 so a gradient line never has zero difference between x points
        x2 += 0.0001;
      }
      else if (isGradient && horizontal)
      {
        // ditto above, but y1 and y2
        y2 += 0.0001;
      }
      out.w("var elem = s.g.append('line')");
      out.w(".attr('x1', '"+x1+"')");
      out.w(".attr('y1', '"+y1+"')");
      out.w(".attr('x2', '"+x2+"')");
      out.w(".attr('y2', '"+y2+"')");
      // crisp holds only for flat, undashed, non-gradient lines, and only those get the class.
      if (crisp)
      {
        out.w(".classed('hxpx-crisp', true)");
      }
      addStyle();
    }
    out.w(";");
  }

  public void rect(double x, double y, double width, double height)
  {
    out.w("var elem = s.g.append('rect')");
    out.w(".attr('x', '"+x+"')");
    out.w(".attr('y', '"+y+"')");
    out.w(".attr('width', '"+width+"')");
    out.w(".attr('height', '"+height+"')");
    addStyle();
    out.w(";");
  }

  public void text(String text, double x, double y, double tx, double ty, double fontAscent)
  {
    out.w("s.g.append('text')")
       .w(".attr('x', "+x+')')
       .w(".attr('y', "+y+')')
       .w(".style('font', s.font)");
    addStyle(true);
    // The text is escaped for a double-quoted JavaScript literal, matching the quotes written
    // around it.
    out.w(".text(\""+HxUtil.escapeJsStringLiteral(text)+"\");");
  }

  private void addStyle()
  {
    addStyle(this.fill);
  }

  private void addStyle(boolean fill)
  {
    out.w(".each(function(){ px.styleSvg(this, s, "+fill+"); })");
  }

  @Override
  public void push()
  {
    // The JSON round trip copies the plain state values; the group reference is put back by hand
    // in c.g, and a fresh child group becomes s.g so that transforms until pop stay inside it.
    out.w("var c = JSON.parse(JSON.stringify(s));");
    out.w("c.g = s.g;");
    out.w("s.g = s.g.append('g');");
    out.w("q.push(c);");
  }
  
  @Override
  public void pop()
  {
    // Replaces s with the saved copy, so later elements go back into the group that was current at
    // push.
    out.w("s = q.pop();");
  }

  @Override
  public void rotate(double angleDegrees)
  {
    // no extra group for a zero rotation
    if (angleDegrees == 0) return;

    out.w("s.g = s.g.append('g')");
    out.w(".attr('transform', 'rotate("+angleDegrees+")');");
  }

  @Override
  public void scale(double scaleX, double scaleY)
  {
    // Skips the identity scale, as rotate and translate skip their zero cases, so no empty group
    // is added.
    if ((scaleX == 1) && (scaleY == 1)) return;

    out.w("s.g = s.g.append('g')");
    out.w(".attr('transform', 'scale("+scaleX+','+scaleY+")');");
  }

  @Override
  public void translate(double x, double y)
  {
    if ((x == 0) && (y == 0)) return;

    out.w("s.g = s.g.append('g')");
    out.w(".attr('transform', 'translate("+x+','+y+")');");
  }

  /**
   * Set by closePath and read by finish.
   */
  private boolean closed = false;
  private final HtmlWriter out;
  private final boolean fill;
}
