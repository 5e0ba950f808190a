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

  public static Type loadType(Class<?> cls)
  {
    // not computeIfAbsent: making a type may load (and so initialize) another class that loads its type
    Type t = TYPES.get(cls);
    if (t != null) return t;
    t = Type.make(cls);
    Type had = TYPES.putIfAbsent(cls, t);
    return had != null ? had : t;
  }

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
    // not loaded yet: try the packages a module's types live in (a package named as its module too, such as standin)
    String module = spec.substring(0, spec.indexOf(':')), name = spec.substring(spec.indexOf(':') + 1);
    String[] pkgs = module.equals("baja")
      ? java.util.stream.Stream.concat(java.util.stream.Stream.of("javax.baja.sys.", "javax.baja.util.", "javax.baja.naming.", "javax.baja.status."), Type.packagesOf(module).stream()).toArray(String[]::new)
      : java.util.stream.Stream.concat(java.util.stream.Stream.of("javax.baja." + module + ".", "com.tridium." + module + ".", module + "."), Type.packagesOf(module).stream()).toArray(String[]::new);
    for (String pkg : pkgs)
    {
      try
      {
        Type t = loadType(Class.forName(pkg + "B" + name));
        if (t.getTypeSpec().toString().equals(spec)) return t;
      }
      catch (ClassNotFoundException | LinkageError e) { /* next package */ }
    }
    // else look for B<Name>.class in the sub-packages of those packages on the class path
    for (String pkg : pkgs)
    {
      String cls = findClassUnder(pkg.replace('.', '/'), "B" + name + ".class");
      if (cls == null) continue;
      try
      {
        Type t = loadType(Class.forName(cls));
        if (t.getTypeSpec().toString().equals(spec)) return t;
      }
      catch (ClassNotFoundException | LinkageError e) { /* next package */ }
    }
    throw new TypeNotFoundException(spec);
  }

  /** The class name of the first file of that name under the package folder (in folders or jars). */
  private static String findClassUnder(String dir, String file)
  {
    try
    {
      java.util.Enumeration<java.net.URL> urls = Sys.class.getClassLoader().getResources(dir.substring(0, dir.length() - 1));
      while (urls.hasMoreElements())
      {
        java.net.URL url = urls.nextElement();
        if (url.getProtocol().equals("file"))
        {
          java.nio.file.Path root = java.nio.file.Paths.get(url.toURI());
          try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(root))
          {
            java.util.Optional<java.nio.file.Path> hit = walk.filter(p -> p.getFileName().toString().equals(file)).findFirst();
            if (hit.isPresent())
            {
              String rel = root.relativize(hit.get()).toString().replace(java.io.File.separatorChar, '.');
              return dir.replace('/', '.') + rel.substring(0, rel.length() - ".class".length());
            }
          }
        }
        else if (url.getProtocol().equals("jar"))
        {
          java.net.JarURLConnection c = (java.net.JarURLConnection)url.openConnection();
          for (java.util.Enumeration<java.util.jar.JarEntry> e = c.getJarFile().entries(); e.hasMoreElements(); )
          {
            String n = e.nextElement().getName();
            if (n.startsWith(dir) && n.endsWith("/" + file)) return n.substring(0, n.length() - ".class".length()).replace('/', '.');
          }
        }
      }
    }
    catch (Exception e) { /* not found */ }
    return null;
  }

  /**
   * The stand-in station, created and started the first time it is asked for: booted from the
   * config.bog of its home when it has one (as a saved station), else new.
   */
  public static synchronized BStation getStation()
  {
    if (station == null)
    {
      getStationHome().mkdirs();   // a new station's home is made with it
      File config = new File(getStationHome(), "config.bog");
      try { station = config.exists() ? (BStation)new javax.baja.io.ValueDocDecoder(config).decodeDocument() : new BStation(); }
      catch (Exception e) { throw new BajaRuntimeException("cannot boot the station from " + config, e); }
      station.start();
      if (Boolean.getBoolean("niagara.platform")) bootPlatform();
      stationSteady = true;
      station.steady();
    }
    return station;
  }

  /**
   * The runtime boots the platform module with the station (when the niagara.platform setting is
   * true): it loads the platform services into the station, then tells them the station started.
   */
  private static void bootPlatform()
  {
    try
    {
      com.tridium.sys.Nre.getPlatform().initPlatform();
      com.tridium.sys.Nre.getPlatform().stationStarted();
    }
    catch (Exception e)
    {
      java.util.logging.Logger.getLogger("sys").log(java.util.logging.Level.SEVERE, "Cannot boot the platform", e);
    }
  }

  public static boolean isStation() { return true; }
  public static boolean isStationStarted() { return station != null && station.isRunning(); }
  public static boolean atSteadyState() { return stationSteady; }

  public static BComponent getService(Type type)
  {
    BComponent[] found = getServices(type);
    if (found.length == 0) throw new ServiceNotFoundException(type.toString());
    return found[0];
  }

  /** The first service of the type: under the station's Services, else a service elsewhere in the station (a network under Drivers). */
  public static java.util.Optional<BIService> findService(Type type)
  {
    return java.util.Arrays.stream(getServices(type)).filter(c -> c instanceof BIService).map(c -> (BIService)c).findFirst();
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
    BComponent services = getStation().getServices();
    collect(services, type, found);
    if (found.isEmpty())
    {
      for (BComponent kid : getStation().getChildComponents())
        if (kid != services) collect(kid, type, found);
      found.removeIf(c -> !(c instanceof BIService));
    }
    return found.toArray(new BComponent[0]);
  }

  public static LicenseManager getLicenseManager() { return LicenseManager.INSTANCE; }

  /** The index of types and modules. */
  public static javax.baja.registry.Registry getRegistry() { return REGISTRY; }
  private static final javax.baja.registry.Registry REGISTRY = new javax.baja.registry.Registry();

  /** The types loaded so far. */
  public static Type[] getLoadedTypes() { return TYPES.values().toArray(new Type[0]); }

  /** The station's audit trail: audit records go to the "audit" log. */
  public static javax.baja.security.Auditor getAuditor() { return auditor != null ? auditor : AUDITOR; }

  /** Make the auditor the station's auditor (null: back to the audit log). */
  public static void setAuditor(javax.baja.security.Auditor a)
  {
    auditor = a;
    com.tridium.sys.Nre.auditor = getAuditor();
  }
  private static volatile javax.baja.security.Auditor auditor;

  /** The station's security auditor, if one is set (com.tridium.sys.Nre.setSecurityAuditor). */
  public static javax.baja.security.SecurityAuditor getSecurityAuditor() { return com.tridium.sys.Nre.securityAuditor; }
  private static final javax.baja.security.Auditor AUDITOR =
    e -> java.util.logging.Logger.getLogger("audit").info(e.toString());

  /** The station's home folder: the system property station.home, else ./station. */
  public static File getStationHome() { return new File(System.getProperty("station.home", "station")); }
  public static File getProtectedStationHome() { return getStationHome(); }
  public static File getNiagaraHome() { return new File(System.getProperty("framework.home", ".")); }
  public static File getNiagaraUserHome() { return new File(System.getProperty("user.home"), ".framework"); }
  /** Where the workbench keeps its saved credentials (the user home). */
  public static File getCredentialsHome() { return getNiagaraUserHome(); }
  /** The user home shared by the framework's programs: the user home here. */
  public static File getNiagaraSharedUserHome() { return getNiagaraUserHome(); }

  public static String getHostName() { return "localhost"; }

  /** The module a class ships in, named as Type.getModuleName names it. */
  public static BModule getModuleForClass(Class<?> cls) { return BModule.make(loadType(cls).getModuleName()); }
  /** A new instance of a class of a module (modules are the classpath's packages). */
  public static Object newInstance(String module, String className) throws Exception
  {
    return Class.forName(className).getDeclaredConstructor().newInstance();
  }
  /** A module by name (modules are the classpath's packages: nothing to load). */
  public static BModule loadModule(String name) { return BModule.make(name); }

  /** A class of a module (every module runs from the one class path here). */
  public static Class<?> loadClass(String module, String className) throws ClassNotFoundException { return loadModule(module).loadClass(className); }

  /** The id of this host (com.tridium.sys.Nre.getHostId). */
  public static String getHostId() { return com.tridium.sys.Nre.getHostId(); }
  /** The core module. */
  public static BModule getBajaModule() { return BModule.make("baja"); }
  /** The version of the framework stand-in. */
  /** The address of this host (the loopback address: nothing here talks to another). */
  /** This machine's address (for a context, or as seen from a peer's InetAddress). */
  public static java.net.InetAddress getLocalHost(Object contextOrPeer) { return java.net.InetAddress.getLoopbackAddress(); }

  public static javax.baja.util.Version getBajaVersion() { return new javax.baja.util.Version(System.getProperty("baja.version", "1.0")); }
  public static String getLanguage() { return "en"; }

  private static final ConcurrentHashMap<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
  static volatile BStation station;   // the running station, once made (read unlocked by BComponent.getComponentSpace)
  static volatile boolean stationSteady;

  private Sys() {}
}
