package com.tridium.mbus.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.ui.wizard.BWizard;

import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The metering-bus device and point managers build through the station's view command, and their
 * Discover opens the discovery wizard; a finished wizard has the manager submit the discovery job.
 * Update from network runs with a device folder among the selected rows.
 */
class MbusManagersTest
{
  static String run(String... lines)
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    for (String line : lines) st.run(line);
    return buf.toString();
  }

  @Test
  void managersBuildAndDiscoverOpensTheWizard() throws Exception
  {
    String out = run(Files.readAllLines(Path.of("examples/mbus-managers.txt")).toArray(new String[0]));
    assertEquals(0, out.lines().filter(l -> l.startsWith("error") || l.startsWith("no command")).count(), out);
    assertTrue(out.contains("MbusDeviceManager\n"), out);
    assertTrue(out.contains("| Meter1 | MbusDevice | points | 5 |"), out);
    assertTrue(out.contains("MbusPointManager\n"), out);
    assertEquals(2, out.lines().filter(l -> l.equals("invoked discover")).count(), out);
    assertEquals(PointDiscoveryWizardModel.class, BWizard.lastOpened.getModel().getClass());
  }

  @Test
  void finishedDatabaseDiscoveryWizardSubmitsTheDiscoveryJob()
  {
    BWizard.wizardResponder = w -> BWizard.FINISH;
    try
    {
      String out = run(
        "add /Drivers MbusFinish com.tridium.mbus.BMbusNetwork",
        "view /Drivers/MbusFinish com.tridium.mbus.ui.BMbusDeviceManager discover",
        "wait 0.3",
        "get /Services/JobService/mbusdevicediscoveryjob jobState");
      DiscoveryWizardModel model = (DiscoveryWizardModel)BWizard.lastOpened.getModel();
      assertTrue(model.isFinished());
      assertTrue(model.isScanDeviceDatabaseDiscover());
      assertTrue(out.contains("jobState = success"), out);
    }
    finally
    {
      BWizard.wizardResponder = w -> BWizard.CANCEL;
    }
  }

  @Test
  void updateFromNetworkRunsWithAFolderSelected()
  {
    String out = run(
      "add /Drivers MbusUpdate com.tridium.mbus.BMbusNetwork",
      "add /Drivers/MbusUpdate Folder javax.baja.driver.BDeviceFolder",
      "view /Drivers/MbusUpdate com.tridium.mbus.ui.BMbusDeviceManager select:0 MbusDeviceManager.updateFromNetwork");
    assertTrue(out.contains("invoked MbusDeviceManager.updateFromNetwork"), out);
  }
}
