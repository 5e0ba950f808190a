/*
 * Resolves the module and type references of a bog file during migration, and records each
 * abbreviation-to-module mapping with the BBogMigrator. loadModule parses a "abbrev=name" module
 * attribute, loads all parts of that module, and registers them with both the decoder and the
 * migrator. newInstance parses a "key:name" type spec and finds the module parts, first through
 * the decoder and then through the migrator's mapping. When no parts exist, the last converter
 * registered for the module name creates a substitute value. Types and modules that cannot be
 * found are reported as skip warnings and yield null instead of failing the decode.
 */
package com.tridium.migrator;

import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;

import java.util.List;
import java.util.logging.Level;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.migration.ConverterRegistry;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BComplex;
import javax.baja.sys.BModule;
import javax.baja.sys.BValue;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.xml.XException;

////////////////////////////////////////////////////////////////
//MigratorTypeResolver
////////////////////////////////////////////////////////////////

public class MigratorTypeResolver extends ValueDocDecoder.BogTypeResolver
{

  public MigratorTypeResolver(BBogMigrator bogMigrator)
  {
    this.bogMigrator = bogMigrator;
  }

  public BModule loadModule(ValueDocDecoder decoder, BComplex parent, String propName, String moduleStr, String typeStr)
  {
    try
    {
      // The attribute must split into exactly two pieces on "=", otherwise the generic handler
      // reports it as an invalid module attribute.
      String[] parts = moduleStr.trim().split("=");
      if (parts.length != 2)
        throw new IllegalArgumentException(moduleStr);

      String abbrev = parts[0], name = parts[1];

      NModule[] modules = Nre.getModuleManager().loadModuleParts(name);
      if (modules.length <= 0)
        return null;

      // Both maps are updated before returning, so that later type specs using this abbreviation
      // resolve through getMappedModules or getMappedModuleName.
      updateModuleMap(decoder, modules);
      bogMigrator.updateModuleMap(abbrev, name);
      return modules[0].bmodule();
    }
    catch (ModuleException ex)
    {
      if (BBogMigrator.log.isLoggable(Level.FINE))
        BBogMigrator.log.fine("Skipping ModuleException " + ex + " for moduleStr '" + moduleStr + "'");
      return null;
    }
    catch (Exception ex)
    {
      throw decoder.getPlugin().err("Invalid module attribute '" + moduleStr + "'");
    }
  }

  public BValue newInstance(ValueDocDecoder decoder, BComplex parent, String propName, Property prop, String typeStr)
  {

    // A missing type means the element relies on the property's frozen type, so its default value
    // is used.
    if (typeStr == null)
    {
      if (prop != null)
      {
        return prop.getDefaultValue();
      }
      else
      {
        decoder.getPlugin().warningAndSkip("Missing frozen property: " + propName);
        return null;
      }
    }

    String moduleName = "";
    String tname;
    String tkey = "";
    try
    {
      String[] parts = typeStr.split(":");
      if (parts.length != 2)
        throw decoder.getPlugin().err("Invalid typespec '" + typeStr + "'");

      tkey = parts[0];
      tname = parts[1];
      NModule[] nModules = getMappedModules(decoder, tkey);
      if (nModules == null)
      {
        moduleName = bogMigrator.getMappedModuleName(tkey);
        nModules = Nre.getModuleManager().loadModuleParts(moduleName);
      }

      // With no loadable parts, the decoder's abbreviation map supplies the module name for a
      // converter lookup. Only when no converter is registered does decoding fail with an
      // undeclared-module error.
      if (nModules == null || nModules.length == 0)
      {
        moduleName = (String) getModuleNameMap(decoder).get(tkey);
        List<BIBogElementConverter> noModuleHandlers = ConverterRegistry.lookupConverters(moduleName);
        if (!noModuleHandlers.isEmpty())
        {
          BValue handlerValue = noModuleHandlers.get(noModuleHandlers.size()-1).newInstance(moduleName, tname);
          if (handlerValue == null)
          {
            decoder.getPlugin().warningAndSkip("Type \"" + typeStr + "\" not found for prop " + propName);
            return null;
          }
          decoder.getPlugin().warning("Type \"" + typeStr + "\" migrated to type \"" + handlerValue.getType());
          return handlerValue;
        }
        throw decoder.getPlugin().err("Undeclared module symbol: " + tkey, new ModuleNotFoundException(tkey));
      }

      // The part to instantiate from is the one whose runtime profile matches the profile of the
      // type as declared by the first part; a type found in no matching part is reported as not
      // found.
      RuntimeProfile typeProfile = nModules[0].bmodule().getType(tname).getRuntimeProfile();
      for (NModule module : nModules)
      {
        if (module.getRuntimeProfile() == typeProfile)
          return ValueDocDecoder.typeResolverNewInstance(module, tname);
      }
      throw new TypeNotFoundException(tname);
    }
    catch (XException ex)
    {
      throw ex;
    }
    catch (TypeNotFoundException e)
    {
      decoder.getPlugin().warningAndSkip("Type '" + e.getMessage() + "' not found: " + propName + "; parent:"+parent.getName());
      BBogMigrator.log.log(Level.WARNING, "stacktrace:", e);
      return null;
    }
    catch (ModuleNotFoundException ex)
    {
      // The module name stays empty if the failure happened before a name was looked up.
      decoder.getPlugin().warningAndSkip("Module '" + moduleName + "' not found for " + tkey);
      return null;
    }
    catch (Throwable ex)
    {
      BBogMigrator.log.log(Level.WARNING, "Cannot instantiate type '" + typeStr + "'", ex);
      throw decoder.getPlugin().err("Cannot instantiate type '" + typeStr + "'", ex);
    }
  }

  private BBogMigrator bogMigrator;
}
