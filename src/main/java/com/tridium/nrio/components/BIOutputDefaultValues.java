/*
 * Declares a Niagara interface for components that hold startup and comm-loss default output
 * settings, report their output properties, and encode their values into message bytes; its
 * default helper converts a 0–10 volt value into a 12-bit raw count.
 */
package com.tridium.nrio.components;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInterface;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

@NiagaraType
public interface BIOutputDefaultValues extends BInterface
{
  Type TYPE = Sys.loadType(BIOutputDefaultValues.class);

  //Methods
  public boolean getEnableCommLossDefaults();

  public boolean getEnableStartupDefaults();
  
  public void setCommLossTimeout(int timeout);
  
  public void setStartupTimeout(int timeout);
  
  public boolean isDualModule();
  
  public byte[] toMessageBytes(boolean enable);
  
  public Property[] getDoProperties();
  
  public Property[] getAoProperties();
  
  /**
   * Volt facets with precision 1 and a 0.0–10.0 range, the same range getRawValue clamps to.
   */
  BFacets aoFacets = BFacets.makeNumeric(UnitDatabase.getUnit("volt"), 1, 0.0, 10.0);
  
  int MAX_DO = 4;
  int MAX_AO = 4;
  
  int ARRAY_SIZE = 7;
  
  default int getRawValue(float value)
  {
    float MAX = 10;
    float MIN = 0;
    if (value > MAX)
      value = MAX;
    else if (value < MIN) value = MIN;
    // The value is clamped to 0–10 and scaled to 0–4095, with the fraction truncated; e.g. 5.0
    // gives 2047.5, which becomes 2047, and 12.0 clamps to 10, giving 4095.
    return (int)(value / MAX * 4095) & 0xFFF;
  }
}
