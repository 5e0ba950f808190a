// Stand-in for the serial controller driver's backup settings (com.tridium.andoverAC256.datatypes):
// the controller domain to back up and the file it goes to.
package com.tridium.andoverAC256.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverBackupConfig extends BStruct
{
  public static final Property domain = newProperty(0, 0, null);
  public int getDomain() { return getInt(domain); }
  public void setDomain(int v) { setInt(domain, v, null); }

  public static final Property fileName = newProperty(0, "", null);
  public String getFileName() { return getString(fileName); }
  public void setFileName(String v) { setString(fileName, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverBackupConfig.class);
}
