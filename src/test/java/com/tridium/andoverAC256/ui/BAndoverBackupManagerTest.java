package com.tridium.andoverAC256.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.andoverAC256.BAndoverDevice;
import com.tridium.andoverAC256.BAndoverNetwork;
import com.tridium.andoverAC256.datatypes.BAndoverBackupRecord;
import com.tridium.andoverAC256.datatypes.BAndoverRestoreConfig;
import com.tridium.andoverAC256.job.BAndoverBackupControllerJob;
import com.tridium.andoverAC256.job.BAndoverRestoreControllerJob;

import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/**
 * The backup manager lists the device's backup files; Delete removes the selected one, and Backup
 * submits the backup job with the file named from the controller id, domain and time. While a
 * restore runs, Abort stays on and cancels it.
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

    mgr.table.getSelection().select(0);
    mgr.cmdDelete.invoke();
    assertEquals(1, mgr.table.getModel().getRowCount());
    assertEquals("12_dom3_240116_1000.txt", mgr.table.getModel().getValueAt(0, 1));

    mgr.cmdBackup.invoke();
    BAndoverBackupControllerJob job = (BAndoverBackupControllerJob)((BAndoverBackupManager.Backup)mgr.cmdBackup).getJob();
    assertTrue(job.getConfig().getFileName().matches("12_dom0_\\d{6}_\\d{4}\\.txt"), job.getConfig().getFileName());
  }

  @Test
  void abortStaysOnWhileARestoreRuns() throws Exception
  {
    // a device whose restore job runs until it is cancelled
    BAndoverDevice dev = new BAndoverDevice()
    {
      public BOrd submitRestoreControllerJob(BAndoverRestoreConfig config)
      {
        return new BAndoverRestoreControllerJob(config)
        {
          public void run(Context cx) throws Exception { while (isAlive()) Thread.sleep(10); }
        }.submit(null);
      }
    };
    BAndoverNetwork net = new BAndoverNetwork();
    net.add("ac256", dev);
    Sys.getStation().getDrivers().add("andoverRestoreMgr", net);
    for (String f : new String[] { "12_dom0_240115_0930.txt", "12_dom3_240116_1000.txt" })
    {
      BAndoverBackupRecord r = new BAndoverBackupRecord();
      r.setPath(f);
      r.setOrd(BOrd.make("file:^backups/" + f));
      dev.getBackupList().add(null, r);
    }
    BAndoverBackupManager mgr = new BAndoverBackupManager();
    mgr.loadValue(dev);
    mgr.table.getSelection().select(0);
    mgr.cmdRestore.invoke();
    mgr.table.getSelection().select(1, true);
    assertTrue(mgr.cmdRestoreAbort.isEnabled(), "a selection change keeps abort on mid-restore");
    assertFalse(mgr.cmdBackup.isEnabled());
    mgr.cmdRestoreAbort.invoke();
    BAndoverRestoreControllerJob job = (BAndoverRestoreControllerJob)((BAndoverBackupManager.Restore)mgr.cmdRestore).getJob();
    for (int i = 0; i < 200 && !job.getJobState().isComplete(); i++) Thread.sleep(10);
    assertEquals(BJobState.canceled, job.getJobState());
  }
}
