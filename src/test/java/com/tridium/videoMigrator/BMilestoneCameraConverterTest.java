package com.tridium.videoMigrator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nmilestone.BMilestoneCameraDeviceId;

import javax.baja.sys.BComponent;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.junit.jupiter.api.Test;

/**
 * The camera converter as the bog migrator runs it: first on every camera element of the bog, then
 * on every decoded camera. Only the camera whose element holds a milestoneGuid takes that GUID.
 */
class BMilestoneCameraConverterTest
{
  @Test
  void eachCameraTakesOnlyItsOwnGuid() throws Exception
  {
    XElem bog = XParser.make("<p t='b:Station'><p n='Drivers'>"
      + "<p n='Cam12' t='nmilestone:MilestoneCamera'><p n='videoDeviceId'><p n='cameraId' v='Camera12'/></p><p n='milestoneGuid' v='6f1c-guid-12'/></p>"
      + "<p n='Dock5' t='nmilestone:MilestoneCamera'><p n='videoDeviceId'><p n='cameraId' v='Dock-5'/></p></p>"
      + "</p></p>").parse();
    BMilestoneCameraConverter converter = new BMilestoneCameraConverter();
    Version v = new Version("3.8.38");
    for (XElem cam : bog.elem(0).elems()) converter.convertXElem(cam, "nmilestone:MilestoneCamera", v);
    assertEquals("5", bog.elem(0).elem(1).elem(0).elem(0).get("v"));

    BComponent root = new BComponent(), drivers = new javax.baja.driver.BDeviceFolder();   // cameras stand under a network or device folder
    root.add("Drivers", drivers);
    for (String name : new String[] { "Cam12", "Dock5" })
    {
      BMilestoneCamera cam = new BMilestoneCamera();
      drivers.add(name, cam);
      converter.convertComplex(root, null, cam, v);
    }
    assertEquals("6f1c-guid-12", guid(drivers, "Cam12"));
    assertEquals("", guid(drivers, "Dock5"));
  }

  /** A camera id that is a number already keeps that number. */
  @Test
  void aNumericCameraIdKeepsItsNumber() throws Exception
  {
    XElem cam = XParser.make("<p n='Cam3' t='nmilestone:MilestoneCamera'><p n='videoDeviceId'><p n='cameraId' v='3'/></p></p>").parse();
    new BMilestoneCameraConverter().convertXElem(cam, "nmilestone:MilestoneCamera", new Version("3.8.38"));
    assertEquals("3", cam.elem(0).elem(0).get("v"));
  }

  private static String guid(BComponent drivers, String camera)
  {
    return ((BMilestoneCameraDeviceId)((BMilestoneCamera)drivers.get(camera)).getVideoDeviceId()).getCameraGuid();
  }
}
