// Stand-in for the nrio driver's proxy conversions (com.tridium.nrio.conv): the conversion of
// a current input read across a 500 ohm shunt; the ndio-to-nrio converter only picks it by type.
package com.tridium.nrio.conv;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrioShunt500OhmConversion extends BProxyConversion
{
  public static final BNrioShunt500OhmConversion DEFAULT = new BNrioShunt500OhmConversion();

  public static BNrioShunt500OhmConversion make() { return DEFAULT; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioShunt500OhmConversion.class);
}
