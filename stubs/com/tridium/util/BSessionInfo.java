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

  public String getConnectedAsMessage(String user) { return "Connected as " + user; }
  public javax.baja.sys.BIcon getHostnameIcon() { return javax.baja.sys.BIcon.std("host.png"); }
  public String getHostnameMessage() { return "Host " + getHostName(); }
  /** A plain session verifies no identity and encrypts nothing; a TLS session's info says otherwise. */
  public javax.baja.sys.BIcon getIdentityVerifiedIcon() { return javax.baja.sys.BIcon.std("warning.png"); }
  public String getIdentityVerifiedMessage() { return "The identity of " + getHostName() + " is not verified"; }
  public javax.baja.sys.BIcon getSessionEncryptedIcon() { return javax.baja.sys.BIcon.std("warning.png"); }
  public String getSessionEncryptedMessage() { return "The session " + name + " is not encrypted"; }
  public javax.baja.sys.BIcon getFipsIcon() { return javax.baja.sys.BIcon.std("lock.png"); }
  public String getFipsMessage() { return getHostName() + " runs in FIPS mode"; }
  public javax.baja.sys.BIcon getLastConnectedIcon() { return javax.baja.sys.BIcon.std("clock.png"); }
  public String getLastConnectedMessage() { return "Connected " + getConnectedTime().toString(null); }

  /** The session's name. */
  protected String name;

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionInfo.class);
}
