// Stand-in for the framework's file types (com.tridium.file.types.text): a .certificate file (the XML of a
// vendor's certificate).
package com.tridium.file.types.text;

import javax.baja.file.BIFileStore;
import javax.baja.file.types.text.BXmlFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCertificateFile
  extends BXmlFile
{
  public BCertificateFile() {}
  public BCertificateFile(BIFileStore store) { setStore(store); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertificateFile.class);
}
