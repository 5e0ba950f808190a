// Stand-in for the template module's template manager (com.tridium.template.file): finds the
// template files of a directory (the templates folder, or one a subclass names) by uid and vendor.
package com.tridium.template.file;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;

public class TemplateManager
{
  /** The directory of the templates. */
  protected BDirectory getTemplateDir()
  {
    if (templateDir == null) templateDir = NtplUtil.getTemplateDirectory();
    return templateDir;
  }

  /** The directory of the application templates. */
  protected BDirectory getApplicationDir() { return getTemplateDir(); }

  /** The template of the uid (or title) and vendor, or null. */
  public TemplateInfo getTemplate(String uidOrTitle, String vendor)
  {
    for (BDirectory dir : new BDirectory[] { getTemplateDir(), getApplicationDir() })
    {
      if (dir == null) continue;
      for (BIFile f : dir.listFiles())
      {
        if (!(f instanceof BNtplFile)) continue;
        BNtplFile t = (BNtplFile)f;
        if ((uidOrTitle.equals(t.getUID().toString()) || uidOrTitle.equals(t.getTitle())) && vendor.equals(t.getVendor())) return new TemplateInfo(t);
      }
    }
    return null;
  }

  /** The template of the file. */
  public TemplateInfo getTemplate(BNtplFile file) { return file == null ? null : new TemplateInfo(file); }

  protected BDirectory templateDir;

  /** A template file and its identity. */
  public static class TemplateInfo
  {
    public TemplateInfo(BNtplFile file) { this.file = file; }
    public BNtplFile getNtplFile() { return file; }
    public String getName() { return file.getTitle(); }
    public String getUid() { return file.getUID().toString(); }
    public String getVendor() { return file.getVendor(); }
    public String getVersion() { return file.getVersion(); }
    public BOrd getNtpFileOrd() { return file.getNavOrd(); }
    private final BNtplFile file;
  }
}
