// Stand-in for the template module's px page reference (com.tridium.template.file): a px page a
// template carries, by name, and its file.
package com.tridium.template.file;

import javax.baja.file.BIFile;

public class PxFileRef
{
  public PxFileRef(String pxName, BIFile pxFile) { this.pxName = pxName; this.pxFile = pxFile; }

  public String getPxName() { return pxName; }
  public BIFile getPxFile() { return pxFile; }

  private final String pxName;
  private final BIFile pxFile;
}
