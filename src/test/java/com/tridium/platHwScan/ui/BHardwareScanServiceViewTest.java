package com.tridium.platHwScan.ui;

import com.tridium.platform.BPlatformServiceContainer;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.tridium.platHwScan.BHardwareScanService;

/** The hardware view polls the scan service and shows the px view of the board it found. */
class BHardwareScanServiceViewTest
{
  @AfterEach void remove()
  {
    if (Sys.getStation().getServices().get("HardwareScan") != null) Sys.getStation().getServices().remove("HardwareScan");
  }

  @Test void showsTheBoardsPxView() throws Exception
  {
    BHardwareScanService svc = new BHardwareScanService();
    svc.setBoolean(BHardwareScanService.simulation, true, null);
    svc.setString(BHardwareScanService.simulatedBoardCode, "07", null);
    Sys.getStation().getServices().add("HardwareScan", new BPlatformServiceContainer());   // a platform service goes in the container
    Sys.getStation().getServices().get("HardwareScan").asComponent().add("HardwareScanService", svc);

    BHardwareScanServiceView view = new BHardwareScanServiceView();
    view.loadValue(svc);
    String tree = view.toTreeString();
    assertTrue(svc.getBaseBoardType() instanceof com.tridium.platHwScanJ603.BJ603Board, tree);
    assertTrue(tree.contains("HardwareScanServiceReferenceTable"), tree);
    assertTrue(tree.contains("OptionCardWidget"), tree);
  }
}
