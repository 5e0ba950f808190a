package com.tridium.gx.geom;

import javax.baja.gx.Point;

/**
 * AbstractVectorPathPainter is a low level painting interfaces that is
 * used by the {@link PathGeomPainter}.
 */
public abstract class AbstractVectorPathPainter
{
  /**
   * paint elliptical arc 
   */
  public abstract void arcTo(
    double x, 
    double y, 
    double radiusX, 
    double radiusY, 
    double xAxisRotation, 
    boolean largeArcFlag, 
    boolean sweepFlag);
    
  /**
   * Begin path
   */
  public abstract void beginPath();  

  /**
   * paint a bezier curve 
   */
  public abstract void bezierCurveTo(
    double x, double y, double x1, double y1, double x2, double y2);
      
  /**
   * Close the path
   */
  public abstract void closePath();

  /**
   * Notification that the path painting is finished
   */
  public void finish()
  {
  }
    
  /**
   * Paint line 
   */
  public abstract void lineTo(double x, double y);
 
  /**
   * Paint move
   */ 
  public abstract void moveTo(double x, double y);

  /**
   * paint quadratic bezier curve     
   */
  public abstract void quadraticCurveTo(
    double x, double y, double x1, double y1);

  /**
   * Get the last point.
   * @return the last point.
   */
  public Point getLastPoint()
  {
    // Relative segments are made absolute from this point, and it may be null after a final
    // closePath.
    return lastPoint;
  }

  /**
   * Sets the last point value.
   * @param lastPoint the last point.
   */
  public void setLastPoint(Point lastPoint)
  {
    this.lastPoint = lastPoint;
  }

  /**
   * Starts at a default Point so a leading relative segment has a base to offset from.
   */
  private Point lastPoint  = new Point();
}
