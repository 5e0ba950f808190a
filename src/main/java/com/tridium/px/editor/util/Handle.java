/*
 * Mutable holder pairing a point on a widget with the mouse cursor to show there and an optional
 * caller-defined role, which the three-argument constructor leaves null.
 */
package com.tridium.px.editor.util;

import javax.baja.gx.Point;
import javax.baja.ui.BWidget;
import javax.baja.ui.MouseCursor;

public class Handle
{
  public Point pnt;
  public BWidget widget;
  public MouseCursor cursor;
  public Object role;
  
  public Handle(Point pnt, BWidget widget, MouseCursor cursor, Object role)
  {
    this.pnt    = pnt;
    this.widget = widget;
    this.cursor = cursor;
    this.role   = role;
  }
  
  public Handle(Point pnt, BWidget widget, MouseCursor cursor)
  {
    this(pnt, widget, cursor, null);
  }
  
  public String toString()  
  { 
    return pnt + ", " + widget.getClass().getName() + ", " + role; 
  }
}
