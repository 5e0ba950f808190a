// Stand-in for the framework's module system (com.tridium.sys.module): a loaded module: its file and the
// class loader of its classes.
package com.tridium.sys.module;

import java.io.File;

public class NModule
{
  public NModule(String name, File file, ClassLoader classLoader)
  {
    this.name = name;
    this.file = file;
    this.classLoader = classLoader;
  }

  public File getFile() { return file; }
  public ClassLoader getClassLoader() { return classLoader; }

  private final String name;
  private final File file;
  private final ClassLoader classLoader;
}
