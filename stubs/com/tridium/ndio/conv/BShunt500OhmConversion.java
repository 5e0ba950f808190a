// Stand-in for the ndio driver's proxy conversions (com.tridium.ndio.conv): the conversion of
// a current input read across a 500 ohm shunt; the managers and the ndio-to-nrio converter only tell conversions apart by type.
package com.tridium.ndio.conv;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BShunt500OhmConversion extends BProxyConversion
{
  public static final BShunt500OhmConversion DEFAULT = new BShunt500OhmConversion();

  public static BShunt500OhmConversion make() { return DEFAULT; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BShunt500OhmConversion.class);
}
