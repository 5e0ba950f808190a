// Stand-in for the framework's registry (javax.baja.registry): the index of types and modules. The
// stand-in knows the types loaded so far, no module files, and the file types of the usual extensions.
package javax.baja.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.sys.registry.NModuleInfo;

public class Registry
{
  /**
   * The agents of the type: those on the type itself, then those on its supertypes and on the
   * interfaces they implement, each once.
   */
  public javax.baja.agent.AgentList getAgents(TypeInfo type)
  {
    java.util.LinkedHashSet<Class<?>> agents = new java.util.LinkedHashSet<>();
    for (Class<?> c = type.getType().getTypeClass(); c != null; c = c.getSuperclass())
    {
      agents.addAll(agentsOn(c));
      java.util.ArrayDeque<Class<?>> todo = new java.util.ArrayDeque<>(java.util.Arrays.asList(c.getInterfaces()));
      while (!todo.isEmpty())
      {
        Class<?> i = todo.poll();
        agents.addAll(agentsOn(i));
        todo.addAll(java.util.Arrays.asList(i.getInterfaces()));
      }
    }
    return toList(agents);
  }

  /** The lexicons the installed modules ship: the stand-in knows no module files, so none. */
  public LexiconInfo[] getLexicons() { return new LexiconInfo[0]; }

  /** The values of the def of the key, one a module that declares it (in its "module-defs.properties"). */
  public String[] getDefs(String key) { String v = getDef(key); return v == null ? new String[0] : new String[] { v }; }

  /** The type info of a "module:Name" spec (or class name); TypeNotFoundException when unknown. */
  public TypeInfo getType(String spec) { return Sys.getType(spec).getTypeInfo(); }

  /** When the registry was built: the stand-in builds it as it starts. */
  public javax.baja.sys.BAbsTime getLastBuildTime() { return BuildTime.VALUE; }
  // held apart so that the time is made on first use, not while Sys (which makes the registry) starts
  private static final class BuildTime { static final javax.baja.sys.BAbsTime VALUE = javax.baja.sys.BAbsTime.now(); }

  /** Whether the agent type is among the agents of the target type. */
  public boolean isAgent(TypeInfo agent, TypeInfo target)
  {
    for (javax.baja.agent.AgentInfo a : getAgents(target).list()) if (a.getAgentType() != null && a.getAgentType().getType() == agent.getType()) return true;
    return false;
  }

  /** The agents registered on exactly this type. */
  public javax.baja.agent.AgentList getSpecificAgents(TypeInfo type) { return toList(agentsOn(type.getType().getTypeClass())); }

  private static javax.baja.agent.AgentList toList(java.util.Collection<Class<?>> classes)
  {
    return new javax.baja.agent.AgentList(classes.stream().map(c -> javax.baja.agent.AgentInfo.make(Sys.loadType(c))).toArray(javax.baja.agent.AgentInfo[]::new));
  }

  /**
   * The agent classes declared (@AgentOn) on the type of the class. A declaration names its type
   * "module:Name"; the stand-in's module names are guessed from packages, so the name decides.
   */
  private static List<Class<?>> agentsOn(Class<?> cls)
  {
    return declaredAgents().getOrDefault(Sys.loadType(cls).getTypeName(), List.of());
  }

  /**
   * The agents that the compiled classes declare, as a module's manifest lists them: each class
   * file on the class path (folders, and the jar this registry is in) whose annotations name
   * AgentOn (alone or in its NiagaraType) is loaded and its declaration read; then those that the
   * modules' manifests declare (the resources "module-agents.txt"); by the type name they are on.
   */
  private static synchronized Map<String, List<Class<?>>> declaredAgents()
  {
    if (agents != null) return agents;
    Map<String, List<Class<?>>> map = new java.util.HashMap<>();
    byte[] mark = "javax/baja/nre/annotations/AgentOn".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    java.util.Set<String> roots = new java.util.LinkedHashSet<>(java.util.Arrays.asList(System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)));
    String own = null;
    try { own = java.nio.file.Paths.get(Registry.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(); roots.add(own); }
    catch (Exception ignore) {}
    for (String root : roots)
    {
      java.nio.file.Path path = java.nio.file.Paths.get(root);
      try
      {
        if (java.nio.file.Files.isDirectory(path))
        {
          try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(path))
          {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>)walk.filter(p -> p.toString().endsWith(".class"))::iterator)
              if (contains(java.nio.file.Files.readAllBytes(f), mark))
                addAgent(map, path.relativize(f).toString().replace(java.io.File.separatorChar, '/'));
          }
        }
        else if (root.equals(own) && root.endsWith(".jar"))
        {
          try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(path.toFile()))
          {
            for (java.util.zip.ZipEntry e : java.util.Collections.list(zip.entries()))
              if (e.getName().endsWith(".class") && contains(zip.getInputStream(e).readAllBytes(), mark))
                addAgent(map, e.getName());
          }
        }
      }
      catch (java.io.IOException ignore) {}
    }
    // the agents that the modules' manifests declare: "module-agents.txt", "<agent class> <module:Type>" a line
    for (String[] f : com.tridium.sys.registry.ModuleIndex.declared("module-agents.txt"))
      try { map.computeIfAbsent(f[1].substring(f[1].indexOf(':') + 1), k -> new ArrayList<>()).add(Class.forName(f[0], false, Registry.class.getClassLoader())); specs.putIfAbsent(f[1].substring(f[1].indexOf(':') + 1), f[1]); }
      catch (ClassNotFoundException | LinkageError ignore) {}
    agents = map;
    return map;
  }
  private static Map<String, List<Class<?>>> agents;
  /** The "module:Name" a declaration gives, by type name. */
  private static final Map<String, String> specs = new java.util.concurrent.ConcurrentHashMap<>();

  private static void addAgent(Map<String, List<Class<?>>> map, String classFile)
  {
    try
    {
      Class<?> c = Class.forName(classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.'), false, Registry.class.getClassLoader());
      List<javax.baja.nre.annotations.AgentOn> ons = new ArrayList<>();
      javax.baja.nre.annotations.NiagaraType type = c.getAnnotation(javax.baja.nre.annotations.NiagaraType.class);
      if (type != null) ons.addAll(java.util.Arrays.asList(type.agent()));
      if (c.getAnnotation(javax.baja.nre.annotations.AgentOn.class) != null) ons.add(c.getAnnotation(javax.baja.nre.annotations.AgentOn.class));
      for (javax.baja.nre.annotations.AgentOn on : ons)
        for (String spec : on.types())
        {
          map.computeIfAbsent(spec.substring(spec.indexOf(':') + 1), k -> new ArrayList<>()).add(c);
          specs.putIfAbsent(spec.substring(spec.indexOf(':') + 1), spec);
        }
    }
    catch (ClassNotFoundException | LinkageError ignore) {}
  }

  private static boolean contains(byte[] data, byte[] mark)
  {
    outer:
    for (int i = 0; i + mark.length <= data.length; i++)
    {
      for (int j = 0; j < mark.length; j++) if (data[i + j] != mark[j]) continue outer;
      return true;
    }
    return false;
  }

  /** Every loaded type (with those the modules declare). */
  public TypeInfo[] getTypes()
  {
    loadDeclaredTypes(null);
    return java.util.Arrays.stream(Sys.getLoadedTypes()).map(Type::getTypeInfo).toArray(TypeInfo[]::new);
  }

  /** The module part of that name and profile; ModuleNotFoundException when there is none. */
  public ModuleInfo getModule(String name, javax.baja.nre.platform.RuntimeProfile profile)
  {
    if (!com.tridium.sys.registry.ModuleIndex.names().contains(name)) throw new javax.baja.sys.ModuleNotFoundException(name + "-" + profile);
    return new NModuleInfo(name, isWar(name), profile);
  }

  /** The loaded types that are the base type or extend it, abstract ones included. */
  public TypeInfo[] getTypes(TypeInfo base)
  {
    List<TypeInfo> list = new ArrayList<>();
    loadDeclaredTypes(base.getType().getTypeClass());
    for (Type t : Sys.getLoadedTypes()) if (t.is(base.getType())) list.add(t.getTypeInfo());
    return list.toArray(new TypeInfo[0]);
  }

  /** The types the agent type is declared on (its @AgentOn types, and those the manifests name). */
  public TypeInfo[] getAgentOn(TypeInfo agent)
  {
    List<TypeInfo> list = new ArrayList<>();
    Class<?> cls = agent.getType().getTypeClass();
    for (Map.Entry<String, List<Class<?>>> e : declaredAgents().entrySet())
    {
      if (!e.getValue().contains(cls)) continue;
      try { list.add(Sys.getType(specs.get(e.getKey())).getTypeInfo()); continue; }
      catch (RuntimeException notFound) {}
      // the stand-in's module names are guessed: else the module classes of that name
      for (String m : com.tridium.sys.registry.ModuleIndex.names())
        for (com.tridium.sys.registry.ModuleIndex.Entry f : com.tridium.sys.registry.ModuleIndex.files(m))
          if (f.path.endsWith("/B" + e.getKey() + ".class"))
            try { list.add(Sys.loadType(Class.forName(f.path.substring(0, f.path.length() - 6).replace('/', '.'), false, Registry.class.getClassLoader())).getTypeInfo()); }
            catch (ClassNotFoundException | LinkageError | RuntimeException ignore) {}
    }
    return list.toArray(new TypeInfo[0]);
  }

  public TypeInfo[] getConcreteTypes(TypeInfo base)
  {
    List<TypeInfo> list = new ArrayList<>();
    loadDeclaredTypes(base.getType().getTypeClass());
    for (Type t : Sys.getLoadedTypes()) if (!t.isAbstract() && !t.isInterface() && t.is(base.getType())) list.add(t.getTypeInfo());
    return list.toArray(new TypeInfo[0]);
  }

  /**
   * Load the types that the modules declare (as a module's manifest lists them) that are the base
   * class or extend it, all of them for null: see ModuleIndex.typesOf.
   */
  private static void loadDeclaredTypes(Class<?> base)
  {
    for (String cls : com.tridium.sys.registry.ModuleIndex.typesOf(base == null ? null : base.getName()))
      try { Sys.loadType(Class.forName(cls)); } catch (ClassNotFoundException | LinkageError | RuntimeException ignore) {}
  }

  /**
   * A module definition by name, as the modules declare them: the classpath resource
   * "module-defs.properties" holds name=value lines; null when none is declared.
   */
  /** The definition, or the default when none is declared. */
  public String getDef(String name, String def)
  {
    String v = getDef(name);
    return v == null ? def : v;
  }

  public String getDef(String name)
  {
    synchronized (Registry.class)
    {
      if (defs == null)
      {
        defs = new java.util.Properties();
        try (java.io.InputStream in = Registry.class.getClassLoader().getResourceAsStream("module-defs.properties"))
        {
          if (in != null) defs.load(in);
        }
        catch (java.io.IOException ignore) {}
      }
    }
    return defs.getProperty(name);
  }
  private static java.util.Properties defs;

  /** The installed modules: the stand-in runs every module from one class path (see ModuleIndex). */
  public ModuleInfo[] getModules()
  {
    return com.tridium.sys.registry.ModuleIndex.names().stream()
      .map(m -> new NModuleInfo(m, isWar(m), javax.baja.nre.platform.RuntimeProfile.rt)).toArray(NModuleInfo[]::new);
  }

  /** Whether the module is a web app: it has the class path resource "module/WEB-INF/web.xml". */
  private static boolean isWar(String module)
  {
    return Registry.class.getClassLoader().getResource(module + "/WEB-INF/web.xml") != null;
  }

  /** The parts of the module of that name (its rt part); none when the runtime has no such module. */
  public ModuleInfo[] getModules(String name)
  {
    if (!com.tridium.sys.registry.ModuleIndex.names().contains(name)) return new NModuleInfo[0];
    return new NModuleInfo[] { new NModuleInfo(name, isWar(name), javax.baja.nre.platform.RuntimeProfile.rt) };
  }

  /** The module part a dependency ("name" or "name-profile") names; ModuleNotFoundException when there is none. */
  public ModuleInfo moduleForDependency(String modulePartName)
  {
    String name = modulePartName.indexOf('-') < 0 ? modulePartName : modulePartName.substring(0, modulePartName.lastIndexOf('-'));
    ModuleInfo[] m = getModules(name);
    if (m.length == 0) throw new javax.baja.sys.ModuleNotFoundException(modulePartName);
    return m[0];
  }

  /** The file type of a file name extension, or null when none is known. */
  public TypeInfo getFileTypeForExtension(String ext)
  {
    String cls = FILE_TYPES.get(ext.toLowerCase());
    if (cls == null) return null;
    try { return Sys.loadType(Class.forName(cls)).getTypeInfo(); }
    catch (ClassNotFoundException e) { return null; }
  }

  private static final Map<String, String> FILE_TYPES = Map.ofEntries(
    Map.entry("png", "javax.baja.file.types.image.BImageFile"),
    Map.entry("gif", "javax.baja.file.types.image.BImageFile"),
    Map.entry("jpg", "javax.baja.file.types.image.BImageFile"),
    Map.entry("jpeg", "javax.baja.file.types.image.BImageFile"),
    Map.entry("svg", "javax.baja.file.types.image.BImageFile"),
    Map.entry("ico", "javax.baja.file.types.image.BImageFile"),
    Map.entry("mp3", "javax.baja.file.types.audio.BAudioFile"),
    Map.entry("wav", "javax.baja.file.types.audio.BAudioFile"),
    Map.entry("mp4", "javax.baja.file.types.video.BVideoFile"),
    Map.entry("webm", "javax.baja.file.types.video.BVideoFile"),
    Map.entry("css", "javax.baja.file.types.text.BCssFile"),
    Map.entry("js", "javax.baja.file.types.text.BJavascriptFile"),
    Map.entry("json", "javax.baja.file.types.text.BJsonFile"),
    Map.entry("ace", "com.tridium.ace.sys.BAceAppFile"),
    Map.entry("px", "javax.baja.file.types.text.BPxFile"),
    Map.entry("hbs", "javax.baja.file.types.text.BHbsFile"),
    Map.entry("ttf", "javax.baja.file.types.font.BFontFile"),
    Map.entry("woff", "javax.baja.file.types.font.BFontFile"),
    Map.entry("woff2", "javax.baja.file.types.font.BFontFile"),
    Map.entry("wasm", "javax.baja.file.types.application.BWasmFile"),
    Map.entry("license", "com.tridium.file.types.text.BLicenseFile"),
    Map.entry("certificate", "com.tridium.file.types.text.BCertificateFile"),
    Map.entry("lar", "com.tridium.platform.license.BLicenseArchiveFile"),
    Map.entry("dist", "com.tridium.install.installable.BDistributionFile"),
    Map.entry("zip", "javax.baja.file.zip.BZipFile"),
    Map.entry("sjar", "javax.baja.file.zip.BZipFile"),   // a synthetic module (its module.xml and files)
    Map.entry("ntpl", "com.tridium.template.file.BNtplFile"),
    Map.entry("jar", "com.tridium.sys.module.BModuleFile"),
    Map.entry("pem", "com.tridium.platcrypto.util.BPemFile"),
    Map.entry("p12", "com.tridium.platcrypto.util.BPemFile"),
    Map.entry("crt", "com.tridium.platcrypto.util.BPemFile"),
    Map.entry("cer", "com.tridium.platcrypto.util.BPemFile"),
    Map.entry("csr", "com.tridium.platcrypto.util.BPemFile"),
    Map.entry("cert", "com.tridium.platcrypto.util.BPemFile"),
    Map.entry("key", "com.tridium.platcrypto.util.BPemFile"),
    Map.entry("edist", "com.tridium.cloud.client.backup.file.BEncryptedDistributionFile"));
}
