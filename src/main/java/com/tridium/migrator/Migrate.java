package com.tridium.migrator;

import com.tridium.install.installable.DistributionManifest;
import com.tridium.migrator.baja.BServiceContainerConverter;
import com.tridium.nre.security.AESDecryptFunction;
import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.io.BogPasswordObjectEncoder;
import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;
import com.tridium.util.CommandLineArguments;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import javax.baja.file.BIFile;
import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BFileMigrator;
import javax.baja.migration.BIFileMigrator;
import javax.baja.migration.IOrdConverter;
import javax.baja.migration.MigrationException;
import javax.baja.migration.MigratorRegistry;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

/////////////////////////////////////////////////////////////////////////
// Commandline station migrator
//
//  Migrate NiagaraAX station to Niagara 4
//
//  Usage:  see method usage()
//
/////////////////////////////////////////////////////////////////////////

public class Migrate
{

////////////////////////////////////////////////////////////////
//  Constants
////////////////////////////////////////////////////////////////

  private static final String TSTAMP_PATTERN = "yyMMdd_HHmm";   // timestamp for migrlog filename

  private static final String MIGRATE_LOG_NAME = "migration";

  private static final String SEL_CONTROLLER = "c";
  private static final String SEL_SUPER = "s";

  private static final String USAGE =
    "USAGE:                                                                           \n" +
    "  n4mig [options] <source> [target]                                            \n" +
    "parameters:                                                                    \n" +
    "  source          station backup distribution file                             \n" +
    "  target          station name or filename                                     \n" +
    "options:                                                                       \n" +
    "  -help           print this USAGE information                                 \n" +
    "  -o              overwrite the target location if it exists                   \n" +
    "  -log:<level>    specify log level                                            \n" +
    "    level is                                                                   \n" +
    "      ALL | FINEST | FINER | FINE | CONFIG | INFO | WARNING | SEVERE | OFF     \n" +
    "             (level specification is not case-sensitive)                       \n" +
    "  -t:<template>   migration template to use (available types listed below)     \n" +
    "  -version        print version info                                           \n" +
    "advanced options (not typically needed):                                       \n" +
    "  -filePassPhrase:<passphrase>                                                 \n" +
    "       use the <passphrase> for encrypting the migrated station bog file.      \n" +
    "       NOTE: THIS MAY NOT BE SECURE.  The passphrase can be seen by others, or \n" +
    "       retrieved by reviewing the shell's command history!                     \n" +
    "  -keepTemp       do not clean up temp directories after execution             \n" +
    "  -allowNonDist   skip the check for Niagara distribution file as input source;\n" +
    "                  use for migrating bog snippets                               \n" +
    "  -showSystemLogs show messages from all loggers; do not hide non-migrator logs\n" +
    "\n" +
    "<source> is required and must be a station backup distribution file.           \n" +
    "\n" +
    "[target] is optional.  If it is not specified, then it will be derived from    \n" +
    "the name of the selected station from the backup distribution file.            \n" +
    "If the supplied target is a relative path, then the result will be  placed     \n" +
    "relative to the root of niagara_user_home/stations.                            \n";

  private static final String SHARED = "shared";
  private static final Pattern SHARED_PATTERN = Pattern.compile(SHARED, Pattern.LITERAL);

  private static final int PROGRESS_UPDATE_INTERVAL = 10;

////////////////////////////////////////////////////////////////
//  Main
////////////////////////////////////////////////////////////////

  /**
   * Main
   */
  public static void main(String[] rawArgs)
  {
    final CommandLineArguments args = new CommandLineArguments(rawArgs);

    if (args.hasOption("version"))
    {
      Migrate.version();
      return;
    }

    if (args.hasOption("help") || args.hasOption("h"))
    {
      Migrate.usage();
      return;
    }

    if (args.hasHelpOption())
    {
      Migrate.usage();
      return;
    }

    // A source parameter is required. The constructor reads parameters[0] without a further length
    // check.
    if (args.parameters.length < 1)
    {
      Migrate.usage();
      return;
    }

    // enables migrator specific implementations
    final String isMig =
        AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("niagara.migration"));

    try
    {
      // The property is set to "true" for the whole run and restored in the finally block. This
      // way an embedding JVM keeps its previous value, or has the property removed if it had none.
      System.setProperty("niagara.migration", "true");

      // clean up any (possible) left over files
      MigrationUtils.cleanMigTempDirs();

      Migrate migrate = new Migrate(args, null, null, null, null);

      // The log file name is based on the computed target, so it must be set after construction
      // and before the handler is opened. Example: target "/u/stations/A" becomes
      // "/u/stations/A_miglog_240101_0930.html" (format yyMMdd_HHmm).
      migrate.logfile = makeLogFileName(migrate.target);

      // initialize() creates the failure, ord and message lists that migrate() fills. It has to
      // run first, or migrate() fails on null lists.
      migrate.initialize();

      try (@SuppressWarnings({ "unused" })
        LogFileHandler fileHandler = migrate.initLogFileHandler(migrate.logfile);
          @SuppressWarnings({ "unused" })
        LogConsoleHandler consoleHandler = migrate.initConsoleHandler())
      {
        fileHandler.preventCompilerWarning();
        consoleHandler.preventCompilerWarning();

        //  set the logger for 'migration' to use the handlers attached above
        migrate.log.setUseParentHandlers(false);

        ArrayList<String> migrationFailures = migrate.migrate();

        // Failures are logged at SEVERE so that they reach the console through ConsoleLogFilter
        // and are also collected into the warnings list.
        migrationFailures.forEach(migrate.log::severe);
      }
    }
    catch (Throwable t)
    {
      String msg = 
        MigrationUtils.errorResult(
          Logger.getLogger(MIGRATE_LOG_NAME),
          "Error migrating '" + String.join(" ", rawArgs) + '\'',
          t).get();
      Logger.getLogger(MIGRATE_LOG_NAME).log(Level.SEVERE, msg);
    }
    finally
    {
      // cleanup temporary directories
      if (!args.hasOption("keepTemp"))
      {
        try
        {
          MigrationUtils.cleanMigTempDirs();
        }
        catch (IOException e)
        {
          Logger.getLogger(MIGRATE_LOG_NAME).info(LEX.getText("migrate.couldNotCleanTempDir"));
        }
      }

      // restore system property to initial value
      if (isMig != null)
      {
        System.setProperty("niagara.migration", isMig);
      }
      else
      {
        System.clearProperty("niagara.migration");
      }
    }

    // The process exits with status 0 even after a failure or exception; errors are only reported
    // through the log.
    System.exit(0);
  }

  /**
   * Initialization.
   */
  void initialize()
  {
    failures = new ArrayList<>();
    withOrds = new ArrayList<>();

    completionMessages = new ArrayList<>();

    log.log(MigConst.CONSOLE, "\n\n------------------------------------------------------------");
    log.log(MigConst.CONSOLE, "Migrating station " + source.getName() + " to " + target.getName());
  }

  /**
   * Migrator constructor.
   *
   * Initialize fields and make some 'fast fail' checks (such as can we read
   * the source, and can we create the target).
   */
  Migrate(CommandLineArguments args, //
    File src, //
    File tgt, //
    DistributionManifest distManifest, //
    Supplier<BPassword> passPhraseSupplier) //
    throws Exception
  {
    this.args = args;
    this.distManifest = distManifest;

    // handle overwrite
    if (args.hasOption("o"))
    {
      overwrite = true;
    }

    //  show logs for all modules. Use this in conjunction with
    //     "-log:config" to view verbose output from all modules

    if (args.hasOption("showSystemLogs"))
    {
      showSystemLogs = true;
    }

    // get migration template selection
    if (args.hasOption("t"))
    {
      String migTemplate = args.getOption("t");   // 'c' or 's' or a 1-based template index

      try
      {
        BIFile[] templates = MigrationUtils.getMigStationTemplates();

        // "c" selects the first template and "s" the second; any other value is a 1-based index. A
        // bad index or non-number falls through to the catch, and the template selection is
        // silently cleared.
        switch (migTemplate)
        {
          case SEL_CONTROLLER:
            migrationTemplate = templates[0];
            break;
          case SEL_SUPER:
            migrationTemplate = templates[1];
            break;
          default:
            int ndx = Integer.parseInt(migTemplate);
            migrationTemplate = templates[ndx - 1];
            break;
        }
      }
      catch (Exception e)
      {
        migrationTemplate = null;
      }
    }
    else
    {
      migrationTemplate = null;
    }

    // setup logging
    setLogLevels(parseLogLevel(args));

    // handle source file ...
    if (src != null)
    {
      source = src;
    }
    else
    {
      String sourceParam = args.parameters[0];
      source = new File(sourceParam);
    }

    if (!source.exists())
    {
      String message = "Error: No file or folder found for source: \"" + source + '"';
      log.severe(message);
      throw new IOException("Source does not exist: \"" + source + '"');
    }

    // ... and handle target file
    if (tgt != null)
    {
      target = tgt;
    }
    else
    {
      target = makeTarget(args);
    }

    if (passPhraseSupplier != null)
    {
      this.passPhraseSupplier = passPhraseSupplier;
    }

    // Sanity check validate that parent directories exist
    if (source.getParentFile() != null && !target.getParentFile().exists())
    {
      boolean created = target.getParentFile().mkdirs();

      if (!created)
      {
        throw new IOException("Could not create one or more parent directories for " + target);
      }
    }

    // if -allowNonDist is specified, then skip trying to validate
    // the Source as a backup distribution; this is required for
    // components which are not part of a distribution file

    if (args.hasOption("allowNonDist"))
    {
      // -allowNonDist is refused for a .dist source, so a real distribution always goes through
      // manifest validation.
      if (source.toString().endsWith(".dist"))
      {
        throw new MigrationException(LEX.getText("migrate.nonDist"));
      }
      else
      {
        allowNonDist = true;
      }
    }

    if (args.hasOption("filePassPhrase"))
    {
      useFilePassPhrase = true;
      // The -filePassPhrase supplier replaces both the default console prompt and any supplier
      // passed to the constructor, because it is assigned after them.
      this.passPhraseSupplier = new InsecurePassPhraseSupplier(args.getOption("filePassPhrase"));
    }
  }

  /**
   * Execute the migration, presumably one or more files here.
   *
   * Perform the migration from the source to the target, and
   * return a list of any "failures".  These are used to report
   * back to the caller.
   */
  ArrayList<String> migrate()
    throws Exception
  {
    MigrationUtils.logInfo("migrate.start", source, target);

    // Checks on the source and target location
    Optional<String> srcValidation = validateSource(source, log);

    if (srcValidation.isPresent())
    {
      failures.add(srcValidation.get());
      return failures;
    }

    Optional<String> tgtValidation = MigrationUtils.validateTarget(target, log, overwrite);

    if (tgtValidation.isPresent())
    {
      failures.add(tgtValidation.get());
      return failures;
    }

    sourcePath = Paths.get(source.getAbsolutePath());

    if (logFileHandler != null && logFileHandler.getFormatter() instanceof HtmlLogFormatter)
    {
      ((HtmlLogFormatter)logFileHandler.getFormatter()).setState(HtmlLogFormatter.State.MIGRATING);
    }

    // get the file stats for the source
    totalSize = MigrationUtils.getFileStats(source);
    processedSize = new FileStats();
    lastProgress = 0;

    // Progress reporting is used only for multi-file sources, matching the guard in
    // updateProgress.
    if (totalSize.fileCount > 1)
    {
      log.log(MigConst.CONSOLE, String.format(LEX.getText("migrate.fileStats.start"), totalSize.fileCount, totalSize.byteCount));
    }

    // Only a folder source records the station home and shared home. updateTargetLocation relies
    // on these two fields whenever it processes anything below the root source.
    if (source.isDirectory())
    {
      targetStationHome = target;
      sharedStationHome = new File(target, SHARED);
      migrateFolder(source, target);
    }
    else
    {
      migrateFile(source, target);
    }

    // final ord fixup
    if (!withOrds.isEmpty() && (bogFile != null))
    {
      BogPasswordObjectEncoder bogEncodingInfo = ValueDocDecoder.getBogEncodingInfo(bogFile);
      ValueDocDecoder.BogDecoderPlugin plugin = new ValueDocDecoder.BogDecoderPlugin(bogFile);

      // A bog encrypted with an external key needs the passphrase to be decoded. This may prompt
      // the user via the lazy console supplier, unless -filePassPhrase or a caller-supplied
      // supplier replaced it.
      if ((bogEncodingInfo != null) && (bogEncodingInfo.getKeySource() == EncryptionKeySource.external))
      {
        plugin.setPassPhrase(Optional.of(passPhraseSupplier.get()));
      }

      ValueDocDecoder d = new ValueDocDecoder(plugin);

      boolean zipped = d.isZipped();
      BComponent c = (BComponent)d.decodeDocument();
      IOrdConverter ordCnv = new MigratorOrdConverter(c);
      for (MigName migNam : withOrds)
      {
        BIFileMigrator mig = migNam.mig;
        MigrationUtils.logInfo("migrate.updateOrds", migNam.fName);
        Optional<String> failureMsg = mig.updateOrds(ordCnv, zipped);

        if (failureMsg.isPresent())
        {
          // The warning names the overall source rather than the file named in migNam.fName.
          log.warning(MessageFormat.format(LEX.getText("migrate.updateOrdsFailed"), source));
          failures.add(failureMsg.get());
        }
      }
    }

    // finished, print some final messages
    if (logfile != null)
    {
      // update the html log formatter state and log final results
      Optional<HtmlLogFormatter> formatter = Optional.empty();
      // logfile is set before initLogFileHandler runs, so logFileHandler is assumed to be non-null
      // here. A caller that sets logfile without installing the handler would hit a null pointer.
      if (logFileHandler.getFormatter() instanceof HtmlLogFormatter)
      {
        formatter = Optional.of((HtmlLogFormatter)logFileHandler.getFormatter());
      }

      formatter.ifPresent(f -> f.setState(HtmlLogFormatter.State.COMPLETE));

      log.log(MigConst.CONSOLE, "\n");

      if (failures.isEmpty())
      {
        log.log(MigConst.CONSOLE, MessageFormat.format(LEX.getText("migrate.completed"), source, target, logfile));

      }
      else
      {
        StringBuilder failureList = new StringBuilder();
        for (String s : failures)
        {
          failureList.append(s).append('\n');
        }
        log.log(MigConst.CONSOLE, MessageFormat.format(LEX.getText("migrate.failed"), source, target));
        log.log(MigConst.CONSOLE, MessageFormat.format(LEX.getText("migrate.failureList"), failureList.toString()));
      }

      if (useFilePassPhrase)
      {
        completionMessages.add(LEX.getText("migrate.filePassPhraseUsed"));
      }

      if (!completionMessages.isEmpty())
      {
        log.log(MigConst.CONSOLE, '\n' + LEX.getText("migrate.notes"));
        if (migrationTemplate != null)
        {
          log.log(MigConst.CONSOLE, MessageFormat.format(LEX.getText("serviceContainerConverter.templateSelected"), migrationTemplate.getFileName()));
        }
        for (String msg : completionMessages)
        {
          log.log(MigConst.CONSOLE, msg);
        }
      }

      // These are the WARNING and SEVERE messages from the migration logger, collected by
      // LogFileHandler. They are re-logged at INFO in the WARNINGS state, so the HTML report gets
      // a separate warnings section.
      List<String> warningMessages = logFileHandler.getMessages();

      if (!warningMessages.isEmpty())
      {
        StringJoiner joiner = new StringJoiner("\n");

        // The WARNINGS state must be set before logging so the formatter opens the warnings block.
        // The FINISHED record that follows then closes it.
        formatter.ifPresent(f -> f.setState(HtmlLogFormatter.State.WARNINGS));
        warningMessages.forEach(joiner::add);
        log.log(Level.INFO, joiner.toString());
      }

      formatter.ifPresent(f -> f.setState(HtmlLogFormatter.State.FINISHED));
    }

    return failures;
  }

  /**
   * Figure out the target name (if need be) in the case where
   * the target file location was not supplied.
   * <p>
   * The target station name is available as the second command line argument or computed from the distribution file.
   * If the target filename is not an absolute path, the backup will be restored to NIAGARA_USER_HOME/stations/name
   *
   * @param args
   * @see Migrate#makeTargetFileFromSource
   * @see Migrate#makeTargetFileFromName
   */
  private File makeTarget(CommandLineArguments args)
  {
    String targetParam = null;

    if (args.parameters.length > 1)
    {
      targetParam = args.parameters[1];
    }

    // construct the target file via makeTargetFileFromSource() if exists
    if (targetParam == null)
    {
      return makeTargetFileFromSource(source);
    }

    // handle target as a file specification
    Path tgtPath = Paths.get(targetParam);

    if (tgtPath.isAbsolute())
    {
      return tgtPath.toFile();
    }

    // ok, the target is relative; put it in Niagara user home
    return makeTargetFileFromName(tgtPath);
  }

  /**
   * Construct the target using the source file hint.
   * <p>
   * The target is NIAGARA_USER_HOME/stations/name, where name is the source file name.
   * Returns null if the source does not exist.
   */
  private File makeTargetFileFromSource(File src)
  {
    if (log.isLoggable(Level.FINEST))
    {
      log.finest("Migrate.makeTargetFileFromSource(): file=" + src + "; name=" + src.getName());
    }

    if (!src.exists())
    {
      return null;
    }

    File nuh = Sys.getNiagaraUserHome();
    File stations = new File(nuh, "stations");
    return new File(stations, src.getName());
  }

  private File makeTargetFileFromName(Path tgtPath)
  {
    if (log.isLoggable(Level.FINEST))
    {
      log.finest("Migrate.makeTargetFileFromName(): tgtPath=" + tgtPath);
    }

    // Use Niagara user home
    File nuh = Sys.getNiagaraUserHome();
    File stations = new File(nuh, "stations");
    return new File(stations, tgtPath.getFileName().toString());
  }

  /**
   * Recursively migrate files and directories in the source folder.
   * The migration is persisted to the target folder.
   */
  private void migrateFolder(File srcFolder, File tgtFolder)
  {
    MigrationUtils.logInfo("migrate.folder", srcFolder, tgtFolder);

    tgtFolder = updateTargetLocation(srcFolder, tgtFolder);


    // mkdirs returns false when the folder already exists as well, so an existing target folder is
    // reported as a failure. Overwrite handling is left to validateTarget, which runs earlier.
    if (!tgtFolder.mkdirs())
    {
      // cannot create directory
      log.log(Level.WARNING, MessageFormat.format(LEX.getText("migrate.cannotCreateDirs"), tgtFolder));
      failures.add(MessageFormat.format(LEX.getText("migrate.failedFor"), srcFolder) + ':' +
          MessageFormat.format(LEX.getText("migrate.cannotCreateDirs"), tgtFolder));
      return;
    }


    // see if we have a migrator for this folder, otherwise we just
    // process the children separately
    BIFileMigrator migrator = getMigrator(srcFolder, tgtFolder, logLevel);
    if (migrator != null)
    {
      if (log.isLoggable(Level.FINE))
      {
        log.fine("  Migrator type " + migrator.getClass());
      }
      try
      {
        Optional<String> failureMsg = migrator.migrate();

        if (failureMsg.isPresent())
        {
          log.warning(MessageFormat.format(LEX.getText("migrate.failedFor"), srcFolder));
          failures.add(failureMsg.get());
        }

        migrator.addCompletionMessage(completionMessages);
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, MessageFormat.format(LEX.getText("migrate.exceptionFor"), srcFolder), e);
        failures.add("Migration failed for " + srcFolder + ':' + e);
      }

      // update the progress
      processedSize.add(MigrationUtils.getFileStats(srcFolder));
    }
    else
    {
      File[] sourceFiles = srcFolder.listFiles();

      if (sourceFiles != null)
      {
        for (File file : sourceFiles)
        {

          try
          {
            File targetChild = new File(tgtFolder, file.getName());

            if (file.isDirectory())
            {
              migrateFolder(file, targetChild);
            }
            else
            {
              migrateFile(file, targetChild);
            }
          }
          catch (Exception e)
          {
            log.log(Level.WARNING, MessageFormat.format(LEX.getText("migrate.exceptionFor"), file), e);
            // The failure entry names the parent folder, while the warning above names the child
            // file that failed.
            failures.add("Migration failed for " + srcFolder + ':' + e);
          }
        }
      }
    }

    updateProgress();
  }

  /**
   * Migrate a single file to the (possibly updated) target location.
   */
  private void migrateFile(File srcFile, File tgtFile)
    throws Exception
  {
    tgtFile = updateTargetLocation(srcFile, tgtFile);
    BIFileMigrator migrator = getMigrator(srcFile, tgtFile, logLevel);
    // Every file is expected to have a registered migrator. A file without one raises
    // NullPointerException here, which the calling folder loop records as a failure.
    Objects.requireNonNull(migrator);

    MigrationUtils.logInfo("migrate.file", srcFile, tgtFile);

    if (log.isLoggable(Level.FINE))
    {
      log.fine("  Migrator type " + migrator.getClass());
    }

    Optional<String> failureMsg = migrator.migrate();
    if (failureMsg.isPresent())
    {
      log.severe(MessageFormat.format(LEX.getText("migrate.failedFor"), srcFile));
      failures.add(failureMsg.get());
    }
    else
    {
      // Defer ords migrations until after the bog has been written
      if (migrator.mayContainOrds())
      {
        withOrds.add(new MigName(migrator, srcFile.getName()));
      }

      // find the .bog
      if (migrator instanceof BBogMigrator && "config.bog".equals(srcFile.getName()))
      {
        bogFile = tgtFile;
      }

      // simplified auto-update target
      if (tgtFile.equals(target) && migrator instanceof BBackupDistMigrator)
      {
        // if we just did mig a backupDist, reset the target location
        target = ((BBackupDistMigrator)migrator).getTarget();
      }
    }

    migrator.addCompletionMessage(completionMessages);

    // use the first station template found
    if (migrationTemplate == null && migrator instanceof BBogMigrator)
    {
      migrationTemplate = ((BBogMigrator)migrator).getMigrationTemplate();
    }

    // update the progress
    processedSize.add(MigrationUtils.getFileStats(srcFile));

    updateProgress();
  }

  /**
   * Return an updated target location if the current source file is part of
   * a shared folder. All other protected/non-protected shared files/folders
   * will keep their original target location
   */
  private File updateTargetLocation(File srcFile, File tgtFile)
  {
    // if "-allowNonDist" is used, then disable the logic that 
    // moves "shared" items to the appropriate location

    if (allowNonDist)
    {
      return tgtFile;
    }

    // leave source if we are at the root level or migrating from file
    if (srcFile.equals(source))
    {
      if (log.isLoggable(Level.FINE))
      {
        log.fine("source " + srcFile + " is root source; leaving target at " + tgtFile);
      }
      return tgtFile;
    }

    // otherwise get path relative to source folder
    Path srcPath = Paths.get(srcFile.getAbsolutePath());
    // sourcePath is set in migrate() before any folder or file is walked. Calling this method
    // earlier would fail on a null sourcePath.
    Path sharedPath = sourcePath.relativize(srcPath);

    // Put protected folders in the protected location (regardless of shared path)
    // should only return false if there is an inconsistency in the backup dist
    // that results in a shared path that is not in the manifest

    boolean isProtected = MigrationUtils.isProtected(sharedPath, distManifest);

    // if the shared file is protected then leave the file at the current target location
    if (isProtected)
    {
      if (log.isLoggable(Level.FINE))
      {
        log.fine("Leaving " + srcFile + " in protected_station_home; target folder is " + tgtFile);
      }
      return tgtFile;
    }

    // otherwise set target to be in shared home, where "shared" appears only at the top
    // get the path relative to the current target station home
    String tgtFolderName = tgtFile.toString();

    // Strips the target station home prefix and then the leading separator with substring(1). This
    // assumes tgtFile lies strictly under targetStationHome; if the prefix is absent or the
    // remainder is empty, substring(1) throws or drops a real character. Example: home "/st/A" and
    // target "/st/A/shared/x" give "shared/x".
    String sharedPathStr = tgtFolderName.replace(targetStationHome.toString(), "").substring(1);
    // Removes a leading "shared/" so shared content is not nested twice under sharedStationHome.
    // Example: "shared/x" becomes "x". A bare "shared" is kept as it is and lands at
    // sharedStationHome/shared. The replaceFirst removes only the leading occurrence of "shared" in
    // the path.
    if (!sharedPathStr.equals(SHARED) && sharedPathStr.startsWith(SHARED))
    {
      // strip out the shared/ part
      sharedPathStr = SHARED_PATTERN.matcher(sharedPathStr).replaceFirst("").substring(1);
    }

    // create the new target file in shared home
    File newTgtFolder = new File(sharedStationHome, sharedPathStr);

    MigrationUtils.logInfo("migrate.moveSharedFolder", sharedPathStr, srcFile, newTgtFolder);

    return newTgtFolder;
  }

  /**
   * Find a migrator for the given source. If no migrator is
   * found, return null
   */
  private BIFileMigrator getMigrator(File srcFile, File tgtFile, Level logLevel)
  {
    Object o = MigratorRegistry.lookup(srcFile);

    if (o != null)
    {
      // A backup dist found inside a source that is not a dist is copied as a plain file rather
      // than extracted.
      if (o instanceof BBackupDistMigrator)
      {
        // This checks the suffix "dist" without the dot, unlike the ".dist" checks elsewhere.
        if (!source.getName().endsWith("dist"))
        {
          MigrationUtils.logInfo("migrate.foundDist", srcFile);
          o = new BFileMigrator();
        }
      }

      ((BIFileMigrator)o).initialize(srcFile, tgtFile, passPhraseSupplier, distManifest);
      ((BIFileMigrator)o).setLogLevel(logLevel);

      if (o instanceof BFileMigrator)
      {
        ((BFileMigrator)o).setArgs(args);
      }

      if (o instanceof BBogMigrator)
      {
        ((BBogMigrator)o).setMigrationTemplate(migrationTemplate);
      }
    }
    return (BIFileMigrator)o;
  }

  /**
   * Hold a migrator and the name of its source file until the
   * ords can be updated after the bog has been written.
   */
  static final class MigName
  {
    MigName(BIFileMigrator m, String fn)
    {
      mig = m;
      fName = fn;
    }

    final BIFileMigrator mig;
    final String fName;
  }

  /**
   * Return the list of messages warning user about some action required after migration
   */
  List<String> getCompletionMessages()
  {
    return completionMessages;
  }

////////////////////////////////////////////////////////////////
//  Helper methods
////////////////////////////////////////////////////////////////

  /**
   * Set the log level for the migration logger
   */
  private void setLogLevels(final Level level)
  {
    logLevel = level;

    log.setLevel(logLevel);
    Logger.getLogger("migration.registry").setLevel(logLevel);
    log.config("Log level for migration log set to " + logLevel);
    
    if (!showSystemLogs)
    {
      // suppress messages from the engine and alarm database loggers
      Logger.getLogger("sys.engine").setLevel(Level.OFF);
      Logger.getLogger("alarm.database").setLevel(Level.OFF);

      // capture messages from sys.xml and transform them to MigrationLogger
      // form.  Their level can be made warning as they will be suppressed
      // from console output through the ConsoleLogFilter
      try
      {
        Logger sysXmlLogger = Logger.getLogger("sys.xml");

        WrapperConsoleHandler sysXmlHandler = new WrapperConsoleHandler();
        sysXmlHandler.setFormatter(new LogFormatter());

        // sys.xml records are re-logged as WARNING on the migration logger. This puts them in the
        // log file and warnings list while ConsoleLogFilter keeps them off the console.
        sysXmlLogger.addHandler(sysXmlHandler);
        sysXmlLogger.setUseParentHandlers(false);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  private static Level parseLogLevel(CommandLineArguments args)
  {
    Level logLevel = Level.INFO;
    if (args.hasOption("log"))
    {
      // An unknown level name makes Level.parse throw IllegalArgumentException, which aborts
      // construction. -log takes precedence over -l.
      logLevel = Level.parse(args.getOption("log").toUpperCase());
    }
    else if (args.hasOption("l"))
    {
      logLevel = Level.parse(args.getOption("l").toUpperCase());
    }
    return logLevel;
  }

  private static String makeLogFileName(File target)
  {
    SimpleDateFormat format = new SimpleDateFormat(TSTAMP_PATTERN);
    format.setTimeZone(TimeZone.getDefault());
    String ts = format.format(new Date());
    return target + "_miglog_" + ts + ".html";
  }

  private LogFileHandler initLogFileHandler(String name)
    throws IOException
  {
    try
    {
      File logfile = new File(name);

      if (logfile.getParentFile() != null && !logfile.getParentFile().exists())
      {
        if (!logfile.getParentFile().mkdirs())
        {
          throw new IOException("Could not create parent folder for migration logfile");
        }
      }

      logFileHandler = new LogFileHandler(name);
      logFileHandler.setFormatter(new HtmlLogFormatter());

      log.addHandler(logFileHandler);
      log.finest("Log handler created for file at " + name);
    }
    catch (Exception e)
    {
      MigrationUtils.logSevere("migrate.couldNotCreateLog", e);
      throw e;
    }

    return logFileHandler;
  }

  private LogConsoleHandler initConsoleHandler()
  {
    try
    {
      consoleHandler = new LogConsoleHandler();
      consoleHandler.setFormatter(new LogFormatter());
      consoleHandler.setFilter(new ConsoleLogFilter());
      log.addHandler(consoleHandler);
    }
    catch (Exception e)
    {
      MigrationUtils.logWarning("migrate.couldNotCreateLogHandler", e);
    }

    return consoleHandler;
  }

  public static AESDecryptFunction getPasswordDecryptFunction()
  {
    return passwordDecryptFunction;
  }

  public static void setPasswordDecryptFunction(AESDecryptFunction value)
  {
    passwordDecryptFunction = value;
  }

  /**
   * Update progress console message. The messages are only printed when the
   * file count progress has advanced more than PROGRESS_UPDATE_INTERVAL percent.
   */
  private void updateProgress()
  {
    // A single-file source gets no progress output at all. This guard also prevents a divide by a
    // zero file count.
    if (totalSize.fileCount <= 1)
    {
      return;
    }

    int fileProgress = (int)(((double)processedSize.fileCount) / ((double)totalSize.fileCount) * 100);
    // When the source holds files but zero bytes, this divides by zero in double arithmetic. The
    // (int) cast then turns NaN into 0; the value is only printed and never used for decisions.
    int byteProgress = (int)(((double)processedSize.byteCount) / ((double)totalSize.byteCount) * 100);

    // The message is printed only when the gain since the last printed value is strictly more than
    // 10 points. Example: after printing at 5%, the next message waits until the progress reaches
    // 16%.
    if (fileProgress - lastProgress > PROGRESS_UPDATE_INTERVAL)
    {
      log.log(MigConst.CONSOLE,
              String.format(LEX.getText("migrate.overall.progress"), processedSize.fileCount, totalSize.fileCount,
                            fileProgress, processedSize.byteCount, totalSize.byteCount, byteProgress));
      lastProgress = fileProgress;
    }
  }

////////////////////////////////////////////////////////////////
//  Console methods
////////////////////////////////////////////////////////////////

  private static final Lexicon LEX = Lexicon.make("migrator");

  private static void version()
  {
    NModule migrationRt = Nre.getModuleManager().loadModule("migration", RuntimeProfile.rt);
    println("  migration-rt.bajaVersion:   " + migrationRt.getBajaVersion());
    println("  migration-rt.vendor:        " + migrationRt.getVendor());
    println("  migration-rt.vendorVersion: " + migrationRt.getVendorVersion());
    NModule migratorWb = Nre.getModuleManager().loadModule("migrator", RuntimeProfile.wb);
    println("  migrator-wb.bajaVersion:   " + migratorWb.getBajaVersion());
    println("  migrator-wb.vendor:        " + migratorWb.getVendor());
    println("  migrator-wb.vendorVersion: " + migratorWb.getVendorVersion());
  }

  private static void println(String s)
  {
    System.out.println(s);
  }

  private static void usage()
  {
    println(USAGE);
    BServiceContainerConverter.printStationTemplateTypes();
  }

  /**
   * Validate the source file.
   * <p>
   * Unless a distribution manifest was supplied, the source must be a ".dist"
   * file; otherwise it is only accepted when -allowNonDist is used.
   *
   * @return Empty() if OK, or error message if source file is not acceptable
   */
  private Optional<String> validateSource(File source, Logger log)
  {
    try
    {
      // NOTE: this does not allow .dist nested zipped up
      // in another file, e.g. .jar
      if ((distManifest == null) && !source.toString().endsWith(".dist"))
      {
        // Without a manifest, a non-.dist source is accepted only with -allowNonDist. In that case
        // it is treated as coming from the older version named in the message.
        if (!allowNonDist)
        {
          return Optional.of(LEX.getText("migrate.notBackupDist"));
        }
        else
        {
          log.severe("Source is not a Niagara Backup Distribution file; Assuming Niagara version 3.8.38");
        }
      }
    }
    catch (Exception e)
    {
      String message = MessageFormat.format(LEX.getText("migrate.cannotValidate"), source, "source");
      log.log(Level.SEVERE, message, e);
      return MigrationUtils.errorResult(log, message, e);
    }

    return Optional.empty();
  }

////////////////////////////////////////////////////////////////
//  private classes
////////////////////////////////////////////////////////////////

  /**
   * LogFileHandler provides an extension to the FileHandler. The main
   * purpose is to capture various messages (i.e. specific warnings) to lists for
   * use in final reporting. The logs are output to the log file through the parent
   * FileHandler.
   */
  static class LogFileHandler extends FileHandler
    implements Closeable
  {
    public LogFileHandler(String filename)
      throws IOException
    {
      super(filename);
    }

    void preventCompilerWarning()
    {
    }

    public void publish(LogRecord record)
    {
      // collect warning / error messages from migration logger
      if (record.getLoggerName().equals(MIGRATE_LOG_NAME) &&
        (record.getLevel().intValue() >= Level.WARNING.intValue()))
      {
        warningMessages.add(record.getMessage());
      }

      super.publish(record);
    }

    public List<String> getMessages()
    {
      return warningMessages;
    }

    List<String> warningMessages = new ArrayList<>();
  }

  static class LogConsoleHandler extends ConsoleHandler
    implements Closeable
  {
    public LogConsoleHandler()
    {
    }

    void preventCompilerWarning()
    {
    }
  }

  /**
   * Capture all log messages from other loggers and re-log them
   * as warnings to the migration logger, in the format of the
   * MigrationLogger.
   */
  static class WrapperConsoleHandler extends ConsoleHandler 
    implements Closeable
  {
    public WrapperConsoleHandler()
    {
      super();
    }

    @Override
    public void publish(LogRecord record)
    {
      // Each record is formatted with the LogFormatter set in setLogLevels. A missing formatter
      // would throw here.
      String msg = MessageFormat.format(LEX.getText("migrate.wrapperMsg"), record.getLoggerName(), getFormatter().format(record));

      Logger.getLogger(MIGRATE_LOG_NAME).log(Level.WARNING, msg);
    }
  }

  /**
   * Simple migration log formatter. Prefixes non-INFO messages with
   * their level, and appends exception stack traces at the WARNING
   * level and above.
   */
  private static class LogFormatter extends SimpleFormatter
  {
    /**
     * See superclass docs.
     */
    @Override
    public String format(LogRecord record)
    {
      String f = "%2$s\n";

      if (record.getLevel() != Level.INFO)
      {
        f = "%1$s %2$s\n";
      }

      if (record.getLevel() == Level.SEVERE)
      {
        f = "!!" + f;
      }

      // Migration logger records other than CONSOLE messages get a "***" marker on a new line.
      // Records from other loggers, and console messages, are indented by two spaces instead.
      if (record.getLoggerName().equals(MIGRATE_LOG_NAME) &&
          record.getLevel() != MigConst.CONSOLE)
      {
        f = "\n*** " + f;
      }
      else
      {
        f = "  " + f;
      }

      String thrown = "";
      if (record.getThrown() != null)
      {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println();
        record.getThrown().printStackTrace(pw);
        pw.close();

        thrown = sw.toString();

        // A stack trace is appended only for WARNING and above. For lower levels the trace is
        // built but left out of the format.
        if (record.getLevel().intValue() >= Level.WARNING.intValue())
        {
          f = f + ":\n%3$s";
        }
      }

      return String.format(f, record.getLevel().getLocalizedName(), formatMessage(record), thrown);
    }
  }

  /**
   * Formatter that creates HTML log files from individual log records.
   * This is not intended to be an elegant HTML formatter but rather
   * to provide basic report functionality with a bit of style.
   */
  static class HtmlLogFormatter extends SimpleFormatter
  {
    public enum State
    {
      // before migration; output the report overview
      START,
      // while migration is running; output the log messages
      MIGRATING,
      // after the migration has completed; output the results
      COMPLETE,
      // output the collected WARNING and SEVERE messages
      WARNINGS,
      // the HTML output file is completed
      FINISHED
    }

    /** Create a new HtmlLogFormatter, **/
    public HtmlLogFormatter()
    {
      super();
    }

    public String getHead(Handler h)
    {
      StringJoiner joiner = new StringJoiner("");

      joiner.add("<html>").add(CRLF);
      joiner.add("<body>").add(CRLF);
      joiner.add("<div id = \"report\">").add(CRLF);
      joiner.add("<p>");
      joiner.add("<a href=\"#miglog\">").add(LEX.getText("migrate.logname")).add("</a><br>").add(CRLF);
      joiner.add("<a href=\"#results\">").add(LEX.getText("migrate.results")).add("</a><br>").add(CRLF);
      joiner.add("</p>").add(CRLF);
      joiner.add("<h2>").add(LEX.getText("migrate.report")).add("</h2>").add(CRLF);

      return joiner.toString();
    }

    public String getTail(Handler h)
    {
      return "</body>\r\n" + "</html>";
    }

    @Override
    public String format(LogRecord record)
    {
      String msg = "";

      switch (state)
      {
        // store the message to the report
        case START:
          msg = REPLACE_NEWLINE.matcher(record.getMessage()).replaceAll("<br>");
          break;
        case MIGRATING:
        {
          StringJoiner joiner = new StringJoiner("");

          // special case for transitioning from start to migrating
          if (lastState == State.START)
          {
            // Closes the report div opened in getHead and opens the log section. This happens only
            // on the first MIGRATING record, so the START-state overview must come before it.
            joiner.add("</div><div id=\"miglog\">").add(CRLF);
            joiner.add("<p><h2>").add(LEX.getText("migrate.logname")).add("</h2></p><pre><code>").add(CRLF);
          }

          // pass the record to the regular formatter
          joiner.add(safe(this.formatter.format(record)));

          msg = joiner.toString();
        }
        break;
        case COMPLETE:
        {
          StringJoiner joiner = new StringJoiner("");

          // special case for transitioning from migrating to complete
          if (lastState == State.MIGRATING)
          {
            joiner.add("</code></pre></div>").add(CRLF);
            joiner.add("<div id=\"results\">").add("<h2>").add(LEX.getText("migrate.results")).add("</h2><p>").add(CRLF);
          }

          joiner.add(REPLACE_NEWLINE.matcher((record.getMessage() + "<br>")).replaceAll("<br>"));

          msg = joiner.toString();
        }
        break;
        case WARNINGS:
        {
          StringJoiner joiner = new StringJoiner("");

          if (lastState == State.COMPLETE)
          {
            joiner.add("</p><div id =\"warnings\">").add(CRLF)
                .add("<p><h3>").add(LEX.getText("migrate.warnings")).add("</h3></p>").add(CRLF)
                .add("<pre>");
          }

          // store the message to the report
          joiner.add(REPLACE_NEWLINE.matcher(record.getMessage()).replaceAll("<br>"));

          msg = joiner.toString();
        }
        break;
        case FINISHED:
          // The closing markup depends on the state before FINISHED. A run without warnings has
          // open results tags only; a run with warnings also has the pre and warnings div open. If
          // any other state precedes FINISHED, an empty string is returned.
          if (lastState == State.COMPLETE)
          {
            return "</div>\r\n";
          }

          if (lastState == State.WARNINGS)
          {
            return "</pre></div></div>\r\n";
          }

          break;
      }

      // lastState is updated only after a record has been formatted in the new state. Each
      // transition block (the closing div or pre tags) is therefore written exactly once, on the
      // first record logged after setState. FINISHED returns early and leaves lastState unchanged.
      lastState = state;

      return msg;
    }

    /**
     * Escape unsafe HTML characters in the text.
     *
     * @param s The string to be escaped
     * @return The properly escaped string
     */
    private static String safe(String s)
    {
      try
      {
        StringWriter sw = new StringWriter();
        int len = s.length();
        for (int i = 0; i < len; i++)
        {
          HtmlLogFormatter.safe(sw, s.charAt(i));
        }
        return sw.toString();
      }
      catch (IOException e)
      {
        // StringWriter does not actually throw. If it ever did, the unescaped text would be
        // returned.
        return s;
      }
    }

    /**
     * Write safe character or escape code
     *
     * @param out The output stream
     * @param c   The character to write or process as an escape code
     * @throws IOException On write error
     */
    private static void safe(Writer out, int c)
      throws IOException
    {
      // Control characters, every character above '~', and both quote characters are written as
      // hex character references, for example 'é' becomes "&#xe9;". The only exceptions are LF, CR
      // and tab, which pass through unchanged so that the pre block keeps its layout.
      if (c < ' ' || c > '~' || c == '\'' || c == '"')
      {
        // allow LF, CR and tab uninterpreted
        if (c == '\n')
        {
          out.write('\n');
        }
        else if (c == '\r')
        {
          out.write('\r');
        }
        else if (c == '\t')
        {
          out.write('\t');
        }
        else
        {
          out.write("&#x");
          out.write(Integer.toHexString(c));
          out.write(';');
        }
      }
      else if (c == '<')
      {
        out.write("&lt;");
      }
      else if (c == '>')
      {
        out.write("&gt;");
      }
      else if (c == '&')
      {
        out.write("&amp;");
      }
      else
      {
        out.write((char)c);
      }
    }

    public void setState(State state)
    {
      this.state = state;
    }

    private State state = State.START;
    private State lastState = State.START;

    // re-use the regular LogFormatter for the migrating stage
    private final LogFormatter formatter = new LogFormatter();

    // use a pre-compiled pattern to replace newlines with Html breaks
    private static final Pattern REPLACE_NEWLINE = Pattern.compile("\n", Pattern.LITERAL);
    private static final String CRLF = "\r\n";
  }


  /**
   * ConsoleLogFilter filters log messages on their way to the console.
   */
  private static class ConsoleLogFilter
    implements Filter
  {
    @Override
    public boolean isLoggable(LogRecord record)
    {
      // Only records from loggers whose name starts with the migration logger name reach the
      // console, and then only at level 820 (the level this code logs through MigConst.CONSOLE) or
      // at SEVERE and above. Records at WARNING and below go to the log file only, which is why
      // messages re-logged from sys.xml as warnings stay off the console.
      return record.getLoggerName().startsWith(MIGRATE_LOG_NAME) &&
          (record.getLevel().intValue() == 820
              || record.getLevel().intValue() >= Level.SEVERE.intValue());
    }
  }

////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

  // migration logging and reporting
  private final Logger log = Logger.getLogger(MIGRATE_LOG_NAME);
  private String logfile;
  private LogFileHandler logFileHandler;
  private LogConsoleHandler consoleHandler;
  private Level logLevel;

  private final CommandLineArguments args;

  private boolean overwrite;
  private boolean showSystemLogs;
  private boolean allowNonDist;
  private Supplier<BPassword> passPhraseSupplier = new LazyConsolePassPhraseSupplier();
  private boolean useFilePassPhrase;

  private BIFile migrationTemplate;
  
  private final DistributionManifest distManifest;

  private final File source;
  private File target;
  private File targetStationHome;
  private File sharedStationHome;
  private Path sourcePath;

  // at end of migration if failures is not empty, migration failed
  private ArrayList<String> failures;
  // migrators whose ords are updated after the bog has been written
  private ArrayList<MigName> withOrds;
  private ArrayList<String> completionMessages;
  private File bogFile; // full path to resulting bog file

  private FileStats totalSize;
  private FileStats processedSize;
  private int lastProgress;

  private static AESDecryptFunction passwordDecryptFunction;

}
