// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree): a
// wireless port of a board and its mode.
package com.tridium.platHwScan.ports;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platHwScan.enums.BWifiModeEnum;

public class BWifiPort
  extends BPort
{
  public static final Property mode = newProperty(1, BWifiModeEnum.disabled, null);
  public BWifiModeEnum getMode() { return (BWifiModeEnum)get(mode); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWifiPort.class);
}
