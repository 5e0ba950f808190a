// Part of the framework registry stand-in: the modules of this runtime as its class path holds
// them. Every file under a module's packages (com/tridium/<module>/..., javax/baja/<module>/...,
// as Type.moduleOfPackage maps them) in the class folders (and the jar this registry is in) belongs
// to that module; its dependencies are the other modules whose classes its classes name (read from
// the class files' constant pools).  Each module has one part, for the rt profile.
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.baja.registry.Registry;
import javax.baja.sys.Type;

public final class ModuleIndex
{
  private ModuleIndex() {}

  /** One file of a module: its path in the module and where to read it. */
  public static final class Entry
  {
    Entry(String path, Supplier<InputStream> open) { this.path = path; this.open = open; }
    public final String path;
    final Supplier<InputStream> open;
    public InputStream open() { return open.get(); }
  }

  /** The module names, sorted. */
  public static synchronized Set<String> names() { return index().keySet(); }

  /**
   * The declarations the modules' resource of that name hold, each resource on the class path: a line
   * split into its fields ("#" lines and lines of fewer than two fields left out).
   */
  public static List<String[]> declared(String resource)
  {
    List<String[]> lines = new ArrayList<>();
    try
    {
      for (java.net.URL url : java.util.Collections.list(ModuleIndex.class.getClassLoader().getResources(resource)))
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(url.openStream())))
        {
          for (String line; (line = in.readLine()) != null; )
          {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2 && !f[0].startsWith("#")) lines.add(f);
          }
        }
    }
    catch (IOException ignore) {}
    return lines;
  }

  /** The files of the module (none for a module not on the class path). */
  public static synchronized List<Entry> files(String module) { return index().getOrDefault(module, List.of()); }

  /**
   * The modules the module depends on: the other modules its classes name.  Where modules name
   * each other (directly or through others), the one more modules name is taken as the more basic
   * one and only the others depend on it, so the dependencies form no cycle.
   */
  public static synchronized Set<String> dependencies(String module)
  {
    if (graph == null) buildGraph();
    Set<String> deps = new TreeSet<>();
    for (String m : graph.getOrDefault(module, Set.of()))
      if (!component.get(m).equals(component.get(module)) || below(m, module)) deps.add(m);
    return deps;
  }

  /** Whether module a is more basic than b: more modules name it (the name decides a tie). */
  private static boolean below(String a, String b)
  {
    int ra = namedBy.getOrDefault(a, 0), rb = namedBy.getOrDefault(b, 0);
    return ra != rb ? ra > rb : a.compareTo(b) < 0;
  }
  private static Map<String, Integer> namedBy;

  /** The modules each module's classes name, and the groups of modules that name each other. */
  private static void buildGraph()
  {
    Map<String, Set<String>> g = new TreeMap<>();
    for (String module : index().keySet())
    {
      Set<String> refs = new TreeSet<>();
      for (Entry e : files(module))
      {
        if (!e.path.endsWith(".class")) continue;
        try (InputStream in = e.open())
        {
          for (String cls : classNames(in))
          {
            int slash = cls.lastIndexOf('/');
            if (slash < 0 || !(cls.startsWith("com/tridium/") || cls.startsWith("javax/baja/"))) continue;
            String m = Type.moduleOfPackage(cls.substring(0, slash).replace('/', '.'));
            if (!m.equals(module) && index().containsKey(m)) refs.add(m);
          }
        }
        catch (IOException ignore) {}
      }
      g.put(module, refs);
    }
    graph = g;
    namedBy = new java.util.HashMap<>();
    for (Set<String> refs : g.values()) for (String m : refs) namedBy.merge(m, 1, Integer::sum);
    // strongly connected components (Tarjan), iteratively
    component = new java.util.HashMap<>();
    Map<String, Integer> idx = new java.util.HashMap<>(), low = new java.util.HashMap<>();
    java.util.Deque<String> stack = new java.util.ArrayDeque<>();
    Set<String> onStack = new java.util.HashSet<>();
    int[] counter = { 0 };
    for (String root : g.keySet())
    {
      if (idx.containsKey(root)) continue;
      java.util.Deque<java.util.Iterator<String>> its = new java.util.ArrayDeque<>();
      java.util.Deque<String> path = new java.util.ArrayDeque<>();
      idx.put(root, counter[0]); low.put(root, counter[0]++); stack.push(root); onStack.add(root);
      path.push(root); its.push(g.get(root).iterator());
      while (!path.isEmpty())
      {
        String v = path.peek();
        java.util.Iterator<String> it = its.peek();
        if (it.hasNext())
        {
          String w = it.next();
          if (!idx.containsKey(w))
          {
            idx.put(w, counter[0]); low.put(w, counter[0]++); stack.push(w); onStack.add(w);
            path.push(w); its.push(g.getOrDefault(w, Set.of()).iterator());
          }
          else if (onStack.contains(w)) low.put(v, Math.min(low.get(v), idx.get(w)));
          continue;
        }
        path.pop(); its.pop();
        if (!path.isEmpty()) low.put(path.peek(), Math.min(low.get(path.peek()), low.get(v)));
        if (low.get(v).equals(idx.get(v)))
        {
          String w;
          do { w = stack.pop(); onStack.remove(w); component.put(w, v); } while (!w.equals(v));
        }
      }
    }
  }
  private static Map<String, Set<String>> graph;
  private static Map<String, String> component;

  private static Map<String, List<Entry>> index()
  {
    if (index != null) return index;
    Map<String, List<Entry>> map = new TreeMap<>();
    Set<String> seen = new java.util.HashSet<>();
    Set<String> roots = new LinkedHashSet<>(List.of(System.getProperty("java.class.path", "").split(File.pathSeparator)));
    try { roots.add(Paths.get(Registry.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString()); }
    catch (Exception ignore) {}
    for (String root : roots)
    {
      Path base = Paths.get(root);
      if (!Files.isDirectory(base)) continue;
      try (Stream<Path> walk = Files.walk(base))
      {
        walk.filter(Files::isRegularFile).forEach(f -> {
          String rel = base.relativize(f).toString().replace(File.separatorChar, '/');
          int slash = rel.lastIndexOf('/');
          if (slash < 0 || !(rel.startsWith("com/tridium/") || rel.startsWith("javax/baja/"))) return;
          String m = Type.moduleOfPackage(rel.substring(0, slash).replace('/', '.'));
          if (!seen.add(rel)) return;   // the first of the class path's copies of a file is the one loaded
          map.computeIfAbsent(m, k -> new ArrayList<>()).add(new Entry(rel, () -> {
            try { return new java.io.BufferedInputStream(Files.newInputStream(f)); }
            catch (IOException e) { throw new java.io.UncheckedIOException(e); }
          }));
        });
      }
      catch (IOException ignore) {}
    }
    index = map;
    return map;
  }
  private static Map<String, List<Entry>> index;

  /** The names of the classes a class file refers to (its constant pool's class entries). */
  static List<String> classNames(InputStream raw)
    throws IOException
  {
    DataInputStream in = new DataInputStream(raw);
    Pool pool = new Pool(in);
    List<String> names = new ArrayList<>();
    for (int i = 1; i < pool.classIdx.length; i++)
    {
      String n = pool.className(i);
      if (n == null) continue;
      while (n.startsWith("[")) n = n.substring(1);
      if (n.startsWith("L") && n.endsWith(";")) n = n.substring(1, n.length() - 1);
      names.add(n);
    }
    return names;
  }

  /** A class file's constant pool: its text entries and, by entry, the text index a class entry names. */
  private static final class Pool
  {
    Pool(DataInputStream in)
      throws IOException
    {
      if (in.readInt() != 0xCAFEBABE) throw new IOException("not a class file");
      in.readUnsignedShort();
      in.readUnsignedShort();
      int count = in.readUnsignedShort();
      utf8 = new String[count];
      classIdx = new int[count];
      for (int i = 1; i < count; i++)
      {
        int tag = in.readUnsignedByte();
        switch (tag)
        {
          case 1: utf8[i] = in.readUTF(); break;
          case 7: classIdx[i] = in.readUnsignedShort(); break;
          case 8: case 16: case 19: case 20: in.readUnsignedShort(); break;
          case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: in.readInt(); break;
          case 5: case 6: in.readLong(); i++; break;
          case 15: in.readUnsignedByte(); in.readUnsignedShort(); break;
          default: throw new IOException("bad constant pool tag " + tag);
        }
      }
    }
    /** The name of the class entry i; null when i is no class entry. */
    String className(int i) { return i > 0 && classIdx[i] > 0 ? utf8[classIdx[i]] : null; }
    final String[] utf8;
    final int[] classIdx;
  }

  /**
   * The types the modules declare that are the class of that name or extend or implement it (all
   * of them for null), by class name: as a module's manifest lists its types, each class whose class
   * file declares the static field "TYPE" of javax.baja.sys.Type; read without loading a class.
   */
  public static synchronized List<String> typesOf(String base)
  {
    if (supers == null) readTypes();
    List<String> list = new ArrayList<>();
    String b = base == null ? null : base.replace('.', '/');
    for (String cls : types) if (b == null || reaches(cls, b)) list.add(cls.replace('/', '.'));
    return list;
  }

  /** Whether the class is the base or extends or implements it, as far as the class files on the path tell. */
  private static boolean reaches(String cls, String base)
  {
    if (cls.equals(base)) return true;
    for (String s : supers.getOrDefault(cls, List.of())) if (reaches(s, base)) return true;
    return false;
  }

  /** Each class file's superclass and interfaces, and the declared types among them. */
  private static void readTypes()
  {
    Map<String, List<String>> map = new java.util.HashMap<>();
    List<String> declared = new ArrayList<>();
    for (List<Entry> files : index().values())
      for (Entry e : files)
      {
        if (!e.path.endsWith(".class")) continue;
        try (DataInputStream in = new DataInputStream(e.open()))
        {
          Pool pool = new Pool(in);
          in.readUnsignedShort();
          String name = pool.className(in.readUnsignedShort());
          List<String> up = new ArrayList<>();
          String sup = pool.className(in.readUnsignedShort());
          if (sup != null) up.add(sup);
          for (int n = in.readUnsignedShort(); n > 0; n--) up.add(pool.className(in.readUnsignedShort()));
          map.put(name, up);
          boolean type = false;
          for (int n = in.readUnsignedShort(); n > 0; n--)
          {
            int flags = in.readUnsignedShort();
            String field = pool.utf8[in.readUnsignedShort()], desc = pool.utf8[in.readUnsignedShort()];
            type |= (flags & 0x0008) != 0 && field.equals("TYPE") && desc.equals("Ljavax/baja/sys/Type;");
            for (int a = in.readUnsignedShort(); a > 0; a--) { in.readUnsignedShort(); in.skipBytes(in.readInt()); }
          }
          if (type) declared.add(name);
        }
        catch (IOException | RuntimeException ignore) {}
      }
    supers = map;
    types = declared;
  }
  private static Map<String, List<String>> supers;
  private static List<String> types;
}
