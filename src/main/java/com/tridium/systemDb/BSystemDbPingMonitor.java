/*
 * Pings the system database service. getPingables looks up the installed BSystemDbService and
 * returns it as the sole pingable, or an empty array when none is found. startupAlarmDelay is
 * overridden with the default relative time.
 */
package com.tridium.systemDb;

import java.util.Optional;

import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
  name = "startupAlarmDelay",
  type = "baja:RelTime",
  defaultValue = "BRelTime.DEFAULT",
  override = true
)
public class BSystemDbPingMonitor
  extends BPingMonitor
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemDbPingMonitor.class);

  public static final Property startupAlarmDelay = newProperty(0, BRelTime.DEFAULT, null);

  public BIPingable[] getPingables()
  {
    Optional<BIService> systemDbService = Sys.findService(BSystemDbService.TYPE);
    return systemDbService.isPresent() ? new BIPingable[]{(BIPingable)systemDbService.get()} : EMPTY;
  }

  /**
   * A shared zero-length array is returned whenever the service is absent, so no array is
   * allocated on that path.
   */
  private static final BIPingable[] EMPTY = new BIPingable[0];

}
