// Stand-in for the serial controller driver's device (com.tridium.andoverAC256): a controller with
// its points and the counts of its attached I/O units from its last status print. It does no
// communication: its point discovery gives the null ord (no job), and its backup, restore and
// set-options jobs fail. Its backup list holds a record of each backup file.
package com.tridium.andoverAC256;

import com.tridium.andoverAC256.datatypes.BAndoverBackupConfig;
import com.tridium.andoverAC256.datatypes.BAndoverBackupRecord;
import com.tridium.andoverAC256.datatypes.BAndoverPointDiscoveryConfig;
import com.tridium.andoverAC256.datatypes.BAndoverRestoreConfig;
import com.tridium.andoverAC256.datatypes.BAndoverSetOptionsConfig;
import com.tridium.andoverAC256.datatypes.BPrintStatusReadings;
import com.tridium.andoverAC256.job.BAndoverBackupControllerJob;
import com.tridium.andoverAC256.job.BAndoverRestoreControllerJob;
import com.tridium.andoverAC256.job.BAndoverSetOptionsJob;
import com.tridium.andoverAC256.point.BAndoverPointDeviceExt;

import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BAndoverDevice extends BDevice
{
  public static final Property points = newProperty(0, new BAndoverPointDeviceExt(), null);
  public BAndoverPointDeviceExt getPoints() { return (BAndoverPointDeviceExt)get(points); }

  public static final Property printStatusReadings = newProperty(0, new BPrintStatusReadings(), null);
  public BPrintStatusReadings getPrintStatusReadings() { return (BPrintStatusReadings)get(printStatusReadings); }

  public static final Property devicePassword = newProperty(0, "", null);
  public String getDevicePassword() { return getString(devicePassword); }
  public void setDevicePassword(String v) { setString(devicePassword, v, null); }

  public static final Property optionCommandSettings = newProperty(0, new BAndoverSetOptionsConfig(), null);
  public BAndoverSetOptionsConfig getOptionCommandSettings() { return (BAndoverSetOptionsConfig)get(optionCommandSettings); }

  public static final Property backupList = newProperty(0, new BBackupList(), null);
  public BBackupList getBackupList() { return (BBackupList)get(backupList); }

  public BOrd submitBackupControllerJob(BAndoverBackupConfig config) { return new BAndoverBackupControllerJob(config).submit(null); }
  public BOrd submitRestoreControllerJob(BAndoverRestoreConfig config) { return new BAndoverRestoreControllerJob(config).submit(null); }
  public BOrd submitSetOptionsJob(BAndoverSetOptionsConfig config) { return new BAndoverSetOptionsJob(config).submit(null); }

  /** Removes the backup file's record from the backup list. */
  public void deleteBackupFile(BOrd file)
  {
    for (BAndoverBackupRecord r : BAndoverBackupRecord.list(this))
      if (r.getOrd().equals(file)) getBackupList().remove(r.getPropertyInParent());
    getBackupList().fire(BBackupList.listChanged, null, null);
  }

  /** Starts the point discovery job; the stand-in runs none. */
  public BOrd submitDiscoverPointsJob(BAndoverPointDiscoveryConfig config) { return BOrd.NULL; }

  public Type getNetworkType() { return BAndoverNetwork.TYPE; }

  public void doPing() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverDevice.class);

  /** The records of the backup files; listChanged fires when files are added or deleted. */
  public static class BBackupList extends BFolder
  {
    public static final Topic listChanged = newTopic(0, null);

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBackupList.class);
  }
}
