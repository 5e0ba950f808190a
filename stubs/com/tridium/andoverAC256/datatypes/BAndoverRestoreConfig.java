// Stand-in for the serial controller driver's restore settings
// (com.tridium.andoverAC256.datatypes): the backup file (name, time, ord) and the domain to restore.
package com.tridium.andoverAC256.datatypes;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverRestoreConfig extends BStruct
{
  public static final Property restoreDialog = newProperty(0, "", null);
  public String getRestoreDialog() { return getString(restoreDialog); }
  public void setRestoreDialog(String v) { setString(restoreDialog, v, null); }

  public static final Property fileName = newProperty(0, "", null);
  public String getFileName() { return getString(fileName); }
  public void setFileName(String v) { setString(fileName, v, null); }

  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  public static final Property domain = newProperty(0, 0, null);
  public int getDomain() { return getInt(domain); }
  public void setDomain(int v) { setInt(domain, v, null); }

  public static final Property ord = newProperty(0, BOrd.NULL, null);
  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverRestoreConfig.class);
}
