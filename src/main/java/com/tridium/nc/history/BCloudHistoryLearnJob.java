/*
 * Learns cloud history exports by scanning the station's history space for history devices,
 * skipping devices and histories that match the learn config's semicolon-separated exclusion
 * patterns, and adding one BCloudHistoryExport per new history under a per-device
 * BCloudHistoryFolder in the device extension. run first records the station name and collects the
 * shorthand ids of exports already below the extension, so histories that already have an export
 * are only logged. Progress is reported per history, scaled inside each device's share of 0 to
 * 100. An exception is stored in jobException and rethrown, and end maps that field or the cancel
 * state to failed, canceled or success.
 */
package com.tridium.nc.history;

import com.tridium.util.CompUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.driver.history.BIArchiveFolder;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;

@NiagaraType
public class BCloudHistoryLearnJob extends BSimpleJob
{
    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BCloudHistoryLearnJob.class);

    /**
     * Leaves the device extension null and the learn config unset, yet run dereferences both, so
     * only the two-argument constructor gives a job that can learn.
     */
    public BCloudHistoryLearnJob()
    {
      historyDeviceExt = null;
    }

    public BCloudHistoryLearnJob(BCloudHistoryDeviceExt deviceExt, BCloudHistoryExportLearnConfig learnConfig)
    {
      historyDeviceExt = deviceExt;
      this.learnConfig = learnConfig;
    }
    @Override
    public void run(Context context)
    {
      log().start( "nCloudDriver", "history.learn.start", null);

      log().message( "nCloudDriver", "history.learn.config",
                     new String[] { learnConfig.getDeviceExclusionPatterns(),
                                    learnConfig.getHistoryExclusionPatterns(),
                                    learnConfig.getBeginExportTime().toString()
                     });

      try
      {
        // Kept inside the try so a missing extension is stored in jobException before it is
        // rethrown.
        Objects.requireNonNull(historyDeviceExt);
        // Must be set before the existing exports are collected, because their ids are shortened
        // relative to this station name.
        parentStationName = Sys.getStation().getStationName();

        getExistingHistoriesOnDeviceExt();

        //Returns ALL devices & histories in the station.
        BHistoryDevice[] historyDevices = getHistoryDevices(historyDeviceExt);
        // Held as a double so the progress divisions keep fractions; with 4 devices, device i=1
        // spans 25 to 50.
        double devsLen = historyDevices.length;
        for (int i = 0; i < devsLen; ++i)
        {
          if (!isJobRunning())
          {
            canceled();
            throw new JobCancelException(lexicon.get("history.learn.canceled"));
          }
          int progressAtStart = (int) (i * 100.0 / devsLen);
          int progressAtEnd = (int) ((i + 1) * 100.0 / devsLen);
          BHistoryDevice device = historyDevices[i];

          if (includeDevice(learnConfig.getDeviceExclusionPatterns(), device.getDeviceName()))
          {
            //Gets the device's children.
            BINavNode[] children = device.getNavChildren();
            double histsLen = children.length;
            int exportAddCount = 0;
            // Also checks the job state per history, so a cancel stops mid-device and is then
            // reported by the check after the loop.
            for (int j = 0; (j < histsLen) && isJobRunning(); ++j)
            {
              BINavNode discovery = children[j];

              //Adds to device ext, which gets the source.
              if ( addCloudHistoryExport(discovery, device) )
                exportAddCount++;

              //Done with this history.
              progress(progressAtStart, progressAtEnd, j, histsLen);
            }

            log().message(String.format(lexicon.getText("history.learn.historyExportAddedCount"),
                                        device.getDeviceName(), (int)histsLen, exportAddCount));

            if (!isJobRunning())
            {
              // If job stopped, report it, and get out
              canceled();
              throw new JobCancelException(lexicon.get("history.learn.canceled"));
            }
            // Overall progress after the device; finishing device i=1 of 4 gives 50.
            progress(0, 100, i + 1, devsLen); // overall progress after this device
          }
          else
          {
            log().message("nCloudDriver", "history.learn.skipDevice",
                          device.getDeviceName());
          }
        }
      }
      catch(Exception e)
      {
        jobException = e;
        throw e;
      }
      end();
    }

    private void getExistingHistoriesOnDeviceExt()
    {
      // Collects exports at any depth, so exports inside every device folder count as existing.
      BCloudHistoryExport[] components = (BCloudHistoryExport[]) CompUtil.getDescendants(Objects.requireNonNull(historyDeviceExt), BCloudHistoryExport.class);
      logger.finest(() -> String.format(lexicon.getText("history.learn.getExistingHistories"),
                                        components.length));
      // Shorthand ids are stored so they compare directly with the shorthand ids built for learned
      // histories.
      existingHistories = Arrays.stream(components)
        .map(historyExport -> historyExport.getHistoryId().toShorthand(parentStationName))
        .collect(Collectors.toSet());
    }

    /**
   * Query the history space for the known history devices.
   */
  private static BHistoryDevice[] getHistoryDevices(BComponent target)
  {
    BHistoryDeviceExt ext = ((BIArchiveFolder) target).getDeviceExt();
    BISession session = ext.getSession();
    // The history space is resolved through the extension's session; a null space yields the
    // shared empty array, so the device loop runs zero times.
    BOrd spaceOrd = BOrd.make("history:");
    BHistorySpace space = (BHistorySpace) spaceOrd.resolve((BObject) session).get();
    return space == null ? NO_DEVICES : space.listDevices();
  }

  /**
     * Get the existing folder for the specified device else create a new one.
     */
    private BCloudHistoryFolder getFolder(BHistoryDevice device)
    {
      String chfName = device.getDeviceName();
      BValue v = Objects.requireNonNull(historyDeviceExt).get(chfName);
      // A slot of another type under the device name makes the folder use the name plus the folder
      // suffix; an existing folder under that name is reused.
      if (v != null)
      {
        if (v instanceof BCloudHistoryFolder)
          return (BCloudHistoryFolder) v;
        else
        {
          chfName = chfName + CLOUD_HISTORY_FOLDER_NONDUP_SUFFIX;
          BValue alt = historyDeviceExt.get(chfName);
          if (alt instanceof BCloudHistoryFolder)
            return (BCloudHistoryFolder) alt;
        }
      }

      //If we get here, the folder either does not exist, or the slot exists but was not an CHF
      BCloudHistoryFolder folder = new BCloudHistoryFolder();
      // The trailing '?' asks add to make the name unique, so the actual slot name is read back
      // from the returned property for the log.
      Property chfProp = historyDeviceExt.add(chfName + '?', folder);
      log().message(String.format(lexicon.getText("history.learn.addDevice"), chfProp.getName(), device.getDeviceName()));
      return folder;
    }

    /**
     * Add the specified history to the device extension.  If the history's device folder doesn't exist yet, create the folder.
     */
    private boolean addCloudHistoryExport( BINavNode discovery, BHistoryDevice device )
    {
      boolean added = false;

      if (discovery instanceof BIHistory)
      {
        BIHistory history = (BIHistory) discovery;

        if (includeHistory(learnConfig.getHistoryExclusionPatterns(), history.getId()))
        {
          BCloudHistoryFolder folder = getFolder(device);
          // Shortened relative to the station so it matches the ids gathered from existing
          // exports.
          BHistoryId shorthandId = history.getId().toShorthand(parentStationName);
          String name = name(shorthandId);

          String finalName = name;
          logger.finest(()-> String.format("Checking for history export: folder:%s; shorthandId:%s; name:%s; exportExists(shId):%s; childExists(f,n):%s",
                                    folder.getName(),shorthandId, finalName, exportExists(shorthandId), childExists(folder, finalName)));

          // Only histories with no existing export get one; the check is by id, not by slot name.
          if ( !exportExists(shorthandId) )
          {
            BCloudHistoryExport hExp = new BCloudHistoryExport();

            hExp.setHistoryId(shorthandId);

            logDbg.finest("Calling HDE.getSourceOrd() from learn job addCloudHistoryExport()...");
            // The source ord is resolved now from the history, so the export does not have to
            // derive it from the historyId when it starts.
            hExp.setSourceOrd(historyDeviceExt.getSourceOrd(history));

            //See if a history with that name already exists. If so, then add it to alternate history name,
            // which is appended with a certain suffix to alert admin.
            hExp.setLastSentToCloud(learnConfig.getBeginExportTime());

            // A slot already using this name gets the export under the name plus the export
            // suffix, made unique by the trailing '?'.
            if ( childExists(folder, name) )
            {
              name = name + CLOUD_HISTORY_EXPORT_NONDUP_SUFFIX;
              Property altProp = folder.add(name + '?', hExp);
              log().message(String.format(lexicon.getText("history.learn.addAltNamedHistoryExport"),
                                   altProp.getName(), shorthandId));
              added = true;
            }
            else
            {
              folder.add(name, hExp);
              added = true;
            }
          }
          else
          {
            log().message(String.format(lexicon.getText("history.learn.historyAlreadyAdded"),
                                 history.getId().toString()));
          }
        }
        else
        {
          log().message("nCloudDriver", "history.learn.skipHistory",
                        history.getId().toString());
        }
      }
      return added;
    }

    /**
     * Linear interpolation within a device's slice; start 25, end 50, step 2 of 5 gives 25 + 2 *
     * 25 / 5 = 35.
     */
    private void progress(double progAtStart, double progAtEnd, double prog, double numSteps)
    {
      progress((int)  ( progAtStart + (prog * (progAtEnd - progAtStart)/numSteps)   ));
    }

    /**
     * Builds a slot name from the shorthand id text: a leading '^' becomes the localized local
     * prefix and an underscore, any other first character is dropped, and every '/' becomes '_';
     * for example "/dev/temp" becomes "dev_temp".
     */
    private static String name(BHistoryId shorthandId)
    {
      String name = shorthandId.toString();
      if (name.startsWith("^"))
      {
        name = lexLocal + '_' + name.substring(1);
      }
      else
      {
        name = name.substring(1);
      }
      name = name.replace('/','_');
      return name;
    }

    private boolean exportExists(BHistoryId shorthandId)
    {
      return existingHistories.contains(shorthandId);
    }

    private static boolean childExists(BCloudHistoryFolder folder, String name)
    {
      return folder.get(name) != null;
    }

    /**
     * Stored exception wins over cancellation, and success is reported only when neither applies.
     */
    protected void end()
  {
    if (jobException != null)
      failed(jobException);
    else if (isCanceled())
      canceled();
    else
      success();
  }

    /**
     * PatternFilter[] with semi-colon delimiter, check if HistoryDevice name matches *any*.
     * @return true if it doesn't match any Patterns, therefore *include* the device.
     */
    public static boolean includeDevice(String exclusionPatterns, String historyDeviceName)
    {
      // Each semicolon-separated pattern is tried in turn; with "AHU*;Test", a device named "AHU1"
      // is excluded and "VAV2" is kept.
      PatternFilter[] excludeDevices = PatternFilter.parseList(exclusionPatterns, ";");
      for( PatternFilter filter : excludeDevices )
      {
        if (filter.accept(historyDeviceName))
        {
          return false;
        }
      }

      return true;
    }

    public static boolean includeHistory(String exclusionPatterns, BHistoryId historyId)
    {
      PatternFilter[] excludeDevices = PatternFilter.parseList(exclusionPatterns, ";");

      // The escaped slot-path form is unescaped first, so exclusion patterns are written against
      // the readable history name.
      String historyName = SlotPath.unescape(historyId.getHistoryName());

      for( PatternFilter filter : excludeDevices )
      {
        if (filter.accept(historyName))
        {
          return false;
        }
      }

      return true;
    }

    public boolean isCanceled()
    {
      // Canceling counts as canceled so end reports a cancel that is still in progress.
      return  (getJobState() == BJobState.canceling) || (getJobState() == BJobState.canceled);
    }

    private boolean isJobRunning()
    {
      // Any state other than running, including canceling, stops the device and history loops.
      return (getJobState() == BJobState.running);
    }

    ////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////

    private static final BHistoryDevice[] NO_DEVICES = new BHistoryDevice[0];
    /**
     * Appended to a device name whose slot already holds something other than a
     * BCloudHistoryFolder.
     */
    public static final String CLOUD_HISTORY_FOLDER_NONDUP_SUFFIX = "_chf";
    /**
     * Appended to an export name that already names a child of the folder.
     */
    public static final String CLOUD_HISTORY_EXPORT_NONDUP_SUFFIX = "_chx";

    private static final Lexicon lexicon = Lexicon.make("nCloudDriver");
    /**
     * Localized text that replaces the leading '^' of local history ids in generated export names.
     */
    public static final String lexLocal = lexicon.getText("historyExportManager.local");
    private static final Logger logger = Logger.getLogger("ncloud.history");

    private final BCloudHistoryDeviceExt historyDeviceExt;
    private BCloudHistoryExportLearnConfig learnConfig;

    private Exception jobException;

    private String parentStationName = "";
    /**
     * Filled once at the start of run and not updated as exports are added during the same run.
     */
    private Set<BHistoryId> existingHistories = new HashSet<>();

    private static final Logger logDbg = Logger.getLogger("ncloud.history.dbg");
}
