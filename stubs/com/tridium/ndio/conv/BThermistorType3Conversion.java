// Stand-in for the ndio driver's proxy conversions (com.tridium.ndio.conv): the conversion of
// a type 3 thermistor; the managers and the ndio-to-nrio converter only tell conversions apart by type.
package com.tridium.ndio.conv;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BThermistorType3Conversion extends BProxyConversion
{
  public static final BThermistorType3Conversion DEFAULT = new BThermistorType3Conversion();

  public static BThermistorType3Conversion make() { return DEFAULT; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BThermistorType3Conversion.class);
}
