package com.tridium.hx.gx;

import javax.baja.gx.Graphics;

/**
 * IHxGraphics is an interface which extends the
 * standard methods in the javax.baja.gx.Graphics class
 * with hx specific methods.
 *
 */
public interface IHxGraphics extends Graphics
{
  public void clear(int w, int h);  
  
  public void clear();        
}
