// Stand-in for the template module's deployable template file (com.tridium.template.ui.file): a
// template file as the workbench deploys it (the same file, opened for deploying).
package com.tridium.template.ui.file;

import com.tridium.template.file.BNtplFile;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWbDeployableNtplFile
  extends BNtplFile
{
  public static BWbDeployableNtplFile make(BNtplFile file)
  {
    if (file instanceof BWbDeployableNtplFile) return (BWbDeployableNtplFile)file;
    BWbDeployableNtplFile f = new BWbDeployableNtplFile();
    f.setStore(file.getStore());
    return f;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbDeployableNtplFile.class);
}
