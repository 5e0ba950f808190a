// Stand-in for the framework's module file (com.tridium.sys.module): a module's jar in the file space
// (the file type of ".jar" files), read as a zip.
package com.tridium.sys.module;

import javax.baja.file.BIFileStore;
import javax.baja.file.zip.BZipFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModuleFile
  extends BZipFile
{
  public BModuleFile() {}
  public BModuleFile(BIFileStore store) { super(store); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleFile.class);
}
