/*
 * Builds the daemon update request for the failure reboot limit and its period.
 */
package com.tridium.platform.daemon.message;

import javax.baja.sys.BRelTime;

/**
 * Sets the daemon's failure reboot limits.
 */
public class UpdateRebootLimitsMessage
    extends XmlResponseMessage
{
  public UpdateRebootLimitsMessage(int limit, BRelTime period)
  {
    this.limit  = limit;
    this.period = period;
  }

  public String getMessageString() 
  { 
    // The period goes out in milliseconds, so a one-hour BRelTime becomes 3600000; period must be
    // non-null when the string is built.
    return "updatedaemon?failureRebootLimit="       + String.valueOf(limit) + 
          "&failureRebootLimitPeriod=" + String.valueOf(period.getMillis());
  }  

  public boolean isStateChangeMessage() { return true; }

  int limit;
  BRelTime period;

}
