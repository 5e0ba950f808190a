/*
 * Drives the Andover backup manager view directly. It loads a device carrying two backup records,
 * deletes the first row with the delete command, then invokes the backup command and reads the job
 * it made. The network is added to the station's drivers before the view loads the device.
 */
package com.tridium.andoverAC256.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.andoverAC256.BAndoverDevice;
import com.tridium.andoverAC256.BAndoverNetwork;
import com.tridium.andoverAC256.datatypes.BAndoverBackupRecord;
import com.tridium.andoverAC256.job.BAndoverBackupControllerJob;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/**
 * The backup manager lists the device's backup files; Delete removes the selected one, and Backup
 * submits the backup job with the file named from the controller id, domain and time.
 */
class BAndoverBackupManagerTest
{
  @Test
  void listsDeletesAndBacksUp() throws Exception
  {
    BAndoverNetwork net = new BAndoverNetwork();
    BAndoverDevice dev = new BAndoverDevice();
    dev.setDevicePassword("PW12");
    net.add("ac256", dev);
    Sys.getStation().getDrivers().add("andoverBackupMgr", net);
    // Both names start with controller 12; only the second uses domain 3, so it is the row left
    // after row 0 is deleted.
    for (String f : new String[] { "12_dom0_240115_0930.txt", "12_dom3_240116_1000.txt" })
    {
      BAndoverBackupRecord r = new BAndoverBackupRecord();
      r.setPath(f);
      r.setOrd(BOrd.make("file:^backups/" + f));
      dev.getBackupList().add(null, r);
    }
    BAndoverBackupManager mgr = new BAndoverBackupManager();
    mgr.loadValue(dev);
    assertEquals(2, mgr.table.getModel().getRowCount());

    // Row 0 is the dom0 file, the one the delete removes.
    mgr.table.getSelection().select(0);
    mgr.cmdDelete.invoke();
    assertEquals(1, mgr.table.getModel().getRowCount());
    assertEquals("12_dom3_240116_1000.txt", mgr.table.getModel().getValueAt(0, 1));

    mgr.cmdBackup.invoke();
    // The Backup command keeps the job it submitted, which getJob returns for inspection.
    BAndoverBackupControllerJob job = (BAndoverBackupControllerJob)((BAndoverBackupManager.Backup)mgr.cmdBackup).getJob();
    // The new name keeps controller 12 and domain 0, then six digits and four digits for the time,
    // e.g. 12_dom0_240117_1415.txt.
    assertTrue(job.getConfig().getFileName().matches("12_dom0_\\d{6}_\\d{4}\\.txt"), job.getConfig().getFileName());
  }
}
