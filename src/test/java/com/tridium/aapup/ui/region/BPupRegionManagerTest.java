package com.tridium.aapup.ui.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.datatypes.BPupRegionRecord;
import com.tridium.aapup.job.BPupLearnRegionsJob;

import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/**
 * The network is refused its licence, so the device's jobs fail: Discover submits the device's learn
 * regions job; each region it reports becomes a row, and selecting a named, locked region enables
 * upload, free and unlock.
 */
class BPupRegionManagerTest
{
  @Test
  void discoveredRegionsAreListedAndSelectable() throws Exception
  {
    BPupNetwork net = new BPupNetwork();
    BPupDevice dev = new BPupDevice();
    net.add("dev", dev);
    Sys.getStation().getDrivers().add("pupRegionMgr", net);
    BPupRegionManager mgr = new BPupRegionManager();
    mgr.loadValue(dev);

    mgr.cmdDiscoverRegions.invoke();
    BPupLearnRegionsJob job = (BPupLearnRegionsJob)mgr.cmdDiscoverRegions.getJob();
    BPupRegionRecord rec = new BPupRegionRecord();
    rec.setRegionName("AHU1");
    rec.setRegionLock(true);
    job.fireRegionLearned(rec);
    job.fireRegionLearned(new BPupRegionRecord());
    job.join(5000);
    assertEquals(2, mgr.table.getModel().getRowCount());

    mgr.table.getSelection().select(0);
    assertTrue(mgr.cmdUploadProgram.isEnabled() && mgr.cmdUnlockRegion.isEnabled());
    mgr.table.getSelection().setSelected(new int[] { 1 });
    assertFalse(mgr.cmdFreeRegion.isEnabled());
  }
}
