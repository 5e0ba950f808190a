// Stand-in for the ndio driver's proxy conversions (com.tridium.ndio.conv): the conversion of
// a thermistor read through a resistance-to-temperature table; the managers and the ndio-to-nrio converter only tell conversions apart by type.
package com.tridium.ndio.conv;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTabularThermistorConversion extends BProxyConversion
{
  public static final BTabularThermistorConversion DEFAULT = new BTabularThermistorConversion();

  public static BTabularThermistorConversion make() { return DEFAULT; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTabularThermistorConversion.class);
}
