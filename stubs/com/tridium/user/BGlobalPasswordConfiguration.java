// Stand-in for the station's user framework (com.tridium.user): a scheme's password rules; here the
// warning period before a password expires.
package com.tridium.user;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BGlobalPasswordConfiguration
  extends BStruct
{
  public static final Property warningPeriod = newProperty(0, BRelTime.makeDays(7), null);
  public BRelTime getWarningPeriod() { return (BRelTime)get(warningPeriod); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGlobalPasswordConfiguration.class);
}
