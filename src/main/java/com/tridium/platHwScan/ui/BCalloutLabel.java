package com.tridium.platHwScan.ui;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;

/**
 * BCalloutLabel is responsible for painting a callout label. It is very
 * similar to a BLabel, but paints a border around itself when it is rendered.
 */
public class BCalloutLabel
  extends BLabel
{

/**
 * Slot for the <code>border</code> property.
 */
public final static Property border = newProperty(0, BBorder.none, null);

/**
 * Get the <code>border</code> property value.
 */
public BBorder getBorder()
{
  return (BBorder)get(border);
}

/**
 * Set the <code>border</code> property value.
 */
public void setBorder(BBorder v)
{
  set(border, v, null);
}

/**
 * Slot for the <code>padding</code> property.
 */
public final static Property padding = newProperty(0, BInsets.DEFAULT, null);

/**
 * Get the <code>padding</code> property value.
 */
public BInsets getPadding()
{
  return (BInsets)get(padding);
}

/**
 * Set the <code>padding</code> property value.
 */
public void setPadding(BInsets v)
{
  set(padding, v, null);
}

/**
 * Slot for the <code>showPorts</code> property.
 */
public final static Property showPorts = newProperty(0, true, null);

/**
 * Get the <code>showPorts</code> property value.
 */
public boolean getShowPorts()
{
  return getBoolean(showPorts);
}

/**
 * Set the <code>showPorts</code> property value.
 */
public void setShowPorts(boolean v)
{
  setBoolean(showPorts, v, null);
}

//////////////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////////////

/**
 * @return Type
 */
public Type getType()
{
  // Every Baja object returns its own static TYPE here. Returning the superclass type would make
  // the label be treated as a plain BLabel.
  return TYPE;
}

/**
 * Type for BCalloutLabel.
 */
public static final Type TYPE = Sys.loadType(BCalloutLabel.class);

//////////////////////////////////////////////////////////////////////////
// Constructor/Initialization
//////////////////////////////////////////////////////////////////////////

/**
 * Default contructor.
 */
public BCalloutLabel()
{
}

/**
 * Constructor with text string.
 */
public BCalloutLabel(String text)
{
  // The text is set through the inherited setter, so the label starts out with the default border
  // of none and the default padding.
  setText(text);
}

//////////////////////////////////////////////////////////////////////////
// Painting
//////////////////////////////////////////////////////////////////////////

/**
 * Paint method for the contents of this widget.
 */

public void paint(Graphics g)
{
  super.paint(g);
  // The border is inset by one pixel on each side, so its rectangle is two pixels smaller than the
  // widget in both directions. On a 100x20 label it covers (1,1) to (99,19). It is painted after
  // super.paint so that it sits on top of the label text and background.
  getBorder().paint(g, 1.0, 1.0, getWidth() - 2.0, getHeight() - 2.0);
}

}
