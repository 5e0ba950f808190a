/*
 * Holds one color as hue, saturation and brightness in the range 0-1 plus alpha, with a null flag,
 * and each setter notifies the registered agents. RGB colors come in through
 * java.awt.Color.RGBtoHSB, reusing a three-float scratch array, and go out through
 * Color.getHSBColor. While the color is null, every getter reports 0.
 */
package com.tridium.workbench.colorchooser;

import java.awt.Color;
import java.util.ArrayList;

import javax.baja.gx.BColor;

/**
  * ColorModel holds a color as hue, saturation and brightness
  * plus alpha.
  */
public class ColorModel
{
  /**
   * Normalized (0-1) hue.
   */
  public float getHue()  { return isNull ? 0 : this.hue;  }
  
  /**
   * Normalized (0-1) sat.
   */
  public float getSat()  { return isNull? 0 : this.sat; }
  
  /**
   * Normalized (0-1) bri.
   */
  public float getBri()  { return isNull? 0 : this.bri; }

  /**
   * Alpha
   */
  public float getAlpha()  { return isNull? 0 : this.alpha; }

  /**
   * Is this a null color?
   */
  public boolean isNull()
  {
    return isNull;
  }
  
  /**
   * Return this color as RGB.
   */
  public BColor toRGB()
  {          
    // A null color converts to BColor.NULL whatever components are stored.
    if (isNull) return BColor.NULL;
    // getHSBColor yields only RGB, so alpha is added separately: it is scaled from 0-1 to 0-255
    // and rounded, so 0.5 becomes 128.
    Color hsb = Color.getHSBColor(this.hue, this.sat, this.bri);
    int red   = hsb.getRed();
    int green = hsb.getGreen();
    int blue  = hsb.getBlue();
    
    int alphaByte = Math.round(this.alpha*255);
    return BColor.make(red, green,  blue, alphaByte);    
  }

  /**
   * Set with an RGB color.
   */
  public void set(BColor c)
  {          
    // Only the RGB channels are read and the stored alpha is kept, unlike in setWithAlpha.
    this.array = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), this.array);
    set(array[0], array[1], array[2]);
  }
  /**
   * Set with an RGB color including alpha.
   */
  public void setWithAlpha(BColor c)
  {          
    this.array = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), this.array);
    this.isNull = false;
    this.hue = array[0];
    this.sat = array[1];
    this.bri = array[2];
    // Alpha is scaled from 0-255 to 0-1, so 255 becomes 1.0.
    this.alpha = c.getAlpha()/255.0f;
    fireColorChanged();
  }
  
  /**
   * Set the three macro components.
   */
  public void set(float newHue, float newSat, float newBri)
  {          
    // Every component setter clears the null flag.
    this.isNull = false;
    this.hue = newHue;
    this.sat = newSat;
    this.bri = newBri;
    fireColorChanged();
  }

  /**
   * Set the alpha component.
   */
  public void setAlpha(float newAlpha)
  {          
    this.isNull = false;
    this.alpha = newAlpha;
    fireColorChanged();
  }
    
  public void setNull(boolean nullValue)
  {
    // Only the flag changes; the stored components are kept and reappear once the flag is cleared.
    this.isNull = nullValue;
    fireColorChanged();
  }

////////////////////////////////////////////////////////////////
//  Listeners
////////////////////////////////////////////////////////////////
  
  /**
   * Agent interface for watching model changes
   */
  public interface Agent
  {
    public void colorChanged();
  }
  
  public void addAgent(Agent agent) { this.agents.add(agent); }
  
  public void removeAgent(Agent agent) { this.agents.remove(agent); }
  
  public void fireColorChanged()
  {
    // Agents are called in the order they were added, and since size is read on each pass, an
    // agent added during the loop is also called.
    for (int i=0; i<agents.size(); ++i) 
    {
      Agent agent = agents.get(i);
      agent.colorChanged();
    }
  }

  private ArrayList<Agent> agents = new ArrayList<Agent>();
  
////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////
  
  private float[] array = new float[3];
  private float hue   = 0;
  private float sat   = 0;
  private float bri   = 0;
  /**
   * Alpha starts at 1, fully opaque, while the other components start at 0.
   */
  private float alpha = 1;
  private boolean isNull = false;
}
