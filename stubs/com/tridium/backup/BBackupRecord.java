// Stand-in for the framework's backup record (com.tridium.backup.BBackupRecord): one backup made,
// kept as a child of the backup service: when, from which host, to which path and by whom.
package com.tridium.backup;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBackupRecord extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public static final Property host = newProperty(0, "", null);
  public static final Property path = newProperty(0, "", null);
  public static final Property user = newProperty(0, "", null);

  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }
  public String getHost() { return getString(host); }
  public void setHost(String v) { setString(host, v, null); }
  public String getPath() { return getString(path); }
  public void setPath(String v) { setString(path, v, null); }
  public String getUser() { return getString(user); }
  public void setUser(String v) { setString(user, v, null); }

  /** The records kept by the service, oldest first. */
  public static BBackupRecord[] list(BComponent service) { return service.getChildren(BBackupRecord.class); }

  /** Adds this record to those the service keeps. */
  public void append(BComponent service) { service.add("backup?", this); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupRecord.class);
}
