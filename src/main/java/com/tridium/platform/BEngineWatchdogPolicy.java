package com.tridium.platform;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * What the engine watchdog of the system platform service does when the
 * station's engine stops cycling for longer than the watchdog timeout:
 * nothing, log only, terminate the station, or reboot the host.
 */
public final class BEngineWatchdogPolicy
  extends BFrozenEnum
{
  public static final int NONE      = 0;
  public static final int LOG_ONLY  = 1;
  public static final int TERMINATE = 2;
  public static final int REBOOT    = 3;

  public static final BEngineWatchdogPolicy none      = new BEngineWatchdogPolicy(NONE);
  public static final BEngineWatchdogPolicy logOnly   = new BEngineWatchdogPolicy(LOG_ONLY);
  public static final BEngineWatchdogPolicy terminate = new BEngineWatchdogPolicy(TERMINATE);
  public static final BEngineWatchdogPolicy reboot    = new BEngineWatchdogPolicy(REBOOT);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEngineWatchdogPolicy.class);

  public static BEngineWatchdogPolicy make(int ordinal)
  {
    return (BEngineWatchdogPolicy)none.getRange().get(ordinal, false);
  }

  public static BEngineWatchdogPolicy make(String tag)
  {
    return (BEngineWatchdogPolicy)none.getRange().get(tag);
  }

  private BEngineWatchdogPolicy(int ordinal) { super(ordinal); }

  public static final BEngineWatchdogPolicy DEFAULT = terminate;
}
