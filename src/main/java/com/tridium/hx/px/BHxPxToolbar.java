/*
 * Toolbar widget renderer: update runs the base widget update, then writes a style collection that
 * sets a light grey background. The shared INSTANCE and the protected constructor keep callers on
 * one renderer object.
 */
package com.tridium.hx.px;

import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * BHxPxToolbar.java
 *
 * Renders a toolbar widget.
 */
public class BHxPxToolbar extends BHxPxWidget
{
  public static final BHxPxToolbar INSTANCE = new BHxPxToolbar();

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  
  /**
   @return the <code>Type</code> for this BHxPxToolbar instance. */
  public static final Type TYPE = Sys.loadType(BHxPxToolbar.class);

  protected BHxPxToolbar()
  {
  }

  @Override
  public void update(int width, int height, boolean forceUpdate, HxOp op) throws Exception
  {
    // The base update runs first, so the background style is written after the superclass output
    // for the same op.
    super.update(width, height, forceUpdate, op);

    final PropertiesCollection style = new PropertiesCollection.Styles();
    style.add("backgroundColor", "#D3D3D3");
    style.write(op);
  }
}
