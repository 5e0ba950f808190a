// Stand-in for the runtime's licence helpers (com.tridium.sys.license): the brand this installation
// runs as (brand.id in its brand.properties, none when the file is missing) and the accept lists
// that say which brands may connect with which.
package com.tridium.sys.license;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;

public final class Brand
{
  private Brand() {}

  /** Where the installation's brand properties are. */
  public static final FilePath BRAND_PROPS_PATH = new FilePath("!etc/brand.properties");

  /** The installation's brand id, or null when it has none. */
  public static String getBrandId()
  {
    File f = BFileSystem.INSTANCE.pathToLocalFile(BRAND_PROPS_PATH);
    if (!f.isFile()) return null;
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
    catch (Exception e) { return null; }
    return p.getProperty("brand.id");
  }

  /**
   * A list of brand ids (comma separated; "*" accepts any brand; an empty or missing list accepts any).
   */
  public static final class AcceptList
  {
    public AcceptList(String name, String list)
    {
      this.name = name;
      this.list = list == null ? "" : list.trim();
    }

    public String getName() { return name; }

    public boolean accept(String brandId)
    {
      if (list.isEmpty() || list.equals("*")) return true;
      for (String s : list.split(","))
        if (s.trim().equals("*") || s.trim().equalsIgnoreCase(brandId)) return true;
      return false;
    }

    private final String name;
    private final String list;
  }
}
