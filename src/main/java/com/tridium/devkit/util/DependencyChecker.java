/*
 * Lists every module that a named module depends on, directly or transitively, sorted by module
 * part name. main walks the dependency graph of each part registered under the given name through
 * checkDependencies, collects the results in one shared sorted set, then prints it.
 */
package com.tridium.devkit.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.Sys;

public abstract class DependencyChecker
{

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////    
    
  private static void checkDependencies(ModuleInfo module, Set<ModuleInfo> set)
  {
    DependencyInfo[] dep = module.getDependencies();
    for (int i=0; i<dep.length; i++)
    {
      ModuleInfo m = dep[i].getModuleInfo();
      set.add(m);
      checkDependencies(m, set);
    }
  }
  
////////////////////////////////////////////////////////////////
// main
////////////////////////////////////////////////////////////////    

  public static void main(String[] args)
  {
    if (args.length != 1)
    {
      System.out.println();
      System.out.println("usage: DependencyChecker <moduleName>");
      return;
    }
    
    // The set orders and deduplicates by part name, so a part reached through several paths is
    // printed once.
    Set<ModuleInfo> set = new TreeSet<>(new Comparator<ModuleInfo>()
    {
      @Override
      public int compare(ModuleInfo m1, ModuleInfo m2)
      {
        return m1.getModulePartName().compareTo(m2.getModulePartName());
      }
    });
    
    ModuleInfo[] modules = Sys.getRegistry().getModules(args[0]);
    for (ModuleInfo module : modules)
    {
      checkDependencies(module, set);
    }
    
    System.out.println();
    System.out.println("Dependencies for " + args[0] + ": ");
    System.out.println();
    
    for (Iterator<ModuleInfo> it = set.iterator(); it.hasNext();)
    {
      ModuleInfo m = it.next();
      System.out.println("    " + m.getModulePartName());
    }
  }
}
