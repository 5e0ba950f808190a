// Stand-in for the nrio driver's proxy conversions (com.tridium.nrio.conv): the conversion of
// a type 3 thermistor; the ndio-to-nrio converter only picks it by type.
package com.tridium.nrio.conv;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrioThermistorType3Conversion extends BProxyConversion
{
  public static final BNrioThermistorType3Conversion DEFAULT = new BNrioThermistorType3Conversion();

  public static BNrioThermistorType3Conversion make() { return DEFAULT; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioThermistorType3Conversion.class);
}
