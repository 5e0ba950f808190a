// Stand-in for the power module's nickel-metal hydride battery (com.tridium.platPower, a module not in
// this tree): its charge state (idle, charging, discharging, unknown) and the charge time left. With
// no battery board the state is unknown.
package com.tridium.platPower;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNimhBattery
  extends BBattery
{
  public static final BEnumRange STATES = BEnumRange.make(new String[] { "idle", "charging", "discharging", "unknown" });

  public static final Property state = newProperty(1, BDynamicEnum.make(3, STATES), null);
  public BEnum getState() { return (BEnum)get(state); }

  public static final Property chargeTimeLeft = newProperty(1, BRelTime.DEFAULT, null);
  public BRelTime getChargeTimeLeft() { return (BRelTime)get(chargeTimeLeft); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNimhBattery.class);
}
