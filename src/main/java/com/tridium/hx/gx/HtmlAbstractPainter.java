/*
 * Declares the drawing operations that the HTML canvas and SVG painters add to the vector path
 * painter: ellipses, plus a save and restore stack of rotate, scale and translate transforms.
 */
package com.tridium.hx.gx;

import com.tridium.gx.geom.AbstractVectorPathPainter;

/**
 * Abstract javascript painter.
 */
public abstract class HtmlAbstractPainter
  extends AbstractVectorPathPainter
{

  /**
   * Draw an ellipse.
   */
  public abstract void ellipse(double centerX, double centerY, double rx, double ry, double angleDegrees);

  /**
   * Push
   */
  public abstract void push();
  
  public abstract void pop();
  
  public abstract void rotate(double angleDegrees);

  public abstract void scale(double scaleX, double scaleY);

  public abstract void translate(double x, double y);

}
