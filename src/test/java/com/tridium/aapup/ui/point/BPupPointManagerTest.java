package com.tridium.aapup.ui.point;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.job.BPupDiscoverPointsJob;
import com.tridium.aapup.job.BPupDiscoveryPoint;
import com.tridium.aapup.point.BPupNumericProxyExt;

import javax.baja.control.BNumericPoint;
import javax.baja.workbench.mgr.MgrController;

import org.junit.jupiter.api.Test;

/**
 * Behind the licence check (the network is not started): the channels the point discovery job
 * reports become learn rows (a later row of the same channel replaces the one before), and Add
 * makes proxy points of them.
 */
class BPupPointManagerTest
{
  @Test
  void learnedChannelsAreListedAndAddedAsProxyPoints() throws Exception
  {
    BPupNetwork net = new BPupNetwork();
    BPupDevice dev = new BPupDevice();
    net.add("dev", dev);
    BPupPointManager mgr = new BPupPointManager();
    mgr.loadValue(dev.getPoints());
    BPupDiscoverPointsJob job = new BPupDiscoverPointsJob();
    mgr.getLearn().setJob(job);

    job.fireChannelLearned(new BPupDiscoveryPoint(3, "zone", "", 255, "", ""));
    job.fireChannelLearned(new BPupDiscoveryPoint(3, "zone", "SP", 255, "21", "zone"));
    job.fireChannelLearned(new BPupDiscoveryPoint(4, "fan", "ST", 7, "1", "fan"));
    assertEquals(2, mgr.getLearn().getTable().getModel().getRowCount());

    mgr.getLearn().getTable().getSelection().select(0);
    mgr.getController().doAdd(MgrController.quickContext);
    BNumericPoint[] pts = dev.getPoints().getChildren(BNumericPoint.class);
    assertEquals(1, pts.length);
    assertEquals("ZoneSP", pts[0].getName());
    assertTrue(pts[0].getProxyExt() instanceof BPupNumericProxyExt);
    assertEquals(3, ((BPupNumericProxyExt)pts[0].getProxyExt()).getChannel());
  }
}
