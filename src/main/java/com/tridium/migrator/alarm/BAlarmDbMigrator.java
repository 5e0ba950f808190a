/*
 * Copies every alarm record from a source alarm database into a newly created target database,
 * passing zipped archives through temporary directories. initialize must run before migrate,
 * because it sets the zip flag from the source file's extension. migrate opens both stores,
 * streams the source cursor into the target and flushes it, then closes both stores in a finally
 * block. For zipped input it then zips the target's temporary directory into the real target.
 * Failures inside the work come back as an error result, and an empty Optional means success.
 */
package com.tridium.migrator.alarm;

import com.tridium.alarm.db.file.AlarmStore;
import com.tridium.install.installable.DistributionManifest;
import com.tridium.migrator.MigrationUtils;

import java.io.File;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.file.BajaFileUtil;
import javax.baja.migration.BFileMigrator;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmDbMigrator is a utility type for migrating alarm.adb to against new alarm db format.
 *
 */
@NiagaraType
@SuppressWarnings("unused")
public class BAlarmDbMigrator
   extends BFileMigrator
{
   @Override
   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BAlarmDbMigrator.class);

   /**
    * Pattern(s) used to match each source file against to
    * determine if the element should be migrated. Each pattern is a regular expression following the syntax defined by
    * {@link java.util.regex.Pattern}. Returns {@code alarm.*\.zip}.
    *
    * @return a regular expression string array.
    */
   @Override
   public String[] getMigratePatterns()
   {
      // The regular expression matches names such as "alarm.zip" or "alarm_backup.zip": "alarm",
      // then any characters, then a literal ".zip".
      return new String[] {"alarm.*\\.zip"};
   }

   @Override
   public String[] getMigrateTypes()
   {
      return new String[] {"adb"};
   }


   ////////////////////////////////////////////////////////////////
   // Migrate
   ////////////////////////////////////////////////////////////////

   @Override
   public void initialize(java.io.File source, java.io.File target, Supplier<BPassword> passwordSupplier, DistributionManifest distManifest)
   {
      super.initialize(source, target, passwordSupplier, distManifest);

      // This only ever sets the flag to true, and nothing here resets it.
      if ("zip".equals(BajaFileUtil.getExtension(source.getName())))
      {
         zip = true;
      }
   }

   @Override
   public Optional<String> migrate() throws Exception
   {
      // The FINEST check is cached once because it guards several log calls below.
      boolean finest = log.isLoggable(Level.FINEST);
      // These default to the real files and are swapped for temporary paths only when the source
      // is zipped.
      File alarmSrcFile = source;
      File alarmTgtFile = target;
      try
      {
         if (zip)
         {
            File alarmSrc = MigrationUtils.createMigTempDir("alarmSrc");
            try (ZipFile zin = new ZipFile(source))
            {
               // The predicate accepts every entry, so the whole archive is extracted.
               MigrationUtils.extractZip(zin, alarmSrc, z -> true);
            }
            catch (Exception ex)
            {
               return MigrationUtils.errorResult(log, "Error copying zipped source " + source + " to temp files", ex);
            }

            // The extracted archive must contain alarm.adb at the top of the temporary directory.
            alarmSrcFile = Paths.get(alarmSrc.getAbsolutePath(), "alarm.adb").toFile();
            // The target gets its own temporary directory so that the whole directory can be
            // zipped later into the real target.
            alarmTgtFile = Paths.get(MigrationUtils.createMigTempDir("alarmTgt").getAbsolutePath(), "alarm.adb").toFile();
         }

         AlarmStore srcStore = new AlarmStore(alarmSrcFile);
         AlarmStore tgtStore = new AlarmStore(alarmTgtFile);

         if (finest)
            log.finest("Trying to safeCreateFile for " + alarmTgtFile);
         // The target file must exist before the target store is opened.
         MigrationUtils.safeCreateFile(alarmTgtFile);

         try
         {
            if (finest)
               log.finest("Opening source alarm store (should be init())");
            srcStore.open();

            if (finest)
               log.finest("Opening target alarm store (should be create())");
            tgtStore.open();

            if (log.isLoggable(Level.FINE))
               log.fine("AlarmDbMigrator: source store record count=" + srcStore.getRecordCount());
            Cursor<BAlarmRecord> records = srcStore.scan();
            int count = 0;
            // Records are appended in the order the source cursor returns them. count only feeds
            // the FINE log.
            while (records.next())
            {
               tgtStore.append(records.get());
               ++count;
            }
            if (log.isLoggable(Level.FINE))
               log.fine("Appended " + count + (count != 1 ? " records " : " record ") + "to target store");

            // Flushing happens inside the try, so a failed copy skips it but both stores still
            // close.
            tgtStore.flush();
         }
         finally
         {
            srcStore.close();
            tgtStore.close();
         }

         if (zip)
         {
            // zip the temporary target directory into the target file
            MigrationUtils.createZip(alarmTgtFile.getParentFile(), target);
         }
      }
      catch (Exception e)
      {
         // Extraction failures return earlier with their own message, and everything else lands
         // here with both paths in the message.
         return MigrationUtils.errorResult(log, "Error migrating " + source + " to " + target, e);
      }
      return Optional.empty();
   }

   private boolean zip = false; // whether or not the file(s) being migrated is zipped
}
