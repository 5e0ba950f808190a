/*
 * Migrates a station's history folder. Each entry whose base name is station triggers a copy of
 * the whole source folder's database, and each zip is extracted, migrated and re-zipped. migrate
 * walks the folder and hands each database to migrateHistoryDb, which opens both databases and
 * recreates each history's config under the target station name. It then appends copies of the
 * records, stamped with history version 2 and with log severities remapped by updateLogSeverity.
 * Corrupt records and record count mismatches are collected in corruptHistoryMessages, which
 * addCompletionMessage hands out, so it is useful only after migrate has run.
 */
package com.tridium.migrator.history;

import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.db.LocalDbConnection;
import com.tridium.history.log.BLogRecord;
import com.tridium.migrator.MigrationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.migration.BFileMigrator;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Migrate db folders in the history folder.
 *
 */
@NiagaraType
public class BHistoryDbMigrator
  extends BFileMigrator
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDbMigrator.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String[] getMigrateDirs()
  {
    return new String[] { "history" };
  }

  public String[] getMigrateFiles()
  {
    return new String[] { "history" };
  }

  public String[] getMigrateTypes()
  {
    return new String[] { "hdb" };
  }

  @Override
  public void setLogLevel(Level level)
  {
    // The level goes to the base class and also to the named logger this class writes through.
    super.setLogLevel(level);
    log.setLevel(level);
  }

  @Override
  public Optional<String> migrate()
    throws Exception
  {
    StringBuilder sb = new StringBuilder();
    // Stays empty unless some database migration returns an error message, so an empty result
    // means no failure was reported.
    Optional<String> result = Optional.empty();
    
    File[] srcFiles = source.listFiles();
    
    // listFiles gives null when source is not a readable directory; nothing is migrated and a
    // message is returned instead.
    if (srcFiles == null)
    {
      return Optional.of("Empty history folder!");
    }
    
    // Station names come from the folder holding each history folder, e.g. a source of
    // stations/alpha/history gives alpha; they are used to rename histories owned by the source
    // station.
    String srcStationName = getStationName(source);
    String tgtStationName = getStationName(target);
    
    for(File srcFile : srcFiles)
    {
      String srcName = srcFile.getName();
      // A file whose base name is station, whatever its extension, triggers migration of the whole
      // source folder into the whole target folder, not of that file alone.
      if ("station".equals(FileUtil.getBase(srcName)))    // old hdb
      {
        log.config("Migrating station history db: " + srcFile);
        Optional<String> res = migrateHistoryDb(source,srcStationName,target,tgtStationName);
        if (res.isPresent()) { sb.append(res.get()); }
      }
      else if ("zip".equals(FileUtil.getExtension(srcName)))   // zip file
      {
        // Zipped databases are unpacked into a temporary source folder and migrated into a
        // temporary target folder, which is then packed into a zip of the same name in target.
        File tempSrc = MigrationUtils.createMigTempDir("histSrc");
        File tempTgt = MigrationUtils.createMigTempDir("histTgt");
        log.config("Migrating zipped history db: " + srcFile);
        log.fine("Extracting zip to temp file " + tempSrc);
        try
        {
          try (ZipFile zSrc = new ZipFile(srcFile))
          {
            // The filter accepts every entry, so the whole archive is extracted.
            MigrationUtils.extractZip(zSrc, tempSrc,(ZipEntry e) -> true );
            Optional<String> res = migrateHistoryDb(tempSrc,srcStationName,tempTgt,tgtStationName);
            // Unlike the plain database case, each zip error message is followed by a semicolon,
            // so several can be joined.
            if (res.isPresent()) { sb.append(res.get()).append(';'); }
            log.fine("Compressing temp file " + tempTgt + " to zip");
            MigrationUtils.createZip(tempTgt, new File(target, srcName));
          }
        }
        finally
        {
          // Temporary folders are removed even when extraction, migration or zipping throws; the
          // exception still propagates out of migrate.
          FileUtil.delete(tempSrc);
          FileUtil.delete(tempTgt);
        }
      }
      else
      {
        // Other entries are only logged and are not copied to the target.
        log.warning("\nUnexpected file in history db migration:" + srcFile);
      }
    }

    if (sb.length() > 0) { result = Optional.of(sb.toString()); }
    
    return result;
  }

  /**
   * Add the history corruption and record count mismatch messages collected during migration.
   *
   * @param messages the list of completion messages to add to.
   */
  public void addCompletionMessage(List<String> messages)
  {
    // Nothing in this class clears the list, so messages gathered by every earlier migrate call
    // are included.
    messages.addAll(corruptHistoryMessages);
  }
  
////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////

  private Optional<String> migrateHistoryDb(File src,String srcStationName,File tgt,String tgtStationName)
    throws Exception
  {
    // The level is checked once so the fine messages are not built when they would be discarded.
    boolean logFine = log.isLoggable(Level.FINE);
    try
    {
      BLocalHistoryDatabase srcDb = new BLocalHistoryDatabase(src, srcStationName);
      BLocalHistoryDatabase tgtDb = new BLocalHistoryDatabase(tgt, tgtStationName);

      if (logFine)
        log.fine("migrateHistoryDb(src=" + src + ", tgt=" + tgt + "); " + "srcStationName=" + srcStationName + "; tgtStationName=" + tgtStationName);

      // Connections are obtained before open is called on the databases; the finally block closes
      // both databases whether or not copying succeeds.
      try (LocalDbConnection srcConn = (LocalDbConnection)srcDb.getDbConnection(null))
      {
        try (LocalDbConnection tgtConn = (LocalDbConnection)tgtDb.getDbConnection(null))
        {
          srcDb.open();
          tgtDb.open();
          if (logFine)
            log.fine("HistoryDbMigrator: source db open: " + src + "; target db open: " + tgt);

          BIHistory[] srcDbHistories = srcDb.getHistories();

          if (logFine)
            log.fine("history count:" + srcDbHistories.length);
          int totalHistoryCount = srcDbHistories.length;
          int processedCount = 0;

          for (BIHistory srcHistory : srcDbHistories)
          {
            int recordIndex = 0;
            boolean isCorrupt = false;
            try
            {
              log.info("Migrating source history " + srcHistory.getDisplayName(null) + '[' + srcHistory.getId() + ']');
              // processedCount is incremented after being passed, so the first history reports 0
              // of the total.
              MigrationUtils.showProgress(processedCount++, totalHistoryCount, "historyDbMigrator.progress", progressName(srcHistory.getDisplayName(null)));

              BHistoryConfig srcCfg = srcHistory.getConfig();
              // The stored record count is read before scanning so the number actually copied can
              // be checked against it afterwards.
              long historyRecordCount = srcConn.getSummary(srcHistory).getRecordCount();

              // The target gets its own copy of the config, so the rename below does not touch the
              // source config.
              BHistoryConfig tgtCfg = (BHistoryConfig)srcCfg.newCopy(true);
              // For example, a history whose device is alpha, migrated from station alpha into
              // station beta, becomes beta with the same history name; histories from other
              // devices keep their id.
              BHistoryId tgtId = tgtCfg.getId();
              String tgtHistoryName = tgtId.getHistoryName();
              //histories of the source station are renamed to the target station
              if (tgtId.getDeviceName().equals(srcStationName))
                tgtCfg.setId(BHistoryId.make(tgtStationName, tgtHistoryName));

              if (logFine)
                log.fine("Creating history for id " + tgtCfg.getId() + ", hConfig:" + tgtCfg);
              // The history is created from the config and then looked up by id, because append
              // needs the target history object.
              tgtConn.createHistory(tgtCfg);
              BIHistory tgtHistory = tgtConn.getHistory(tgtCfg.getId());

              Cursor<BHistoryRecord> c = srcConn.scan(srcHistory);
              // Each record is checked against the previous record's timestamp; the first one is
              // checked against BAbsTime.DEFAULT.
              BAbsTime lastTimestamp = BAbsTime.DEFAULT;
              while (c.next())
              {
                BHistoryRecord readRec = c.get();
                String corruption = HistoryMigrationUtil.isRecordCorrupt(readRec, lastTimestamp);
                if (corruption != null) 
                {
                  log.warning(String.format(lex.getText("hist.corruptedRecord"),srcHistory.getId(),recordIndex,corruption));
                  isCorrupt = true;
                  corruptHistoryMessages.add(String.format(lex.getText("historyMigrator.corruptHistory"),srcHistory.getId(),recordIndex));
                  // Scanning stops at the first corrupt record; records before it are already
                  // appended and kept, and recordIndex gives the position of the bad one.
                  break;
                }

                //Writing a new copy of the readRec so we can set historyVersion = 2 and manipulate the severity value if writing a BLogRecord.
                BHistoryRecord writeRec = (BHistoryRecord) readRec.newCopy(true);
                writeRec.setHistoryVersion(2);
                
                // this updates the severity level value in BLogRecords for j.u.l.logging compliance
               updateLogSeverity(writeRec);
                
                log.finest("Appending record to history " + tgtHistory.getId() + "    " + writeRec);
                // Records are appended in scan order, and the timestamp tracked for the next check
                // is taken from the source record, not the copy.
                tgtConn.append(tgtHistory, writeRec);
                recordIndex++;
                lastTimestamp = readRec.getTimestamp();
              }
              
              // Skipped for corrupt histories, whose copy stopped early; otherwise, e.g., a
              // summary count of 100 with 98 records scanned is reported as a mismatch.
              if (!isCorrupt && recordIndex != historyRecordCount) 
              {
                log.warning(String.format(lex.getText("hist.recordCountMismatch"),srcHistory.getId(),historyRecordCount,recordIndex));
                corruptHistoryMessages.add(String.format(lex.getText("historyMigrator.recordCountMismatch"),
                  srcHistory.getId(),historyRecordCount,recordIndex));
              }

              // Flush is called once per history, after all its records are appended.
              tgtConn.flush(tgtHistory);
            }
            catch (Exception ex)
            {
              // continue with next src history
              log.warning(String.format("Could not migrate history %s [%s]: %s",srcHistory.getDisplayName(null), srcHistory.getId(), ex));
            }
          }

          // A final call with the count equal to the total marks progress as complete once every
          // history has been tried, failed ones included.
          MigrationUtils.showProgress(totalHistoryCount, totalHistoryCount, "historyDbMigrator.progress", null);
        }
      }
      finally
      {
        srcDb.close();
        tgtDb.close();
      }
    }
    catch (Exception ex)
    {
      // Errors opening or reading the databases end this database's migration and come back as a
      // result message rather than an exception; the message names the outer source and target
      // folders, even for a zip's temporary copies.
      return MigrationUtils.errorResult(log, "Error migrating " + source + " to " + target, ex);
    }
    
    return Optional.empty();
  }
  
  /**
   * This "upgrades" BLogRecord severities to j.u.logging.Level values.
   * <pre>
   *    old baja severity 0 -> FINE (500)
   *    old baja severity 1 -> INFO (800)
   *    old baja severity 2 -> WARNING (900)
   *    old baja severity 3 -> SEVERE (1000)
   *    any other value     -> INFO (800)
   * </pre>
   */
  private void updateLogSeverity(BHistoryRecord writeRec)
  {
    // Only log records are changed; other record types pass through as they are.
    if (writeRec instanceof BLogRecord)
    {
      BLogRecord record = (BLogRecord) writeRec;
      int oldSeverityValue = record.getSeverity();
      int newSeverityValue = 0;

      switch (oldSeverityValue)
      {
        case 0:
          newSeverityValue = (java.util.logging.Level.FINE.intValue());
          break;
        case 1:
          newSeverityValue = java.util.logging.Level.INFO.intValue();
          break;
        case 2:
          newSeverityValue = java.util.logging.Level.WARNING.intValue();
          break;
        case 3:
          newSeverityValue = java.util.logging.Level.SEVERE.intValue();
          break;
        default:
          break;
      }
      // Zero marks no match, since none of the mapped levels has the value zero.
      if (newSeverityValue == 0)
      {
        log.info("No matching j.u.logging severity level was found for baja severity level " + oldSeverityValue + "; setting to default level INFO");
        record.setSeverity(java.util.logging.Level.INFO.intValue());
      }
      else
      {
        record.setSeverity(newSeverityValue);
      }
    }
  }
  
  private static String getStationName(File hdbFile)
  {
    // Returns the name of the folder that contains the given file.
    File parent = hdbFile.getParentFile();
    return parent.getName();
  }

  private static String progressName(String fullPath)      {
    if (fullPath == null) return "";
    // Strips everything up to and including migTemp, which is seven characters long, so
    // /tmp/migTemp/hist shows as /hist; names without it are returned unchanged and null becomes
    // empty.
    int ndx = fullPath.indexOf("migTemp");
    if (ndx < 0) {
      return fullPath;
    }
    return fullPath.substring(ndx + 7);
  }

////////////////////////////////////////////////////////////////
// Lexicon
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("migrator");
  /**
   * setLogLevel sets the level on this named logger as well as on the base class.
   */
  private final Logger log = Logger.getLogger("migration.history");

  /** This holds a list of history id's that have corruption for the output completion page **/
  private final List<String> corruptHistoryMessages = new ArrayList<>();
}
