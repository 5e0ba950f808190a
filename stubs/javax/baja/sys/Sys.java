// Stand-in for the framework core (javax.baja.sys): the runtime: types, the station, services, homes.
package javax.baja.sys;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.license.LicenseManager;

public final class Sys
{
  /** Held while the station's code runs: by the start program's commands and by clock tickets. */
  public static final Object LOCK = new Object();

  public static Type loadType(Class<?> cls) { return TYPES.computeIfAbsent(cls, Type::new); }

  public static Type getType(Class<?> cls) { return loadType(cls); }

  /** A type by class name or by "module:Name" spec of a type already loaded. */
  public static Type getType(String spec)
  {
    try
    {
      if (spec.indexOf(':') < 0) return loadType(Class.forName(spec));
    }
    catch (ClassNotFoundException e) { throw new TypeNotFoundException(spec); }
    for (Type t : TYPES.values()) if (t.getTypeSpec().toString().equals(spec)) return t;
    // not loaded yet: try the packages a module's types live in
    String module = spec.substring(0, spec.indexOf(':')), name = spec.substring(spec.indexOf(':') + 1);
    String[] pkgs = module.equals("baja")
      ? new String[] { "javax.baja.sys.", "javax.baja.util.", "javax.baja.naming.", "javax.baja.status." }
      : new String[] { "javax.baja." + module + ".", "com.tridium." + module + "." };
    for (String pkg : pkgs)
    {
      try
      {
        Type t = loadType(Class.forName(pkg + "B" + name));
        if (t.getTypeSpec().toString().equals(spec)) return t;
      }
      catch (ClassNotFoundException | LinkageError e) { /* next package */ }
    }
    throw new TypeNotFoundException(spec);
  }

  /** The stand-in station, created and started the first time it is asked for. */
  public static synchronized BStation getStation()
  {
    if (station == null)
    {
      station = new BStation();
      station.start();
      stationSteady = true;
      station.steady();
    }
    return station;
  }

  public static boolean isStation() { return true; }
  public static boolean isStationStarted() { return station != null && station.isRunning(); }
  public static boolean atSteadyState() { return stationSteady; }

  public static BComponent getService(Type type)
  {
    BComponent s = findService(type);
    if (s == null) throw new ServiceNotFoundException(type.toString());
    return s;
  }

  public static BComponent findService(Type type)
  {
    List<BComponent> found = new ArrayList<>();
    collect(getStation().getServices(), type, found);
    return found.isEmpty() ? null : found.get(0);
  }

  private static void collect(BComponent c, Type type, List<BComponent> found)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid.getType().is(type)) found.add(kid);
      else collect(kid, type, found);
    }
  }

  public static BComponent[] getServices(Type type)
  {
    List<BComponent> found = new ArrayList<>();
    collect(getStation().getServices(), type, found);
    return found.toArray(new BComponent[0]);
  }

  public static LicenseManager getLicenseManager() { return LicenseManager.INSTANCE; }

  /** The index of types and modules. */
  public static javax.baja.registry.Registry getRegistry() { return REGISTRY; }
  private static final javax.baja.registry.Registry REGISTRY = new javax.baja.registry.Registry();

  /** The types loaded so far. */
  public static Type[] getLoadedTypes() { return TYPES.values().toArray(new Type[0]); }

  /** The station's audit trail: audit records go to the "audit" log. */
  public static javax.baja.security.Auditor getAuditor() { return AUDITOR; }
  private static final javax.baja.security.Auditor AUDITOR =
    e -> java.util.logging.Logger.getLogger("audit").info(e.toString());

  /** The station's home folder: the system property station.home, else ./station. */
  public static File getStationHome() { return new File(System.getProperty("station.home", "station")); }
  public static File getProtectedStationHome() { return getStationHome(); }
  public static File getNiagaraHome() { return new File(System.getProperty("framework.home", ".")); }
  public static File getNiagaraUserHome() { return new File(System.getProperty("user.home"), ".framework"); }

  public static String getHostName() { return "localhost"; }

  /** The module a class ships in, named as Type.getModuleName names it. */
  public static BModule getModuleForClass(Class<?> cls) { return BModule.make(loadType(cls).getModuleName()); }
  /** The version of the framework stand-in. */
  public static javax.baja.util.Version getBajaVersion() { return new javax.baja.util.Version(System.getProperty("baja.version", "1.0")); }
  public static String getLanguage() { return "en"; }

  private static final ConcurrentHashMap<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
  private static BStation station;
  static volatile boolean stationSteady;

  private Sys() {}
}
