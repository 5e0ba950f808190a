// Stand-in for the framework's file types (com.tridium.file.types.text): a .license file (the XML of a
// vendor's license).
package com.tridium.file.types.text;

import javax.baja.file.BIFileStore;
import javax.baja.file.types.text.BXmlFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLicenseFile
  extends BXmlFile
{
  public BLicenseFile() {}
  public BLicenseFile(BIFileStore store) { setStore(store); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseFile.class);
}
