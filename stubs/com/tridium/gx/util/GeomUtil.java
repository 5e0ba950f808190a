// Stand-in for the graphics toolkit's geometry helpers (com.tridium.gx.util.GeomUtil): the centre
// and angles of an elliptical arc given, as SVG path data gives it, by its end points, radii,
// rotation and flags (the end-point to centre conversion of the SVG specification).
package com.tridium.gx.util;

public final class GeomUtil
{
  private GeomUtil() {}

  /** An arc's centre and its start and end angles in degrees. */
  public static final class ArcDefinition
  {
    public double centerX, centerY, startAngleDegrees, endAngleDegrees;
  }

  public static ArcDefinition calculateArc(double x1, double y1, double x2, double y2, double rx, double ry,
                                           double angleDegrees, boolean largeArcFlag, boolean sweepFlag)
  {
    ArcDefinition def = new ArcDefinition();
    double phi = Math.toRadians(angleDegrees % 360);
    double cos = Math.cos(phi), sin = Math.sin(phi);
    double dx = (x1 - x2) / 2, dy = (y1 - y2) / 2;
    double x1p = cos * dx + sin * dy, y1p = -sin * dx + cos * dy;
    rx = Math.abs(rx); ry = Math.abs(ry);
    double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
    if (lambda > 1) { rx *= Math.sqrt(lambda); ry *= Math.sqrt(lambda); }
    double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
    double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
    double coef = den == 0 ? 0 : Math.sqrt(Math.max(0, num / den));
    if (largeArcFlag == sweepFlag) coef = -coef;
    double cxp = coef * rx * y1p / ry, cyp = -coef * ry * x1p / rx;
    def.centerX = cos * cxp - sin * cyp + (x1 + x2) / 2;
    def.centerY = sin * cxp + cos * cyp + (y1 + y2) / 2;
    double ux = (x1p - cxp) / rx, uy = (y1p - cyp) / ry;
    double vx = (-x1p - cxp) / rx, vy = (-y1p - cyp) / ry;
    double start = Math.toDegrees(Math.atan2(uy, ux));
    double extent = Math.toDegrees(Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy));
    if (!sweepFlag && extent > 0) extent -= 360;
    else if (sweepFlag && extent < 0) extent += 360;
    def.startAngleDegrees = start;
    def.endAngleDegrees = start + extent;
    return def;
  }
}
