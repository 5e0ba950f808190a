package com.tridium.migrator.history;

import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.db.LocalDbConnection;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.DistributionManifest;
import com.tridium.migrator.MigConst;
import com.tridium.migrator.MigrationUtils;
import com.tridium.util.CommandLineArguments;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;
import javax.baja.util.Lexicon;

/**
 * HistoryDbTool is a tool class designed to be run from the command line.  It scans a local
 * history database, given as a history folder or a backup dist, and reports the histories
 * that contain corrupt records or whose record count does not match their summary.
 * <br>
 * This class only reads the database and does not make any attempts to repair it.
 */
public class HistoryDbTool
{
  /**
   *  Main method
   *
   *  @param rawArgs command line arguments
   */
  public static void main(String[] rawArgs)
  {
    CommandLineArguments args = new CommandLineArguments(rawArgs);
    HistoryDbTool hdbt = new HistoryDbTool();
    try
    {
      hdbt.processArgs(args);
      // The handler opens outFilename, so processArgs must run first to set it. Closing the
      // handler at the end of the try flushes and releases the log file.
      try(LogFileHandler ignored = hdbt.initLogFileHandler(hdbt.outFilename))
      {
        ignored.preventCompilerWarning();
        // Once the file handler is attached, records stop going to the parent console handlers;
        // the summary lines still reach stdout through System.out.
        hdbt.log.setUseParentHandlers(false);
        hdbt.processDb();
      }
      catch(Exception e)
      {
        err("hdbt.couldNotRun", e, e.getMessage());
      }
    }
    catch(Exception e)
    {
      err("hdbt.couldNotProcess", e, e.getMessage());
    }
    finally
    {
      // Temp directories are removed even when argument processing or the scan fails, unless
      // -keepTemp is given.
      if(!args.hasOption("keepTemp"))
      {
        try
        {
          MigrationUtils.cleanMigTempDirs();
        }
        catch(IOException e)
        {
          Logger.getLogger(HDBT_LOG_NAME).info(lex.getText("hdbt.couldNotCleanTempDir"));
        }
      }
    }
  }

  private void processArgs(CommandLineArguments args)
    throws Exception
  {
    // change log level
    Level logLevel = Level.WARNING; // set to warnings-only by default
    // Level.parse accepts names in upper case, so "-log:fine" becomes FINE. An unknown name
    // throws, and main reports that as hdbt.couldNotProcess.
    if(args.hasOption("log"))
      logLevel = Level.parse(args.getOption("log").toUpperCase());
    else if(args.hasOption("l"))
      logLevel = Level.parse(args.getOption("l").toUpperCase());
    log.setLevel(logLevel);

    if(args.hasOption("out"))
      outFilename = args.getOption("out");
    else
      outFilename = "hdbtOut.txt";

    // parameters[0] is the source path and the optional parameters[1] is an exact history id to
    // filter on.
    if(args.parameters.length < 1)
    {
      System.err.println("Must provide at least 1 source arg");
      usage();
      throw new IllegalArgumentException();
    }

    // historyIdFilter stays null when no second parameter is given, and null means every history
    // is checked.
    if(args.parameters.length > 1)
      historyIdFilter = args.parameters[1];

    if(args.hasOption("s"))
      stationName = args.getOption("s");

    // A path ending in ".dist" is extracted; any other source is used as the history folder
    // itself. If no database results, an invalid-source error is thrown.
    sourceHdb = getSource(args.parameters[0]);
    log.info("sourceHdb=" + sourceHdb);
  }

  private File getSource(String arg)
    throws Exception
  {
    source = arg;
    // source is a dist
    if(EXT_DIST.equals(FileUtil.getExtension(source)))
    {
      sourceDist = new File(source);
      sourceHdb = extractHistoryDB(sourceDist);
    }
    else
      sourceHdb = new File(source);
    if(sourceHdb == null)
      throw  new IllegalArgumentException(lex.getText("hdbt.invalidSource"));
    return sourceHdb;
  }

  /*
   *  Extract the history DB to a File;
   *  returns the directory within the temp directory where the extracted contents contain station/history data
   */
  private File extractHistoryDB(File backupDist)
    throws Exception
  {
    // extraction directory
    File zipRoot = MigrationUtils.createMigTempDir("hdbRoot_" + FileUtil.getBase(backupDist.getName()));

    // unzip the dist into the extraction directory
    try (ZipFile zin = new ZipFile(backupDist))
    {
      DistributionManifest mfest = MigrationUtils.getDistributionManifest(zin);
      // Rejects dists that fail validation against version 3.8.38. The returned baja dependency
      // version decides which folder prefixes get extracted.
      BDependency bajaDependency = MigrationUtils.validateDist(mfest, MigConst.B_VERSION_3_8_38);
      List<String> dirsToExtract = getDirsToExtract(bajaDependency.getVersion());

      MigrationUtils.extractZip(zin, zipRoot, dirsToExtract, (zipEntry, xDirs) -> {
        String zeName = zipEntry.getName();
        boolean include = false;
        for(String dir : xDirs)
        {
          // An entry is extracted when its name starts with any of the prefixes. If the version
          // has no prefixes, nothing is extracted and the stations check below fails.
          include |= zeName.startsWith(dir);
          if(log.isLoggable(Level.FINER)) log.finer("extractHistoryDB.include(" + zeName + "), dir=" + dir + ":, include->" + include);
        }
        if(log.isLoggable(Level.FINE)) log.fine("extractHistoryDB.include(" + zeName + "):" + include);
        return include;
      });
    }
    catch(Exception e)
    {
      String msg = String.format("Exception extracting history db from backup dist:%s", e);
      log.log(Level.SEVERE, msg, e);
      throw e;
    }

    // now look for the station db
    File stationsDir = new File(zipRoot,"stations");
    File [] stations = stationsDir.listFiles();

    // listFiles returns null when the directory is missing, so this covers both a missing and an
    // empty stations folder.
    if ((stations == null) || (stations.length < 1))
      throw new IllegalArgumentException("stations folder is empty");

    // return the local history db root
    return new File(stations[0], "history");
  }

  /**
   * Processes a History db that is either an uncompressed history folder or contains zipped history files.
   */
  private void processDb()
    throws Exception
  {
    // check for valid file
    Objects.requireNonNull(sourceHdb);
    if(!sourceHdb.isDirectory())
    {
      System.err.println(lex.getText("hdbt.invalidSrcHdb"));
      usage();
      return;
    }

    // process
    String msg = String.format("Reading History DB: %s; filter: %s", source, historyIdFilter);
    log.info(msg);
    System.out.println(msg);

    File[] srcFiles = sourceHdb.listFiles();
    // null here means a listing I/O error, not an empty folder; an empty folder gives an empty
    // array and the loop simply does nothing.
    if(srcFiles == null)
    {
      log.warning("Empty history folder");
      return;
    }

    if(stationName == null)
    {
      // Falls back to the name of the history folder's parent directory, e.g.
      // "stations/demo/history" gives "demo".
      stationName = getStationName(sourceHdb);
    }
    log.config(String.format("History Station Name: %s", stationName));

    // there are two basic styles of source:  zipped or raw with segment files:
    for(File srcFile : srcFiles)
    {
      String srcName = srcFile.getName();
      // The whole folder is read whenever a file with base name "station" is found. Seg files are
      // skipped below, so that they do not cause warnings.
      if("station".equals(FileUtil.getBase(srcName)))
      {
        // raw source with segment files, hence set hist source root to station hist dir
        log.info("Reading station history db: " + srcFile);
        readHistoryDb(sourceHdb, historyIdFilter, stationName);
      }
      else if("zip".equals(FileUtil.getExtension(srcName)))
      {
        // zipped source, so need a temp dir to unzip the history data
        File tempSrc = MigrationUtils.createMigTempDir("histSrc");
        log.info("Reading zipped history db: " + srcFile);
        log.fine("Extracting zip to temp file " + tempSrc);
        try(ZipFile zSrc = new ZipFile(srcFile))
        {
          MigrationUtils.extractZip(zSrc, tempSrc, (ze) -> true);
          readHistoryDb(tempSrc, historyIdFilter, stationName);
        }
        finally
        {
          // The temp extraction is deleted even if reading the zipped database throws.
          FileUtil.delete(tempSrc);
        }
      }
      else if(!HDB_SEG_PATTERN.matcher(srcFile.getName()).matches())
      {
        log.warning("Unexpected file in history db folder:" + srcFile);
      }
    }

    // if we get here, then the source station was either zipped or the raw history folder (from local station backup)
    String stats = String.format("\n\nTotal History Count: %d\nTotal Record Count: %d", historyCount, totalRecordCount);
    log.info(stats);
    System.out.println(stats);

    if(corruptHistories.isEmpty())
    {
      System.out.println("\nNo Corrupt Histories Found in history database " + sourceHdb);
    }
    else
    {
      System.out.println("\nCorrupt History List:");
      corruptHistories.forEach(history -> {
        String histStr = String.format("%s [%s]", history.getDisplayName(null), history.getId());
        System.out.println(histStr);
        log.info(histStr);
      });
    }
  }

  private void readHistoryDb(File src, String historyIdFilter, String srcStationName)
    throws Exception
  {
    BLocalHistoryDatabase srcDb = new BLocalHistoryDatabase(src, srcStationName);
    log.info(String.format("readHistoryDb()  src=%s; historyIdFilter=%s; srcStationName=%s", src, historyIdFilter, srcStationName));
    try
    {
      // The connection is closed before the finally block closes the database, so close order is
      // connection first, then database.
      try(LocalDbConnection srcConn = (LocalDbConnection)srcDb.getDbConnection(null))
      {
        srcDb.open();
        log.config("HistoryDbReader: source db open: " + src);
        BIHistory[] srcDbHistories = srcDb.getHistories();

        int historyIndex = 0;
        // This is added to, so when several sources are read the total covers all of them.
        historyCount += srcDbHistories.length;

        for(BIHistory srcHistory : srcDbHistories)
        {
          int recordIndex = 0;
          boolean isCorrupt = false;
          try
          {
            BHistorySummary hSumm = srcConn.getSummary(srcHistory);

            // check record count
            long historyRecordCount = hSumm.getRecordCount();
            // Added before the filter check, so the total record count includes histories that the
            // filter skips.
            totalRecordCount += historyRecordCount;

            if((historyIdFilter != null) && !historyIdFilter.equals(srcHistory.getId().toString()))
            {
              log.info(String.format("Skipping source history - does not match filter: %s [%s]", srcHistory.getDisplayName(null),
                                     srcHistory.getId()));
              continue;
            }
            log.info(String.format("History: %s [%s]\n  Record count: %d\n  First TS: %s\n  Last TS: %s",
                                   srcHistory.getDisplayName(null), hSumm.getId(), hSumm.getRecordCount(),
                                   hSumm.getFirstTimestamp(), hSumm.getLastTimestamp()));
            // at this point, we are checking all records, and checking corruption and timestamp ordering
            Cursor<BHistoryRecord> c = srcConn.scan(srcHistory);
            // Starting from DEFAULT, the first record's timestamp is only flagged for ordering if
            // it is earlier than the default time.
            BAbsTime lastTimestamp = BAbsTime.DEFAULT;
            while(c.next())
            {
              BHistoryRecord readRec = c.get();
              String corruption = HistoryMigrationUtil.isRecordCorrupt(readRec, lastTimestamp);
              if(corruption != null)
              {
                warning("hist.corruptedRecord", srcHistory.getId(), recordIndex, corruption);
                isCorrupt = true;
                corruptHistories.add(srcHistory);
                // Stops at the first corrupt record, so recordIndex is that record's position and
                // the count check below is skipped.
                break;
              }
              if(log.isLoggable(Level.FINER))
              {
                log.finer(String.format("Record %d;%s    r=%s", recordIndex, srcHistory.getId(), readRec));
              }
              recordIndex++;
              lastTimestamp = readRec.getTimestamp();
            }
            if(!isCorrupt)
            {
              // check that we have the same number of records, between summary reported vs. scanned histories
              if(recordIndex != historyRecordCount)
              {
                warning("hist.recordCountMismatch", hSumm.getId(), historyRecordCount, recordIndex);
                corruptHistories.add(srcHistory);
              }
            }
          }
          catch(Exception e)
          {
            // Any exception during the summary read or the scan also marks the history corrupt.
            // recordIndex shows how far the scan got.
            warning("hist.corruptedRecord", srcHistory.getId(), recordIndex, e);
            corruptHistories.add(srcHistory);
            if(log.isLoggable(Level.CONFIG))
            {
              e.printStackTrace();
            }
          }
          // The progress total is the history count of this database.
          MigrationUtils.showProgress(historyIndex++, srcDbHistories.length, "hdbt.checkHistory", srcHistory.getId().toString());
        }
        MigrationUtils.showProgress(srcDbHistories.length, srcDbHistories.length, "hdbt.checkHistory", lex.getText("finished"));
      }
    }
    finally
    {
      srcDb.close();
    }
  }

  private static String getStationName(File hdbFile)
  {
    File parent = hdbFile.getParentFile();
    return parent.getName();
  }

  private static List<String> getDirsToExtract(BVersion bVersion)
  {
    List<String> xDirs = new ArrayList<>();
    // Only major versions 3 and 4 get folder prefixes; any other version gets an empty list.
    int major = bVersion.getVendorVersion().major();
    switch(major)
    {
      case 3:
        Collections.addAll(xDirs,"niagara/stations/", "stations/");
        break;
      case 4:
        Collections.addAll(xDirs, "niagara_user_home/stations/", "stations/");
        break;
    }
    return xDirs;
  }
  private void warning(String lexKey, Object ...args)
  {
    // The lexicon text serves as the format string, so its placeholders have to match the
    // arguments passed here.
    log.warning(String.format(lex.getText(lexKey), args));
  }

  private static void err(String lexKey, Throwable t, Object ...params)
  {
    // the throwable text is appended after formatting, so it is never parsed as a format string
    System.err.println(String.format(lex.getText(lexKey), params) + MigrationUtils.formatThrowable(t, Logger.getLogger(HDBT_LOG_NAME)));
  }

  private LogFileHandler initLogFileHandler(String name)
  {
    try
    {
      logFileHandler = new LogFileHandler(name);
      logFileHandler.setFormatter(new LogFormatter());
      log.addHandler(logFileHandler);
      log.finest("Log handler created for file at " + name);
    }
    catch(Exception e)
    {
      MigrationUtils.logWarning("migrate.couldNotCreateLog", e);
    }
    // If creating the handler fails, this returns null, and try-with-resources in main does not
    // close a null resource. The call to preventCompilerWarning in main would then throw, and main
    // reports that as hdbt.couldNotRun.
    return logFileHandler;
  }

  public static void usage()
  {
    System.err.println("Usage:\n" +
      "hdbt <src> [historyId]\n" +
      "\n" +
      "src is required; must be history folder or backup dist\n" +
      "historyId can be used to filter for a specific history\n" +
      "Options:\n" +
      "  -log:<logLevel>\t\tlogLevel := off|severe|warning|info|config|fine|finer|finest|all\n" +
      "  -out:<filename>\t\toutput filename, default is 'hdbtOut.txt'\n" +
      "  -keepTemp      \t\tdo not remove temporary files upon finishing\n"
      );
  }

  private static class LogFormatter
    extends SimpleFormatter
  {
    @Override
    public String format(LogRecord record)
    {
      // INFO records print only the message; other levels get the level name in front, and SEVERE
      // records are also marked with "!!".
      String f = "%2$s\n";
      if(record.getLevel() != Level.INFO)
        f = "%1$s %2$s\n";
      if(record.getLevel() == Level.SEVERE)
        f = "!!" + f;

      String thrown = "";
      if(record.getThrown() != null)
      {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println();
        record.getThrown().printStackTrace(pw);
        pw.close();
        thrown = sw.toString();
        // The stack trace is added only for WARNING and above. For lower levels it is worked out
        // but left out of the output.
        if(record.getLevel().intValue() >= Level.WARNING.intValue())
        {
          f += ":\n%3$s";
        }
      }
      return String.format(f, record.getLevel().getLocalizedName(), formatMessage(record), thrown);
    }
  }

  /**
   * FileHandler already has close(); implementing Closeable is what lets the handler be used in
   * try-with-resources.
   */
  static class LogFileHandler
    extends FileHandler
    implements Closeable
  {
    public LogFileHandler(String filename)
      throws IOException
    {
      super(filename);
    }

    // this method does nothing, it's just here so the compiler warning disappears in the editor on the try-with-resources
    void preventCompilerWarning()
    {
    }
  }

//*******************************************************************************
//  Fields
//*******************************************************************************
  private static final String EXT_DIST          = "dist";
  private static final Lexicon lex              = Lexicon.make("migrator");
  private final static String HDBT_LOG_NAME     = "hdbt";
  /**
   * Matches segment file names made of "seg" and a single digit only.
   */
  private final static Pattern HDB_SEG_PATTERN  = Pattern.compile("seg[0-9]");

  private final Logger log = Logger.getLogger(HDBT_LOG_NAME);
  private LogFileHandler logFileHandler;
  private String outFilename;
  private String source;
  private File sourceDist;
  private File sourceHdb;
  private String historyIdFilter;
  private String stationName;
  private long historyCount;
  private long totalRecordCount;
  /**
   * Kept as a set, so a history added more than once is listed only once.
   */
  private final Set<BIHistory> corruptHistories = new HashSet<>();
}
