/*
 * Buffers recovery records (an encoded key, a data slice and a one-byte source id) in a ring of
 * block managers whose active files sit in a fast active directory, moves full or superseded
 * blocks into numbered files in a persistent directory, and on start replays leftover records to
 * their sources. Station saves drive the rotation: saveStarted reserves an idle block and flushes
 * the active one, saveFinished purges what the save now holds and promotes the reserved block, and
 * saveFailed only promotes it. A source table (ord to byte, led by a rising sequence number) is
 * appended into newly claimed blocks so replay can map bytes back to ords and order the active
 * files. Block states are guarded by blockMonitor, the source table by applicationMonitor and
 * statistics by receivedMonitor and flushedMonitor, while the service status (ready, saving,
 * configuring, replaying, fault) decides which block receives writes.
 */
package com.tridium.platDataRecovery;

import com.tridium.nre.platform.IPlatformProvider;
import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockAppendManager;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManager;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManagerStatus;
import com.tridium.platDataRecovery.block.DataRecoveryBlock;
import com.tridium.platDataRecovery.collection.DataRecoveryLinkedList;
import com.tridium.platDataRecovery.config.BDataRecoveryConfig;
import com.tridium.platDataRecovery.config.BDataRecoveryFullPolicy;
import com.tridium.platDataRecovery.config.BDataRecoveryPersistenceCapacity;
import com.tridium.platDataRecovery.exceptions.DataRecoveryBlockInactiveException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryBlockUnavailableException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryStoreFullException;
import com.tridium.platform.BPlatform;
import com.tridium.platform.BPlatformService;
import com.tridium.platform.alarm.BIAlarmablePlatformService;
import com.tridium.platform.alarm.BPlatformAlarmProxy;
import com.tridium.platform.alarm.BPlatformAlarmSupport;
import com.tridium.platform.alarm.BPlatformServiceAlarmRecord;
import com.tridium.platform.alarm.PlatformServiceAlarmListener;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.util.EscUtil;
import com.tridium.util.ThrowableUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.dataRecovery.DataRecoveryInvalidKeyException;
import javax.baja.dataRecovery.DataRecoveryServiceInFaultException;
import javax.baja.dataRecovery.DataRecoveryTooLargeException;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.io.BIEncodable;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.util.BFormat;

/*
 * Data recovery service for Tridium platforms (chunkfs on QNX, directories in the
 * protected station home elsewhere) and NPSDK platforms.
 */
public final class BDataRecoveryService extends BPlatformService implements BIAlarmablePlatformService, BIDataRecoveryService, BIDataRecoverySource
{
   /*--------------------------------------------------------------------------------*
    * Slots
    *--------------------------------------------------------------------------------*/

   public static final Property enabled = newProperty( 0, true, null );

   /**
    * When false, serviceStarted returns before the license check, so serviceStarted stays false
    * and append and update throw a not-started exception.
    */
   public boolean getEnabled() { return getBoolean( enabled ); }

   public void setEnabled( boolean v ) { setBoolean( enabled, v, null ); }

   /**
    * The status steers the whole service: append and update accept data only in ready, saving or
    * configuring; saving sends writes to the reserved block and ready to the active block; fault
    * makes isEnabled false and makes the save listeners skip their work.
    */
   public static final Property dataRecoveryStatus = newProperty( 3, BDataRecoveryServiceStatus.unknown, null );

   public BDataRecoveryServiceStatus getDataRecoveryStatus() { return ( BDataRecoveryServiceStatus )get( dataRecoveryStatus ); }

   public void setDataRecoveryStatus( BDataRecoveryServiceStatus v ) { set( dataRecoveryStatus, v, null ); }

   /**
    * Stamped by saveFinished before it checks the status, so it advances even when the service is
    * in fault; saveFailed leaves it alone.
    */
   public static final Property lastStationSave = newProperty( 3, BAbsTime.NULL, null );

   public BAbsTime getLastStationSave() { return ( BAbsTime )get( lastStationSave ); }

   public void setLastStationSave( BAbsTime v ) { set( lastStationSave, v, null ); }

   /**
    * Written true by saveFinished and false by saveFailed, in both cases before any status check,
    * so it tracks every save the listeners hear about.
    */
   public static final Property lastStationSaveSuccessful = newProperty( 3, false, null );

   public boolean getLastStationSaveSuccessful() { return getBoolean( lastStationSaveSuccessful ); }

   public void setLastStationSaveSuccessful( boolean v ) { setBoolean( lastStationSaveSuccessful, v, null ); }

   /**
    * Kilobytes occupied by data recovery files in the persistent directory, recomputed from file
    * lengths by doRefreshPersistentStorageSize; changed() compares it with 75% of the size-based
    * capacity to decide whether to ask for a station save.
    */
   public static final Property persistentStorageSize = newProperty( 3, 0.0,
      BFacets.make( new String[]{ "units", "min", "max" },
         new BIDataValue[]{ BUnit.make( "kilobyte", "KB", BDimension.NULL, 1024.0 ), BDouble.make( 0.0 ),
            BDouble.POSITIVE_INFINITY } ) );

   public double getPersistentStorageSize() { return getDouble( persistentStorageSize ); }

   public void setPersistentStorageSize( double v ) { setDouble( persistentStorageSize, v, null ); }

   /**
    * Replaced as a whole by the 1001 branch of fw with the generated platform configuration;
    * replacing it reaches dataRecoveryConfigChanged through changed(), while edits inside it
    * arrive through the configurationChanged link to handleConfigChange.
    */
   public static final Property dataRecoveryConfiguration = newProperty( 3, new BDataRecoveryConfig(), null );

   public BDataRecoveryConfig getDataRecoveryConfiguration() { return ( BDataRecoveryConfig )get( dataRecoveryConfiguration ); }

   public void setDataRecoveryConfiguration( BDataRecoveryConfig v ) { set( dataRecoveryConfiguration, v, null ); }

   /**
    * Holds one block manager per configured block, added in index order, so slot order is block
    * order; getBlock, the save listeners and the spy pages walk it under blockMonitor.
    */
   public static final Property dataRecoveryBlocks = newProperty( 3, new BVector(), null );

   public BVector getDataRecoveryBlocks() { return ( BVector )get( dataRecoveryBlocks ); }

   public void setDataRecoveryBlocks( BVector v ) { set( dataRecoveryBlocks, v, null ); }

   /**
    * When true and start-up replayed recovery data, doStationStarted fires one alert through the
    * alarm proxy.
    */
   public static final Property alertOnReplay = newProperty( 0, false, null );

   public boolean getAlertOnReplay() { return getBoolean( alertOnReplay ); }

   public void setAlertOnReplay( boolean v ) { setBoolean( alertOnReplay, v, null ); }

   /**
    * Default comes from initDataRecoveryAlarmSupport; it is copied onto the proxy only at the
    * moment a replay alert is fired.
    */
   public static final Property dataRecoveryAlarmSupport = newProperty( 0, initDataRecoveryAlarmSupport(), null );

   public BPlatformAlarmSupport getDataRecoveryAlarmSupport() { return ( BPlatformAlarmSupport )get( dataRecoveryAlarmSupport ); }

   public void setDataRecoveryAlarmSupport( BPlatformAlarmSupport v ) { set( dataRecoveryAlarmSupport, v, null ); }

   /**
    * Holds the alarm listeners registered on this service and fires the replay alert; this
    * service's own fire and ack methods throw instead.
    */
   public static final Property dataRecoveryAlarmProxy = newProperty( 6, new BPlatformAlarmProxy(), null );

   public BPlatformAlarmProxy getDataRecoveryAlarmProxy() { return ( BPlatformAlarmProxy )get( dataRecoveryAlarmProxy ); }

   public void setDataRecoveryAlarmProxy( BPlatformAlarmProxy v ) { set( dataRecoveryAlarmProxy, v, null ); }

   /**
    * Mirror of the latest tooManySaves() result, rewritten each time checkForStationFault runs.
    */
   public static final Property tooManySaves = newProperty( 3, false, null );

   public boolean getTooManySaves() { return getBoolean( tooManySaves ); }

   public void setTooManySaves( boolean v ) { setBoolean( tooManySaves, v, null ); }

   /**
    * Minimum 1. Once stationSavesGenerated reaches this value before the period timer clears it,
    * checkForStationFault reports the save fault; changing it restarts the period and zeroes the
    * count.
    */
   public static final Property stationSaveLimit = newProperty( 1, 3,
      BFacets.make( new String[]{ "min" }, new BIDataValue[]{ BInteger.make( 1 ) } ) );

   public int getStationSaveLimit() { return getInt( stationSaveLimit ); }

   public void setStationSaveLimit( int v ) { setInt( stationSaveLimit, v, null ); }

   /**
    * 900000 ms, shown in minutes, which is 15 minutes; the periodic clearStationSaveCount timer
    * zeroes stationSavesGenerated at this interval.
    */
   public static final Property stationSaveLimitPeriod = newProperty( 1, BRelTime.make( 900000L ),
      BFacets.make( new String[]{ "units", "min", "showSeconds" },
         new BIDataValue[]{ BUnit.getUnit( "minute" ), BRelTime.make( 0L ), BBoolean.FALSE } ) );

   public BRelTime getStationSaveLimitPeriod() { return ( BRelTime )get( stationSaveLimitPeriod ); }

   public void setStationSaveLimitPeriod( BRelTime v ) { set( stationSaveLimitPeriod, v, null ); }

   /**
    * Invoked by the periodic ticket scheduled in doStationStarted; it zeroes the number of saves
    * this service has requested.
    */
   public static final Action clearStationSaveCount = newAction( 4, null );

   public BBoolean clearStationSaveCount() { return ( BBoolean )invoke( clearStationSaveCount, null, null ); }

   /**
    * Invoked once by the TimeoutSaveManager's min-save timer; it runs a deferred save only when a
    * too large event is not yet covered by a save.
    */
   public static final Action handleMinSaveTimeout = newAction( 4, null );

   public BBoolean handleMinSaveTimeout() { return ( BBoolean )invoke( handleMinSaveTimeout, null, null ); }

   /**
    * Prints the source table and each block's dump to standard output, for debugging.
    */
   public static final Action dumpRecoveryData = newAction( 4, null );

   public BBoolean dumpRecoveryData() { return ( BBoolean )invoke( dumpRecoveryData, null, null ); }

   /**
    * Linked to every block manager's blockFlushed topic during configuration, so the storage size
    * is recomputed after each flush.
    */
   public static final Action refreshPersistentStorageSize = newAction( 4, null );

   public BBoolean refreshPersistentStorageSize() { return ( BBoolean )invoke( refreshPersistentStorageSize, null, null ); }

   public static final Action resetDataRecoveryStatistics = newAction( 4, null );

   public BBoolean resetDataRecoveryStatistics() { return ( BBoolean )invoke( resetDataRecoveryStatistics, null, null ); }

   /**
    * Linked in serviceStarted to the configuration's configurationChanged topic, so edits inside
    * the configuration reach dataRecoveryConfigChanged.
    */
   public static final Action handleConfigChange = newAction( 4, null );

   public BBoolean handleConfigChange() { return ( BBoolean )invoke( handleConfigChange, null, null ); }

   /**
    * Fired with a null event once configureDataRecoveryBlocks has laid out and activated the
    * blocks.
    */
   public static final Topic blocksWritten = newTopic( 0, null );

   public void fireBlocksWritten( BValue event ) { fire( blocksWritten, event, null ); }

   @Override
   public Type getType() { return TYPE; }

   public static final Type TYPE = Sys.loadType( BDataRecoveryService.class );

   public BDataRecoveryService()
   {
      setPlatformServiceDescription( getLexicon().getText( "DataRecoveryService.description" ) );
   }

   /*--------------------------------------------------------------------------------*
    * Life-Cycle Methods
    *--------------------------------------------------------------------------------*/

   @Override
   public final Type[] getServiceTypes() { return new Type[]{ BIDataRecoveryService.TYPE, TYPE }; }

   public int getSlotFlags() { return 0; }

   /**
    * Start-up order matters: license check, platform check, then a fresh source table holding only
    * this service, block configuration with replay, the storage size refresh and the config link,
    * and only then ready. Each failure records the fault, sets fault status, clears serviceStarted
    * and throws DataRecoveryServiceInFaultException, so super.serviceStarted runs only after a
    * successful start.
    */
   @Override
   public final void serviceStarted()
      throws Exception
   {
      // Guards against a second start; every failure path clears the flag again so a later attempt
      // can run.
      if ( serviceStarted ) { return; }

      if ( !getEnabled() )
      {
         log.fine( "Data Recovery Service is disabled, preventing startup" );
         return;
      }

      try
      {
         // check() throws when the feature is not licensed; the catch turns that into fault status
         // before any directory or block is touched.
         Feature dataRecovery =
            Sys.getLicenseManager().getFeature( LICENSE_VENDOR, LICENSE_FEATURE );

         dataRecovery.check();
      }
      catch ( Exception e )
      {
         log.log( Level.SEVERE, "Error starting service: ", e );
         captureServiceFault( "Error starting service: " + e, e );
         setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
         serviceStarted = false;
         throw new DataRecoveryServiceInFaultException( "Error starting service: ", e );
      }

      // On an unsupported platform serviceStarted is still false here, so the thrown exception
      // leaves nothing to tear down.
      if ( !isValidPlatform() )
      {
         captureServiceFault( "Data recovery Service is not supported on " +
            "the current platform, setting status to fault.", new Throwable() );

         setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
         throw new DataRecoveryServiceInFaultException( "Data recovery Service is " +
            "not supported on the current platform, setting status to fault." );
      }

      // Presence of this marker file only produces a warning; start-up carries on.
      boolean formatSRAM = AccessController.doPrivileged(
         ( PrivilegedAction<Boolean> )() -> new File( "/var/cookies/format-sramopt" ).exists() );

      if ( formatSRAM )
      {
         log.warning( "The file \"/etc/format-sramopt\" is present, DATA WILL NOT " +
            "BE RECOVERED on next power cycle." );
      }

      if ( log.isLoggable( Level.FINE ) ) { log.fine( "Service starting" ); }

      // Both are set before configuration because configureDataRecoveryBlocks can append the
      // source table itself, and append throws unless serviceStarted is true and the status is one
      // it accepts.
      setDataRecoveryStatus( BDataRecoveryServiceStatus.starting );
      serviceStarted = true;

      try
      {
         synchronized ( applicationMonitor )
         {
            // The table restarts with this service alone at SELF_ORD_AS_BYTE and the counter at 0,
            // so the first external source gets byte 1 unless a replay replaces both.
            knownApplications = new HashMap<>();
            knownApplications.put( getOrdInSession(), new ApplicationEntry(
               getOrdInSession().encodeToString(), SELF_ORD_AS_BYTE, 0, 0 ) );

            externalApplicationsEncountered = 0;
         }

         synchronized ( blockMonitor )
         {
            // Replay is enabled here: foreign data is checked, leftover records are replayed to
            // their sources, and non-empty blocks are flushed before any block is activated.
            configureDataRecoveryBlocks( getDataRecoveryConfiguration(), true );
            // A deep copy, so later edits to the live configuration can be compared with the
            // values the blocks were actually built from.
            lastConfig = ( BDataRecoveryConfig )getDataRecoveryConfiguration().newCopy( true );
         }

         doRefreshPersistentStorageSize();
         linkTo( getDataRecoveryConfiguration(),
            BDataRecoveryConfig.configurationChanged, handleConfigChange );

         Nre.spySysManagers.add( "dataRecoveryManager", new DataRecoveryServiceSpyPage() );
         // Baseline for the per-second rates computed by append, update and the flush job;
         // doResetDataRecoveryStatistics moves it forward.
         serviceStartTimeMilliseconds = System.currentTimeMillis();

         // A fault status found here is treated like a thrown error and sent through the same
         // catch, so the status only reaches ready from a non-fault state.
         if ( BDataRecoveryServiceStatus.fault == getDataRecoveryStatus() )
         {
            throw new Exception( "Service set to fault during configuration, propagating error" );
         }

         setDataRecoveryStatus( BDataRecoveryServiceStatus.ready );
      }
      catch ( Exception e )
      {
         log.log( Level.SEVERE, "Error starting service: ", e );
         captureServiceFault( "Error starting service: " + e, new Throwable() );
         setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
         serviceStarted = false;
         throw new DataRecoveryServiceInFaultException( "Error starting service: ", e );
      }

      // Reached only when every step above succeeded; all failures throw first.
      super.serviceStarted();
   }

   /**
    * Teardown order: cancel the save-count ticket, delete every data recovery file in the
    * persistent directory, close each block's active file and remove the block slots, then mark
    * stopped. Persistent files are deleted while active files are only closed, so after a clean
    * stop nothing remains in the persistent directory to replay.
    */
   @Override
   public final void serviceStopped()
      throws Exception
   {
      // A service that never finished starting has no blocks or timers to release.
      if ( !serviceStarted ) { return; }

      super.serviceStopped();
      setDataRecoveryStatus( BDataRecoveryServiceStatus.stopping );

      if ( clearStationSaveTimer != null )
      {
         clearStationSaveTimer.cancel();
      }

      // Clean up the persistent folder
      synchronized ( BDataRecoveryBlockManager.persistentDirectoryMonitor )
      {
         // A file that cannot be deleted is only logged; the loop carries on with the rest.
         AccessController.doPrivileged( ( PrivilegedAction<Void> )() ->
         {
            File[] persistentChildren = BDataRecoveryBlockManager.getPersistentDirectory()
               .listFiles( DATA_RECOVERY_FILE_FILTER );
            if ( persistentChildren != null )
            {
               for ( File persistentChild : persistentChildren )
               {
                  if ( !persistentChild.delete() )
                  {
                     log.severe( "Error deleting persistent file: " + persistentChild +
                        ", unintended data recovery may replay on start." );
                  }
               }
            }
            return null;
         } );
      }

      // Clean up the active file handles

      synchronized ( BDataRecoveryBlockManager.activeDirectoryMonitor )
      {
         try
         {
            synchronized ( blockMonitor )
            {
               // Each manager's file is closed before removeAll, because the managers are no
               // longer reachable once their slots are gone.
               SlotCursor<Property> c = getDataRecoveryBlocks().getProperties();
               BDataRecoveryBlockManager tempManager;

               while ( c.next( BDataRecoveryBlockManager.class ) )
               {
                  tempManager = ( BDataRecoveryBlockManager )c.get();
                  tempManager.closeActiveFile();
               }

               getDataRecoveryBlocks().removeAll();
            }
         }
         catch ( Exception e )
         {
            // The status is overwritten with stopped just below, so the fault survives only in
            // lastFaultMessage and lastFaultThrowable on the spy page.
            log.log( Level.SEVERE, "Error stopping service: ", e );
            captureServiceFault( "Error stopping service: " + e, new Throwable() );
            setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
         }
      }

      setDataRecoveryStatus( BDataRecoveryServiceStatus.stopped );

      if ( log.isLoggable( Level.FINE ) ) { log.fine( "Service stopped" ); }

      // Cleared last; the stopping status set above already makes append and update reject calls
      // while teardown runs.
      serviceStarted = false;
   }

   /*--------------------------------------------------------------------------------*
    * License / Platform Support
    *--------------------------------------------------------------------------------*/

   public String getLicenseFeature() { return LICENSE_FEATURE; }

   public String getLicenseVendor() { return LICENSE_VENDOR; }

   /**
    * isTridiumPlatform devices on QNX need /dev/chunkfs; on other systems they pass only when the
    * niagara.platDataRecovery.development system property is true. isNpsdkPlatform devices need
    * niagara.platDataRecovery.mountPath to name an existing path. Any other platform, or a missing
    * mount property, gives false.
    */
   public boolean isValidPlatform()
   {
      if ( PlatformUtil.isTridiumPlatform() )
      {
         // On QNX, just check for chunkfs
         if ( OperatingSystemEnum.isOS( OperatingSystemEnum.qnx ) )
         {
            return AccessController.doPrivileged(
               ( PrivilegedAction<Boolean> )() -> new File( "/dev/chunkfs" ).exists() );
         }
         else
         {
            return AccessController.doPrivileged(
               ( PrivilegedAction<Boolean> )() -> Boolean.getBoolean( "niagara.platDataRecovery.development" ) );
         }
      }
      else if ( PlatformUtil.isNpsdkPlatform() )
      {
         // For NPSDK, check for the existence of the mount point

         // First piece of info needed is the system property pointing at mount location
         String mountPoint = AccessController.doPrivileged(
            ( PrivilegedAction<String> )() -> System.getProperty( "niagara.platDataRecovery.mountPath" ) );

         if ( mountPoint != null )
         {
            // Second piece of info is if the mountPoint exists
            return AccessController.doPrivileged(
               ( PrivilegedAction<Boolean> )() -> new File( mountPoint ).exists() );
         }
      }

      return false;
   }

   /*--------------------------------------------------------------------------------*
    * Service Start Actions
    *--------------------------------------------------------------------------------*/

   @Override
   public void doStationStarted( BStation station )
   {
      // Runs once the station is up, so an alert for a replay done during serviceStarted can be
      // fired now; the proxy gets the alarm support first, and the flag is cleared whether or not
      // an alert is sent.
      super.doStationStarted( station );

      if ( replayOccurred )
      {
         if ( getAlertOnReplay() )
         {
            getDataRecoveryAlarmProxy().setAlarmSupport( getDataRecoveryAlarmSupport() );
            BPlatformServiceAlarmRecord alarm = getDataRecoveryAlarmSupport().makeNewAlert();
            getDataRecoveryAlarmProxy().firePlatformServiceAlarmEvent( alarm );
         }

         replayOccurred = false;
      }

      // Scheduled here rather than at service start; changed() reschedules only when this ticket
      // already exists, so limit or period edits before station start do not create the ticket.
      clearStationSaveTimer = Clock.schedulePeriodically( this, getStationSaveLimitPeriod(), clearStationSaveCount, null );
   }

   /**
    * Code 1001 builds the platform configuration and installs it, or leaves the current
    * configuration and sets fault status when generation returns null; every code, 1001 included,
    * still goes on to the superclass.
    */
   @Override
   public final Object fw( int x, Object a, Object b, Object c, Object d )
   {
      switch ( x )
      {
         // generate the platform configuration
         case 1001:
         {
            BDataRecoveryConfig targetConfiguration = generatePlatformConfiguration();

            // Null means the active directory, a required system property or the geometry file
            // could not be established, and the reason has already been logged.
            if ( targetConfiguration == null )
            {
               log.severe( "Error generating platform configuration, service will be disabled" );
               captureServiceFault( "Error generating platform configuration, service " +
                  "will be disabled", new Throwable() );
               setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
            }
            else
            {
               setDataRecoveryConfiguration( targetConfiguration );
            }
            break;
         }
         default:
            break;
      }

      return super.fw( x, a, b, c, d );
   }

   /**
    * Builds a fresh configuration for the running platform with the flush full policy in every
    * case. It has static side effects: it sets chunkFSPresent and platformProvider, and when a
    * geometry file is read it fills the chunkfs fields and pushes chunk size and chunk count into
    * BDataRecoveryBlockManager. Returns null when the active directory or geometry cannot be set
    * up, and throws on any other platform.
    */
   private static BDataRecoveryConfig generatePlatformConfiguration()
   {
      BDataRecoveryConfig platformConfiguration = new BDataRecoveryConfig();
      platformProvider = PlatformUtil.getPlatformProvider();

      platformConfiguration.setActiveFullPolicy( BDataRecoveryFullPolicy.flush );

      if ( PlatformUtil.isTridiumPlatform() )
      {
         if ( OperatingSystemEnum.isOS( OperatingSystemEnum.qnx ) )
         {
            chunkFSPresent = true;
            // On QNX the persistent directory is dataRecovery directly under the protected station
            // home; the active side is the SRAM device.
            String persistentDirectoryPath = Nre.protectedStationHome.getAbsolutePath() +
               File.separator + "dataRecovery";

            // The size-based capacity set next is 10 MiB when the volume holding this path is at
            // least 2048 MiB and 5 MiB otherwise, per getRequiredPersistentStorageBytes.
            platformConfiguration.setPersistentDirectory( persistentDirectoryPath );

            // Set the persistent file capacity to be by storage size instead of file count
            platformConfiguration.setPersistentStorageCapacity(
               BDataRecoveryPersistenceCapacity.makeByStorageSize(
                  getRequiredPersistentStorageBytes( persistentDirectoryPath ) ) );

            // If /dev/chunkfs is available, use the sram file system as the active directory
            if ( new File( "/dev/chunkfs" ).exists() )
            {
               platformConfiguration.setActiveDirectory( "/dev/chunkfs" );
            }

            // Without /dev/chunkfs the active directory keeps the configuration's default and geom
            // is looked for there; failing to read it abandons the whole configuration.
            if ( !loadGeom( platformConfiguration.getActiveDirectory() + "/geom" ) )
            {
               return null;
            }

            // Block count, total size and per-block capacity come from the device geometry,
            // overriding the defaults. Each block later holds chunkSize × numChunks bytes, for
            // example 4096 × 16 = 65536.
            platformConfiguration.setNumberBlocks( chunkfsNumFiles );
            platformConfiguration.setDataRecoverySize( chunkfsDeviceSize );
            BDataRecoveryBlockManager.setChunkSize( chunkfsChunkSize );
            BDataRecoveryBlockManager.setTotalChunks( chunkfsNumChunks );
         }
         else
         {
            // Without chunkfs the files live in dataRecovery/active and dataRecovery/persist under
            // the protected station home, the total size is fixed at 512 × 1024 = 524288 bytes,
            // persistence is unlimited, and the block count keeps the configuration default.
            chunkFSPresent = false;

            // No sram file system here, so the active and persistent files
            // are placed in directories below the protected station home

            platformConfiguration.setActiveDirectory( Nre.protectedStationHome.getAbsolutePath() +
               File.separator +
               "dataRecovery" +
               File.separator +
               "active" );

            platformConfiguration.setPersistentDirectory( Nre.protectedStationHome.getAbsolutePath() +
               File.separator +
               "dataRecovery" +
               File.separator +
               "persist" );

            platformConfiguration.setDataRecoverySize( 512 * 1024 );

            // Set an unlimited capacity for the development platform
            platformConfiguration.setPersistentStorageCapacity(
               BDataRecoveryPersistenceCapacity.makeUnlimited() );
         }
      }
      else if ( PlatformUtil.isNpsdkPlatform() )
      {
         // isNpsdkPlatform devices are treated as chunkfs: the active directory and geometry path
         // must come from system properties, and the persistent path may.
         chunkFSPresent = true;
         String persistentDefaultPath = Nre.protectedStationHome.getAbsolutePath() +
            File.separator + "dataRecovery";

         // Falls back to dataRecovery under the protected station home when the property is unset.
         String persistentDirectoryPath = AccessController.doPrivileged( ( PrivilegedAction<String> )() ->
            System.getProperty( "niagara.platDataRecovery.persistentDirectoryPath", persistentDefaultPath ) );

         platformConfiguration.setPersistentDirectory( persistentDirectoryPath );

         // Set the persistent file capacity to be by storage size instead of file count
         platformConfiguration.setPersistentStorageCapacity(
            BDataRecoveryPersistenceCapacity.makeByStorageSize(
               getRequiredPersistentStorageBytes( persistentDirectoryPath ) ) );

         try
         {
            // Each failed check throws into the catch below, so any problem yields null instead of
            // a half-filled configuration.
            String activeDirectory = AccessController.doPrivileged( ( PrivilegedAction<String> )() ->
               System.getProperty( "niagara.platDataRecovery.activeDirectoryPath" ) );

            if ( activeDirectory == null )
            {
               throw new Exception( "niagara.platDataRecovery.activeDirectoryPath not defined" );
            }

            if ( !new File( activeDirectory ).exists() )
            {
               throw new Exception( "provided niagara.platDataRecovery.activeDirectoryPath path " +
                  "does not exist" );
            }

            if ( !new File( activeDirectory ).isDirectory() )
            {
               throw new Exception( "provided niagara.platDataRecovery.activeDirectoryPath path " +
                  "is not a directory" );
            }

            platformConfiguration.setActiveDirectory( activeDirectory );
         }
         catch ( Exception e )
         {
            log.log( Level.SEVERE, "Error setting up active directory", e );
            return null;
         }

         try
         {
            String chunkGeometry = AccessController.doPrivileged( ( PrivilegedAction<String> )() ->
               System.getProperty( "niagara.platDataRecovery.geomPath" ) );

            if ( chunkGeometry == null )
               throw new Exception( "niagara.platDataRecovery.geomPath not defined" );

            if ( !new File( chunkGeometry ).exists() )
               throw new Exception( "provided niagara.platDataRecovery.geomPath path does not exist" );

            // loadGeom logs its own read failure, so this branch only returns null.
            if ( !loadGeom( chunkGeometry ) ) { return null; }
         }
         catch ( Exception e )
         {
            log.log( Level.SEVERE, "Error loading chunkfs geometry: ", e );
            return null;
         }

         platformConfiguration.setNumberBlocks( chunkfsNumFiles );
         platformConfiguration.setDataRecoverySize( chunkfsDeviceSize );
         BDataRecoveryBlockManager.setChunkSize( chunkfsChunkSize );
         BDataRecoveryBlockManager.setTotalChunks( chunkfsNumChunks );
      }
      else
      {
         // Nothing in fw catches this, so it leaves the 1001 branch as a runtime exception.
         throw new BajaRuntimeException( "Data Recovery not supported on the current platform" );
      }

      return platformConfiguration;
   }

   /**
    * Ignores changes made while decoding and before the service has started; only live edits after
    * start are handled.
    */
   @Override
   public final void changed( Property p, Context cx )
   {
      super.changed( p, cx );

      if ( cx == Context.decoding ) { return; }
      if ( !serviceStarted ) { return; }

      if ( p == persistentStorageSize )
      {
         if ( getDataRecoveryConfiguration().getPersistentStorageCapacity().isByStorageSize() )
         {
            // maxStorage is in bytes and is divided to KiB to match persistentStorageSize. With
            // the 5 MiB capacity, 5242880 / 1024 = 5120 KiB, so a save is requested once the files
            // reach 3840 KiB.
            double totalStorageRestrictionKiB =
               getDataRecoveryConfiguration().getPersistentStorageCapacity().getMaxStorage() / 1024;
            double currentStorageKiB = getPersistentStorageSize();

            // If current occupied persistent storage space is >= 75% of max storage, save the station
            if ( currentStorageKiB >= ( totalStorageRestrictionKiB * 0.75 ) )
            {
               // but not while the service is already saving, configuring, or replaying
               if ( !getDataRecoveryStatus().equals( BDataRecoveryServiceStatus.saving ) &&
                    !getDataRecoveryStatus().equals( BDataRecoveryServiceStatus.replaying ) &&
                    !getDataRecoveryStatus().equals( BDataRecoveryServiceStatus.configuring ) )
               {
                  log.fine( "Data recovery persistent storage capacity exceeded, saving station..." );

                  try
                  {
                     // Counted before saveAsync is called, so the count goes up even if starting
                     // the save throws; checkForStationFault compares it with stationSaveLimit.
                     stationSavesGenerated++;
                     Station.saveAsync( null );
                  }
                  catch ( Exception e )
                  {
                     log.log( Level.SEVERE, "Error while saving station: ", e );
                  }
               }
            }
         }
      }
      else if ( p == dataRecoveryConfiguration )
      {
         // Handles replacement of the whole configuration object; edits inside the object arrive
         // through handleConfigChange instead.
         dataRecoveryConfigChanged( getDataRecoveryConfiguration() );
      }
      else if ( p == stationSaveLimitPeriod || p == stationSaveLimit )
      {
         // Only after doStationStarted has created the ticket; the count is zeroed so the new
         // limit or period starts from nothing.
         if ( clearStationSaveTimer != null )
         {
            clearStationSaveTimer.cancel();
            stationSavesGenerated = 0;
            clearStationSaveTimer = Clock.schedulePeriodically( this, getStationSaveLimitPeriod(), clearStationSaveCount, null );
         }
      }
   }

   /**
    * Decides whether a configuration change needs the blocks rebuilt and then keeps a copy of the
    * new configuration as lastConfig. Only the active directory, persistent directory, recovery
    * size and block count force a relayout; other fields, such as the full policy and the
    * capacity, are read where they are used.
    */
   public final void dataRecoveryConfigChanged( BDataRecoveryConfig config )
   {
      if ( !serviceStarted ) { return; }
      // Only the configuration currently installed is acted on; notifications from any other
      // configuration object are ignored.
      if ( config != getDataRecoveryConfiguration() ) { return; }

      // Check the configuration of the data recovery blocks, determine if
      // reconfiguration is appropriate
      boolean relayoutRequired = false;

      // Without a previous copy nothing is compared and no relayout happens; the copy stored below
      // becomes the baseline.
      if ( lastConfig != null )
      {
         relayoutRequired = !( config.getActiveDirectory().equals(
            lastConfig.getActiveDirectory() ) );

         relayoutRequired = !( config.getPersistentDirectory().equals(
            lastConfig.getPersistentDirectory() ) ) || relayoutRequired;
         relayoutRequired = !( config.getDataRecoverySize() ==
            lastConfig.getDataRecoverySize() ) || relayoutRequired;
         relayoutRequired = !( config.getNumberBlocks() ==
            lastConfig.getNumberBlocks() ) || relayoutRequired;
      }

      // Preserve a copy of the last config used
      lastConfig = ( BDataRecoveryConfig )config.newCopy( true );

      if ( relayoutRequired )
      {
         try
         {
            // reconfigureDataRecoveryBlocks already records the fault and rethrows; this catch
            // keeps the exception from leaving the change handler.
            reconfigureDataRecoveryBlocks( config );
         }
         catch ( Exception e )
         {
            log.log( Level.SEVERE, "Error reconfiguring data recovery blocks: ", e );
            captureServiceFault( "Error reconfiguring data recovery blocks: ", new Throwable() );
            setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
         }
      }
   }

   /*--------------------------------------------------------------------------------*
    * Block Management
    *--------------------------------------------------------------------------------*/

   // Handles the actual configuration of the data recovery blocks.
   // Empty recovery blocks are placed in the active state, non empty
   // blocks are flushed to persistent storage and placed in the idle state
   private void configureDataRecoveryBlocks( BDataRecoveryConfig config, boolean replayRecoveryData )
      throws Exception
   {
      // Status is configuring for the whole method and goes back to its value on entry when it
      // returns normally: starting during start-up, otherwise whatever it was. Steps run in this
      // order: foreign-data checks (only when replaying), directory setup and _working cleanup,
      // replay, free-space check, block creation, then activation or flush of old contents.
      synchronized ( blockMonitor )
      {
         // On reconfiguration, we need to set the status to the saved status when finished
         BDataRecoveryServiceStatus old = getDataRecoveryStatus();
         setDataRecoveryStatus( BDataRecoveryServiceStatus.configuring );

         String activePath = config.getActiveDirectory();
         String persistentPath = config.getPersistentDirectory();

         // If active data exists without a persistent directory, it was not generated by this service
         if ( replayRecoveryData && new File( activePath ).exists() &&
              !new File( persistentPath ).exists() )
         {
            // Active files with no persistent directory beside them are treated as foreign: if any
            // of them is non-empty, every matched active file is truncated on chunkfs or deleted
            // elsewhere, so none of it is replayed.
            boolean containsData = false;

            File activeFile = new File( activePath );
            File[] activeChildren = activeFile.listFiles( DATA_RECOVERY_FILE_FILTER );

            if ( activeChildren != null && activeChildren.length != 0 )
            {
               for ( File activeChild : activeChildren )
               {
                  // lengthOfFile reads the file through a stream and reports 0 on any error, so an
                  // unreadable chunk counts as empty.
                  if ( lengthOfFile( activeChild ) != 0 )
                  {
                     // At least one non-empty chunk was found
                     containsData = true;
                     break;
                  }
               }
            }

            if ( containsData )
            {
               log.warning( "Truncating data in active directory, " +
                  "it was not generated by this instance of the service" );

               try
               {
                  AccessController.doPrivileged( ( PrivilegedExceptionAction<Void> )() ->
                  {
                     for ( File activeChild1 : activeChildren )
                     {
                        if ( chunkFSPresent )
                        {
                           // On chunkfs the file is emptied by opening it without append and
                           // closing it; elsewhere it is removed.
                           FileOutputStream temp = new FileOutputStream( activeChild1, false );
                           temp.close();
                        }
                        else
                        {
                           if ( !activeChild1.delete() )
                           {
                              log.severe( "Error deleting uninitialized active file: " + activeChild1 );
                           }
                        }
                     }

                     return null;
                  } );
               }
               catch ( Exception e )
               {
                  log.log( Level.SEVERE, "Error truncating the active file", e );
                  captureServiceFault( "Error truncating the active file " + e, new Throwable() );
                  setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
                  throw e;
               }
            }
         }

         // If persistent data was not generated by this service, wipe it
         if ( replayRecoveryData && new File( activePath ).exists() &&
              new File( persistentPath ).exists() )
         {
            // When both directories exist, persistent files are wiped if no active file holds
            // data. Only the presence of persistent files is tested, so even empty ones count as
            // data here.
            boolean activeContainsData = false;

            File activeFile = new File( activePath );
            File[] activeChildren = activeFile.listFiles( DATA_RECOVERY_FILE_FILTER );

            if ( activeChildren != null && activeChildren.length != 0 )
            {
               for ( File activeChild : activeChildren )
               {
                  if ( lengthOfFile( activeChild ) != 0 )
                  {
                     // At least one non-empty chunk was found
                     activeContainsData = true;
                     break;
                  }
               }
            }

            boolean persistentContainsData = false;

            File persistentFile = new File( persistentPath );
            File[] persistentChildren = persistentFile.listFiles( DATA_RECOVERY_FILE_FILTER );

            if ( persistentChildren != null && persistentChildren.length != 0 )
            {
               persistentContainsData = true;
            }

            if ( persistentContainsData && !activeContainsData )
            {
               log.warning( "Truncating data in persistent directory, " +
                  "it was not generated by this instance of the service" );

               // Wipe the persistent data
               AccessController.doPrivileged( ( PrivilegedAction<Void> )() ->
               {
                  for ( File persistentChild : persistentChildren )
                  {
                     if ( !persistentChild.delete() )
                     {
                        log.severe( "Error deleting uninitialized persistent file: " + persistentChild );
                     }
                  }

                  return null;
               } );
            }
         }

         // Initialize the recovery directories
         try
         {
            // Directories are set up before the persistent directory is listed below and before
            // replay reads from either directory.
            BDataRecoveryBlockManager.initializeDirectories( activePath, persistentPath );

            synchronized ( BDataRecoveryBlockManager.persistentDirectoryMonitor )
            {
               // Clear out leftover working files in the persistent directory
               AccessController.doPrivileged( ( PrivilegedAction<Void> )() ->
               {
                  // Files whose names end in _working, in any case, are deleted before replay
                  // reads the persistent directory.
                  File[] workingPersistentChildren = BDataRecoveryBlockManager.getPersistentDirectory()
                     .listFiles( DATA_RECOVERY_WORKING_FILE_FILTER );

                  if ( workingPersistentChildren != null )
                  {
                     for ( File persistentChild : workingPersistentChildren )
                     {
                        if ( !persistentChild.delete() )
                        {
                           log.severe( "Could not delete persistent working file: " + persistentChild );
                        }
                     }
                  }

                  return null;
               } );
            }
         }
         catch ( Exception e )
         {
            log.log( Level.SEVERE, "Error initializing data recovery directories: ", e );
            captureServiceFault( "Error initializing data recovery directories: " + e, new Throwable() );
            setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
            throw e;
         }

         // Before putting any of the blocks into the active state, go ahead and
         // see if there is any recovery data needing to be replayed
         if ( replayRecoveryData && BDataRecoveryBlockManager.recoveryDataExists() )
         {
            log.warning( "Recovery data detected, replaying..." );

            // While replay runs the status is replaying, which append and update reject.
            // replayOccurred is set even when replay reports errors, so the table re-append below
            // and the station-start alert still happen.
            BBoolean replaySuccessful = doReplayRecoveryData();

            if ( !replaySuccessful.getBoolean() )
            {
               log.severe( "Error(s) replaying recovery data, data since last save may been lost" );
            }

            replayOccurred = true;
         }

         // Check the persistent storage to make sure there is at least enough
         // storage to buffer the maximum size of the data recovery storage space
         if ( chunkFSPresent )
         {
            // Free space is required only for the part of the capacity not yet used. With 5242880
            // bytes of capacity and 1024 KiB already stored (1048576 bytes), 4194304 bytes must be
            // free or configuration fails.
            long freeSpaceBytes = freeStorageSizeBytes( config.getPersistentDirectory() );
            long usedSpaceBytes = ( long )Math.floor( getPersistentStorageSize() * 1024 ); // getPersistentStorageSize() returns KiB
            long requiredSpaceBytes = config.getPersistentStorageCapacity().getMaxStorage();
            long remainingSpaceRequiredBytes = requiredSpaceBytes - usedSpaceBytes;

            if ( freeSpaceBytes < remainingSpaceRequiredBytes )
            {
               long availableKiB = freeSpaceBytes / 1024;
               long remainingSpaceRequiredKiB = remainingSpaceRequiredBytes / 1024;

               log.severe( "Inadequate persistent storage available (" + availableKiB + " KB" +
                  " < " + remainingSpaceRequiredKiB + " KB), can not configure Data Recovery blocks" );

               captureServiceFault( "Inadequate persistent storage available (" + availableKiB +
                  " KB" + " < " + remainingSpaceRequiredKiB + " KB), can not configure Data Recovery blocks",
                  new Throwable() );

               setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );

               throw new DataRecoveryServiceInFaultException( "Inadequate persistent storage available (" +
                  availableKiB + " KB" + " < " + remainingSpaceRequiredKiB + " KB)" );
            }
         }

         // Blocks are built in index order and stored as slots named datarecoveryblock0 to
         // datarecoveryblockN-1 (escaped), so slot order matches the block index.
         int numberOfBlocks = config.getNumberBlocks();
         boolean allBlocksEmpty = true;

         for ( int i = 0; i < numberOfBlocks; i++ )
         {
            // Determine the active file name for each block
            String fileName = null;

            // Active file names differ by platform: on QNX block 2 is 2.chunkfs, on other
            // isTridiumPlatform systems datarecoveryblock2.drdb, and on isNpsdkPlatform devices
            // chunkfs2; every form passes DATA_RECOVERY_FILE_FILTER.
            if ( PlatformUtil.isTridiumPlatform() )
            {
               if ( OperatingSystemEnum.isOS( OperatingSystemEnum.qnx ) )
               {
                  fileName = i + DATA_RECOVERY_FILE_CHUNK_EXTENSION;
               }
               else
               {
                  // non-chunkfs
                  fileName = DATA_RECOVERY_FILE_PREFIX + i + DATA_RECOVERY_FILE_EXTENSION;
               }
            }
            else if ( PlatformUtil.isNpsdkPlatform() )
            {
               fileName = DATA_RECOVERY_FILE_CHUNK_PREFIX + i;
            }

            // Create the manager and configure it
            BDataRecoveryBlockManager tempManager = new BDataRecoveryBlockAppendManager();

            // On chunkfs a block holds chunkSize × numChunks bytes from the geometry; elsewhere it
            // holds the configuration's critical data block size.
            if ( chunkFSPresent )
            {
               tempManager.setMaxCapacity( chunkfsChunkSize * chunkfsNumChunks );
            }
            else
            {
               tempManager.setMaxCapacity( config.getCriticalDataBlockSize() );
            }

            tempManager.openActiveFile( fileName );

            // Refresh the persistent storage size whenever a block is flushed
            linkTo( null, tempManager, BDataRecoveryBlockManager.blockFlushed, refreshPersistentStorageSize );

            // Emptiness is tested only after the active file is opened; one non-empty block
            // switches the method from plain activation to flushing every block.
            if ( !tempManager.isEmpty() )
            {
               allBlocksEmpty = false;
            }

            getDataRecoveryBlocks().add( SlotPath.escape( DATA_RECOVERY_FILE_PREFIX + i ), tempManager, 3 );
         }

         // If all blocks are empty, the first block becomes active and the rest idle;
         // otherwise all blocks are flushed and the first in sequence order becomes active

         if ( allBlocksEmpty )
         {
            log.fine( "All data block managers are empty, activating first block..." );

            // The first manager in slot order becomes active and every other one idle.
            boolean firstPass = true;
            SlotCursor<Property> c = getDataRecoveryBlocks().getProperties();
            BDataRecoveryBlockManager tempManager;

            while ( c.next( BDataRecoveryBlockManager.class ) )
            {
               tempManager = ( BDataRecoveryBlockManager )c.get();

               if ( firstPass )
               {
                  tempManager.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.active );
                  firstPass = false;
               }
               else
               {
                  tempManager.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.idle );
               }
            }
         }
         else
         {
            // Flush any data in the manager slots to persistent storage and put them in the idle state,
            // ordered by the sequence number found in each block

            log.fine( "Data block managers were non empty, flushing contents to flash..." );

            // Each block's sort key is the sequence number of the first source-table record found
            // in its file, or -1 when there is none, so the lowest sequence sorts first and blocks
            // without a table go last.
            Array<BDataRecoveryBlockManager> blockManagers = new Array<>( BDataRecoveryBlockManager.class );
            Array<Long> blockManagersSequence = new Array<>( Long.class );

            SlotCursor<Property> c = getDataRecoveryBlocks().getProperties();
            BDataRecoveryBlockManager tempManager;

            while ( c.next( BDataRecoveryBlockManager.class ) )
            {
               tempManager = ( BDataRecoveryBlockManager )c.get();
               blockManagers.add( tempManager );

               blockManagersSequence.add( extractActiveSequenceNumberFromRecoveryData(
                  BDataRecoveryBlockManager.replayRecoveryDataHelper( tempManager.getFile(), true ) ) );
            }

            BDataRecoveryBlockManager[] blockManagersArray = blockManagers.trim();
            Long[] blockManagersSequenceArray = blockManagersSequence.trim();

            // block managers array contains managers from each chunk, their sequence array contains
            // the sequences found within each block managers data (or -1 if that chunk had no data)

            SortUtil.sort( blockManagersSequenceArray, blockManagersArray, BLOCK_MANAGER_SEQUENCE_COMPARATOR );

            // Flushed in sequence order so persistent file numbers follow the order the data was
            // written. Sequences {7, -1, 3} sort to {3, 7, -1}; with persistentFileCounter at 4
            // the files become 4.drdb, 5.drdb and 6.drdb, and the block that held sequence 3
            // becomes active.
            for ( BDataRecoveryBlockManager blockManager : blockManagersArray )
            {
               // Set its persistent file name
               String longString = String.valueOf( persistentFileCounter++ );

               blockManager.doFlushRecoveryData( longString + DATA_RECOVERY_FILE_EXTENSION );
               blockManager.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.idle );
            }

            // Set the first block to active
            blockManagersArray[0].setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.active );

            log.fine( "Flush of old data complete." );
         }

         // if replay occurred, ensure the applications blob is saved to the active directory
         if ( replayOccurred )
         {
            // After a replay, the rebuilt source table is written into the newly active block, so
            // later records can still be mapped back to their ords if the device loses power
            // before the next save.
            try
            {
               byte[] knownApplicationsAsBytes = serializeKnownApplications();

               if ( knownApplicationsAsBytes.length != 0 )
               {
                  append( this, APPLICATIONS_KEY_AS_BLOB, knownApplicationsAsBytes );
               }
            }
            catch ( Exception e )
            {
               log.log( Level.SEVERE, "Error persisting previously known application map: ", e );
               captureServiceFault( "Error persisting previously known application map: " + e, e );
               setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
               throw e;
            }
         }

         // Restored only on normal completion; the explicit failure paths above set fault before
         // they throw.
         setDataRecoveryStatus( old );
      }

      // Fired after the blocks are laid out, with no event value.
      fireBlocksWritten( null );
   }

   /**
    * Tears down the current blocks and builds new ones from config without replay. Under the flush
    * policy each block's contents go to a new persistent file before its active file is closed;
    * under other policies only the handles are closed. The source table is re-appended afterwards,
    * because the rebuilt blocks do not carry it.
    */
   private void reconfigureDataRecoveryBlocks( BDataRecoveryConfig config )
      throws Exception
   {
      boolean trace = log.isLoggable( Level.FINE );

      if ( trace ) { log.fine( "Reconfiguring data recovery blocks..." ); }

      synchronized ( blockMonitor )
      {
         // Flush each block manager and remove child properties in preparation for
         // adding new properties (configureDataRecoveryBlocks)
         SlotCursor<Property> c = getDataRecoveryBlocks().getProperties();
         BDataRecoveryBlockManager tempManager;

         while ( c.next( BDataRecoveryBlockManager.class ) )
         {
            tempManager = ( BDataRecoveryBlockManager )c.get();

            // Only flush when full policy is set to flush
            if ( config.getActiveFullPolicy() == BDataRecoveryFullPolicy.flush )
            {
               // set persistent file name
               String longString = String.valueOf( persistentFileCounter++ );

               tempManager.doFlushRecoveryData( longString + DATA_RECOVERY_FILE_EXTENSION );
            }

            // close file descriptor
            tempManager.closeActiveFile();
         }

         getDataRecoveryBlocks().removeAll();

         try
         {
            // Set up the datarecovery blocks again
            configureDataRecoveryBlocks( config, false );

            // if configuring succeeded, re-add known source information
            try
            {
               // A failure here is only logged; the new blocks carry no table until the next flush
               // or save appends one.
               byte[] knownApplicationsAsBytes = serializeKnownApplications();

               if ( knownApplicationsAsBytes.length != 0 )
               {
                  append( this, APPLICATIONS_KEY_AS_BLOB, knownApplicationsAsBytes );
               }
            }
            catch ( Exception e )
            {
               log.warning( "Failed to append application list on reconfiguration." );
            }
         }
         catch ( Exception e )
         {
            log.log( Level.SEVERE, "Error reconfiguring data recovery blocks: ", e );
            captureServiceFault( "Error reconfiguring data recovery blocks: " + e, e );
            setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
            throw e;
         }
      }

      if ( trace ) { log.fine( "Finished reconfiguring blocks" ); }
   }

   /*--------------------------------------------------------------------------------*
    * General Recovery Methods
    *--------------------------------------------------------------------------------*/

   public final boolean isEnabled()
   {
      // True when enabled and not in fault; states such as stopped or starting still report true.
      return getEnabled() && getDataRecoveryStatus() != BDataRecoveryServiceStatus.fault;
   }

   public final boolean append( BIDataRecoverySource source, BIEncodable key, byte[] data )
      throws BajaRuntimeException
   {
      // Reading data.length means a null array raises NullPointerException here, before the full
      // overload's explicit null check.
      return append( source, key, data, 0, data.length );
   }

   /**
    * Validates the call, encodes the key and copies the data slice, maps the source ord to its
    * byte (registering new sources and persisting the table first), then writes into the active
    * block, or the reserved block while saving, retrying after flushes or block recovery. Returns
    * true on success and when data is deliberately dropped (shutdown or an outstanding too large
    * event); false when the ord cannot be read or the write fails.
    */
   public final boolean append( BIDataRecoverySource source, BIEncodable key, byte[] data,
                                int offset, int length )
      throws BajaRuntimeException
   {
      if ( !serviceStarted )
      {
         throw new DataRecoveryServiceInFaultException( "Service not started" );
      }

      BDataRecoveryServiceStatus currentStatus = getDataRecoveryStatus();

      // configuring is accepted because configureDataRecoveryBlocks and reconfiguration append the
      // source table while in that status.
      if ( currentStatus != BDataRecoveryServiceStatus.ready &&
           currentStatus != BDataRecoveryServiceStatus.saving &&
           currentStatus != BDataRecoveryServiceStatus.configuring )
      {
         throw new DataRecoveryServiceInFaultException( "Can not append data recovery at this " +
            "time, state is " + getDataRecoveryStatus() );
      }

      // Perform some validation
      if ( source == null )
      {
         throw new NullPointerException( "Provided source can not be null" );
      }

      if ( key == null )
      {
         throw new DataRecoveryInvalidKeyException( "Provided key can not be null" );
      }

      if ( data == null )
      {
         throw new NullPointerException( "Provided data can not be null" );
      }

      // bounds data checking
      if ( offset < 0 )
      {
         throw new DataRecoveryException( "Invalid data offset, offset < 0" );
      }

      // An offset equal to the length is allowed only for an empty array: data.length 10 with
      // offset 10 throws, while data.length 0 with offset 0 passes and writes an empty record.
      if ( offset >= data.length && data.length != 0 )
      {
         throw new DataRecoveryException( "Invalid data offset, offset >= non-zero data.length" );
      }

      if ( length < 0 )
      {
         throw new DataRecoveryException( "Invalid data length, length < 0" );
      }

      // Oversized lengths are clamped rather than rejected: data.length 10, offset 4 and length
      // 100 write 6 bytes.
      if ( length > data.length - offset )
      {
         length = data.length - offset;
      }

      // Encode the key and data fields

      BOrd sourceOrd;

      byte dataRecoverySource = SELF_ORD_AS_BYTE;
      byte[] recoveryKey;
      byte[] recoveryData = null;
      Exception encodingError = null;

      // bufferUtil is shared by append, update and handleTooLargeEvent, so reset, encode and
      // toByteArray run under bufferUtilMonitor.
      synchronized ( bufferUtilMonitor )
      {
         try
         {
            bufferUtil.reset();
            key.encode( bufferUtil );
            recoveryKey = bufferUtil.toByteArray();

            bufferUtil.reset();
            bufferUtil.write( data, offset, length );
            recoveryData = bufferUtil.toByteArray();
         }
         catch ( Exception e )
         {
            log.log( Level.SEVERE, "Could not encode data recovery key: ", e );
            recoveryKey = null;
            encodingError = e;
         }
      }

      if ( recoveryKey == null )
      {
         if ( encodingError != null )
         {
            throw new DataRecoveryInvalidKeyException( "Could not encode data recovery key: " + encodingError.getMessage() );
         }
         else
         {
            throw new DataRecoveryInvalidKeyException( "Invalid key, data recovery == null after encoding" );
         }
      }

      if ( recoveryData == null )
      {
         throw new DataRecoveryException( "Invalid data, recoveryData == null " + "after byte array conversion" );
      }

      // Obtain source Ord if possible
      try
      {
         // An ord failure drops the request with false before any source byte is assigned or any
         // metric changes.
         sourceOrd = source.getOrdInSession();
      }
      catch ( Exception e )
      {
         log.log( Level.SEVERE, "Could not obtain source ord: ", e );
         return false;
      }

      // Only a call that passes this service object itself with its own ord counts as internal;
      // internal writes keep source byte 0 and skip both the source table and the too large gate.
      boolean internalRequest = false;

      // Requests from anything other than this service are external

      if ( !sourceOrd.equals( getOrdInSession() ) || source != this /*!local calling*/ )
      {
         if ( log.isLoggable( Level.FINEST ) )
         {
            log.finest( "External append(" + sourceOrd + ", encoded key bytes: " +
               key.toString() + ", data bytes: " + TextUtil.bytesToHexString( recoveryData ) + ")" );
         }

         // Register a new data source and / or update the generation stats
         synchronized ( applicationMonitor )
         {
            ApplicationEntry target = knownApplications.get( sourceOrd );

            if ( target == null )
            {
               // Not in our map yet, assign it the next source byte

               if ( log.isLoggable( Level.FINE ) )
               {
                  log.fine( "Append encountered new data recovery source: " + sourceOrd );
               }

               // Bytes are handed out in first-seen order: the first external source gets 1, the
               // next 2. The 128th new source fails the cast check, since (byte)128 is -128; the
               // counter stays at 128, so every later new source fails too.
               externalApplicationsEncountered++;

               if ( externalApplicationsEncountered != ( byte )externalApplicationsEncountered )
               {
                  throw new DataRecoveryException( "Data Recovery Service can not respond to " +
                     "request from source: " + sourceOrd + ", byte overflow detected." );
               }

               dataRecoverySource = ( byte )externalApplicationsEncountered;

               // The new entry's metrics already count this record: one record with its key and
               // data sizes.
               knownApplications.put( sourceOrd, new ApplicationEntry(
                  sourceOrd.encodeToString(), dataRecoverySource, recoveryKey.length, recoveryData.length ) );

               // Force append a write of the new application table for fault tolerance before writing
               // the data (worst case is unreferenced database entries on replay, non-fatal)
               try
               {
                  // This nested internal append runs with applicationMonitor held;
                  // serializeKnownApplications enters the same monitor again, which Java monitors
                  // allow. The table lands in the block before the record that uses the new byte.
                  byte[] knownApplicationsAsBytes = serializeKnownApplications();

                  if ( knownApplicationsAsBytes.length != 0 )
                  {
                     append( this, APPLICATIONS_KEY_AS_BLOB, knownApplicationsAsBytes );
                  }
               }
               catch ( Exception e )
               {
                  log.log( Level.SEVERE, "Error persisting known application map: ", e );
                  captureServiceFault( "Error persisting known application map: " + e, e );
                  setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
                  // The service goes to fault, but the new source keeps its byte in
                  // knownApplications.
                  return false;
               }

               if ( log.isLoggable( Level.FINE ) )
               {
                  log.fine( "Successfully appended data recovery source" );
               }
            }
            else
            {
               // Known space navigation ord, update its metrics and use its provided source byte
               dataRecoverySource = target.getId();
               target.updateMetrics( recoveryKey.length, recoveryData.length );
            }
         }
      }
      else
      {
         // Narcissistic request, made by this service itself
         if ( log.isLoggable( Level.FINEST ) )
         {
            log.finest( "Narcissistic append(encoded key bytes: " +
               key.toString() + ", data bytes: " + TextUtil.bytesToHexString( recoveryData ) + ")" );
         }

         internalRequest = true;
      }

      // See if a previous append caused a too large exception
      // that has not been cleared by a save yet

      // Internal requests should always be serviced (otherwise we have no
      // means to remember an event blob didn't fit)

      if ( !internalRequest && outstandingTooLargeEventPresent() )
      {
         // The gate reopens once saveFinished stamps a completed save after the event tick;
         // saveFailed does not stamp it.
         if ( log.isLoggable( Level.FINER ) )
         {
            log.finer( "Ignoring request " + sourceOrd + ", encoded key '" +
               key.toString() + " because we have an outstanding " +
               "too large event, waiting until Station save started " +
               "before accepting new data" );
         }

         // Report success although the data was dropped
         return true;
      }

      // Place the recovery data into the recovery data block manager
      boolean successful = false;
      int retries = 0;

      // The loop allows at most two attempts that count as retries, either a full block or a
      // failed block recovery. An inactive-block exception does not raise the count, so
      // the loop repeats until a different outcome occurs.
      while ( retries <= 1 )
      {
         try
         {
            // Getting the active / reserved blocks must be done under the block monitor
            synchronized ( blockMonitor )
            {
               // Ignore append attempts when we are in the process of shutting down
               // (don't allow squashing of the active file on unclean shutdown detection)
               if ( !shutdownStarted )
               {
                  // get the block to put the data into
                  if ( getDataRecoveryStatus() == BDataRecoveryServiceStatus.saving )
                  {
                     // While saving, the active block is being flushed, so data goes to the block
                     // saveStarted reserved; that block becomes active when the save ends.
                     successful = getBlock( BDataRecoveryBlockManagerStatus.reserved ).appendData(
                        dataRecoverySource, recoveryKey, recoveryData );
                  }
                  else
                  {
                     successful = getBlock( BDataRecoveryBlockManagerStatus.active ).appendData(
                        dataRecoverySource, recoveryKey, recoveryData );
                  }

                  // Leaves the loop whatever appendData returned; a false result is reported, not
                  // retried.
                  break;
               }
               else
               {
                  if ( log.isLoggable( Level.FINER ) )
                  {
                     log.finer( "Ignoring external append(" + sourceOrd +
                        ", encoded key bytes: " + key.toString() + "), application is shutting down" );
                  }
                  // After shutdownStarted every request, internal ones included, is dropped and
                  // reported as success.
                  return true;
               }
            }
         }
         catch ( DataRecoveryStoreFullException cdsfe )
         {
            // Flush the block when the full policy is flush; either way the attempt counts as a retry
            if ( getDataRecoveryConfiguration().getActiveFullPolicy() ==
                 BDataRecoveryFullPolicy.flush )
            {
               // Runs outside blockMonitor; doFlushRecoveryData swaps an idle block into place and
               // queues the full one, so the next pass writes into the new block.
               doFlushRecoveryData();
            }
            retries++;
         }
         catch ( DataRecoveryTooLargeException drtle )
         {
            // A record too large for a block is not retried: a small marker record is written
            // instead and a station save is requested.
            handleTooLargeEvent( drtle, source );
            break;
         }
         catch ( DataRecoveryBlockUnavailableException cdbue )
         {
            // Try to make a block available, intentionally drop request if we can not
            if ( !activateIdleIfAllIdle() && !activateReservedIfReady() )
            {
               // Counts only when neither all-idle activation nor promotion of a leftover reserved
               // block helped; a successful recovery retries without using the budget.
               retries++;
            }
         }
         catch ( DataRecoveryBlockInactiveException e )
         {
            // Retry to get the new block
         }
      }

      if ( successful )
      {
         // Update the statistics monitor
         synchronized ( receivedMonitor )
         {
            // size counts the key, the data and the record header
            numberOfRecordsReceivedSinceStart++;

            // Each record counts key + data + the fixed block header; a 12-byte key and 100-byte
            // data add 112 plus the header size.
            totalBytesReceivedSinceStart += recoveryData.length +
               recoveryKey.length + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize;

            // Total bytes divided by the milliseconds since start or the last reset, times 1000:
            // 50000 bytes after 10000 ms gives 5000 bytes per second.
            averageBytesReceivedPerSecondSinceStart = ( double )totalBytesReceivedSinceStart /
               ( System.currentTimeMillis() - serviceStartTimeMilliseconds ) * 1000;

            averageRecordSize = ( double )totalBytesReceivedSinceStart / numberOfRecordsReceivedSinceStart;
         }

         if ( log.isLoggable( Level.FINEST ) )
         {
            log.finest( "Attempt to append data with key encoded as bytes: " +
               key.toString() + " successful" );
         }
      }
      else
      {
         log.severe( "Attempt to append data with key: " + key.toString() + " failed" );
      }

      return successful;
   }

   public final boolean update( BIDataRecoverySource source, BIEncodable key, byte[] data )
      throws BajaRuntimeException
   {
      // As with append, reading data.length makes a null array fail here before the full
      // overload's checks.
      return update( source, key, data, 0, data.length );
   }

   /**
    * Same pipeline as append (validation, source registration, too large gate, retries and
    * statistics), but hands the record to the block's updateData instead of appendData.
    */
   public final boolean update( BIDataRecoverySource source, BIEncodable key, byte[] data,
                                int offset, int length )
      throws BajaRuntimeException
   {
      if ( !serviceStarted )
      {
         throw new DataRecoveryServiceInFaultException( "Service not started" );
      }

      BDataRecoveryServiceStatus currentStatus = getDataRecoveryStatus();

      if ( currentStatus != BDataRecoveryServiceStatus.ready &&
           currentStatus != BDataRecoveryServiceStatus.saving &&
           currentStatus != BDataRecoveryServiceStatus.configuring )
      {
         throw new DataRecoveryServiceInFaultException( "Can not update data recovery at this " +
            "time, state is " + getDataRecoveryStatus() );
      }

      // Perform some validation
      if ( source == null )
      {
         throw new NullPointerException( "Provided source can not be null" );
      }

      if ( key == null )
      {
         throw new DataRecoveryInvalidKeyException( "Provided key can not be null" );
      }

      if ( data == null )
      {
         throw new NullPointerException( "Provided data can not be null" );
      }

      // bounds data checking

      if ( offset < 0 )
      {
         throw new DataRecoveryException( "Invalid data offset, offset < 0" );
      }


      // Same offset rule as append: equal to the length only for an empty array.
      if ( offset >= data.length && data.length != 0 )
      {
         throw new DataRecoveryException( "Invalid data offset, offset >= non-zero data.length" );
      }

      if ( length < 0 )
      {
         throw new DataRecoveryException( "Invalid data length, length < 0" );
      }

      if ( length > data.length - offset )
      {
         length = data.length - offset;
      }

      // Encode the key and data fields

      BOrd sourceOrd;

      byte dataRecoverySource = SELF_ORD_AS_BYTE;
      byte[] recoveryKey;
      byte[] recoveryData = null;
      Exception encodingError = null;

      synchronized ( bufferUtilMonitor )
      {
         try
         {
            bufferUtil.reset();
            key.encode( bufferUtil );
            recoveryKey = bufferUtil.toByteArray();

            bufferUtil.reset();
            bufferUtil.write( data, offset, length );
            recoveryData = bufferUtil.toByteArray();
         }
         catch ( Exception e )
         {
            log.log( Level.SEVERE, "Could not encode data recovery key: ", e );
            recoveryKey = null;
            encodingError = e;
         }
      }

      if ( recoveryKey == null )
      {
         if ( encodingError != null )
         {
            throw new DataRecoveryInvalidKeyException( "Could not encode data recovery key: " +
               encodingError.getMessage() );
         }
         else
         {
            throw new DataRecoveryInvalidKeyException( "Invalid key, data recovery == null after encoding" );
         }
      }

      if ( recoveryData == null )
      {
         throw new DataRecoveryException( "Invalid data, recoveryData == null " +
            "after byte array conversion" );
      }

      // Obtain source Ord if possible
      try
      {
         sourceOrd = source.getOrdInSession();
      }
      catch ( Exception e )
      {
         log.log( Level.SEVERE, "Could not obtain source ord: ", e );
         return false;
      }

      boolean internalRequest = false;

      // Requests from anything other than this service are external

      if ( !sourceOrd.equals( getOrdInSession() ) || source != this /*!local calling*/ )
      {
         if ( log.isLoggable( Level.FINEST ) )
         {
            log.finest( "External update(" + sourceOrd + ", encoded key bytes: " +
               key.toString() + ", data bytes: " + TextUtil.bytesToHexString( recoveryData ) + ")" );
         }

         // Register a new data source and / or update the generation stats
         synchronized ( applicationMonitor )
         {
            ApplicationEntry target = knownApplications.get( sourceOrd );

            if ( target == null )
            {
               // Not in our map yet, assign it the next source byte

               if ( log.isLoggable( Level.FINE ) )
               {
                  log.fine( "Update encountered new data recovery source: " + sourceOrd );
               }

               externalApplicationsEncountered++;

               if ( externalApplicationsEncountered != ( byte )externalApplicationsEncountered )
               {
                  throw new DataRecoveryException( "Data Recovery Service can not respond to " +
                     "request from source: " + sourceOrd + ", byte overflow detected." );
               }

               dataRecoverySource = ( byte )externalApplicationsEncountered;

               knownApplications.put( sourceOrd, new ApplicationEntry(
                  sourceOrd.encodeToString(), dataRecoverySource, recoveryKey.length, recoveryData.length ) );

               // Force append a write of the new application table for fault
               // tolerance before writing the data
               // (worst case is unreferenced database entries on replay, non-fatal)
               try
               {
                  byte[] knownApplicationsAsBytes = serializeKnownApplications();

                  if ( knownApplicationsAsBytes.length != 0 )
                  {
                     // A new source's table is written through append, not update, so the table is
                     // added as a fresh record rather than replacing one.
                     append( this, APPLICATIONS_KEY_AS_BLOB, knownApplicationsAsBytes );
                  }
               }
               catch ( Exception e )
               {
                  log.log( Level.SEVERE, "Error persisting known application map: ", e );
                  captureServiceFault( "Error persisting known application map: " + e, e );
                  setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
                  return false;
               }

               if ( log.isLoggable( Level.FINE ) )
               {
                  log.fine( "Successfully appended data recovery source" );
               }
            }
            else
            {
               // Known space navigation ord, update its metrics
               dataRecoverySource = target.getId();
               target.updateMetrics( recoveryKey.length, recoveryData.length );
            }
         }
      }
      else
      {
         // Narcissistic request, made by this service itself
         if ( log.isLoggable( Level.FINEST ) )
         {
            log.finest( "Narcissistic update(encoded key bytes: " + key.toString() +
               ", data bytes: " + TextUtil.bytesToHexString( recoveryData ) + ")" );
         }

         internalRequest = true;
      }

      // See if a previous request caused a too large exception
      // that has not been cleared by a save yet

      // Internal requests should always be serviced (otherwise we have no
      // means to remember an event blob didn't fit)

      if ( !internalRequest && outstandingTooLargeEventPresent() )
      {
         if ( log.isLoggable( Level.FINER ) )
         {
            log.finer( "Ignoring request " + sourceOrd + ", encoded key '" +
               key.toString() + " because we have an outstanding " +
               "too large event, waiting until Station save started " +
               "before accepting new data" );
         }

         // Report success although the data was dropped
         return true;
      }

      // Place the recovery data into the recovery data block manager
      boolean successful = false;
      int retries = 0;

      while ( retries <= 1 )
      {
         try
         {
            // Getting the active / reserved blocks must be done under the block monitor
            synchronized ( blockMonitor )
            {
               // Ignore update attempts when we are in the process of shutting down
               // (don't allow squashing of the active file on unclean shutdown detection)
               if ( !shutdownStarted )
               {
                  // Attempt to write the data, get the current block
                  if ( getDataRecoveryStatus() == BDataRecoveryServiceStatus.saving )
                  {
                     // While saving, the update goes to the reserved block, like appends.
                     successful = getBlock( BDataRecoveryBlockManagerStatus.reserved ).updateData(
                        dataRecoverySource, recoveryKey, recoveryData );
                  }
                  else
                  {
                     successful = getBlock( BDataRecoveryBlockManagerStatus.active ).updateData(
                        dataRecoverySource, recoveryKey, recoveryData );
                  }

                  break;
               }
               else
               {
                  if ( log.isLoggable( Level.FINER ) )
                  {
                     log.finer( "Ignoring external update(" + sourceOrd +
                        ", encoded key bytes: " + key.toString() + "), application is shutting down" );
                  }

                  return true;
               }
            }
         }
         catch ( DataRecoveryStoreFullException cdsfe )
         {
            // Flush the block when the full policy is flush; either way the attempt counts as a retry
            if ( getDataRecoveryConfiguration().getActiveFullPolicy() ==
                 BDataRecoveryFullPolicy.flush )
            {
               doFlushRecoveryData();
            }
            retries++;
         }
         catch ( DataRecoveryTooLargeException drtle )
         {
            handleTooLargeEvent( drtle, source );
            break;
         }
         catch ( DataRecoveryBlockUnavailableException cdbue )
         {
            // Try to make a block available, intentionally drop request if we can not
            if ( !activateIdleIfAllIdle() && !activateReservedIfReady() )
            {
               retries++;
            }
         }
         catch ( DataRecoveryBlockInactiveException e )
         {
            // Retry to get the new block
         }
      }

      if ( successful )
      {
         // Update the statistics monitor
         synchronized ( receivedMonitor )
         {
            // size counts the key, the data and the record header
            numberOfRecordsReceivedSinceStart++;

            totalBytesReceivedSinceStart += recoveryData.length +
               recoveryKey.length + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize;

            averageBytesReceivedPerSecondSinceStart = ( double )totalBytesReceivedSinceStart /
               ( System.currentTimeMillis() - serviceStartTimeMilliseconds ) * 1000;

            averageRecordSize = ( double )totalBytesReceivedSinceStart / numberOfRecordsReceivedSinceStart;
         }

         if ( log.isLoggable( Level.FINEST ) )
         {
            log.finest( "Attempt to update data with key encoded as bytes: " +
               key.toString() + " successful" );
         }
      }
      else
      {
         log.severe( "Attempt to update data with key: " + key.toString() + " failed" );
      }

      return successful;
   }

   // True if a too large event occurred since the last completed save
   private final boolean outstandingTooLargeEventPresent()
   {
      // Ticks below the last completed save mean the counter went backwards, so all three stamps
      // reset to -1. Otherwise an event is pending when it is newer than the last completed save:
      // completed at 5000 and event at 7000 stays pending until a later save completes. With no
      // save yet, completed is -1, so any event is pending.
      if ( Clock.ticks() < ticksOfLastSaveCompleted )
      {
         // System ticks rolled over, reset state
         ticksOfLastSaveStarted = -1;
         ticksOfLastSaveCompleted = -1;
         ticksOfLastTooLargeEvent = -1;
         return false;
      }
      else
      {
         // We have an outstanding too large event if we have generated one
         // since the last save completed
         return ticksOfLastTooLargeEvent > ticksOfLastSaveCompleted;
      }
   }

   /**
    * Records the overflow as a small self record keyed TOO_LARGE_EVENT_AS_BLOB holding the current
    * time and the source ord, stamps ticksOfLastTooLargeEvent, which closes the gate on external
    * writes, and asks the TimeoutSaveManager for a save. If encoding fails the service goes to
    * fault and nothing else happens.
    */
   private void handleTooLargeEvent( DataRecoveryTooLargeException drtle, BIDataRecoverySource source )
   {
      // Keep the event blob small by storing only the time and the source ord
      if ( log.isLoggable( Level.FINE ) )
      {
         log.log( Level.FINE, "DataRecoveryTooLargeException occurred, data can not be saved: ", drtle );
      }

      byte[] tooLargeDataAsBytes;

      synchronized ( bufferUtilMonitor )
      {
         try
         {
            // Encode the current time and the source ord
            bufferUtil.reset();
            BAbsTime.now().encode( bufferUtil );
            source.getOrdInSession().encode( bufferUtil );

            tooLargeDataAsBytes = bufferUtil.toByteArray();
         }
         catch ( Exception e )
         {
            log.log( Level.SEVERE, "Could not encode data too large event: ", e );
            captureServiceFault( "Could not encode data too large event: " + e, e );
            setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
            return;
         }
      }

      if ( tooLargeDataAsBytes != null && tooLargeDataAsBytes.length != 0 )
      {
         // An internal append, the source will be this service
         BDataRecoveryService.this.append( this,
            BDataRecoveryService.TOO_LARGE_EVENT_AS_BLOB,
            tooLargeDataAsBytes );
      }

      // Bump statistics counters
      tooLargeEventsSinceStart++;
      ticksOfLastTooLargeEvent = Clock.ticks();

      // request a save
      log.log( Level.FINE, "Requesting station save through timeout save manager to handle too large exception" );
      // The manager may defer this request until its minimum interval ends.
      timeoutSaveManager.requestSave();
   }

   /**
    * Delegates entirely to the block manager's static check of the recovery directories.
    */
   public final boolean hasRecoveryData() throws BajaRuntimeException
   {
      // Defer to our manager class to check for us
      return BDataRecoveryBlockManager.recoveryDataExists();
   }

   /*--------------------------------------------------------------------------------*
    * Save Methods
    *--------------------------------------------------------------------------------*/

   public final void saveStarted()
   {
      // Rotates blocks for a station save, all under blockMonitor: reserve an idle block, write
      // the source table into it, flush the active block to a regular persistent file and mark it
      // idle. It does nothing before start, in fault, or when already saving;
      // ticksOfLastSaveStarted is stamped whether or not a block could be reserved.
      if ( !serviceStarted ) { return; }

      // We can not finish the setup of our data recovery space if we are in an error state
      if ( getDataRecoveryStatus() == BDataRecoveryServiceStatus.fault ) { return; }

      // If we are already in the saving state, we do not need to manipulate the blocks
      if ( getDataRecoveryStatus() == BDataRecoveryServiceStatus.saving ) { return; }

      // Get the known applications as bytes before entering the blocks monitor
      byte[] knownApplicationsAsBytes = null;

      try
      {
         // Serializing also bumps activeSequenceNumber, so the table written into the reserved
         // block carries a higher sequence than any earlier one.
         knownApplicationsAsBytes = serializeKnownApplications();
      }
      catch ( Exception e )
      {
         log.log( Level.SEVERE, "Error serializing application mapping, " +
            "service may be susceptible to data loss", e );
      }

      synchronized ( blockMonitor )
      {
         // Set before the reservation. While this thread waits below, blockMonitor is released, so
         // concurrent writes see saving with no reserved block and take the block-unavailable
         // path.
         setDataRecoveryStatus( BDataRecoveryServiceStatus.saving );

         // Mark the next idle block as reserved and force flush the
         // active block (reserved becomes active when save completes)
         BDataRecoveryBlockManager toReserve = null;
         int reserveAttempts = 0;

         while ( reserveAttempts < 3 )
         {
            try
            {
               // Up to three tries, each waiting at most 3 s for a flush job's notify, so a save
               // can hold this thread about 9 s before giving up.
               toReserve = getBlock( BDataRecoveryBlockManagerStatus.idle );
            }
            catch ( DataRecoveryBlockUnavailableException unavailableException )
            {
               log.warning( "No idle block (" + unavailableException.getBlockStatuses() +
                  ") at save during service state \"" + getDataRecoveryStatus() +
                  "\" on thread \"" + Thread.currentThread().getName() +
                  "\", retrying (attempt " + ( reserveAttempts + 1 ) + " of 3)" );

               // Wait for a flush job to return a block to idle
               try { blockMonitor.wait( 3000 ); } catch ( InterruptedException e ) {/**/}

               reserveAttempts++;
               continue;
            }

            break;
         }

         if ( toReserve != null )
         {
            toReserve.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.reserved );

            // Now manually append the known applications so we don't guess wrong as to
            // what byte represents what space navigation name
            if ( knownApplicationsAsBytes != null && knownApplicationsAsBytes.length != 0 )
            {
               // Appended while the status is saving, so it lands in the block just reserved.
               append( this, APPLICATIONS_KEY_AS_BLOB, knownApplicationsAsBytes );
            }

            // Get currently active block, flush its content to flash
            BDataRecoveryBlockManager toFlush = getBlock( BDataRecoveryBlockManagerStatus.active );

            // set persistent file name
            String longString = String.valueOf( persistentFileCounter++ );

            // Flushed directly on the saving thread, not queued to drsFlushService, and written
            // with the regular extension, so saveFinished's purge deletes it as data the save now
            // holds.
            toFlush.doFlushRecoveryData( longString + DATA_RECOVERY_FILE_EXTENSION, false );
            toFlush.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.idle );

            // notify one waiter that a block became idle
            blockMonitor.notify();
         }
         else
         {
            // Without an idle block the service goes to fault; the active block is left as it is,
            // and the save listeners will skip their work.
            log.severe( "Could not obtain an idle block when attempting " +
               "to save, a serious error has occurred" );

            dumpStatistics( System.err );
            Thread.dumpStack();

            captureServiceFault( "Could not obtain an idle block when attempting " +
               "to save, a serious error has occurred", new Throwable() );

            setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
         }
      }

      ticksOfLastSaveStarted = Clock.ticks();
   }

   public final void saveFinished()
   {
      // On a successful save: purge every non-reserved persistent file and block, since their data
      // is now in the saved station, promote the reserved block to active, and rename .drdbr files
      // written during the save to .drdb so later purges may remove them. Locks are taken in the
      // order applicationMonitor, blockMonitor, persistentDirectoryMonitor.
      if ( !serviceStarted ) { return; }
      // Both stamps are written before the status checks, so they change even when the rest of the
      // method is skipped.
      setLastStationSaveSuccessful( true );
      setLastStationSave( BAbsTime.now() );

      if ( getDataRecoveryStatus() == BDataRecoveryServiceStatus.fault )
      {
         log.warning( "Data Recovery Service is in fault state, " +
            "skipping service saveFinished listener implementation" );
         return;
      }

      if ( getDataRecoveryStatus() != BDataRecoveryServiceStatus.saving )
      {
         log.warning( "Data Recovery Service saveFinished listener called while service in state '" +
            getDataRecoveryStatus() + "', skipping service save listener implementation" );
         return;
      }

      // Remove any recovery data up till now as it is now saved in the station
      synchronized ( applicationMonitor )
      {
      synchronized ( blockMonitor )
      {
         // doPurgeRecovery skips the reserved block and .drdbr files, which hold data written
         // after the save began.
         BBoolean purgeSuccessful = doPurgeRecovery();

         if ( !purgeSuccessful.getBoolean() )
         {
            log.severe( "Error purging Data Recovery Service records in saveFinished, " +
               "duplicate records may occur" );
         }

         // set the reserved block to active

         try
         {
            BDataRecoveryBlockManager toActivate = getBlock( BDataRecoveryBlockManagerStatus.reserved );
            toActivate.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.active );
         }
         catch ( DataRecoveryBlockUnavailableException e )
         {
            log.warning( "No block was set to 'reserved' during Data Recovery Service" +
               " saveFinished callback (" + e.getBlockStatuses() + "), skipping reserved block activation" );
         }

         // Rename all reserved persistent files to regular persistent files
         synchronized ( BDataRecoveryBlockManager.persistentDirectoryMonitor )
         {
            AccessController.doPrivileged( ( PrivilegedAction<Void> )() ->
            {
               File[] persistentChildren = BDataRecoveryBlockManager.getPersistentDirectory()
                  .listFiles( DATA_RECOVERY_FILE_FILTER );

               if ( persistentChildren != null )
               {
                  String oldName, newName;

                  for ( File persistentChild : persistentChildren )
                  {
                     if ( persistentChild.getName().endsWith( DATA_RECOVERY_FILE_RESERVED_EXTENSION ) )
                     {
                        oldName = persistentChild.getAbsolutePath();
                        // Drops the final character: 12.drdbr becomes 12.drdb.
                        newName = oldName.substring( 0, oldName.length() - 1 );

                        if ( log.isLoggable( Level.FINER ) )
                        {
                           log.finer( "Renaming reserved file " + oldName + " to " + newName );
                        }

                        if ( !persistentChild.renameTo( new File( newName ) ) )
                        {
                           log.severe( "Error renaming persistent child: " + oldName );
                        }
                     }
                  }
               }

               return null;
            } );
         }

         // Reset the min save timer
         if ( timeoutSaveManager.timeoutCalledSave )
         {
            // Only a save started by the TimeoutSaveManager restarts its minimum-interval timer.
            timeoutSaveManager.resetTimeout();
            timeoutSaveManager.timeoutCalledSave = false;
         }

         // Any too large event stamped before this tick stops blocking external writes.
         ticksOfLastSaveCompleted = Clock.ticks();

         // Finally set the status
         setDataRecoveryStatus( BDataRecoveryServiceStatus.ready );
      }
      }
   }

   /**
    * Undoes the save rotation without purging: the reserved block becomes active and .drdbr files
    * become ordinary ones, so both pre-save and post-save data remain for replay. If capacity is
    * size-based and already 75% used, it goes to fault instead and leaves the reserved block and
    * files as they are.
    */
   public final void saveFailed( Throwable cause )
   {
      // If the service isn't started then don't do anything
      if ( !serviceStarted ) { return; }
      setLastStationSaveSuccessful( false );

      // No point in performing any actions while in a fault state
      if ( getDataRecoveryStatus() == BDataRecoveryServiceStatus.fault )
      {
         log.warning( "Data Recovery Service is in fault state, " +
            "skipping service saveFailed listener implementation" );
         return;
      }

      // if we aren't in a saving state, don't do anything
      if ( getDataRecoveryStatus() != BDataRecoveryServiceStatus.saving )
      {
         log.warning( "Data Recovery Service saveFailed listener called while service in state '" +
            getDataRecoveryStatus() + "', skipping service save listener implementation" );
         return;
      }

      // If we have been configured by capacity, and the used capacity is >= 75% of what we are allowed,
      // set to fault state, going any higher risks exceeding allotted capacity

      if ( getDataRecoveryConfiguration().getPersistentStorageCapacity().isByStorageSize() )
      {
         double totalStorageRestrictionKiB =
            getDataRecoveryConfiguration().getPersistentStorageCapacity().getMaxStorage() / 1024;
         double currentStorageKiB = getPersistentStorageSize();

         // Same 75% threshold as changed(): with 5120 KiB of capacity, 3840 KiB or more faults the
         // service.
         if ( currentStorageKiB >= totalStorageRestrictionKiB * 0.75 )
         {
            log.severe( "Save failed when persistent storage size exceeded " +
               "maximum, service can not continue" );

            captureServiceFault( "Save failed when persistent storage size " +
               "exceeded maximum, service can not continue", new Throwable() );

            setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
            return;
         }
      }

      // ticksOfLastSaveCompleted is not updated on failure, so an outstanding too large event
      // keeps dropping external writes.
      synchronized ( blockMonitor )
      {
         try
         {
            // set the reserved block to active
            BDataRecoveryBlockManager toActivate = getBlock( BDataRecoveryBlockManagerStatus.reserved );
            toActivate.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.active );
         }
         catch ( DataRecoveryBlockUnavailableException e )
         {
            log.warning( "No block was set to 'reserved' during Data Recovery Service" +
               " saveFailed callback (" + e.getBlockStatuses() + "), skipping reserved block activation" );
         }

         // Rename all reserved persistent files to regular persistent files
         synchronized ( BDataRecoveryBlockManager.persistentDirectoryMonitor )
         {
            AccessController.doPrivileged( ( PrivilegedAction<Void> )() ->
            {
               File[] persistentChildren = BDataRecoveryBlockManager.getPersistentDirectory()
                  .listFiles( DATA_RECOVERY_FILE_FILTER );

               if ( persistentChildren != null )
               {
                  String oldName, newName;

                  for ( File persistentChild : persistentChildren )
                  {
                     if ( persistentChild.getName().endsWith( DATA_RECOVERY_FILE_RESERVED_EXTENSION ) )
                     {
                        oldName = persistentChild.getAbsolutePath();
                        newName = oldName.substring( 0, oldName.length() - 1 );

                        if ( log.isLoggable( Level.FINER ) )
                        {
                           log.finer( "Renaming reserved file " + oldName + " to " + newName );
                        }

                        if ( !persistentChild.renameTo( new File( newName ) ) )
                        {
                           log.severe( "Error renaming persistent child: " + oldName );
                        }
                     }
                  }
               }

               return null;
            } );
         }

         // Reset the min save timer
         if ( timeoutSaveManager.timeoutCalledSave )
         {
            timeoutSaveManager.resetTimeout();
            timeoutSaveManager.timeoutCalledSave = false;
         }

         // Doing this in the synchronization block ensures that saving state can't occur here
         setDataRecoveryStatus( BDataRecoveryServiceStatus.ready );
      }
   }

   /**
    * One-way flag set under blockMonitor, so a write that already holds the lock finishes first;
    * afterwards append and update return true without writing. Nothing in this class sets it back
    * to false.
    */
   public final void shutdownStarted()
   {
      // Ensure that no writes into data recovery can occur that will squash
      // the active file on unclean shutdown
      synchronized ( blockMonitor )
      {
         shutdownStarted = true;
      }
   }

   public final BIcon getIcon() { return icon; }

   private static final BIcon icon =
      BIcon.make( BIcon.std( "save.png" ), BIcon.std( "badges/warning.png" ) );

   /*--------------------------------------------------------------------------------*
    * Statistic / State Methods
    *--------------------------------------------------------------------------------*/

   // Returns the first data recovery block found in the specified state
   final BDataRecoveryBlockManager getBlock( BDataRecoveryBlockManagerStatus desiredStatus )
      throws DataRecoveryBlockUnavailableException
   {
      // Returns the first match in slot order. The status tags of the blocks walked before a
      // match, or of all blocks when none matches, go into the exception, for example
      // {active}{flushQueued}{fail}.
      BDataRecoveryBlockManager desiredBlock = null;

      StringBuilder blockStatuses = new StringBuilder();

      synchronized ( blockMonitor )
      {
         SlotCursor<Property> c = getDataRecoveryBlocks().getProperties();
         BDataRecoveryBlockManager tempManager;

         while ( c.next( BDataRecoveryBlockManager.class ) )
         {
            tempManager = ( BDataRecoveryBlockManager )c.get();
            if ( tempManager.getCurrentManagerStatus() == desiredStatus )
            {
               desiredBlock = tempManager;
               break;
            }

            blockStatuses.append( "{" ).append( tempManager.getCurrentManagerStatus().getTag() )
               .append( "}" );
         }
      }

      if ( desiredBlock == null )
      {
         throw new DataRecoveryBlockUnavailableException( "Target status {" +
            desiredStatus.getTag() + "} not found", blockStatuses.toString() );
      }

      return desiredBlock;
   }

   /**
    * Promotes a reserved block left over outside a save. The status is read once without the lock
    * to skip locking in the usual case, and again under blockMonitor because it may have changed
    * meanwhile.
    */
   private boolean activateReservedIfReady()
   {
      // If the service is ready and a reserved block exists, activate it

      // Quick check before trying to acquire the lock
      if ( getDataRecoveryStatus() != BDataRecoveryServiceStatus.ready )
      {
         return false;
      }

      synchronized ( blockMonitor )
      {
         if ( getDataRecoveryStatus() != BDataRecoveryServiceStatus.ready )
         {
            return false;
         }

         try
         {
            BDataRecoveryBlockManager toActivate = getBlock( BDataRecoveryBlockManagerStatus.reserved );
            toActivate.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.active );

            log.warning( "Found 'reserved' data recovery block during " +
               "'ready' service status, activated 'reserved' block" );

            return true;
         }
         catch ( DataRecoveryBlockUnavailableException e )
         {
            // No reserved block
         }

         return false;
      }
   }

   /**
    * Recovers a ring in which every block is idle: the last block walked becomes active, or
    * reserved while saving, and receives the source table. Returns false in fault, when any block
    * is not idle, when no blocks exist, or when the table append fails.
    */
   private boolean activateIdleIfAllIdle()
   {
      // If every block is idle, put one into the active (or reserved while saving) state

      // Quick check to see if the service is in fault before trying to acquire the lock
      if ( getDataRecoveryStatus() == BDataRecoveryServiceStatus.fault )
      {
         return false;
      }

      // Get the known applications as bytes before entering the blocks monitor
      byte[] knownApplicationsAsBytes = null;

      try
      {
         knownApplicationsAsBytes = serializeKnownApplications();
      }
      catch ( Exception e )
      {
         log.log( Level.SEVERE, "Error serializing application mapping, " +
            "service may be susceptible to data loss", e );
      }

      synchronized ( blockMonitor )
      {
         if ( getDataRecoveryStatus() == BDataRecoveryServiceStatus.fault )
         {
            return false;
         }

         BDataRecoveryBlockManager tempManager = null;

         SlotCursor<Property> c = getDataRecoveryBlocks().getProperties();

         while ( c.next( BDataRecoveryBlockManager.class ) )
         {
            tempManager = ( BDataRecoveryBlockManager )c.get();

            // Keep searching while blocks are idle
            if ( tempManager.getCurrentManagerStatus() == BDataRecoveryBlockManagerStatus.idle )
            {
               continue;
            }

            // If we see a non-idle, we are not all idle, exit
            return false;
         }

         // No block reported any status but idle, take the last one
         if ( tempManager != null )
         {
            log.warning( "All data recovery blocks were idle during executing, " +
               "activating a block" );

            // Depending on the service status, activate it into the reserved state instead
            if ( getDataRecoveryStatus() == BDataRecoveryServiceStatus.saving )
            {
               tempManager.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.reserved );
            }
            else
            {
               tempManager.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.active );
            }

            // Write the current application map into the activated block
            if ( knownApplicationsAsBytes != null && knownApplicationsAsBytes.length != 0 )
            {
               // append takes blockMonitor again inside this locked region, which Java monitors
               // allow.
               if ( !append( this, APPLICATIONS_KEY_AS_BLOB,
                  knownApplicationsAsBytes ) )
               {
                  return false;
               }
            }

            // Activated a block successfully return true
            return true;
         }

         // No blocks configured
         return false;
      }
   }

   // Serializes the sequence number followed by every known application entry
   private byte[] serializeKnownApplications()
      throws Exception
   {
      // Layout: an 8-byte sequence number, then each entry as produced by toRecoveryBytes, in
      // HashMap iteration order. Every call increments activeSequenceNumber, even when the bytes
      // are never written, so later tables compare greater.
      ByteBuffer buffer = new ByteBuffer();

      synchronized ( applicationMonitor )
      {
         buffer.writeLong( activeSequenceNumber++ );

         Collection<ApplicationEntry> valuesInMap = knownApplications.values();
         Iterator<ApplicationEntry> valueIterator = valuesInMap.iterator();
         ApplicationEntry temporary;

         if ( log.isLoggable( Level.FINER ) )
         {
            log.finer( "Serializing known applications..." );
         }

         while ( valueIterator.hasNext() )
         {
            temporary = valueIterator.next();

            if ( log.isLoggable( Level.FINER ) )
            {
               log.finer( "Serializing application entry: " + temporary.getId() +
                  " -> " + temporary.getEncodedOrd() );
            }

            buffer.write( temporary.toRecoveryBytes() );
         }
      }

      // Return the buffer
      return buffer.toByteArray();
   }

   /**
    * Real sequence numbers sort ascending and -1 (no table found) sorts after them, so {5, -1, 2}
    * becomes {2, 5, -1}; two equal non -1 values throw a RuntimeException out of the sort.
    */
   private static final Comparator<Long> BLOCK_MANAGER_SEQUENCE_COMPARATOR =
      ( sequence1, sequence2 ) ->
   {
      long sequenceNumber1 = sequence1;
      long sequenceNumber2 = sequence2;

      if ( sequenceNumber1 == -1 && sequenceNumber2 == -1 )
      {
         return 0;
      }
      else if ( sequenceNumber2 == -1 )
      {
         return -1;
      }
      else if ( sequenceNumber1 == -1 )
      {
         return 1;
      }
      else if ( sequenceNumber1 < sequenceNumber2 )
      {
         return -1;
      }
      else if ( sequenceNumber1 > sequenceNumber2 )
      {
         return 1;
      }
      else
      {
         throw new RuntimeException( "Sequence numbers are equal (" + sequenceNumber1
            + "), can not compare." );
      }
   };

   /**
    * Same ordering for active files, but it reads both files' records on every comparison to find
    * their first table sequence, so sorting reads each file several times.
    */
   private static final Comparator<File> ACTIVE_FILE_SEQUENCE_COMPARATOR =
      ( file1, file2 ) ->
      {
         DataRecoveryLinkedList activeList1 = BDataRecoveryBlockManager.replayRecoveryDataHelper( file1, true );
         DataRecoveryLinkedList activeList2 = BDataRecoveryBlockManager.replayRecoveryDataHelper( file2, true );

         long sequenceNumber1 = extractActiveSequenceNumberFromRecoveryData( activeList1 );
         long sequenceNumber2 = extractActiveSequenceNumberFromRecoveryData( activeList2 );

         if ( sequenceNumber1 == -1 && sequenceNumber2 == -1 )
         {
            return 0;
         }
         else if ( sequenceNumber2 == -1 )
         {
            return -1;
         }
         else if ( sequenceNumber1 == -1 )
         {
            return 1;
         }
         else if ( sequenceNumber1 < sequenceNumber2 )
         {
            return -1;
         }
         else if ( sequenceNumber1 > sequenceNumber2 )
         {
            return 1;
         }
         else
         {
            throw new RuntimeException( "Sequence numbers are equal (" + sequenceNumber1
               + "), can not compare." );
         }
      };

   /**
    * Removes records from the front of the list until the first self record keyed
    * APPLICATIONS_KEY_AS_BLOB and returns the long at the start of its data. Returns -1 for a null
    * or empty list, when no such record exists, when a null record is met, or when the long cannot
    * be read. Records up to and including the match are consumed.
    */
   public static long extractActiveSequenceNumberFromRecoveryData( DataRecoveryLinkedList list )
   {
      long sequenceNumber = -1;

      if ( list != null && !list.isEmpty() )
      {
         IDataRecoveryRecord currentRecord;
         byte sourceByte, recoveryKey[], recoveryData[];

         recoveryOuter:
         while ( !list.isEmpty() )
         {
            currentRecord = list.remove( 0 );

            if ( currentRecord != null )
            {
               sourceByte = currentRecord.getDataRecoverySourceIdentifier();
               recoveryKey = currentRecord.getKey();
               recoveryData = currentRecord.getData();

               if ( recoveryKey == null )
               {
                  log.warning( "Null recovery data key detected when replaying, skipping corrupted record." );
                  continue;
               }

               if ( recoveryData == null )
               {
                  log.warning( "Null recovery data detected when replaying, skipping corrupted record." );
                  continue;
               }

               // Check self recovery record first
               if ( sourceByte == SELF_ORD_AS_BYTE )
               {
                  // Check the key to see if it is the applications record
                  boolean applicationEntryFound = false;

                  try
                  {
                     // Keys are stored as encoded blobs, so decoding and comparing with
                     // APPLICATIONS_KEY_AS_BLOB picks out the table record; a key that does not
                     // decode skips only that record.
                     BBlob testBlob = ( BBlob )BBlob.DEFAULT.decode( new ByteBuffer( recoveryKey ) );

                     if ( testBlob.equals( APPLICATIONS_KEY_AS_BLOB ) )
                     {
                        applicationEntryFound = true;
                     }
                  }
                  catch ( Exception e )
                  {
                     log.log( Level.SEVERE, "Error decoding suspect application bytes, skipping record: ", e );
                     continue;
                  }

                  if ( applicationEntryFound )
                  {
                     // Read the sequence number that leads the applications record

                     DataInputStream dis = null;

                     try
                     {
                        dis = new DataInputStream( new ByteArrayInputStream( recoveryData ) );

                        sequenceNumber = dis.readLong();

                        break recoveryOuter;
                     }
                     catch ( Exception e )
                     {
                        log.log( Level.SEVERE, "Unexpected error while replaying application map: ", e );
                        return -1;
                     }
                     finally
                     {
                        try
                        {
                           if ( dis != null ) { dis.close(); }
                        }
                        catch ( Exception e )
                        {/**/}
                     }
                  } // END COMPLETE KNOWN APPLICATIONS MAP
               } // END SELF ORD SOURCE BYTE RECOVERY END
            } // END ALL NON-NULL CHECKS END
            else
            {
               log.warning( "Null data recovery record in non-empty list, skipping list." );
               break;
            }
         } // END RECOVERY OUTER END
      } // END NON NULL / NON EMPTY LIST CHECK END

      return sequenceNumber;
   }

   // Returns null or the recovered applications map
   private ApplicationEntry[] extractMapFromRecoveryData( DataRecoveryLinkedList list )
   {
      // Reads every table record in the list, not only the first, merging entries by id into slots
      // seeded with this service at id 0. Returns null when no table is found, when one id names
      // two different ords, or on a read error. The result copies slots 0 to count-1, relying on
      // ids being contiguous from 0 as append assigns them: ids 0, 1 and 2 give a three-entry
      // array.
      boolean foundMap = false;
      ApplicationEntry[] applicationEntriesEncountered = new ApplicationEntry[255];
      for ( int i = 0; i < 255; i++ ) { applicationEntriesEncountered[i] = null; }

      applicationEntriesEncountered[SELF_ORD_AS_BYTE] =
         new ApplicationEntry( getOrdInSession().encodeToString(), SELF_ORD_AS_BYTE, 0, 0 );

      int applicationEntriesEncounteredSize = 1;

      if ( list != null && !list.isEmpty() )
      {
         IDataRecoveryRecord currentRecord;
         byte sourceByte, recoveryKey[], recoveryData[];

         while ( !list.isEmpty() )
         {
            currentRecord = list.remove( 0 );

            sourceByte = currentRecord.getDataRecoverySourceIdentifier();
            recoveryKey = currentRecord.getKey();
            recoveryData = currentRecord.getData();

            if ( recoveryKey == null )
            {
               log.warning( "Null recovery data key detected when replaying, skipping corrupted record." );
               continue;
            }

            if ( recoveryData == null )
            {
               log.warning( "Null recovery data detected when replaying, skipping corrupted record." );
               continue;
            }

            // Check self recovery record first
            if ( sourceByte == SELF_ORD_AS_BYTE )
            {
               // Check the key to see if it is the applications record

               boolean applicationEntryFound = false;

               try
               {
                  BBlob testBlob = ( BBlob )BBlob.DEFAULT.decode( new ByteBuffer( recoveryKey ) );

                  if ( testBlob.equals( APPLICATIONS_KEY_AS_BLOB ) )
                  {
                     applicationEntryFound = true;
                  }
               }
               catch ( Exception e )
               {
                  log.log( Level.SEVERE, "Error decoding suspect application bytes, skipping record: ", e );

                  continue;
               }

               if ( applicationEntryFound )
               {
                  // Rebuild known ord to source id byte map
                  ApplicationEntry temporaryEntry;

                  try
                  {
                     DataInputStream dis = new DataInputStream( new ByteArrayInputStream( recoveryData ) );
                     dis.readLong();

                     try
                     {
                        while ( true )
                        {
                           try
                           {
                              temporaryEntry = new ApplicationEntry();
                              temporaryEntry.fromRecoveryBytes( dis );

                              if ( log.isLoggable( Level.FINER ) )
                              {
                                 log.finer( "Found application entry: " + temporaryEntry.getId() +
                                    " -> " + temporaryEntry.getEncodedOrd() );
                              }

                              // The first occurrence of an id wins; later tables that repeat the
                              // same id and ord are ignored.
                              if ( applicationEntriesEncountered[temporaryEntry.id] == null )
                              {
                                 applicationEntriesEncountered[temporaryEntry.id] = temporaryEntry;
                                 applicationEntriesEncounteredSize++;
                              }
                              else if ( temporaryEntry.id != SELF_ORD_AS_BYTE &&
                                 !applicationEntriesEncountered[temporaryEntry.id].getEncodedOrd().equals(
                                    temporaryEntry.getEncodedOrd() ) )
                              {
                                 // Same id mapped to two different ords
                                 log.severe( "Duplicate id encountered: " + temporaryEntry.getEncodedOrd() +
                                    " != " + applicationEntriesEncountered[temporaryEntry.id].getEncodedOrd() );

                                 return null;
                              }

                              // Reaching the end of the stream after this returns the mapping
                              foundMap = true;
                           }
                           catch ( EOFException eofe )
                           {
                              // The entry list has no count, so end of stream marks its end.
                              break;
                           }
                           catch ( Exception e )
                           {
                              log.log( Level.SEVERE, "Unexpected error while replaying application map: ", e );
                              return null;
                           }
                        }
                     }
                     finally
                     {
                        dis.close();
                     }
                  } // END COMPLETE KNOWN APPLICATIONS MAP
                  catch ( Exception e )
                  {
                     log.log( Level.SEVERE, "Error while reading byte buffer input stream: ", e );
                     return null;
                  }
               }
            } // END SELF ORD SOURCE BYTE RECOVERY END
         } // END RECOVERY OUTER END
      } // END NON NULL / NON EMPTY LIST CHECK END
      else
      {
         foundMap = false;
      }

      if ( foundMap )
      {
         // Trim the array down to size
         ApplicationEntry[] entries = new ApplicationEntry[applicationEntriesEncounteredSize];
         System.arraycopy( applicationEntriesEncountered, 0, entries, 0, applicationEntriesEncounteredSize );

         return entries;
      }
      else
      {
         return null;
      }
   }

   /**
    * The service is a source of its own internal records but ignores them on replay: the spy page
    * is empty and restore reports false.
    */
   @Override
   public void dataRecoverySpy( SpyWriter out, Iterator<IDataRecoveryRecord> dataRecovery ) { /**/ }

   @Override
   public boolean dataRecoveryRestore( IDataRecoveryRecord record ) throws Exception { return false; }

   @Override
   public void dataRecoveryRestoreComplete() { /**/ }

   /**
    * Rebuilds the source table, resolves each ord to a live source and replays every record to its
    * source. The table is looked for first in the active files, ordered by
    * ACTIVE_FILE_SEQUENCE_COMPARATOR, then in the last persistent file. With no table it returns
    * FALSE without replaying; otherwise the known map is replaced by every decoded ord, resolved
    * or not. The previous status is restored on both paths.
    */
   public final BBoolean doReplayRecoveryData()
   {
      // On replay, we need to set the status to the saved status when finished
      BDataRecoveryServiceStatus old = getDataRecoveryStatus();
      setDataRecoveryStatus( BDataRecoveryServiceStatus.replaying );

      log.fine( "Starting data recovery replay..." );

      // Attempt to locate data recovery source key mapping
      log.fine( "Locating data recovery source map..." );

      // First try the active blocks
      DataRecoveryLinkedList activeData =
         BDataRecoveryBlockManager.replayActiveRecoveryData( ACTIVE_FILE_SEQUENCE_COMPARATOR );

      ApplicationEntry[] applicationEntries = extractMapFromRecoveryData( activeData );

      // A length of 1 or less means only the seeded self entry was found, so there are no external
      // sources to map.
      if ( applicationEntries == null || applicationEntries.length <= 1 )
      {
         // Then in the last persistent file
         log.warning( "Data recovery map not located in active store, continue search to persistent..." );

         // Only the newest persistent file is searched for the table, not the older ones.
         DataRecoveryLinkedList persistentData = BDataRecoveryBlockManager.replayLastPersistentFile();

         applicationEntries = extractMapFromRecoveryData( persistentData );

         if ( applicationEntries == null || applicationEntries.length <= 1 )
         {
            log.severe( "Could not locate data recovery source map, data can not be recovered." );
            setDataRecoveryStatus( old );

            return BBoolean.FALSE;
         }
      }

      // Continue numbering after the last persistent file
      persistentFileCounter = BDataRecoveryBlockManager.getLastPersistentFileNumber() + 1;

      // Data recovery map located, resolve sources and replay
      HashMap<Byte, BIDataRecoverySource> resolvedSources = new HashMap<>();
      HashMap<BOrd, ApplicationEntry> unresolvedSources = new HashMap<>();

      log.fine( "Data recovery map located, resolving sources..." );

      if ( log.isLoggable( Level.FINE ) )
      {
         for ( ApplicationEntry entry : applicationEntries )
         {
            log.fine( "Found map for: " + entry.getId() + " -> " +
               entry.getEncodedOrd() );
         }
      }

      BIDataRecoverySource resolved;
      // Every decoded ord is kept in the new map with fresh metrics, whether or not it resolves,
      // so a source that comes back later keeps its byte.
      for ( ApplicationEntry entry : applicationEntries )
      {
         try
         {
            // Every source is kept in the known map, even if it can not be resolved
            unresolvedSources.put( ( BOrd )BOrd.DEFAULT.decodeFromString( entry.getEncodedOrd() ),
               new ApplicationEntry( entry.getEncodedOrd(), entry.getId(), 0, 0 ) );

            // A resolve failure or a ClassCastException skips only this source: its records are
            // not replayed, but its ord keeps its byte.
            resolved = ( BIDataRecoverySource )BOrd.make( entry.getEncodedOrd() ).resolve().get();

            resolvedSources.put( entry.getId(), resolved );
         }
         catch ( Exception e )
         {
            log.log( Level.SEVERE, "Could not resolve Ord \"" + entry.getEncodedOrd() +
               "\", skipping...", e );
         }
      }

      log.fine( "Sources resolved, replaying data to sources..." );

      // Replays with the map from source byte to resolved source; bytes missing from the map have
      // no source to receive their records.
      BDataRecoveryBlockManager.replayRecoveryData( resolvedSources, ACTIVE_FILE_SEQUENCE_COMPARATOR );

      // replace the map with the recovered map
      synchronized ( applicationMonitor )
      {
         // size - 1 excludes this service: self plus ords at bytes 1 and 2 gives 2, so the next
         // new source gets byte 3.
         knownApplications = unresolvedSources;

         // Decrement the application list total by 1 ( don't count self )
         externalApplicationsEncountered =
            ( knownApplications.size() == 0 ) ? 0 : knownApplications.size() - 1;
      }

      log.fine( "Replay completed" );

      setDataRecoveryStatus( old );

      return BBoolean.TRUE;
   }

   /**
    * Sums the lengths of data recovery files (.drdbr included) in the configured persistent
    * directory and stores the total in KiB; a missing directory gives 0. Files of 4096 and 6144
    * bytes give 10.0 KiB. Setting the property can trigger the 75% save check in changed().
    */
   public final BBoolean doRefreshPersistentStorageSize()
   {
      synchronized ( BDataRecoveryBlockManager.persistentDirectoryMonitor )
      {
         // Obtain the storage size of the persistent directory
         String persistentDirectoryString = getDataRecoveryConfiguration().getPersistentDirectory();

         File persistentDirectory = new File( persistentDirectoryString );

         double totalLengthInBytes = AccessController.doPrivileged( ( PrivilegedAction<Double> )() ->
         {
            double tempLength = 0.0;

            if ( persistentDirectory.exists() && persistentDirectory.isDirectory() )
            {
               File[] files = persistentDirectory.listFiles( DATA_RECOVERY_FILE_FILTER );

               if ( files != null && files.length != 0 )
               {
                  for ( File file : files )
                  {
                     tempLength += file.length();
                  }
               }
            }

            return tempLength;
         } );

         // calculate the total bytes the station used for data store as kilobytes
         double newPersistentFileSize = ( totalLengthInBytes / 1024 );

         setPersistentStorageSize( newPersistentFileSize );
      }

      return BBoolean.TRUE;
   }

   // Thread safety is ensured through synchronization on the monitors
   public final BBoolean doPurgeRecovery()
   {
      // Deletes persistent files other than .drdbr, then purges every block except the reserved
      // one in DEFAULT_RECOVERY_MANAGER_COMPARATOR order; when no block managers exist it
      // truncates (chunkfs) or deletes the active files directly. Failures are logged one by one
      // and the result is TRUE unless an exception escapes.
      boolean individualErrorOccurred = false;
      boolean trace = log.isLoggable( Level.FINER );

      // Purge all of the active and persistent files, log failures
      BBoolean rc;

      synchronized ( applicationMonitor )
      {
         synchronized ( blockMonitor )
         {
            synchronized ( BDataRecoveryBlockManager.persistentDirectoryMonitor )
            {
               AccessController.doPrivileged( ( PrivilegedAction<Void> )() ->
               {
                  File[] persistentChildren = BDataRecoveryBlockManager.getPersistentDirectory()
                     .listFiles( DATA_RECOVERY_FILE_FILTER );

                  if ( persistentChildren != null )
                  {
                     // Sorted with the block manager's persistent file order before deleting, so
                     // files are removed in that order.
                     SortUtil.sort( persistentChildren, persistentChildren,
                        BDataRecoveryBlockManager.PERSISTENT_FILE_COMPARATOR );

                     // Delete all persistent files except reserved ones
                     for ( File persistentChild : persistentChildren )
                     {
                        if ( !persistentChild.getName().endsWith( DATA_RECOVERY_FILE_RESERVED_EXTENSION ) )
                        {
                           if ( trace )
                           {
                              log.finer( "Deleting persistent file " + persistentChild.getName() );
                           }

                           if ( !persistentChild.delete() )
                           {
                              log.severe( "Error deleting persistent file " + persistentChild.getAbsolutePath() );
                           }
                        }
                     }
                  }

                  return null;
               } );
            }

            boolean foundAtLeastOne = false;

            Array<BDataRecoveryBlockManager> managersToPurge = new Array<>( BDataRecoveryBlockManager.class );

            SlotCursor<Property> c = getDataRecoveryBlocks().getProperties();
            BDataRecoveryBlockManager tempManager;

            while ( c.next( BDataRecoveryBlockManager.class ) )
            {
               foundAtLeastOne = true;
               tempManager = ( BDataRecoveryBlockManager )c.get();

               if ( tempManager.getCurrentManagerStatus() != BDataRecoveryBlockManagerStatus.reserved )
               {
                  managersToPurge.add( tempManager );
               }
               else if ( trace )
               {
                  log.finer( "Skipping purge operation on " + tempManager.getName() +
                     ", manager state is reserved" );
               }
            }

            if ( foundAtLeastOne )
            {
               BDataRecoveryBlockManager[] managerChildren = managersToPurge.trim();
               SortUtil.sort( managerChildren, managerChildren,
                  BDataRecoveryBlockManager.DEFAULT_RECOVERY_MANAGER_COMPARATOR );

               for ( BDataRecoveryBlockManager managerChild : managerChildren )
               {
                  if ( trace )
                  {
                     log.finer( "Purging manager " + managerChild.getName() +
                        " (" + ( managerChild.getUsedSpace() + managerChild.getOverheadSpace() ) + " bytes)" );
                  }

                  BBoolean individualPurge = managerChild.doPurgeRecoveryData();

                  if ( individualPurge.getBoolean() )
                  {
                     if ( trace )
                     {
                        log.finer( "Purge operation on " + managerChild.getName() + " successful" );
                     }
                  }
                  else
                  {
                     // Log individual errors as severe
                     individualErrorOccurred = true;
                     log.severe( "Purge operation on " + managerChild.getName() + " failed" );
                  }
               }
            }
            else
            {
               // No block managers exist, so clear the active files directly

               synchronized ( BDataRecoveryBlockManager.activeDirectoryMonitor )
               {
                  AccessController.doPrivileged( ( PrivilegedAction<Void> )() ->
                  {
                     File[] activeChildren = BDataRecoveryBlockManager.getActiveDirectory()
                        .listFiles( DATA_RECOVERY_FILE_FILTER );

                     if ( activeChildren != null )
                     {
                        // Sorting with ACTIVE_FILE_SEQUENCE_COMPARATOR reads each active file's
                        // records during the sort.
                        SortUtil.sort( activeChildren, activeChildren, ACTIVE_FILE_SEQUENCE_COMPARATOR );

                        // Truncate chunkfs files, delete all others
                        FileOutputStream temp;

                        for ( File activeChild : activeChildren )
                        {
                           if ( chunkFSPresent )
                           {
                              try
                              {
                                 if ( trace ) { log.finer( "Truncating active file " + activeChild ); }

                                 temp = new FileOutputStream( activeChild, false );
                                 temp.close();
                              }
                              catch ( Exception e )
                              {
                                 log.log( Level.SEVERE, "Error truncating the active file", e );
                                 captureServiceFault( "Error truncating the active file " + e, e );
                                 setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
                              }
                           }
                           else
                           {
                              if ( !activeChild.delete() )
                              {
                                 log.severe( "Error deleting uninitialized active file: " + activeChild );
                              }
                           }
                        }
                     }

                     return null;
                  } );
               }
            }

            // Refresh the persistent storage size
            doRefreshPersistentStorageSize();

            rc = BBoolean.TRUE;
         }
      }

      if ( rc.getBoolean() )
      {
         if ( !individualErrorOccurred )
         {
            if ( trace )
            {
               log.finer( "Purge operation successful." );
            }
         }
         else
         {
            // individual failures were already reported above
            log.warning( "Purge operation completed but not all blocks were purged." );
         }
      }
      else
      {
         log.severe( "Purge operation failed." );
      }

      return rc;
   }

   // Called when the min save timer expires
   public final BBoolean doHandleMinSaveTimeout()
   {
      // The min-save timer calls in here; the manager decides whether a deferred save is still
      // needed.
      timeoutSaveManager.timeoutExpired();

      return BBoolean.TRUE;
   }

   public final BBoolean doHandleConfigChange()
   {
      // Same path as replacing the configuration: relayout only when a layout field changed.
      dataRecoveryConfigChanged( getDataRecoveryConfiguration() );

      return BBoolean.TRUE;
   }

   public final BBoolean doResetDataRecoveryStatistics()
   {
      // Zeroes the received and flushed statistics under their own monitors and restarts the rate
      // baseline. Per-source metrics drop to one record and zero bytes, while the source table and
      // its bytes are kept.
      synchronized ( receivedMonitor )
      {
         totalBytesReceivedSinceStart = 0;
         averageBytesReceivedPerSecondSinceStart = 0;
         averageRecordSize = 0.0;
         numberOfRecordsReceivedSinceStart = 0;
         tooLargeEventsSinceStart = 0;
      }

      synchronized ( flushedMonitor )
      {
         totalBytesFlushedSinceStart = 0;
         timesFlushedSinceStart = 0;
         mostRecentFlushTimes.clear();
         averageBytesFlushedPerFlush = 0;
         averageBytesFlushedPerSecondSinceStart = 0;
      }

      serviceStartTimeMilliseconds = System.currentTimeMillis();

      synchronized ( applicationMonitor )
      {
         if ( knownApplications != null )
         {
            Collection<ApplicationEntry> clients = knownApplications.values();
            clients.forEach( ApplicationEntry::clearMetrics );
         }
      }

      return BBoolean.TRUE;
   }

   // Swaps the current block for an idle one and queues the actual flush on the flush service
   public final BBoolean doFlushRecoveryData()
   {
      // Under blockMonitor it picks the block to empty (active when ready, reserved when saving),
      // waits for an idle block up to three times, marks the old block flushQueued and puts the
      // idle one in the matching state with the source table written into it; the file write
      // happens later on drsFlushService. Returns FALSE for any other status and when no idle
      // block appears, which also faults the service.
      BBoolean rc;

      flush:
      {
         try
         {
            BDataRecoveryBlockManager toActivate = null;
            boolean flushingReserved = false;

            // Get the known applications as bytes before entering the blocks monitor
            byte[] knownApplicationsAsBytes = null;

            try
            {
               knownApplicationsAsBytes = serializeKnownApplications();
            }
            catch ( Exception e )
            {
               log.log( Level.SEVERE, "Error serializing application mapping, " +
                  "service may be susceptible to data loss", e );
            }

            BDataRecoveryBlockManager toFlush;

            synchronized ( blockMonitor )
            {
               // Get the source of the recovery data block to flush
               BDataRecoveryServiceStatus currentStatus = getDataRecoveryStatus();

               // We can only flush from ready or saving
               if ( currentStatus == BDataRecoveryServiceStatus.ready )
               {
                  toFlush = getBlock( BDataRecoveryBlockManagerStatus.active );
               }
               else if ( currentStatus == BDataRecoveryServiceStatus.saving )
               {
                  toFlush = getBlock( BDataRecoveryBlockManagerStatus.reserved );
                  flushingReserved = true;
               }
               else
               {
                  log.warning( "Attempted to flush while status was neither ready or saving, aborting operation." );
                  // Thrown into the outer catch, which returns FALSE without changing the status.
                  throw new Exception( "IllegalStatus during flush" );
               }

               // Find an idle block to push data into
               int activateAttempts = 0;

               while ( activateAttempts < 3 )
               {
                  try
                  {
                     toActivate = getBlock( BDataRecoveryBlockManagerStatus.idle );
                  }
                  catch ( DataRecoveryBlockUnavailableException unavailableException )
                  {
                     log.warning( "No idle block (" + unavailableException.getBlockStatuses() +
                        ") at flush during service state \"" + getDataRecoveryStatus() +
                        "\" on thread \"" + Thread.currentThread().getName() +
                        "\", retrying (attempt " + ( activateAttempts + 1 ) + " of 3)" );

                     // Wait for a flush job to return a block to idle
                     try { blockMonitor.wait( 3000 ); } catch ( InterruptedException e ) {/**/}

                     activateAttempts++;
                     continue;
                  }

                  break;
               }

               // Set the state of flushing
               toFlush.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.flushQueued );

               // toFlush is already flushQueued here even when no idle block was found; in that
               // case no flush job is queued for it.
               if ( toActivate == null )
               {
                  log.severe( "Could not obtain an idle block when attempting to flush, " +
                     "a serious error has occurred" );

                  dumpStatistics( System.err );
                  Thread.dumpStack();
                  captureServiceFault( "Could not obtain an idle block when attempting " +
                     "to flush, a serious error has occurred", new Throwable() );

                  setDataRecoveryStatus( BDataRecoveryServiceStatus.fault );
                  rc = BBoolean.FALSE;
                  break flush;
               }
               else
               {
                  BDataRecoveryBlockManagerStatus desiredStatus;
                  boolean needToActivate;

                  // activate it into the appropriate state based on the service status
                  if ( currentStatus == BDataRecoveryServiceStatus.ready )
                  {
                     desiredStatus = BDataRecoveryBlockManagerStatus.active;
                  }
                  else
                  {
                     desiredStatus = BDataRecoveryBlockManagerStatus.reserved;
                  }

                  // After a wait the monitor was released, so another thread may already have put
                  // a block in the target state; then the idle block found here stays idle and no
                  // table is written.
                  if ( activateAttempts != 0 )
                  {
                     // another thread may have activated a block while we waited

                     boolean foundTargetStatus = false;

                     SlotCursor<Property> c = getDataRecoveryBlocks().getProperties();
                     BDataRecoveryBlockManager tempManager;

                     while ( c.next( BDataRecoveryBlockManager.class ) )
                     {
                        tempManager = ( BDataRecoveryBlockManager )c.get();
                        if ( tempManager.getCurrentManagerStatus() == desiredStatus )
                        {
                           foundTargetStatus = true;
                           break;
                        }
                     }

                     needToActivate = !foundTargetStatus;
                  }
                  else
                  {
                     needToActivate = true;
                  }

                  if ( needToActivate )
                  {
                     toActivate.setCurrentManagerStatus( desiredStatus );

                     if ( knownApplicationsAsBytes != null && knownApplicationsAsBytes.length != 0 )
                     {
                        append( this, APPLICATIONS_KEY_AS_BLOB, knownApplicationsAsBytes );
                     }
                  }
               }
            }

            // Queue the flush of the block acquired above
            drsFlushService.submit( new RecoveryDataFlushJob( toFlush, flushingReserved ) );

            // Return success as we have a flush job in the queue
            rc = BBoolean.TRUE;
         }
         catch ( Exception e )
         {
            log.log( Level.SEVERE, "Error retrieving active or inactive block, could not flush: ", e );
            rc = BBoolean.FALSE;
         }
      }

      if ( rc.getBoolean() )
      {
         if ( log.isLoggable( Level.FINER ) )
         {
            log.finer( "Flush operation successful." );
         }
      }
      else
      {
         log.severe( "Flush operation failed." );
      }

      return rc;
   }

   /**
    * Runs on the single flush thread. persistentFileCounter is incremented here under
    * blockMonitor, like the other increments.
    */
   private final class RecoveryDataFlushJob implements Runnable
   {
      /**
       * Captures the block and whether it came from the reserved block during a save, which
       * decides the file extension.
       */
      public RecoveryDataFlushJob( BDataRecoveryBlockManager toFlush, boolean flushToReserved )
      {
         managerToFlush = toFlush;
         flushingReserved = flushToReserved;
      }

      /**
       * Writes the queued block to the next persistent file, updates flush statistics, then moves
       * the block through awaitingIdle to idle and wakes one thread waiting in saveStarted or
       * doFlushRecoveryData. A failed write leaves the block in fail, out of the idle pool.
       */
      @Override
      public final void run()
      {
         BBoolean successful = BBoolean.FALSE;
         double bytesToFlush = 0;
         long millisAtStart = System.currentTimeMillis();

         if ( managerToFlush != null )
         {
            // Bytes flushed are capacity minus free space at job start: 65536 of capacity with
            // 16384 free gives 49152.
            bytesToFlush = managerToFlush.getMaxCapacity() -
               managerToFlush.getFreeSpace();

            // set persistent file name
            String longString;
            synchronized ( blockMonitor )
            {
               longString = String.valueOf( persistentFileCounter++ );
            }

            // Data flushed from the reserved block during a save gets the .drdbr extension, so
            // saveFinished's purge keeps it and the save listeners later rename it.
            if ( flushingReserved )
            {
               successful = managerToFlush.doFlushRecoveryData(
                  longString + DATA_RECOVERY_FILE_RESERVED_EXTENSION );
            }
            else
            {
               // Regular unreserved push to persistent storage
               successful = managerToFlush.doFlushRecoveryData( longString + DATA_RECOVERY_FILE_EXTENSION );
            }
         }

         if ( successful.getBoolean() )
         {
            // Update the statistics monitor
            synchronized ( flushedMonitor )
            {
               totalBytesFlushedSinceStart += bytesToFlush;
               timesFlushedSinceStart++;

               // Keyed by flush count with the duration in ms; MRUFlushTimes keeps only the last
               // 10.
               mostRecentFlushTimes.put( timesFlushedSinceStart,
                  System.currentTimeMillis() - millisAtStart );

               averageBytesFlushedPerSecondSinceStart =
                  ( ( double )totalBytesFlushedSinceStart /
                  ( System.currentTimeMillis() - serviceStartTimeMilliseconds ) ) * 1000.0;

               averageBytesFlushedPerFlush =
                  ( ( double )totalBytesFlushedSinceStart / timesFlushedSinceStart );
            }

            // The block is awaitingIdle outside the lock and becomes idle only under blockMonitor
            // together with the notify, so a waiting thread finds it idle when it wakes.
            managerToFlush.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.awaitingIdle );

            synchronized ( blockMonitor )
            {
               managerToFlush.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.idle );

               // notify one waiter that a block became idle
               blockMonitor.notify();
            }
         }
         else
         {
            // set to fail when the manager failed to write
            log.severe( "The manager failed to flush data successfully, a save is required" );
            // A failed block is never handed out again by getBlock for active, reserved or idle,
            // so the ring shrinks by one.
            managerToFlush.setCurrentManagerStatus( BDataRecoveryBlockManagerStatus.fail );
         }
      }

      BDataRecoveryBlockManager managerToFlush = null;
      boolean flushingReserved = false;
   }

   /**
    * Prints the source table under applicationMonitor and each block's dump under blockMonitor to
    * standard output; an exception yields FALSE and a severe log entry.
    */
   public final BBoolean doDumpRecoveryData()
   {
      BBoolean rc;

      try
      {
         System.out.println( "Current Application (Nav Ord) to Source ID Byte Map:" );
         System.out.println( "{" );

         synchronized ( applicationMonitor )
         {
            Collection<ApplicationEntry> clients = knownApplications.values();

            for ( ApplicationEntry client : clients )
            {
               System.out.println( "  Encoded Ord: " + client.getEncodedOrd() + " -> " + client.getId() );
            }
         }

         System.out.println( "}" );
         System.out.println();

         synchronized ( blockMonitor )
         {
            SlotCursor<Property> c = getDataRecoveryBlocks().getProperties();
            BDataRecoveryBlockManager tempManager;

            while ( c.next( BDataRecoveryBlockManager.class ) )
            {
               tempManager = ( BDataRecoveryBlockManager )c.get();
               tempManager.dump( System.out );
            }
         }

         rc = BBoolean.TRUE;
      }
      catch ( Exception e )
      {
         log.log( Level.SEVERE, "Error printing data recovery debug information: ", e );
         rc = BBoolean.FALSE;
      }

      if ( rc.getBoolean() )
      {
         if ( log.isLoggable( Level.FINER ) )
         {
            log.finer( "Dump operation successful." );
         }
      }
      else
      {
         log.severe( "Dump operation failed." );
      }

      return rc;
   }

   /**
    * Listeners are held by the proxy, which also fires the replay alert.
    */
   @Override
   public void addPlatformServiceAlarmListener( PlatformServiceAlarmListener listener )
   {
      getDataRecoveryAlarmProxy().addPlatformServiceAlarmListener( listener );
   }

   @Override
   public void removePlatformServiceAlarmListener( PlatformServiceAlarmListener listener )
   {
      getDataRecoveryAlarmProxy().removePlatformServiceAlarmListener( listener );
   }

   /**
    * Alarms go out only through the proxy; calling this on the service throws.
    */
   @Override
   public void firePlatformServiceAlarmEvent( BPlatformServiceAlarmRecord alarmData )
   {
      throw new IllegalStateException();
   }

   @Override
   public BBoolean ackAlarm( BPlatformServiceAlarmRecord alarmData )
   {
      throw new IllegalStateException();
   }

   /**
    * Builds the default alarm support: the source name is the parent's display name, the alert
    * text comes from the dataRecoveryReplay lexicon entry, and alarmType metadata is dataRecovery.
    */
   static BPlatformAlarmSupport initDataRecoveryAlarmSupport()
   {
      // build default alarm support object
      BPlatformAlarmSupport pas = new BPlatformAlarmSupport();

      // set source name -> parent's display name
      pas.setSourceName( BFormat.make( "%parent.displayName%" ) );

      // set alarm text
      pas.setAlertText( BFormat.make( "%lexicon(platDataRecovery:dataRecoveryReplay)%" ) );

      // build map for alarm metadata
      HashMap<String, BString> map = new HashMap<>();

      // add in props
      map.put( "alarmType", BString.make( "dataRecovery" ) );

      // set alarm meta data
      pas.setMetaData( BFacets.make( map ) );

      // return default object
      return pas;
   }

   /*--------------------------------------------------------------------------------*
    * Statistics / Alert
    *--------------------------------------------------------------------------------*/

   int stationSavesGenerated = 0;

   /**
    * Periodic ticket from doStationStarted, null until then; changed() uses it to tell whether
    * there is a timer to reschedule.
    */
   private Clock.Ticket clearStationSaveTimer = null;
   /**
    * Zeroes the count of saves this service requested; invoked by the periodic ticket.
    */
   public final BBoolean doClearStationSaveCount()
   {
      stationSavesGenerated = 0;
      return BBoolean.TRUE;
   }

   /**
    * Guards block statuses and the block slots, and is the wait and notify point between threads
    * needing an idle block and flush jobs returning one.
    */
   private final Object blockMonitor = new Object();
   private final Object receivedMonitor = new Object();
   private final Object flushedMonitor = new Object();

   private long totalBytesReceivedSinceStart = 0;
   private long totalBytesFlushedSinceStart = 0;
   private long timesFlushedSinceStart = 0;
   private double averageBytesFlushedPerFlush = 0;

   // The 10 most recent flush counts and their durations (millis)
   private static class MRUFlushTimes extends LinkedHashMap<Long, Long>
   {
      public MRUFlushTimes( int initialSize )
      {
         super( initialSize );
      }

      @Override
      protected boolean removeEldestEntry( Map.Entry<Long, Long> entry )
      {
         // LinkedHashMap calls this after each put; returning true past 10 entries evicts the
         // oldest flush, so at most 10 remain.
         return size() > 10;
      }
   }

   private MRUFlushTimes mostRecentFlushTimes = new MRUFlushTimes( 10 );
   private long serviceStartTimeMilliseconds = 0;
   private double averageBytesFlushedPerSecondSinceStart = 0;
   private double averageBytesReceivedPerSecondSinceStart = 0;
   private long numberOfRecordsReceivedSinceStart = 0;
   private double averageRecordSize = 0;
   private long tooLargeEventsSinceStart = 0;
   /**
    * Set by captureServiceFault and shown on the spy page; most callers pass a fresh Throwable,
    * which records only where the fault was captured.
    */
   private String lastFaultMessage = null;
   private Throwable lastFaultThrowable = null;

   // Counts are systick based to avoid problems with clock changes
   // If the system ticks ever roll over, the counts are reset to -1
   private long ticksOfLastTooLargeEvent = -1;
   /**
    * timeoutExpired compares this with ticksOfLastTooLargeEvent to skip a deferred save that a
    * later save already covered.
    */
   private long ticksOfLastSaveStarted = -1;
   private long ticksOfLastSaveCompleted = -1;

   /**
    * Prints the received and flushed statistics, the last 10 flush durations and per-source
    * metrics for every external source; called when a save or flush finds no idle block.
    */
   private void dumpStatistics( PrintStream out )
   {
      out.println();
      out.println( "Data Recovery Service statistics:" );
      out.println(
         "==============================================================================" );
      out.println();

      out.println( "Seconds Since Service Started / Last Reset:    " +
         ( System.currentTimeMillis() - serviceStartTimeMilliseconds ) / 1000 );

      out.println( "Total Number Of Records Received:              " +
         numberOfRecordsReceivedSinceStart );

      out.println( "Average Size of Record Received:               " +
         averageRecordSize );

      out.println( "Total Bytes Received Since Start / Last Reset: " +
         totalBytesReceivedSinceStart );

      out.println( "Average Bytes Received/Second:                 " +
         averageBytesReceivedPerSecondSinceStart );

      out.println( "Total Bytes Flushed Since Start / Last Reset:  " +
         totalBytesFlushedSinceStart );

      out.println( "Average Bytes Flushed/Second:                  " +
         averageBytesFlushedPerSecondSinceStart );

      out.println( "Total Number of Times Flush Occurred:          " +
         timesFlushedSinceStart );

      out.println( "Average Bytes Flushed/Flush:                   " +
         averageBytesFlushedPerFlush );

      out.println( "Number of Too Large Events Encountered:        " +
         tooLargeEventsSinceStart );

      out.println();
      out.println( "Last 10 Flushes: " );
      Collection<Long> flushCounts = mostRecentFlushTimes.keySet();

      for ( Long count : flushCounts )
      {
         out.println( "Flush " + count + ": " + mostRecentFlushTimes.get( count ) + "ms" );
      }

      out.println();

      synchronized ( applicationMonitor )
      {
         if ( knownApplications != null )
         {
            Collection<ApplicationEntry> values = knownApplications.values();

            values.stream().filter( applicationInfo ->
               !applicationInfo.getEncodedOrd().equals( getOrdInSession().encodeToString() ) )
               .forEach( applicationInfo ->
               {
                  out.println( "Source Ord:             " + applicationInfo.getEncodedOrd() );

                  out.println( "Source Type:            " + BOrd.make(
                     applicationInfo.getEncodedOrd() ).resolve().get().getType() );

                  out.println( "Source Byte:            " + applicationInfo.getId() );

                  out.println( "Records Generated:      " + applicationInfo.getRecordsGenerated() );

                  out.println( "Key Data Generated:     " + applicationInfo.getKeyDataGenerated() );

                  out.println( "Payload Data Generated: " + applicationInfo.getPayloadDataGenerated() );

                  out.println( "Total Data Generated:   " + applicationInfo.getTotalDataGenerated() );

                  out.println( "Average Key Size:       " + applicationInfo.getAverageKeySize() );

                  out.println( "Average Payload Size:   " + applicationInfo.getAveragePayloadSize() );

                  out.println( "Average Record Size:    " + applicationInfo.getAverageRecordSize() );
                  out.println();
               } );
         }
      }
   }

   /**
    * Spy directory listing totals, the last fault, every block's spy output and a section per
    * external source. find serves CHUNK_FS_STATS and the per-source pages registered by the latest
    * write, keyed by the escaped type spec of each source.
    */
   private final class DataRecoveryServiceSpyPage extends SpyDir
   {
      HashMap<String, DataRecoverySourceSpyPage> pages = null;

      public final Spy find( String name )
      {
         if ( name.equals( "CHUNK_FS_STATS" ) )
         {
            return new DataRecoveryChunkFSSpyPage();
         }
         else
         {
            // pages is only filled when write runs, so this lookup returns null before the
            // first write and for unknown names.
            return pages == null ? null : pages.get( name );
         }
      }

      public final void write( SpyWriter out )
         throws Exception
      {
         out.startProps( "Data recovery Performance Metrics" );

         out.prop( "Seconds Since Service Started / Last Reset",
            ( Long )( ( System.currentTimeMillis() - serviceStartTimeMilliseconds ) / 1000 ) );

         out.prop( "Total Number Of Records Received", Long.valueOf( numberOfRecordsReceivedSinceStart ) );

         out.prop( "Average Size of Record Received", Double.valueOf( averageRecordSize ) );

         out.prop( "Total Bytes Received Since Start / Last Reset",
            Long.valueOf( totalBytesReceivedSinceStart ) );

         out.prop( "Average Bytes Received/Second", Double.valueOf( averageBytesReceivedPerSecondSinceStart ) );

         out.prop( "Total Bytes Flushed Since Start / Last Reset", Long.valueOf( totalBytesFlushedSinceStart ) );

         out.prop( "Average Bytes Flushed/Second", Double.valueOf( averageBytesFlushedPerSecondSinceStart ) );

         out.prop( "Total Number of Times Flush Occurred", Long.valueOf( timesFlushedSinceStart ) );

         out.prop( "Average Bytes Flushed/Flush", Double.valueOf( averageBytesFlushedPerFlush ) );

         out.prop( "Number of Too Large Events Encountered", Long.valueOf( tooLargeEventsSinceStart ) );

         if ( lastFaultMessage != null ) { out.prop( "Last Fault Message", lastFaultMessage ); }

         if ( lastFaultThrowable != null )
         {
            out.prop( "Last Fault Throwable", ThrowableUtil.dumpToString( lastFaultThrowable ) );
         }

         if ( chunkFSPresent )
         {
            out.prop( "Chunk FS", "<a href='" + out.href( "CHUNK_FS_STATS" ) + "'> Statistics </a>" );
         }

         out.endProps();

         out.startProps( "Last 10 flushes" );
         Collection<Long> flushCounts = mostRecentFlushTimes.keySet();

         for ( Long count : flushCounts )
         {
            out.prop( "Flush " + count + ": ", mostRecentFlushTimes.get( count ) + "ms" );
         }

         out.endProps();

         BDataRecoveryBlockManager tempManager;

         synchronized ( blockMonitor )
         {
            SlotCursor<Property> c = getDataRecoveryBlocks().getProperties();

            while ( c.next( BDataRecoveryBlockManager.class ) )
            {
               tempManager = ( BDataRecoveryBlockManager )c.get();
               tempManager.spy( out, false );
            }
         }

         out.startProps( "Data recovery Sources" );

         // Rebuilt on every write, so page names point at the sources of the latest render.
         if ( pages != null ) { pages.clear(); }

         synchronized ( applicationMonitor )
         {
            if ( knownApplications != null )
            {
               Collection<ApplicationEntry> values = knownApplications.values();

               for ( ApplicationEntry applicationInfo : values )
               {
                  if ( !applicationInfo.getEncodedOrd().equals( getOrdInSession().encodeToString() ) )
                  {
                     out.prop( "Source Ord", applicationInfo.getEncodedOrd() );

                     out.prop( "Source Type", BOrd.make( applicationInfo.getEncodedOrd() ).resolve().get().getType() );

                     out.prop( "Source Byte", applicationInfo.getId() );

                     out.prop( "Records Generated", applicationInfo.getRecordsGenerated() );

                     out.prop( "Key Data Generated", Long.valueOf( applicationInfo.getKeyDataGenerated() ) );

                     out.prop( "Payload Data Generated", Long.valueOf( applicationInfo.getPayloadDataGenerated() ) );

                     out.prop( "Total Data Generated", Long.valueOf( applicationInfo.getTotalDataGenerated() ) );

                     out.prop( "Average Key Size", Double.valueOf( applicationInfo.getAverageKeySize() ) );

                     out.prop( "Average Payload Size", Double.valueOf( applicationInfo.getAveragePayloadSize() ) );

                     out.prop( "Average Record Size", Double.valueOf( applicationInfo.getAverageRecordSize() ) );

                     // Sources that are not data recovery sources get no sub page
                     BIDataRecoverySource source;

                     try
                     {
                        // A resolved object that is not a data recovery source gets only a blank
                        // separator row and no sub page.
                        source = ( BIDataRecoverySource )BOrd.make(
                           applicationInfo.getEncodedOrd() ).resolve().get();
                     }
                     catch ( ClassCastException cce )
                     {
                        out.prop( "", "" );
                        continue;
                     }

                     if ( source == null )
                     {
                        out.prop( "", "" );
                        continue;
                     }

                     DataRecoverySourceSpyPage sourcePage =
                        new DataRecoverySourceSpyPage( source, applicationInfo.getId() );

                     if ( pages == null ) { pages = new HashMap<>(); }
                     pages.put( EscUtil.slot.escape(
                        source.getType().getTypeSpec().encodeToString() ), sourcePage );

                     out.prop( "Additional statistics", "<a href='" + out.href(
                        EscUtil.slot.escape( source.getType().getTypeSpec().encodeToString() ) ) + "'> " +
                        applicationInfo.getEncodedOrd() + "</a>" );

                     out.prop( "", "" );
                  }
               }
            }
         }

         out.endProps();
      }
   }

   /**
    * Copies the chunkfs stats file line by line into a table, from /dev/chunkfs/stats or the
    * niagara.platDataRecovery.chunkfsStatsPath property; writes nothing when no stats file
    * applies.
    */
   final class DataRecoveryChunkFSSpyPage extends SpyDir
   {
      public final Spy find( String name ) { return this; }

      public final void write( SpyWriter out )
         throws Exception
      {
         BufferedReader in;

         try
         {
            in = AccessController.doPrivileged(
               ( PrivilegedExceptionAction<BufferedReader> )() ->
            {
               if ( PlatformUtil.isTridiumPlatform() )
               {
                  // Not every device has chunkfs, so return null instead of throwing
                  if ( new File( "/dev/chunkfs/stats" ).exists() )
                  {
                     return new BufferedReader( new FileReader( "/dev/chunkfs/stats" ) );
                  }
               }
               else if ( PlatformUtil.isNpsdkPlatform() )
               {
                  String statsPath = AccessController.doPrivileged( ( PrivilegedAction<String> )() ->
                     System.getProperty( "niagara.platDataRecovery.chunkfsStatsPath", null ) );

                  if ( statsPath != null )
                  {
                     return new BufferedReader( new FileReader( statsPath ) );
                  }
               }

               return null;
            } );
         }
         catch ( PrivilegedActionException pae )
         {
            // Rethrows the checked cause, such as FileNotFoundException from FileReader when the
            // configured stats path does not exist.
            throw pae.getException();
         }

         if ( in == null ) { return; } // non chunkfs platform

         out.startTable( true );
         out.trTitle( "Chunk FS Geom/Statistics", 1 );

         String line;

         while ( ( line = in.readLine() ) != null )
         {
            out.tr( line );
         }

         out.endTable();

         try
         {
            in.close();
         }
         catch ( Exception e ) {/**/}
      }
   }

   /**
    * Per-source page: picks the block currently receiving data, or in fault the first of
    * flushQueued, reserved, active and fail that exists, collects this source's records from it,
    * and lets the source render them.
    */
   private final class DataRecoverySourceSpyPage extends SpyDir
   {
      BIDataRecoverySource source = null;
      byte sourceByte = 0;

      public DataRecoverySourceSpyPage( BIDataRecoverySource source, byte id )
      {
         this.source = source;
         this.sourceByte = id;
      }

      public final Spy find( String name ) { return this; }

      public final void write( SpyWriter out )
         throws Exception
      {
         if ( source == null )
         {
            out.write( "null source provided to spy writer, further information not available" );
            return;
         }

         // Held while the source renders, so block statuses cannot change during the scan.
         synchronized ( blockMonitor )
         {
            // A block that is not found leaves toSpy null

            BDataRecoveryBlockManager toSpy = null;

            BDataRecoveryServiceStatus currentStatus = getDataRecoveryStatus();

            if ( currentStatus == BDataRecoveryServiceStatus.ready )
            {
               try { toSpy = getBlock( BDataRecoveryBlockManagerStatus.active ); }
               catch ( DataRecoveryBlockUnavailableException e ) {/**/}
            }
            else if ( currentStatus == BDataRecoveryServiceStatus.saving )
            {
               try { toSpy = getBlock( BDataRecoveryBlockManagerStatus.reserved ); }
               catch ( DataRecoveryBlockUnavailableException e ) {/**/}

            }
            else if ( currentStatus == BDataRecoveryServiceStatus.fault )
            {
               // Take any block the data may exist in
               try { toSpy = getBlock( BDataRecoveryBlockManagerStatus.flushQueued ); }
               catch ( DataRecoveryBlockUnavailableException e )
               {
                  try { toSpy = getBlock( BDataRecoveryBlockManagerStatus.reserved ); }
                  catch ( DataRecoveryBlockUnavailableException e1 )
                  {
                     try { toSpy = getBlock( BDataRecoveryBlockManagerStatus.active ); }
                     catch ( DataRecoveryBlockUnavailableException e2 )
                     {
                        // Last ditch grab at a failed block
                        try { toSpy = getBlock( BDataRecoveryBlockManagerStatus.fail ); }
                        catch ( DataRecoveryBlockUnavailableException e3 ) {/**/}
                     }
                  }
               }
            }

            if ( toSpy == null )
            {
               out.write( "Data Recovery Service in an indeterminate state while " +
                  "querying source '" + source + "', additional spy information is not available at this time" );

               return;
            }

            // Collect the records of this source from the block and hand them to the source
            DataRecoveryLinkedList currentData = toSpy.scanBlocksForSource( sourceByte );
            source.dataRecoverySpy( out, currentData.iterator() );
         }
      }
   }

   private static final Logger log = Logger.getLogger( "platDataRecovery.service" );

   /**
    * append, update and the save listeners check this first; it is true from the middle of a
    * successful start until the end of serviceStopped.
    */
   private boolean serviceStarted = false;
   private boolean shutdownStarted = false;
   private final Object applicationMonitor = new Object();
   /**
    * Null until serviceStarted; maps each source ord to its byte and metrics and is replaced as a
    * whole after a replay.
    */
   private HashMap<BOrd, ApplicationEntry> knownApplications = null;
   /**
    * Highest external byte handed out; the next new source gets this value plus one.
    */
   private int externalApplicationsEncountered = 0;
   private BDataRecoveryConfig lastConfig = null;
   /**
    * Set during configuration when replay ran; doStationStarted reads it for the alert and clears
    * it.
    */
   private boolean replayOccurred = false;
   private final Object bufferUtilMonitor = new Object();
   /**
    * Scratch buffer shared by append, update and handleTooLargeEvent, used only under
    * bufferUtilMonitor.
    */
   private final ByteBuffer bufferUtil = new ByteBuffer();

   /**
    * Compares the saves changed() requested in the current period with the limit and stores the
    * result in the tooManySaves property; the warning is logged only on the check that first turns
    * it true. With a limit of 3, a count of 3 gives true.
    */
   private boolean tooManySaves()
   {
      boolean tooManySaves;

      if( stationSavesGenerated >= getStationSaveLimit() )
      {
         tooManySaves = true;

         if( ! getTooManySaves() )
         {
            BPlatform.log.warning( "Data Recovery Service save limit exceeded" );
         }
      }
      else
      {
         tooManySaves = false;
      }

      setTooManySaves( tooManySaves );
      return tooManySaves;
   }

   /**
    * Returns a lexicon key for the first fault found: save limit reached, service in fault, or
    * (chunkfs only) too little free space for the unused part of the persistent capacity; null
    * when there is none. Each call also refreshes the tooManySaves property.
    */
   public String checkForStationFault()
   {
      if( tooManySaves() )
      {
         return "stationFault.dataRecoverySave";
      }

      if ( getDataRecoveryStatus() == BDataRecoveryServiceStatus.fault )
      {
         return "stationFault.dataRecoveryFault";
      }

      // Check the persistent storage to make sure there is at least enough
      // storage to buffer the maximum size of the data recovery storage space
      if ( chunkFSPresent )
      {
         long freeSpaceBytes = freeStorageSizeBytes( getDataRecoveryConfiguration().getPersistentDirectory() );

         long usedSpaceBytes = ( long )Math.floor( getPersistentStorageSize() * 1024 ); // getPersistentStorageSize() returns KiB
         long requiredSpaceBytes = getDataRecoveryConfiguration().getPersistentStorageCapacity().getMaxStorage();
         long remainingSpaceRequiredBytes = requiredSpaceBytes - usedSpaceBytes;

         if ( freeSpaceBytes < remainingSpaceRequiredBytes )
         {
            long availableKiB = freeSpaceBytes / 1024;
            long remainingSpaceRequiredKiB = remainingSpaceRequiredBytes / 1024;

            log.warning( "Inadequate persistent storage available (" + availableKiB + " KB" + " < " +
                    remainingSpaceRequiredKiB + " KB), service may enter fault" );

            return "stationFault.dataRecoveryLowDisk";
         }
      }

      return null;
   }

   /**
    * Keeps only the latest fault; the status change is left to the caller.
    */
   private void captureServiceFault( String faultMessage, Throwable faultThrowable )
   {
      lastFaultMessage = faultMessage;
      lastFaultThrowable = faultThrowable;
   }

   /*--------------------------------------------------------------------------------*
    * Fields
    *--------------------------------------------------------------------------------*/

   public static boolean chunkFSPresent = false;

   /**
    * Persistent files are named <counter>.drdb; files written from the reserved block during a
    * save add a trailing r, which the save listeners strip by dropping the last character.
    */
   public static final String DATA_RECOVERY_FILE_EXTENSION = ".drdb";
   public static final String DATA_RECOVERY_FILE_RESERVED_EXTENSION = DATA_RECOVERY_FILE_EXTENSION + "r";
   public static final String DATA_RECOVERY_FILE_CHUNK_EXTENSION = ".chunkfs";
   public static final String DATA_RECOVERY_FILE_CHUNK_PREFIX = "chunkfs";
   public static final String DATA_RECOVERY_FILE_PREFIX = "datarecoveryblock";

   /**
    * Gates the saves requested by too large events; its timer and flags are shared with the save
    * listeners.
    */
   private final TimeoutSaveManager timeoutSaveManager = new TimeoutSaveManager();

   // Requests station saves for too large events while preventing a save storm:
   // further requests are deferred until the min save timer expires
   private final class TimeoutSaveManager
   {
      public TimeoutSaveManager() {}

      /**
       * Starts at most one save per minimum interval: while the min-save timer runs or a timeout
       * save is still in progress, the request is only remembered for timeoutExpired. Otherwise a
       * new thread sleeps 5 s and calls Station.saveAsync.
       */
      public synchronized void requestSave()
      {
         // First, see if something has already called the save...
         if ( ( minSaveTimer != null && !minSaveTimer.isExpired() ) || timeoutCalledSave )
         {
            // Remember the request, it is handled when the min save timer expires
            timeoutSaveRequested = true;
         }
         else
         {
            timeoutCalledSave = true;

            try
            {
               // save from a separate thread after a short delay

               new Thread( "TimeoutSaveManagerRequest" )
               {
                  public void run()
                  {
                     try
                     {
                        // Any failure in the delayed save is swallowed on that thread; the caller
                        // has already returned.
                        Thread.sleep( 5000 );
                        Station.saveAsync( null );
                     }
                     catch ( Exception e ) {/**/}
                  }
               }.start();
            }
            catch ( Exception e )
            {
               log.log( Level.SEVERE, "Error while attempting to save station during too large event: ", e );
               timeoutCalledSave = false;
            }
         }
      }

      /**
       * Saves only when a request was deferred and the last too large event is at or after the
       * last save start. Save started at tick 8000 with an event at 9000 saves; an event at 7000
       * is already covered and is skipped. The deferred flag is cleared either way.
       */
      private synchronized void timeoutExpired()
      {
         // A save is only needed if a too large event occurred since the last save started

         if ( timeoutSaveRequested )
         {
            try
            {
               if ( ticksOfLastTooLargeEvent >= ticksOfLastSaveStarted )
               {
                  timeoutCalledSave = true;
                  Station.saveAsync( null );
               }
            }
            catch ( Exception e )
            {
               log.log( Level.SEVERE, "Error while attempting to save station during too large event: ", e );
            }

            timeoutSaveRequested = false;
         }
      }

      /**
       * One-shot timer, minTime long, that invokes handleMinSaveTimeout; a running one is
       * cancelled first so only one is pending.
       */
      public synchronized void resetTimeout()
      {
         // Called by save finished and save failed to restart the min save timer
         if ( minSaveTimer != null && !minSaveTimer.isExpired() ) { minSaveTimer.cancel(); }

         minSaveTimer = Clock.schedule( BDataRecoveryService.this,
            minTime, handleMinSaveTimeout, null );
      }

      private Clock.Ticket minSaveTimer = null;
      /**
       * Milliseconds from niagara.platDataRecovery.tooLargeTimeout, defaulting to 10 × 60 × 1000 =
       * 600000 (10 minutes).
       */
      private BRelTime minTime = BRelTime.make( AccessController.doPrivileged(
         ( PrivilegedAction<Long> )() -> Long.getLong( "niagara.platDataRecovery.tooLargeTimeout", 10 * 60 * 1000 ) ) );

      private boolean timeoutSaveRequested = false;
      /**
       * volatile because saveFinished and saveFailed read and clear it outside this manager's
       * lock.
       */
      volatile boolean timeoutCalledSave = false;
   }

   /*--------------------------------------------------------------------------------*
    * Static Methods / Constants
    *--------------------------------------------------------------------------------*/

   private static final String LICENSE_FEATURE = "dataRecovery";
   private static final String LICENSE_VENDOR = "tridium";

   /**
    * Next persistent file number; after a replay it continues from the last persistent file number
    * plus one so names do not collide.
    */
   private long persistentFileCounter = 0;
   /**
    * Leading long of each serialized source table, incremented per call;
    * extractActiveSequenceNumberFromRecoveryData reads it back to order blocks.
    */
   private long activeSequenceNumber = 0;

   // A single thread, so flushes complete in the order they were submitted
   protected static ExecutorService drsFlushService = Executors.newFixedThreadPool(
      1, new DRSFlushThreadFactory() );

   /**
    * Names threads DataRecovery:FlushThread-1, -2 and so on, in the security manager's thread
    * group when one is installed; a stack size of 0 leaves the size to the JVM.
    */
   private static class DRSFlushThreadFactory implements ThreadFactory
   {
      private final ThreadGroup group;
      private final AtomicInteger threadNumber = new AtomicInteger( 1 );
      private final String namePrefix;

      private DRSFlushThreadFactory()
      {
         SecurityManager securityManager = System.getSecurityManager();

         this.group = ( securityManager != null ) ? securityManager.getThreadGroup() :
            Thread.currentThread().getThreadGroup();

         namePrefix = "DataRecovery:FlushThread-";
      }

      public Thread newThread( Runnable job )
      {
         return new Thread( group, job, namePrefix + threadNumber.getAndIncrement(),
            0 );
      }
   }

   private static IPlatformProvider platformProvider;

   // Counts the bytes that can be read from the file, 0 on error
   public static long lengthOfFile( File f )
   {
      // Counts bytes by reading the stream through a 1024-byte buffer instead of using
      // File.length(); any open or read failure gives 0.
      long length;
      try
      {
         try ( FileInputStream fin = new FileInputStream( f ) )
         {
            byte[] buffer = new byte[1024];
            long readTotal = 0, read;
            while ( ( read = fin.read( buffer ) ) != -1 )
            {
               readTotal += read;
            }
            length = readTotal;
         }
      }
      catch ( Exception e )
      {
         length = 0;
      }

      return length;
   }

   // check the file system size (total) capacity of the volume containing the provided directory
   private static long totalStorageSpaceBytes( String directoryPath )
   {
      // Walks up to the nearest existing ancestor, so a directory not yet created is measured on
      // the volume that will hold it.
      try
      {
         return AccessController.doPrivileged( ( PrivilegedExceptionAction<Long> )() ->
         {
            File targetFileSystem = new File( directoryPath );

            while ( !targetFileSystem.exists() )
            {
               targetFileSystem = targetFileSystem.getParentFile();
            }

            return targetFileSystem.getTotalSpace();
         } );
      }
      catch ( PrivilegedActionException pae )
      {
         log.log( Level.SEVERE, "Failed to determine total space", pae.getException() );
         throw new BajaRuntimeException( pae.getException() );
      }
   }

   // check the file system current free space of the volume containing the provided directory
   private static long freeStorageSizeBytes( String directoryPath )
   {
      // getUsableSpace reports the space this JVM can use on that volume, which can be less than
      // the raw free space.
      try
      {
         return AccessController.doPrivileged( ( PrivilegedExceptionAction<Long> )() ->
         {
            File targetFileSystem = new File( directoryPath );

            while ( !targetFileSystem.exists() )
            {
               targetFileSystem = targetFileSystem.getParentFile();
            }

            return targetFileSystem.getUsableSpace();
         } );
      }
      catch ( PrivilegedActionException pae )
      {
         log.log( Level.SEVERE, "Failed to determine free space", pae.getException() );
         throw new BajaRuntimeException( pae.getException() );
      }
   }

   // Determine the storage capacity to allocate for persistent storage
   private static long getRequiredPersistentStorageBytes( String persistentDirectoryPath )
   {
      // grab the total storage space
      long bytesTotal = totalStorageSpaceBytes( persistentDirectoryPath );

      // A 4096 MiB volume gets 10 × 1024 × 1024 = 10485760 bytes; a 1024 MiB volume gets 5242880.
      long mibTotal = bytesTotal / ( 1024 * 1024 );

      if ( mibTotal >= 2048 )
      {
         // 10 MiB capacity
         return 10 * 1024 * 1024;
      }

      // 5 MiB capacity
      return 5 * 1024 * 1024;
   }

   /**
    * Accepts regular files ending in .drdb, .drdbr or .chunkfs, or starting with chunkfs and
    * ending in a digit, compared in lower case: Chunkfs3 and 12.DRDB pass, chunkfs_x and notes.txt
    * do not.
    */
   public static final FileFilter DATA_RECOVERY_FILE_FILTER = f ->
   {
      if ( f.isDirectory() ) { return false; }

      String filename = f.getName().toLowerCase();
      if ( filename.endsWith( DATA_RECOVERY_FILE_EXTENSION ) ||
           filename.endsWith( DATA_RECOVERY_FILE_RESERVED_EXTENSION ) ||
           filename.endsWith( DATA_RECOVERY_FILE_CHUNK_EXTENSION ) )
      {
         return true;
      }

      if ( filename.startsWith( DATA_RECOVERY_FILE_CHUNK_PREFIX ) )
      {
         // <prefix><numeric char> is chunkfs
         if ( Character.isDigit( filename.charAt( filename.length() - 1 ) ) )
         {
            return true;
         }
      }

      return false;
   };

   /**
    * Matches any regular file whose lower-cased name ends in _working; configuration deletes these
    * from the persistent directory.
    */
   public static final FileFilter DATA_RECOVERY_WORKING_FILE_FILTER = f ->
   {
      if ( f.isDirectory() ) { return false; }
      return ( f.getName().toLowerCase().endsWith( "_working" ) );
   };

   // Source byte used by this service itself
   public static final byte SELF_ORD_AS_BYTE = 0;
   public static final byte[] APPLICATIONS_KEY_AS_BYTES = new byte[]{ 0 };

   // Key under which too large events are appended
   public static final byte[] TOO_LARGE_EVENT_AS_BYTES = new byte[]{ 1 };
   public static final BBlob TOO_LARGE_EVENT_AS_BLOB = BBlob.make( TOO_LARGE_EVENT_AS_BYTES );
   /**
    * Both keys are one-byte blobs written by this service with source byte 0, so replay tells
    * table and marker records apart from external ones by source byte and key.
    */
   public static final BBlob APPLICATIONS_KEY_AS_BLOB = BBlob.make( APPLICATIONS_KEY_AS_BYTES );

   private static final class ApplicationEntry
   {
      /**
       * Written before each entry and checked on read; a mismatch aborts reading the table.
       */
      private static final int MAGIC = 45323;

      private String encodedOrd;
      byte id;
      private int recordsSinceStart;
      private long keyDataGenerated;
      private long payloadDataGenerated;
      private long totalDataGenerated;

      /**
       * Placeholder that fromRecoveryBytes fills; its metrics stay zero.
       */
      public ApplicationEntry() { encodedOrd = BOrd.NULL.encodeToString(); id = 0; }

      /**
       * Metrics start with the record that introduced the source: one record, its key and payload
       * sizes, and the fixed header in the total.
       */
      public ApplicationEntry( String spaceNavName, byte idByte, long keySize, long payloadSize )
      {
         encodedOrd = spaceNavName;
         id = idByte;
         recordsSinceStart = 1;
         keyDataGenerated = keySize;
         payloadDataGenerated = payloadSize;
         totalDataGenerated = keySize + payloadSize + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize;
      }

      public final String getEncodedOrd() { return encodedOrd; }

      public final byte getId() { return id; }

      public final void updateMetrics( int keyDataWritten, int payloadDataWritten )
      {
         recordsSinceStart++;
         keyDataGenerated += keyDataWritten;
         payloadDataGenerated += payloadDataWritten;
         totalDataGenerated += ( keyDataWritten + payloadDataWritten + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize );
      }

      /**
       * recordsSinceStart goes back to 1 rather than 0, since the averages below divide by it.
       */
      public final void clearMetrics()
      {
         recordsSinceStart = 1;
         keyDataGenerated = 0;
         payloadDataGenerated = 0;
         totalDataGenerated = 0;
      }

      public final double getAverageRecordSize() { return ( double )totalDataGenerated / recordsSinceStart; }

      public final double getAverageKeySize() { return ( double )keyDataGenerated / recordsSinceStart; }

      public final double getAveragePayloadSize() { return ( double )payloadDataGenerated / recordsSinceStart; }

      public final long getKeyDataGenerated() { return keyDataGenerated; }

      public final long getPayloadDataGenerated() { return payloadDataGenerated; }

      public final long getTotalDataGenerated() { return totalDataGenerated; }

      public final int getRecordsGenerated() { return recordsSinceStart; }

      /**
       * Entry layout: MAGIC as an int, the ord via writeUTF, then the id byte; fromRecoveryBytes
       * reads them back in the same order with readInt, readUTF and readUnsignedByte.
       */
      public final byte[] toRecoveryBytes()
         throws Exception
      {
         ByteBuffer buffer = new ByteBuffer();

         buffer.writeInt( MAGIC );
         buffer.writeUTF( encodedOrd );
         buffer.writeByte( id );

         // Return the buffer
         return buffer.toByteArray();
      }

      public final void fromRecoveryBytes( DataInputStream dis )
         throws Exception
      {
         int magic = dis.readInt();

         if ( magic != MAGIC )
         {
            throw new Exception( "Wrong magic number ( " + magic + " ) while reading table of contents" );
         }

         encodedOrd = dis.readUTF();
         // Read unsigned and narrowed back to byte, giving the same byte value that
         // toRecoveryBytes wrote.
         id = ( byte )dis.readUnsignedByte();
      }
   }

   /**
    * Reads deviceSize, numFiles, chunkSize and numChunks from a properties file into the static
    * chunkfs fields; an I/O failure is logged and gives false.
    */
   private static boolean loadGeom( String geomLocation )
   {
      return AccessController.doPrivileged( ( PrivilegedAction<Boolean> )() ->
      {
         try
         {
            try ( FileInputStream fis = new FileInputStream( geomLocation ) )
            {
               Properties p = new Properties();
               p.load( fis );

               chunkfsDeviceSize = Integer.valueOf( p.getProperty( "deviceSize" ) );
               chunkfsNumFiles = Integer.valueOf( p.getProperty( "numFiles" ) );
               chunkfsChunkSize = Integer.valueOf( p.getProperty( "chunkSize" ) );
               chunkfsNumChunks = Integer.valueOf( p.getProperty( "numChunks" ) );
            }
         }
         catch ( IOException ioe )
         {
            log.log( Level.SEVERE, "Error loading SRAM geometry: ", ioe );
            return false;
         }

         return true;
      } );
   }

   /**
    * Filled by loadGeom and left at 0 until a geometry file has been read.
    */
   private static int chunkfsDeviceSize = 0;
   private static int chunkfsNumFiles = 0;
   private static int chunkfsChunkSize = 0;
   private static int chunkfsNumChunks = 0;
}
