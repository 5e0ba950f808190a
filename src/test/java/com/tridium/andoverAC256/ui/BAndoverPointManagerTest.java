/*
 * Gives the point manager's learn pane a job holding two discovery points, and checks that its
 * table stays empty until the job state becomes success. It then selects the first row and adds it
 * with the controller's quick context. Finally it inspects the point created under the device's
 * points folder and that point's proxy extension.
 */
package com.tridium.andoverAC256.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.andoverAC256.BAndoverDevice;
import com.tridium.andoverAC256.BAndoverNetwork;
import com.tridium.andoverAC256.job.BAndoverDiscoveryPoint;
import com.tridium.andoverAC256.point.BAndoverBooleanProxyExt;
import com.tridium.andoverAC256.point.BAndoverProxyExt;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.sys.Context;
import javax.baja.workbench.mgr.MgrController;

import org.junit.jupiter.api.Test;

/**
 * When the point discovery job is complete its learned points become learn rows; Add makes a point
 * of the kind the value suggests, its proxy carrying the assigned name, value, origin and notes.
 */
class BAndoverPointManagerTest
{
  /**
   * One discovery point with the given assigned name and value text, and the fixed origin IOU 1
   * that the test later reads back from the proxy.
   */
  static BAndoverDiscoveryPoint learned(String name, String value)
  {
    BAndoverDiscoveryPoint p = new BAndoverDiscoveryPoint();
    p.setAssignedName(name);
    p.setValueString(value);
    p.setOrigin("IOU 1");
    return p;
  }

  @Test
  void completedJobsPointsAreListedAndAdded() throws Exception
  {
    BAndoverNetwork net = new BAndoverNetwork();
    BAndoverDevice dev = new BAndoverDevice();
    net.add("ac256", dev);
    BAndoverPointManager mgr = new BAndoverPointManager();
    mgr.loadValue(dev.getPoints());

    // The run body does nothing; the job's state is set by hand below and its children are the
    // discovery points.
    BSimpleJob job = new BSimpleJob() { public void run(Context cx) {} };
    job.add("p1", learned("FAN1", "OFF"));
    job.add("p2", learned("ZONE_T", "21.5"));
    mgr.getLearn().setJob(job);
    // Before success the learn table has no rows, even though the job already holds two points.
    assertEquals(0, mgr.getLearn().getTable().getModel().getRowCount());
    job.setJobState(BJobState.success);
    // Once the state is success, both children become rows.
    assertEquals(2, mgr.getLearn().getTable().getModel().getRowCount());

    mgr.getLearn().getTable().getSelection().select(0);
    // Adds the selected row, FAN1, as one new point.
    mgr.getController().doAdd(MgrController.quickContext);
    BControlPoint[] pts = dev.getPoints().getChildren(BControlPoint.class);
    assertEquals(1, pts.length);
    assertEquals("FAN1", pts[0].getName());
    // The value text OFF produced a boolean point with a boolean proxy extension.
    assertTrue(pts[0] instanceof BBooleanPoint);
    BAndoverProxyExt ext = (BAndoverProxyExt)pts[0].getProxyExt();
    assertTrue(ext instanceof BAndoverBooleanProxyExt);
    assertEquals("FAN1", ext.getAssignedName());
    // The origin given to the discovery point is carried into the proxy's pointOrigin slot.
    assertEquals("IOU 1", ext.get(BAndoverProxyExt.pointOrigin).toString());
  }
}
