// Stand-in for the template module's template file helper (com.tridium.template.file): where the
// templates of this host are kept (the user home's "templates" folder).
package com.tridium.template.file;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;

public final class NtplUtil
{
  public static BDirectory getTemplateDirectory()
  {
    return BFileSystem.INSTANCE.makeDir(new FilePath("~templates"));
  }

  private NtplUtil() {}
}
