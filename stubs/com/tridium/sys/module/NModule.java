// Stand-in for the framework's module system (com.tridium.sys.module): a loaded module part: its
// name, runtime profile, file and the class loader of its classes; its types are found by name.
package com.tridium.sys.module;

import java.io.File;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class NModule
{
  public NModule(String name, File file, ClassLoader classLoader)
  {
    this(name, RuntimeProfile.rt, file, classLoader);
  }

  public NModule(String name, RuntimeProfile profile, File file, ClassLoader classLoader)
  {
    this.name = name;
    this.profile = profile;
    this.file = file;
    this.classLoader = classLoader;
  }

  public File getFile() { return file; }
  public ClassLoader getClassLoader() { return classLoader; }
  public String getModuleName() { return name; }
  public RuntimeProfile getRuntimeProfile() { return profile; }
  public BModule bmodule() { return BModule.make(name); }
  public javax.baja.util.Version getVendorVersion() { return new javax.baja.util.Version("4.0"); }
  /** The framework version the module was built against (the stand-in's modules: the framework's). */
  public javax.baja.util.Version getBajaVersion() { return Sys.getBajaVersion(); }
  /** The vendor of the module (the stand-in's modules have no manifest, so none is named). */
  public String getVendor() { return ""; }
  /** The module part's name: "name-profile". */
  public String getModulePartName() { return name + "-" + profile; }

  /** Whether the module's classes are in the package: the package's classes belong to this module. */
  public boolean containsPackage(String pkg) { return Type.moduleOfPackage(pkg).equals(name); }

  /** The module's files as a zip: the stand-in module is its files on the class path (see
   *  com.tridium.sys.registry.ModuleIndex), zipped into a temporary file once. */
  public synchronized java.util.zip.ZipFile getZipFile()
    throws java.io.IOException
  {
    if (zip != null) return zip;
    java.io.File tmp = java.io.File.createTempFile(name + "-", ".jar");
    tmp.deleteOnExit();
    try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(tmp)))
    {
      for (com.tridium.sys.registry.ModuleIndex.Entry e : com.tridium.sys.registry.ModuleIndex.files(name))
      {
        out.putNextEntry(new java.util.zip.ZipEntry(e.path));
        try (java.io.InputStream in = e.open()) { in.transferTo(out); }
        out.closeEntry();
      }
    }
    zip = new java.util.zip.ZipFile(tmp);
    return zip;
  }
  private java.util.zip.ZipFile zip;

  /** Whether the module declares a type of that name. */
  public boolean hasType(String typeName)
  {
    try { getType(typeName); return true; }
    catch (RuntimeException e) { return false; }
  }

  /** The module's type of that name (TypeNotFoundException when it has none). */
  public Type getType(String typeName) { return Sys.getType(name + ":" + typeName); }

  private final String name;
  private final RuntimeProfile profile;
  private final File file;
  private final ClassLoader classLoader;
}
