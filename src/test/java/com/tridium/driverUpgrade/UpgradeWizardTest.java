package com.tridium.driverUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.driverUpgrade.wizard.BFirstStep;
import com.tridium.driverUpgrade.wizard.BJobLogView;
import com.tridium.driverUpgrade.wizard.BUpgradeTool;
import com.tridium.driverUpgrade.wizard.BUpgradeWizardStep;
import com.tridium.driverUpgrade.wizard.UpgradeWizardModel;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.BAxisVideoNetwork;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.ndriver.discover.BNDiscoveryJob;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.io.ValueDocDecoder;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.table.BTable;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.WizardModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Station;

/** The driver upgrade wizard upgrades a station's old network; the job log view shows a job's log as rows. */
class UpgradeWizardTest
{
  @Test
  void jobLogViewListsTheLog() throws Exception
  {
    BJob job = new BNDiscoveryJob();
    job.log().message("backing up station");
    job.log().failed("config.bog not found");
    BJobLogView view = new BJobLogView();
    view.loadValue(job);
    BTable table = (BTable)view.getContent();
    assertEquals(2, table.getModel().getRowCount());
    assertEquals("config.bog not found", table.getModel().getValueAt(1, 2));
  }

  /** An old station's bog: an axisVideo network with one camera. */
  static final String OLD_CONFIG = "<bajaObjectGraph version='1.0'><p m='b=baja' t='b:Station'><p n='Drivers'>" +
    "<p n='AxisNet' m='ax=axisVideo' t='ax:AxisVideoNetwork'><p n='Cam1' t='ax:AxisVideoCamera'>" +
    "<p n='deviceId'><p n='description' v='Dock door'/><p n='urlAddress' v='127.0.0.1'/></p>" +
    "<p n='communicator'><p n='credentials' m='s=security' t='s:UsernameAndPassword'><p n='username' v='root'/></p>" +
    "<p n='useRtspStream' t='b:Boolean' v='true'/><p n='useTcpTransport' t='b:Boolean' v='false'/>" +
    "<p n='rtspUsername' t='b:String' v='viewer'/><p n='rtspPassword' t='s:Password' v=''/>" +
    "<p n='hostName' t='b:String' v='127.0.0.1/axis-media/media.amp'/>" +
    "<p n='controlPort' t='b:Integer' v='8554'/><p n='dataPort' t='b:Integer' v='50010'/></p>" +
    "<p n='pingParameters'><p n='supportsZoom' t='b:Boolean' v='true'/></p>" +
    "</p></p></p></p></bajaObjectGraph>";

  static <T> List<T> find(BWidget w, Class<T> c, List<T> found)
  {
    if (c.isInstance(w)) found.add(c.cast(w));
    for (BWidget k : w.getChildWidgets()) find(k, c, found);
    return found;
  }

  /**
   * Run from the workbench against a station (its fox and backup services) and its platform (the
   * stand-in daemon, whose station folder is the station's home) on this machine, with a config
   * distribution among the workbench's software: the wizard backs the station up, upgrades its bog
   * and installs it, so the station's axisVideo network is now a naxisVideo one with its camera's
   * settings.
   */
  @Test
  void upgradesTheStationsOldAxisNetwork(@TempDir Path dir) throws Exception
  {
    Path home = Files.createDirectories(dir.resolve("daemon/niagara_user/stations/demo"));
    Files.writeString(home.resolve("config.bog"), OLD_CONFIG);
    Path sw = Files.createDirectories(dir.resolve("wb/sw/4.10"));
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(sw.resolve("nre-config-demo.dist"))))
    {
      zip.putNextEntry(new ZipEntry("META-INF/dist.xml"));
      zip.write("<dist name='nre-config-demo' vendor='Acme' version='4.10' description='config'><dependencies/></dist>".getBytes(StandardCharsets.UTF_8));
    }
    String[] props = { "station.home", "framework.home", "user.home" };
    String[] before = new String[props.length];
    for (int i = 0; i < props.length; i++) before[i] = System.getProperty(props[i]);
    System.setProperty("station.home", home.toString());
    System.setProperty("framework.home", dir.resolve("wb").toString());
    System.setProperty("user.home", dir.resolve("user").toString());
    LocalInstallableRegistry.getInstance().reset();   // the workbench's software is that of these homes
    standin.PlatformDaemon daemon = new standin.PlatformDaemon(dir.resolve("daemon").toFile(), 0, Map.of("admin", "secret123")).start();
    ToIntFunction<BWizard> responder = BWizard.wizardResponder;
    int foxPort;
    try (ServerSocket s = new ServerSocket(0)) { foxPort = s.getLocalPort(); }
    try
    {
      BJobService.getService();
      Station st = new Station(System.out);
      st.run("add /Services upgradeBackup javax.baja.backup.BBackupService");
      st.run("add /Services upgradeFox com.tridium.fox.sys.BFoxService");
      st.run("set /Services/upgradeFox/foxPort port " + foxPort);

      // each step: wait for it to show and end its work, fill in the first, then Next (Finish on the last)
      BUpgradeWizardStep[] shown = { null };
      BWizard.wizardResponder = w ->
      {
        UpgradeWizardModel m = (UpgradeWizardModel)w.getModel();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; )
        {
          if (m.getCurrentStep() != shown[0] && (m.getCurrentStep() instanceof BFirstStep || (m.getFlags() & (WizardModel.CAN_NEXT | WizardModel.CAN_FINISH)) != 0)) break;
          try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        shown[0] = m.getCurrentStep();
        if (shown[0] instanceof BFirstStep)
        {
          String[] typed = { "localhost", "admin", "secret123", String.valueOf(daemon.getPort()), "admin", "", String.valueOf(foxPort) };
          List<BTextField> fields = find(shown[0], BTextField.class, new ArrayList<>());
          for (int i = 0; i < typed.length; i++) fields.get(i).type(typed[i]);
        }
        return (m.getFlags() & WizardModel.CAN_NEXT) != 0 ? BWizard.NEXT : (m.getFlags() & WizardModel.CAN_FINISH) != 0 ? BWizard.FINISH : BWizard.CANCEL;
      };
      new BUpgradeTool().invoke(new BNiagaraWbShell());

      BStation station = (BStation)new ValueDocDecoder(new File(home.toFile(), "config.bog")).decodeDocument();
      BAxisVideoNetwork net = (BAxisVideoNetwork)station.getDrivers().get("AxisNet");
      BAxisVideoCamera cam = (BAxisVideoCamera)net.get("Cam1");
      assertEquals("root", cam.getCredentials().getUsername());
      assertEquals(8554, cam.getControlPort());
      assertEquals("127.0.0.1", ((BAxisVideoCameraDeviceId)cam.getVideoDeviceId()).getUrlAddress());
      assertTrue(cam.getPtzSupport().getSupportsZoom());
    }
    finally
    {
      BWizard.wizardResponder = responder;
      Sys.getStation().getServices().remove("upgradeFox");
      Sys.getStation().getServices().remove("upgradeBackup");
      daemon.stop();
      for (int i = 0; i < props.length; i++)
        if (before[i] == null) System.clearProperty(props[i]); else System.setProperty(props[i], before[i]);
      LocalInstallableRegistry.getInstance().reset();
    }
  }
}
