// Stand-in for the framework's session information (com.tridium.util.BSessionInfo): a struct of what a
// session knows of itself (its properties are the information shown): when it connected, as whom, to
// which host, and whether the host runs in FIPS mode.
package com.tridium.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSessionInfo extends BStruct
{
  public static final Property connectedTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property userName = newProperty(0, "", null);
  public static final Property hostName = newProperty(0, "", null);
  public static final Property fips = newProperty(0, false, null);

  public BSessionInfo() {}

  public BSessionInfo(String name, BAbsTime connected, String username, String hostname, boolean isFips)
  {
    this.name = name;
    set(connectedTime, connected == null ? BAbsTime.NULL : connected, null);
    setString(userName, username == null ? "" : username, null);
    setString(hostName, hostname == null ? "" : hostname, null);
    setBoolean(fips, isFips, null);
  }

  public String getSessionName() { return name; }
  public BAbsTime getConnectedTime() { return (BAbsTime)get(connectedTime); }
  public String getUserName() { return getString(userName); }
  public String getUsername() { return getUserName(); }
  public String getHostName() { return getString(hostName); }
  public boolean isFips() { return getBoolean(fips); }

  /** The session's name. */
  protected String name;

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionInfo.class);
}
