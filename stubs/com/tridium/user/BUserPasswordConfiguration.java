// Stand-in for the station's user framework (com.tridium.user): a user's password expiry and reset flag.
package com.tridium.user;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserPasswordConfiguration
  extends BStruct
{
  public static final Property expiration = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getExpiration() { return (BAbsTime)get(expiration); }
  public void setExpiration(BAbsTime v) { set(expiration, v, null); }

  /** Keep the component this value is in loaded for a while. */
  public void lease() { lease(1); }
  public void lease(int depth) { javax.baja.sys.BComponent c = getParentComponent(); if (c != null) c.lease(depth); }


  /** The user's earlier passwords. */
  public static final Property passwordHistory = newProperty(0, BPasswordHistory.DEFAULT, null);
  public BPasswordHistory getPasswordHistory() { return (BPasswordHistory)get(passwordHistory); }
  public void setPasswordHistory(BPasswordHistory v) { set(passwordHistory, v, null); }

  public static final Property forceResetAtNextLogin = newProperty(0, false, null);
  public boolean getForceResetAtNextLogin() { return getBoolean(forceResetAtNextLogin); }
  public void setForceResetAtNextLogin(boolean v) { setBoolean(forceResetAtNextLogin, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserPasswordConfiguration.class);
}
