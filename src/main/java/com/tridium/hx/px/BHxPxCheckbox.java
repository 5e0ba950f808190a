/*
 * Renders a check box as a variant of the radio button view, changing only the HTML input type to
 * "checkbox" and the CSS class to "hxpx-checkbox". It is registered as the agent for
 * bajaui:CheckBox and used through its singleton INSTANCE.
 */
package com.tridium.hx.px;

import javax.baja.hx.HxOp;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType(
  agent = @AgentOn(types = "bajaui:CheckBox")
)
@NiagaraSingleton
public class BHxPxCheckbox
  extends BHxPxRadioButton
{
  
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxCheckbox.class);

 /*
 // Constructor
 ************************************************************************/
  
  protected BHxPxCheckbox()
  {
  }
  
 /*
 // Helper Methods
 ************************************************************************/
  
  @Override
  public String getInputType(HxOp op)
  {
    return "checkbox";
  }

  @Override
  public String getCssClassName(HxOp op)
  {
    return "hxpx-checkbox";
  }
  
 /*
 // Constants
 ************************************************************************/

  public static final BHxPxCheckbox INSTANCE = new BHxPxCheckbox();
  
}
