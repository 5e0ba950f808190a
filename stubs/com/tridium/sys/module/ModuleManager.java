// Stand-in for the framework's module system (com.tridium.sys.module): loads a module's part for a
// runtime profile. The stand-in runs every module from one class path, so a module is its jar under
// <framework home>/modules and the program's own class loader.
package com.tridium.sys.module;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.Sys;

public class ModuleManager
{
  public static final ModuleManager instance = new ModuleManager();

  public NModule loadModule(String name, RuntimeProfile profile)
  {
    return modules.computeIfAbsent(name + "-" + profile, key ->
      new NModule(name, new File(new File(Sys.getNiagaraHome(), "modules"), key + ".jar"), ModuleManager.class.getClassLoader()));
  }

  private final Map<String, NModule> modules = new ConcurrentHashMap<>();
}
