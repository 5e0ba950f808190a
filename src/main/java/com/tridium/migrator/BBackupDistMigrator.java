package com.tridium.migrator;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.DistributionManifest;
import com.tridium.migrator.baja.MigrationEncoding;
import com.tridium.nre.SupplierWithException;
import com.tridium.nre.security.AESDecryptFunction;
import com.tridium.nre.security.SecretBytes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.baja.migration.BFileMigrator;
import javax.baja.migration.MigrationException;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.FileUtil;
import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BackupDistMigrator handles the migration of a backup dist, local or remote.
 */
@NiagaraType
public class BBackupDistMigrator extends BFileMigrator
{
  //region Type
  /**
   * Return the type for BBackupDistMigrator
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupDistMigrator.class);
  //endregion

  public String[] getMigrateTypes()
  {
    return new String[]{"dist"};
  }

  /**
   * If target file is a dist file, create target station archive in same folder as target dist.
   */
  @Override
  public void initialize(File source, File target, Supplier<BPassword> passPhraseSupplier, DistributionManifest distManifest)
  {
    // Stored before super.initialize so the supplier is in place when later steps use it.
    this.passPhraseSupplier = passPhraseSupplier;
    // Only the target's extension decides this; the station name replaces the target file name
    // later, in migrate.
    if ("dist".equals(FileUtil.getExtension(target.getName())))
    {
      MigrationUtils.logInfo("backupDistMigrator.targetIsDist");
      needTargetName = true;
    }
    super.initialize(source, target, passPhraseSupplier, distManifest);
  }

  /**
   * Migrate the backup dist.
   * <p>
   * The strategy is to:
   * - Unzip the dist file entries relevant to the station into a temp dir
   * - Find the station inside the extracted contents
   * - Prepare a migrate dir from the previous temp dir, and invoke migration on the temp dir.
   *
   * @return - the empty optional if successful, or a value with the message to show the user
   */
  @Override
  public Optional<String> migrate() throws Exception
  {
    // create a temp folder where we'll migrate from
    File srcRoot = MigrationUtils.createMigTempDir("src");

    // Unzip the jar ignoring all contents but the contents of the niagara and stations dirs.
    // This will in effect make it look exactly like a station.zip, and therefore migratable.
    // Also, we can validate that this is a dist file with the current modules.
    boolean logFine = log.isLoggable(Level.FINE);
    BDependency bajaDependency;
    try
    {
      try (ZipFile zin = new ZipFile(this.source))
      {
        this.distManifest = MigrationUtils.getDistributionManifest(zin);
        // Throws MigrationException when the dist does not pass validation against the 3.8
        // baseline; the handler below turns that into a user message.
        bajaDependency = MigrationUtils.validateDist(this.distManifest, MigConst.B_VERSION_3_8_38);
        List<String> dirsToExtract = getDirsToExtract(bajaDependency.getVersion());
        MigrationUtils.extractZip(zin, srcRoot, dirsToExtract, (zipEntry, xDirs) -> {
          String zeName = zipEntry.getName();
          // skip the config_backup bog files
          if (CONFIG_BACKUP_PATTERN.matcher(Paths.get(FileUtil.getBase(zeName)).getFileName().toString()).matches())
          {
            MigrationUtils.logInfo("backupDistMigrator.skipConfigBackupBog", zeName);
            return false;
          }
          // include entries that start with any of the folder names
          boolean include = false;
          // An entry is kept if it starts with any prefix in the list; an empty list, from a major
          // version other than 3 or 4, keeps nothing.
          for (String dir : xDirs)
          {
            include |= zeName.startsWith(dir);
          }
          if (log.isLoggable(Level.FINEST))
          {
            log.finest("BackupDistMigrator.include(" + zeName + "):" + include);
          }
          return include;
        });
      }
    }
    catch (MigrationException e) // if the dist is not valid, give an appropriate message to the user
    {
      return MigrationUtils.errorResult(log, MessageFormat.format(lex.getText("backupDistMigrator.cannotValidate"), e.getMessage()));
    }
    catch (IOException e)
    {
      // The user home is included in the message, presumably because that is where extraction
      // writes.
      return MigrationUtils.errorResult(log, String.format(lex.getText("backupDistMigrator.unzipIOError"), e, Sys.getNiagaraUserHome()));
    }
    catch (Exception e)
    {
      return MigrationUtils.errorResult(log,lex.getText("backupDistMigrator.unzipError"), e);
    }

    // A remote backup is recognized only by a top-level folder whose name starts with "niagara",
    // which matches both "niagara" and "niagara_user_home".
    File[] files = srcRoot.listFiles((dir, name) -> name.startsWith("niagara"));
    // This dereferences the listing without a null check, so it relies on srcRoot being a readable
    // directory.
    boolean isRemoteBackup = files.length > 0;

    // Look for each station in the station dir.
    File stationsDir = getStationsDir(srcRoot, bajaDependency, isRemoteBackup);

    // Initialize the password decrypt function for the dist.
    initializePasswordDecryptFunction(srcRoot, bajaDependency, isRemoteBackup);

    if (logFine)
    {
      log.fine((isRemoteBackup ? "Remote Backup Dist: stationsDir = " : "Local Backup Dist: stationsDir = ") + stationsDir);
    }

    File[] stations = stationsDir.listFiles();
    if (stations == null || stations.length == 0)
    {
      return MigrationUtils.errorResult(log,"Could not get stations list");
    }

    // May block on console input when there are several stations.
    File stationDir = getStationDir(stations);

    // Since we have the backup, compute the target station directory
    // by replacing the filename of the default target with the station name.
    if (needTargetName)
    {
      // The target keeps its parent folder but takes the station's name, so a target of
      // out/backup.dist becomes out/<stationName>.
      target = new File(target.getParentFile(), stationDir.getName());
      // Validation runs only after renaming, because the real station folder is not known until a
      // station has been chosen.
      Optional<String> validationFailure = MigrationUtils.validateTarget(target, log, this.args.hasOption("o"));
      if (validationFailure.isPresent())
      {
        return MigrationUtils.errorResult(log, validationFailure.get());
      }
      log.info("Updating migration target to station folder " + target);
    }

    File[] stationFiles = stationDir.listFiles();
    if (stationFiles == null)
    {
      return MigrationUtils.errorResult(log, "Station has no files");
    }

    // copy the contents to the main migration temp directory.
    File srcMig = MigrationUtils.createMigTempDir(stationDir.getName());
    // filesCopied is the 0-based index shown for the file about to be copied.
    int totalFileCount = stationFiles.length, filesCopied = 0;
    // copy files one at a time so we can show progress
    for (File file : stationFiles)
    {
      // The counter is incremented after the call, so progress reads 0 of N for the first file and
      // reaches N of N only in the call after the loop.
      MigrationUtils.showProgress(filesCopied++, totalFileCount, "backupDistMigrator.copyTemp.progress", file.getName());
      FileUtil.copy(file, new File(srcMig, file.getName()));
    }
    MigrationUtils.showProgress(totalFileCount, totalFileCount, "backupDistMigrator.copyTemp.progress", null);
    // Ends the progress line on the console.
    System.out.println();

    // The original target and the manifest read from the dist are passed on, so the inner
    // migration treats the copied folder like a station archive.
    Migrate migrateTemp = new Migrate(this.args, srcMig, this.target, this.distManifest, this.passPhraseSupplier);
    migrateTemp.initialize();
    ArrayList<String> failures = migrateTemp.migrate();
    if (!failures.isEmpty())
    {
      return Optional.of("Migration failed for backup dist " + this.source + ":\n" + toString(failures));
    }
    // Messages are kept only on success so that addCompletionMessage reports nothing from a failed
    // run.
    this.completionMessages.addAll(migrateTemp.getCompletionMessages());

    return Optional.empty();
  }

  public void addCompletionMessage(List<String> messages)
  {
    messages.addAll(this.completionMessages);
  }

  /**
   * Convenience method to format a list of strings, one per line.
   */
  private static String toString(List<String> list)
  {
    if (list == null)
    {
      return "null";
    }
    if (list.isEmpty())
    {
      return "[]";
    }
    return String.join("\n", list);
  }

  public File getTarget() { return this.target; }

  private static List<String> getDirsToExtract(BVersion bVersion)
  {
    List<String> xDirs = new ArrayList<>();
    int major = bVersion.getVendorVersion().major();
    switch (major)
    {
      case 3:
      {
        // Both the "niagara/" and the bare prefixes are listed because a remote backup nests
        // stations and security under a root folder and a local backup does not.
        Collections.addAll(xDirs, new String[]{"niagara/stations/", "niagara/security/.kr", "stations/", "security/.kr"});
        break;
      }
      // No break is needed because this is the last case; adding a case after it would need one.
      case 4:
      {
        Collections.addAll(xDirs, new String[]{"niagara_user_home/stations/", "niagara_user_home/security/.kr", "stations/", "security/.kr"});
      }
    }
    return xDirs;
  }

  private static File getStationsDir(File root, BDependency bajaDep, boolean isRemote)
  {
    File stationsDir;
    if(isRemote)
    {
      if (bajaDep.getVersion().getVendorVersion().major() == 4)
      {
        stationsDir = Paths.get(root.getAbsolutePath(), "niagara_user_home", "stations").toFile();
      }
      else
      {
        stationsDir = Paths.get(root.getAbsolutePath(), "niagara", "stations").toFile();
      }
    }
    else // right now local is the same regardless of 3.8 or 4.x
    {
      stationsDir = Paths.get(root.getAbsolutePath(), "stations").toFile();
    }
    return stationsDir;
  }

  private static File getStationDir(File[] stationsList)
  {
    File stationDir;
    // Several stations require a choice; the prompt repeats until a valid one is given or input ends.
    if (stationsList.length != 1)
    {
      System.out.println(lex.getText("backupDistMigrator.listStations"));
      for (int i = 0; i < stationsList.length; i++)
      {
        System.out.println("  " + (i + 1) + '\t' + stationsList[i].getName());
      }
      int selBase1;
      while (true)
      {
        System.out.println(lex.getText("backupDistMigrator.selectStation") + ' ');
        String stationSel = null;
        try
        {
          stationSel = MigrationUtils.getUserInput();
          selBase1 = Integer.parseInt(stationSel);
          // Input is 1-based; a non-number or an out-of-range index throws and is caught below,
          // which prompts again.
          stationDir = stationsList[selBase1 - 1];
          break;
        }
        catch (Exception ignored)
        {
          if (stationSel == null)
          {
            throw new IllegalStateException("No station selected");
          }
          System.out.println(MessageFormat.format(lex.getText("backupDistMigrator.invalidStationSelection"), stationsList.length));
          System.out.println();
        }
      }
    }
    else
    {
      stationDir = stationsList[0];
    }
    System.out.println(MessageFormat.format(lex.getText("backupDistMigrator.stationSelected"), stationDir.getName()));
    return stationDir;
  }

  /**
   * The password decrypt function is set statically on Migrate, so it affects every later
   * migration in the same process.
   */
  private void initializePasswordDecryptFunction(File root, BDependency bajaDep, boolean isRemote) throws Exception
  {
    File niagaraSecurityDir;

    // Without PBE info the keys come from the extracted security folder, whose location depends on
    // whether the backup is remote and on the major version.
    if (distManifest.getPBEEncodingInfo() == null)
    {
      // no PBE encoding info in the manifest, so decrypt using the security directory extracted from the dist
      if (isRemote)
      {
        if (bajaDep.getVersion().getVendorVersion().major() == 4)
        {
          niagaraSecurityDir = Paths.get(root.getAbsolutePath(), "niagara_user_home", "security").toFile();
        }
        else
        {
          niagaraSecurityDir = Paths.get(root.getAbsolutePath(), "niagara", "security").toFile();
        }
      }
      else // local uses the bare security folder regardless of 3.8 or 4.x, as getStationsDir does
      {
        niagaraSecurityDir = Paths.get(root.getAbsolutePath(), "security").toFile();
      }
      Logger.getLogger("migration").config("BackupDistMigrator: Configuring password manager from security directory " + niagaraSecurityDir);
      // The function is wrapped so the security folder is read only when a password is first
      // decrypted, not during setup.
      Migrate.setPasswordDecryptFunction(new LazyDecryptFunction(
        () -> MigrationEncoding.makeMigrationDecryptFunction(niagaraSecurityDir)));
    }
    else
    {
      // the manifest has PBE encoding info, so derive the key from the supplied pass phrase
      Migrate.setPasswordDecryptFunction(new LazyDecryptFunction(
        () -> MigrationEncoding.makeMigrationDecryptFunction(this.distManifest.getPBEEncodingInfo().makePBEKey(this.passPhraseSupplier.get().getSecretChars()))));
    }
  }

  /**
   * This wrapper for AESDecryptFunction delays creating the inner decrypt function until the first time the decrypt method is called.
   */
  private static final class LazyDecryptFunction implements AESDecryptFunction
  {
    public LazyDecryptFunction(SupplierWithException<AESDecryptFunction, Exception> supplier)
    {
      this.supplier = supplier;
    }

    /**
     * Creates the inner function on first use, then delegates to it.
     */
    @Override
    public SecretBytes decrypt(byte[] cipherSrc, byte[] ivSrc, String aesTransformation) throws Exception
    {
      // Not synchronized: concurrent first calls may each run the supplier. If the supplier
      // throws, inner stays null and the next call tries again.
      if (this.inner == null)
      {
        this.inner = this.supplier.get();
      }
      return this.inner.decrypt(cipherSrc, ivSrc, aesTransformation);
    }

    private AESDecryptFunction inner;
    private final SupplierWithException<AESDecryptFunction, Exception> supplier;
  }

  private static final Lexicon lex = Lexicon.make("migrator");
  private final List<String> completionMessages = new ArrayList<>();
  private Supplier<BPassword> passPhraseSupplier;
  private boolean needTargetName;

  /*
   * Matches the config_backup bog file names, which are skipped during extraction.
   */
  private static final Pattern CONFIG_BACKUP_PATTERN = Pattern.compile("config_backup_[0-9]*_[0-9]*(_[0-9]*)*");
}
