/*
 * Writes JavaScript that draws vector shapes on an HTML canvas, each operation becoming one
 * statement that calls a method on the context variable named varName. Path commands are written
 * directly, and closePath and finish add a fill() or stroke() chosen by the fill flag. Elliptical
 * arcs and ellipses are drawn as circular arcs inside a translated, rotated and scaled frame
 * wrapped in save() and restore(), so the transform does not reach later statements.
 */
package com.tridium.hx.gx;

import com.tridium.gx.util.GeomUtil;

import javax.baja.gx.Point;
import javax.baja.io.HtmlWriter;

/**
 * Vector painter HTML canvas.
 *
 */
public class HtmlCanvasPainter
  extends HtmlAbstractPainter
{

  public HtmlCanvasPainter(HtmlWriter out, String varName, boolean fill)
  {
    this.out     = out;
    this.varName = varName;
    this.fill    = fill;
  }

  @Override
  public void arcTo(double x, double y, double rx, double ry, double angleDegrees, boolean largeArcFlag, boolean sweepFlag)
  {
    Point lastPoint = getLastPoint();
    double lastX = lastPoint.x;
    double lastY = lastPoint.y;

    // The circle uses the larger radius and the scale squashes the other axis: rx=4, ry=2 gives
    // rad=4, sx=1, sy=0.5, while equal radii give sx=sy=1.
    double rad = (rx > ry) ? rx : ry;
    double sx = (rx > ry) ? 1 : rx / ry;
    double sy = (rx > ry) ? ry / rx : 1;

    // Converts the endpoint form into a center and start and end angles, starting from the last
    // point of the current path.
    GeomUtil.ArcDefinition def = GeomUtil.calculateArc(lastX, lastY, x, y, rx, ry, angleDegrees, largeArcFlag, sweepFlag);

    push();
    translate(def.centerX, def.centerY);
    rotate(angleDegrees);
    scale(sx, sy);
    // The arc runs anticlockwise when sweepFlag is false; the angles are still in degrees here and
    // arc converts them to radians.
    arc(0, 0, rad, def.startAngleDegrees, def.endAngleDegrees, !sweepFlag);
    pop();
  }

  @Override
  public void beginPath()
  {
    call("beginPath();");
  }

  @Override
  public void bezierCurveTo(double x, double y, double x1, double y1, double x2, double y2)
  {
    // The canvas call takes the control points first and the endpoint last, the reverse of this
    // method's parameters.
    call("bezierCurveTo("+x1+","+y1+","+x2+","+y2+","+x+","+y+");");
  }

  @Override
  public void closePath()
  {
    call("closePath();");
    draw();
  }

  @Override
  public void finish()
  {
    if (getLastPoint() != null)
    {
      draw();
      call("closePath();");
    }
  }

  @Override
  public void lineTo(double x, double y)
  {
    call("lineTo("+x+","+y+");");
  }

  @Override
  public void moveTo(double x, double y)
  {
    call("moveTo("+x+","+y+");");
  }

  @Override
  public void quadraticCurveTo(double x, double y, double x1, double y1)
  {
    call("quadraticCurveTo("+x1+","+y1+","+x+","+y+");");
  }

  public void arc(double centerX, double centerY, double radius, double startAngleDegrees, double endAngleDegrees, boolean anticlockwise)
  {
    call("arc("+centerX+","+centerY+","+radius+","+Math.toRadians(startAngleDegrees)+","+Math.toRadians(endAngleDegrees)+","+anticlockwise+");");
  }

  @Override
  public void ellipse(double centerX, double centerY, double rx, double ry, double angleDegrees)
  {
    double radius 	= Math.max(rx, ry);
    double scaleX 	= (rx > ry) ? 1 : rx / ry;
    double scaleY 	= (rx > ry) ? ry / rx : 1;

    push();
    translate(centerX, centerY);
    // As in arcTo, rotate comes before scale, so the squash follows the ellipse's own axes.
    rotate(angleDegrees);
    scale(scaleX, scaleY);
    beginPath();
    arc(0, 0, radius, 0, 360, false);
    pop();
    // Runs after restore, so the fill or stroke happens under the outer transform rather than the
    // scaled one.
    closePath();
  }

  @Override
  public void push()
  {
    call("save();");
  }
  
  @Override
  public void pop()
  {
    call("restore();");
  }

  @Override
  public void rotate(double angleDegrees)
  {
    call("rotate("+Math.toRadians(angleDegrees)+");");
  }

  @Override
  public void scale(double scaleX, double scaleY)
  {
    call("scale("+scaleX+","+scaleY+");" );
  }

  @Override
  public void translate(double x, double y)
  {
    call("translate("+x +","+y +");");
  }

  private void draw()
  {
    if (fill) call("fill();");
    else      call("stroke();");
  }

  private void call(String methodCall)
  {
    out.w(varName).w('.').w(methodCall).nl();
  }

  private final HtmlWriter out;
  private final String varName;
  private final boolean fill;
}
