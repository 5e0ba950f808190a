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

  /** How many of a user's earlier passwords a new one may not repeat. */
  public static final Property passwordHistoryLength = newProperty(0, 5, null);
  public int getPasswordHistoryLength() { return getInt(passwordHistoryLength); }

  /** Keep the component this value is in loaded for a while. */
  public void lease() { lease(1); }
  public void lease(int depth) { javax.baja.sys.BComponent c = getParentComponent(); if (c != null) c.lease(depth); }

  public void setPasswordHistoryLength(int v) { setInt(passwordHistoryLength, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGlobalPasswordConfiguration.class);
}
