// Stand-in for the migration tool's migrator registry (javax.baja.migration): finds the file migrator
// of a source among the registered (declared) types that extend BFileMigrator: for a folder the one
// that names the folder, for a file the one that names the file, a pattern it matches or its
// extension, else a plain BFileMigrator (a copy).
package javax.baja.migration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.nre.util.FileUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;

public final class MigratorRegistry
{
  private MigratorRegistry() {}

  /** A new migrator for the source; null for a folder that no migrator takes. */
  public static Object lookup(File source)
  {
    String name = source.getName();
    List<BFileMigrator> all = migrators();
    if (source.isDirectory())
    {
      for (BFileMigrator m : all) if (contains(m.getMigrateDirs(), name)) return make(m);
      return null;
    }
    for (BFileMigrator m : all) if (contains(m.getMigrateFiles(), name)) return make(m);
    for (BFileMigrator m : all)
      for (String p : m.getMigratePatterns()) if (name.matches(p)) return make(m);
    String ext = FileUtil.getExtension(name);
    for (BFileMigrator m : all) if (ext != null && contains(m.getMigrateTypes(), ext)) return make(m);
    return new BFileMigrator();
  }

  private static boolean contains(String[] names, String name)
  {
    for (String n : names) if (n.equals(name)) return true;
    return false;
  }

  private static BFileMigrator make(BFileMigrator m)
  {
    log.fine("migrator " + m.getType() + " found");
    return (BFileMigrator)m.getType().getInstance();
  }

  private static synchronized List<BFileMigrator> migrators()
  {
    if (migrators != null) return migrators;
    List<BFileMigrator> list = new ArrayList<>();
    for (TypeInfo t : Sys.getRegistry().getConcreteTypes(BFileMigrator.TYPE.getTypeInfo()))
      if (t.getType() != BFileMigrator.TYPE) list.add((BFileMigrator)t.getType().getInstance());
    migrators = list;
    return list;
  }

  private static List<BFileMigrator> migrators;
  private static final Logger log = Logger.getLogger("migration.registry");
}
