/*
 * Renders a bajaui ToggleButton through the button view. It adds hxpx-toggled when the button is
 * selected and a pointer cursor when writable. handle reacts to a button-1 press, event id 501. It
 * invokes the toggle's action, rewrites its classes at once, then forces an update. updateValue
 * does nothing and getCssClassName returns an empty class here, and subclasses can override both.
 */
package com.tridium.hx.px;

import com.tridium.hx.util.HxUtils;

import java.io.IOException;

import javax.baja.gx.BFont;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BMouseEvent;

@NiagaraType(
  agent = @AgentOn(
    types = { "bajaui:ToggleButton" }    
  )
)
@NiagaraSingleton
public class BHxPxToggleButton
extends BHxPxButton
{
  public static final BHxPxToggleButton INSTANCE = new BHxPxToggleButton();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxToggleButton.class);

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Methods
  ///////////////////////////////////////////////////////////////////////////////////////////////
  
  protected void updateValue(HxOp op) throws Exception
  {
  }

  public String getCssClassName(HxOp op)
  {
    return "";
  }

  @Override
  public void update(int width, int height, boolean forcedUpdate, HxOp op) throws Exception
  {
    // Runs before the read-only check and the parent update, so an override can refresh state
    // first.
    updateValue(op);

    // Read-only is set before canWrite is consulted, so a mouse-disabled button gets no pointer
    // cursor.
    if (!isMouseEnabled(op))
    {
      op.setReadonly(true);
    }

    if (op.canWrite())
    {
      PropertiesCollection style = new PropertiesCollection.Styles();
      style.add("cursor", "pointer");
      style.write(op);
    }
    
    super.update(width, height, forcedUpdate, op);
  }
  
  @Override
  protected void updateButtonStyle(PropertiesCollection properties, BOrd imageOrd, HxOp op)
  throws Exception
  {
    super.updateButtonStyle(properties, imageOrd, op);
    
    BToggleButton w = (BToggleButton) op.get();
    
    if (w.getSelected())
    {
      // Appended after the parent's classes, so a selected button carries both the button classes
      // and hxpx-toggled.
      properties.append("className", "hxpx-toggled");
    }
    
    properties.append("className", getCssClassName(op));
  }

  @Override
  public void handle(BInputEvent event, HxOp op)
  throws IOException
  {
    // A non-writable op ignores all input, so nothing is invoked or restyled.
    if (!op.canWrite())
    {
      return;
    }
    
    if (event instanceof BMouseEvent && event.getId() == 501)
    {
      BMouseEvent mouseEvent = (BMouseEvent) event;
      
      // Only a button-1 press toggles; other buttons and other event ids are ignored.
      if (mouseEvent.isButton1Down())
      {
        BToggleButton toggleButton = (BToggleButton) op.get();
        toggleButton.doInvokeAction(new CommandEvent(event));

        // Rewrite the button's style right away
        try
        {
          PropertiesCollection properties = new PropertiesCollection.Properties();
          PropertiesCollection style = new PropertiesCollection.Properties();
          // The class list is rebuilt from hxpx-button and the font classes, then passed through
          // updateButtonStyle, so the toggled class reflects the state just set.
          properties.append("className", "hxpx-button");
          BFont font = toggleButton.getFont();
          HxUtil.makeFont(toggleButton.getForeground(), font, style, properties, toggleButton.getWordWrapEnabled(), op);
          properties.append("className", "defaultNssFont");
          updateButtonStyle(properties, BOrd.NULL, op);
          properties.write(op);
          // This runs after the restyle is written; an exception in the block skips the rest but
          // is swallowed.
          updateValue(op);
        }
        catch (Exception e)
        {
          // Intentionally left blank
        }

        // Reached whether or not the restyle succeeded, so the button still refreshes.
        HxUtils.forceUpdate(op);
      }
    } 
  }
}
