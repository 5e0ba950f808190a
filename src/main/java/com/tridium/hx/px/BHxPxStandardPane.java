/*
 * Writes the pane's background as a style when its background slot holds a brush; otherwise update
 * writes nothing.
 */
package com.tridium.hx.px;

import javax.baja.gx.BBrush;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BHxPxStandardPane
  extends BHxPxWidget
{
  public static final BHxPxStandardPane INSTANCE = new BHxPxStandardPane();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxStandardPane.class);
  
  protected BHxPxStandardPane() { super(); }

  @Override
  public void update(int width, int height, boolean forcedUpdate, HxOp op) throws Exception
  {
    BWidget pane = (BWidget) op.get();
    
    // background
    if (pane.get("background") instanceof BBrush)
    {
      PropertiesCollection style = new PropertiesCollection.Styles();
      
      HxUtil.makeBackground((BBrush)pane.get("background"), null, style, op);
      
      style.write(op);
    }
  }
}
