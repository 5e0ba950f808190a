// Stand-in for the nrio driver's proxy conversions (com.tridium.nrio.conv): the conversion of
// a thermistor read through a resistance-to-temperature table; the ndio-to-nrio converter only picks it by type.
package com.tridium.nrio.conv;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrioTabularThermistorConversion extends BProxyConversion
{
  public static final BNrioTabularThermistorConversion DEFAULT = new BNrioTabularThermistorConversion();

  public static BNrioTabularThermistorConversion make() { return DEFAULT; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioTabularThermistorConversion.class);
}
