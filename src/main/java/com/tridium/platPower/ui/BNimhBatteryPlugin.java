/*
 * Shows a battery's charge state as a read-only field editor: one label carries a state text and
 * icon, and a second label shows the remaining charge time only while charging. The constructor
 * places both labels in a two-column grid. doLoadValue picks the text and icon from the state
 * ordinal. doSaveValue hands back the loaded object untouched.
 */
package com.tridium.platPower.ui;

import com.tridium.platPower.BNimhBattery;

import javax.baja.gx.BImage;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BNimhBatteryPlugin displays battery state in the platform configuration
 */

public class BNimhBatteryPlugin
  extends BWbFieldEditor 
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNimhBatteryPlugin.class);
  
  /**
   * Default Constructor
   */
  public BNimhBatteryPlugin() 
  {
    super();
    // The unknown icon is shown until the first doLoadValue call picks one from the battery's
    // state.
    batteryState.setImage(BImage.make(BIcon.std("batteryUnknown.png")));
    timeRemaining = new BLabel();
    BGridPane gridPane = new BGridPane(2);
    gridPane.add("batteryState", batteryState);
    gridPane.add("timeRemaining", timeRemaining);
    setContent(gridPane);
  }
  
  protected void doLoadValue(BObject obj, Context cx)
  {
    // The cast throws ClassCastException if the loaded value is not a BNimhBattery.
    BNimhBattery nimhBattery = (BNimhBattery)obj;
    
    // ordinals: 0 idle, 1 charging, 2 discharging, 3 unknown
    if (nimhBattery.getState().getOrdinal()==1)
    {
      batteryState.setText(lexicon.getText("charging"));
      batteryState.setImage(BImage.make(BIcon.std("batteryCharging.png")));
      // The charge time is formatted with the caller's context and followed by the localized
      // "remaining" text.
      timeRemaining.setText(nimhBattery.getChargeTimeLeft().toString(cx)+" "+lexicon.getText("remaining"));
      timeRemaining.setVisible(true);
    }
    else
    if (nimhBattery.getState().getOrdinal()==2)
    {
      batteryState.setText(lexicon.getText("discharging"));
      batteryState.setImage(BImage.make(BIcon.std("batteryDischarging.png")));
      // Every branch except charging hides timeRemaining, so a time shown during an earlier
      // charging load does not stay on screen.
      timeRemaining.setVisible(false);
    }
    else
    if (nimhBattery.getState().getOrdinal()==0)
    {
      batteryState.setText(lexicon.getText("idle"));
      batteryState.setImage(BImage.make(BIcon.std("batteryFull.png")));
      timeRemaining.setVisible(false);
    }
    else
    if (nimhBattery.getState().getOrdinal()==3)
    {
      batteryState.setText(lexicon.getText("unknown"));
      batteryState.setImage(BImage.make(BIcon.std("batteryUnknown.png")));
      timeRemaining.setVisible(false);
    }
  }
  
  protected BObject doSaveValue(BObject obj, Context cx) throws Exception
  {
    // display only; the loaded battery is returned unchanged
    return obj;
  }  

  /**  Lexicon */
  private static final Lexicon lexicon = Lexicon.make("platPower");
  private BLabel batteryState = new BLabel();
  private BLabel timeRemaining;
}
