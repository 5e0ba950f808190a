// Stand-in for the framework's module system (com.tridium.sys.module): loads a module's part for a
// runtime profile. The stand-in runs every module from one class path, so a module is its jar under
// <framework home>/modules and the program's own class loader, with one part (the rt profile). A web
// app module (one with the class path resource "module/WEB-INF/web.xml") is the folder of its web app.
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
      new NModule(name, profile, webApp(name) != null ? webApp(name) : new File(new File(Sys.getNiagaraHome(), "modules"), key + ".jar"),
        ModuleManager.class.getClassLoader()));
  }

  /** A web app module's files: the class path folder of its WEB-INF/web.xml ("module/WEB-INF"); else null. */
  private static File webApp(String name)
  {
    java.net.URL url = ModuleManager.class.getClassLoader().getResource(name + "/WEB-INF/web.xml");
    if (url == null || !"file".equals(url.getProtocol())) return null;
    try { return new File(url.toURI()).getParentFile().getParentFile(); }
    catch (java.net.URISyntaxException e) { return null; }
  }

  /** The parts of the module that this runtime loads (its rt part here). */
  public NModule[] loadModuleParts(String name) { return new NModule[] { loadModule(name, RuntimeProfile.rt) }; }

  /** The module part a class comes from: the module named by its type, "baja" for the core. */
  public NModule getModuleForClass(Class<?> cls)
  {
    String module;
    try { module = Sys.getType(cls).getModuleName(); }
    catch (RuntimeException e) { module = "baja"; }
    return loadModule(module, RuntimeProfile.rt);
  }

  private final Map<String, NModule> modules = new ConcurrentHashMap<>();
}
