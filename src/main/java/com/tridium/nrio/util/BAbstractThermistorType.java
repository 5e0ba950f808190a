package com.tridium.nrio.util;

import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base type for thermistor resistance conversions.
 */
public abstract class BAbstractThermistorType
  extends BSingleton
{
  /**
   * Subclasses are singletons exposing a shared INSTANCE, so construction stays restricted.
   */
  protected BAbstractThermistorType()
  {
  }

// OVERRIDE TO SPECIFY THE CONVERT METHOD
  public abstract float convertValue(float value);

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractThermistorType.class);

}
