// Stand-in for the template module's application helper (com.tridium.template.application):
// copies an application template file into a station's files (its "applications" folder).
package com.tridium.template.application;

import com.tridium.template.file.BNtplFile;

import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.sys.BStation;

public final class ApplicationTemplateUtil
{
  /** The copy of the template file in the station's ^applications folder. */
  public static BIFile copyApplicationTemplateToStation(BNtplFile template, BStation station) throws Exception
  {
    javax.baja.file.BDirectory root = (javax.baja.file.BDirectory)BOrd.make("file:^").get(station);
    root.getFileSpace().makeDir(new FilePath("^applications"));
    BIFile to = root.getFileSpace().makeFile(new FilePath("^applications/" + template.getFileName()));
    BajaFileUtil.pipe(template, to);
    return to;
  }

  private ApplicationTemplateUtil() {}
}
