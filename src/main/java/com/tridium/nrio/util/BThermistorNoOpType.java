package com.tridium.nrio.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BThermistorNoOpType is the specific thermistor that is used to convert
 * the input resistance value to the same output value.
 *
 */
public class BThermistorNoOpType
  extends BAbstractThermistorType
{

  /**
   * Kept non-public so INSTANCE remains the single shared object.
   */
  protected BThermistorNoOpType()
  {
  }

  /**
   * Identity conversion: the raw input value passes through unchanged, for inputs that need no
   * thermistor curve.
   */
  public float convertValue(float value)
  {
    return value;
  }

//////////////////////////////////////////////////////////////////////////
// Convenience
//////////////////////////////////////////////////////////////////////////

  public static final BThermistorNoOpType INSTANCE = new BThermistorNoOpType();

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BThermistorNoOpType.class);
  public Type getType() { return TYPE; }

}
