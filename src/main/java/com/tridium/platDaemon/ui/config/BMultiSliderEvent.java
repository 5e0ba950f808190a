package com.tridium.platDaemon.ui.config;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;

/**
 * Carries the per-thumb values from a BMultiSlider drag to listeners.
 */
public class BMultiSliderEvent
  extends BWidgetEvent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platDaemon.ui.config.BMultiSliderEvent(2409337924)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /** Type for this class */
  public static final Type TYPE = Sys.loadType(BMultiSliderEvent.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public final static int VALUES_CHANGED = 602;
  
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  
  /**
   * Construct this BMultiSliderEvent with the specified
   * id, source and values.
   */
  public BMultiSliderEvent(int id, BWidget source, double[] values)
  {
    // values may be null, as with the no-argument constructor.
    super(id, source);
    this.values = values;
  }

  /** Construct with no values. */
  public BMultiSliderEvent() {}
  
  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////
  
  public double[] getValues()
  {
    // Returns the stored array directly; changing it changes this event.
    return values;
  }
  
  ////////////////////////////////////////////////////////////////
  // Casting
  ////////////////////////////////////////////////////////////////
  
  /**
   * Return a short description of this class.
   */
  public String toString(Context cx)
  {
    StringBuilder valuesAsString = new StringBuilder();
    // Values are joined with ':' and the trailing separator removed, for example "1.0:2.0".
    if (values != null)
      for(double value : values)
        valuesAsString.append(value).append(":");
    int lastSeparator = valuesAsString.lastIndexOf(":");
    if (lastSeparator >= 0)
      valuesAsString.deleteCharAt(lastSeparator);
    return "BMultiSliderEvent[VALUE_CHANGED val" + valuesAsString.toString() + "]";
  }
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  
  /** Values for our slider. */
  private double[] values;
}
