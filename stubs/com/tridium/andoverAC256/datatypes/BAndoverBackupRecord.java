// Stand-in for the serial controller driver's backup record (com.tridium.andoverAC256.datatypes):
// one backup file of a controller (when taken, its path, its ord), kept in the device's backup list.
package com.tridium.andoverAC256.datatypes;

import com.tridium.andoverAC256.BAndoverDevice;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverBackupRecord extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  public static final Property path = newProperty(0, "", null);
  public String getPath() { return getString(path); }
  public void setPath(String v) { setString(path, v, null); }

  public static final Property ord = newProperty(0, BOrd.NULL, null);
  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v, null); }

  /** The records in the device's backup list. */
  public static BAndoverBackupRecord[] list(BAndoverDevice device)
  {
    return device.getBackupList().getChildren(BAndoverBackupRecord.class);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverBackupRecord.class);
}
