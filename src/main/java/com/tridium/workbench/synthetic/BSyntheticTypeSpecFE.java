/*
 * Supplies the module and type lists of a type-spec editor for a synthetic module. Modules come
 * from the registry, keeping those that contain types, sorted by name. For the module named in the
 * manifest set through setModuleXml, types come from that manifest's types element instead of the
 * registry. For other modules, only non-final interfaces or subtypes of the base type are listed.
 * An optional Filter narrows both kinds of type list, and setModuleXml must be called before
 * getTypes runs.
 */
package com.tridium.workbench.synthetic;

import com.tridium.workbench.fieldeditors.BTypeSpecFE;

import java.util.Set;
import java.util.TreeSet;

import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

public class BSyntheticTypeSpecFE
  extends BTypeSpecFE
{
  /*- class block begin -*/
  public static final Type TYPE = Sys.loadType(BSyntheticTypeSpecFE.class);
  public Type getType() { return TYPE; }
  /*- class block end -*/

  /**
   * constructor
   */
  public BSyntheticTypeSpecFE()
  {
  }


  /**
   * Set the module.xml of the synthetic module being edited.
   */
  public void setModuleXml(XElem moduleXml)
  {
    this.moduleXml = moduleXml;
  }


  /**
   * Set the filter used to restrict the listed types.
   */
  public void setFilter(Filter filter)
  {
    this.filter = filter;
  }

  /**
   * Names of all registered modules that contain types.
   */
  protected String[] getModules()
  {
    // The TreeSet sorts the names and drops any duplicates among the registry's modules.
    TreeSet<String> moduleNames = new TreeSet<String>();
    ModuleInfo[] modules = Sys.getRegistry().getModules();
    for (int i = 0; i < modules.length; ++i)
    {
      if (modules[i].getTypes().length > 0)
      {
        moduleNames.add(modules[i].getModuleName());
      }
    }
    return moduleNames.toArray(new String[moduleNames.size()]);
  }


  protected String[] getTypes(String moduleName)
  {
    Set<String> typeNames = new TreeSet<String>();

    // The manifest's own types are listed whether or not the registry knows them, and they skip
    // the base-type and final checks. A null moduleXml, or a missing types element, throws here.
    if (moduleName.equals(moduleXml.get("name")))
    {
      XElem[] typeElems = moduleXml.elem("types").elems();
      for (int i = 0; i < typeElems.length; ++i)
      {
        if (filter == null || filter.accept(moduleName,typeElems[i].get("name")))
        {
          typeNames.add(typeElems[i].get("name"));
        }
      }
    }
    else
    {
      // Several ModuleInfo entries may share the name; the TreeSet merges type names that repeat
      // across them.
      for (ModuleInfo mi : Sys.getRegistry().getModules(moduleName))
      {
        for (TypeInfo type : mi.getTypes())
        {
          // For example, a final class is excluded even if it extends the base type, while any
          // non-final interface passes this check.
          if ((type.isInterface() || type.is(getBaseType()))
              && !type.isFinal()
              && (filter == null || filter.accept(moduleName,type.getTypeName()))
            )
          {
            typeNames.add(type.getTypeName());
          }
        }
      }
    }
    return typeNames.toArray(new String[typeNames.size()]);
  }


  /**
   * Returning false hides a type from the list; with no filter set, every candidate is kept.
   */
  public static abstract class Filter
  {
    public abstract boolean accept(String moduleName, String typeName);
  }


  Filter filter = null;
  ModuleInfo moduleInfo = null;
  XElem moduleXml;
}
