// Stand-in for the migration tool's file migrator base (javax.baja.migration): the migrator of a file
// that needs no conversion (it is copied), and the base of the migrators of particular files, which
// name what they take: file name extensions (getMigrateTypes), folder names (getMigrateDirs), file
// names (getMigrateFiles) and file name patterns (getMigratePatterns).
package javax.baja.migration;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.FileUtil;
import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.install.installable.DistributionManifest;
import com.tridium.util.CommandLineArguments;

public class BFileMigrator
  extends BObject
  implements BIFileMigrator
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileMigrator.class);

  /** The file name extensions this migrator takes. */
  public String[] getMigrateTypes() { return new String[0]; }
  /** The folder names this migrator takes (the whole folder). */
  public String[] getMigrateDirs() { return new String[0]; }
  /** The file names this migrator takes. */
  public String[] getMigrateFiles() { return new String[0]; }
  /** The regular expressions of the file names this migrator takes. */
  public String[] getMigratePatterns() { return new String[0]; }

  public void initialize(File source, File target, Supplier<BPassword> passPhraseSupplier, DistributionManifest distManifest)
  {
    this.source = source;
    this.target = target;
    this.distManifest = distManifest;
  }

  public void setLogLevel(Level level) { log.setLevel(level); }

  /** The command line of the migration. */
  public void setArgs(CommandLineArguments args) { this.args = args; }

  /** Copies the source (file or folder) to the target. */
  public Optional<String> migrate() throws Exception
  {
    if (target.getParentFile() != null) target.getParentFile().mkdirs();
    FileUtil.copy(source, target);
    return Optional.empty();
  }

  public boolean mayContainOrds() { return false; }

  public Optional<String> updateOrds(IOrdConverter converter, boolean zipped) { return Optional.empty(); }

  public void addCompletionMessage(List<String> messages) {}

  protected File source;
  protected File target;
  protected DistributionManifest distManifest;
  protected CommandLineArguments args = new CommandLineArguments(new String[0]);
  protected final Logger log = Logger.getLogger("migration");
}
