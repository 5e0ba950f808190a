/*
 * Takes path drawing calls and appends each as a segment of the ExtendedGeneralPath given at
 * construction, narrowing every coordinate from double to float.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.geom.AbstractVectorPathPainter;

import org.apache.batik.ext.awt.geom.ExtendedGeneralPath;

/**
 * BatikPathPainter draws path and polygon geoms into an extended general path, which also
 * takes elliptical arcs.
 */
class BatikPathPainter
  extends AbstractVectorPathPainter
{
  BatikPathPainter(ExtendedGeneralPath path)
  {
    this.path = path;
  }

  public void arcTo(double x, double y, double radiusX, double radiusY, double xAxisRotation,
                    boolean largeArcFlag, boolean sweepFlag)
  {
    // The endpoint comes first here but last in Batik's arcTo, after the radii, rotation and both
    // flags.
    path.arcTo((float)radiusX, (float)radiusY, (float)xAxisRotation, largeArcFlag, sweepFlag, (float)x, (float)y);
  }

  public void beginPath()
  {
  }

  public void bezierCurveTo(double x, double y, double x1, double y1, double x2, double y2)
  {
    // Here (x, y) is the endpoint and (x1, y1), (x2, y2) the control points; curveTo takes the
    // controls first.
    path.curveTo((float)x1, (float)y1, (float)x2, (float)y2, (float)x, (float)y);
  }

  public void closePath()
  {
    path.closePath();
  }

  public void lineTo(double x, double y)
  {
    path.lineTo((float)x, (float)y);
  }

  public void moveTo(double x, double y)
  {
    path.moveTo((float)x, (float)y);
  }

  public void quadraticCurveTo(double x, double y, double x1, double y1)
  {
    path.quadTo((float)x1, (float)y1, (float)x, (float)y);
  }

  private final ExtendedGeneralPath path;
}
