// Stand-in for the migration tool's file migrator (javax.baja.migration): migrates one source file or
// folder of an old station to its target, and afterwards fixes the ords it holds.
package javax.baja.migration;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.baja.security.BPassword;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.install.installable.DistributionManifest;

public interface BIFileMigrator extends BInterface
{
  void initialize(File source, File target, Supplier<BPassword> passPhraseSupplier, DistributionManifest distManifest);

  void setLogLevel(Level level);

  /** Migrates the source to the target: empty on success, else the failure to show. */
  Optional<String> migrate() throws Exception;

  /** Whether updateOrds must run once the station's bog is written. */
  boolean mayContainOrds();

  /** Rewrites the ords of the migrated target with the converter: empty on success. */
  Optional<String> updateOrds(IOrdConverter converter, boolean zipped);

  /** Adds the notes for the user that the migration left. */
  void addCompletionMessage(List<String> messages);

  Type TYPE = Sys.loadType(BIFileMigrator.class);
}
