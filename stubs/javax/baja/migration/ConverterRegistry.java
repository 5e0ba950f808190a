// Stand-in for the migration tool's converter registry (javax.baja.migration): the bog and px element
// converters of the registered (declared) types, one instance each, found by the "module:Type" specs
// they convert, by the module of those specs, and (px) by the bare type name.
package javax.baja.migration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;

public final class ConverterRegistry
{
  private ConverterRegistry() {}

  /** The bog converters of the "module:Type" spec, or of the module name. */
  public static List<BIBogElementConverter> lookupConverters(String typeSpecOrModule)
  {
    if (typeSpecOrModule == null) return new ArrayList<>();
    return new ArrayList<>(bog().getOrDefault(typeSpecOrModule, List.of()));
  }

  /** The px converters of the "module:Type" spec, of the module name or of the bare type name. */
  public static List<BIPxElementConverter> lookupPxConverters(String key)
  {
    if (key == null) return new ArrayList<>();
    return new ArrayList<>(px().getOrDefault(key, List.of()));
  }

  /**
   * The "module:package" import of a program object as the new release names it. The stand-in's
   * modules renamed no packages, so the import is kept as it is.
   */
  public static String lookUpPackageConversion(String moduleAndPackage) { return moduleAndPackage; }

  private static synchronized Map<String, List<BIBogElementConverter>> bog()
  {
    if (bog != null) return bog;
    Map<String, List<BIBogElementConverter>> map = new LinkedHashMap<>();
    for (TypeInfo t : Sys.getRegistry().getConcreteTypes(BIBogElementConverter.TYPE.getTypeInfo()))
    {
      BIBogElementConverter c = (BIBogElementConverter)t.getType().getInstance();
      List<String> keys = new ArrayList<>();
      for (String spec : c.getConvertTypes())
      {
        keys.add(spec);
        if (spec.indexOf(':') > 0) keys.add(spec.substring(0, spec.indexOf(':')));
      }
      keys.stream().distinct().forEach(k -> map.computeIfAbsent(k, x -> new ArrayList<>()).add(c));
    }
    bog = map;
    return map;
  }

  private static synchronized Map<String, List<BIPxElementConverter>> px()
  {
    if (px != null) return px;
    Map<String, List<BIPxElementConverter>> map = new LinkedHashMap<>();
    for (TypeInfo t : Sys.getRegistry().getConcreteTypes(BIPxElementConverter.TYPE.getTypeInfo()))
    {
      BIPxElementConverter c = (BIPxElementConverter)t.getType().getInstance();
      List<String> keys = new ArrayList<>();
      for (String spec : c.getConvertTypeSpecs())
      {
        keys.add(spec);
        int colon = spec.indexOf(':');
        if (colon > 0) { keys.add(spec.substring(0, colon)); keys.add(spec.substring(colon + 1)); }
      }
      keys.stream().distinct().forEach(k -> map.computeIfAbsent(k, x -> new ArrayList<>()).add(c));
    }
    px = map;
    return map;
  }

  private static Map<String, List<BIBogElementConverter>> bog;
  private static Map<String, List<BIPxElementConverter>> px;
}
