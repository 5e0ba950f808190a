package com.tridium.hx.px;

import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxPxGridPane is the HTML5 PX platform 
 * view for the baja grid pane widget.
 *
 */
public class BHxPxGridPane
    extends BHxPxWidget
{
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxGridPane.class);
  
 /*
 // Constructor
 ************************************************************************/
  
  protected BHxPxGridPane()
  {
  }
  
 /*
 // Constants
 ************************************************************************/
  
  public static final BHxPxGridPane INSTANCE = new BHxPxGridPane();
  
}
