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
  /** The concrete loaded types that are the given type or extend it. */
  /** The agents registered on exactly this type: the stand-in registry declares none. */
  /** The agents of the type (its own and those of its supertypes). */
  public javax.baja.agent.AgentList getAgents(TypeInfo type) { return getSpecificAgents(type); }

  /** The values of a def (module manifest setting) of the key; none here. */
  public String[] getDefs(String key) { return new String[0]; }

  /** The type info of a "module:Name" spec (or class name); TypeNotFoundException when unknown. */
  public TypeInfo getType(String spec) { return Sys.getType(spec).getTypeInfo(); }

  /** When the registry was built: the stand-in builds it as it starts. */
  public javax.baja.sys.BAbsTime getLastBuildTime() { return BuildTime.VALUE; }
  // held apart so that the time is made on first use, not while Sys (which makes the registry) starts
  private static final class BuildTime { static final javax.baja.sys.BAbsTime VALUE = javax.baja.sys.BAbsTime.now(); }

  public javax.baja.agent.AgentList getSpecificAgents(TypeInfo type) { return new javax.baja.agent.AgentList(); }

  /** The loaded types that are the base type or extend it, abstract ones included. */
  public TypeInfo[] getTypes(TypeInfo base)
  {
    List<TypeInfo> list = new ArrayList<>();
    loadDeclaredTypes();
    for (Type t : Sys.getLoadedTypes()) if (t.is(base.getType())) list.add(t.getTypeInfo());
    return list.toArray(new TypeInfo[0]);
  }

  public TypeInfo[] getConcreteTypes(TypeInfo base)
  {
    List<TypeInfo> list = new ArrayList<>();
    loadDeclaredTypes();
    for (Type t : Sys.getLoadedTypes()) if (!t.isAbstract() && !t.isInterface() && t.is(base.getType())) list.add(t.getTypeInfo());
    return list.toArray(new TypeInfo[0]);
  }

  /**
   * Load the types that the modules declare (as a module's manifest does): each classpath resource
   * "module-types.txt" names one class a line.
   */
  private static synchronized void loadDeclaredTypes()
  {
    if (declaredLoaded) return;
    declaredLoaded = true;
    try
    {
      java.util.Enumeration<java.net.URL> urls = Registry.class.getClassLoader().getResources("module-types.txt");
      while (urls.hasMoreElements())
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(urls.nextElement().openStream())))
        {
          for (String line; (line = in.readLine()) != null; )
            if (!line.isBlank() && !line.startsWith("#"))
              try { Sys.loadType(Class.forName(line.trim())); } catch (ClassNotFoundException | LinkageError ignore) {}
        }
    }
    catch (java.io.IOException ignore) {}
  }
  private static boolean declaredLoaded;

  /**
   * A module definition by name, as the modules declare them: the classpath resource
   * "module-defs.properties" holds name=value lines; null when none is declared.
   */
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

  /** The installed modules: the stand-in runs from one class path and has no module files. */
  public ModuleInfo[] getModules()
  {
    return new NModuleInfo[0];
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
    Map.entry("hbs", "javax.baja.file.types.text.BHbsFile"),
    Map.entry("ttf", "javax.baja.file.types.font.BFontFile"),
    Map.entry("woff", "javax.baja.file.types.font.BFontFile"),
    Map.entry("woff2", "javax.baja.file.types.font.BFontFile"),
    Map.entry("wasm", "javax.baja.file.types.application.BWasmFile"));
}
