/*
 * Tests the distribution installer against a platform daemon created under a temporary directory,
 * which holds one station named demo. The test writes .dist zip files into a dists directory and
 * loads them into the installer's table. The installs are driven either through the view's
 * commands with a scripted wizard responder, or through the wizard model directly. Results are
 * checked on the daemon's files, the station's status and the TCP/IP settings it reports. start
 * and stop save and restore the static wizard responder and reset the chosen directory, so no
 * scripted choice reaches another test.
 */
package com.tridium.platDaemon.ui.distinstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.GetTcpIpMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.BIpHost;
import javax.baja.platform.BStationStatus;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.WizardModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The distribution installer on the stand-in daemon of this machine. */
class BDistInstallerTest
{
  @TempDir Path dir;
  standin.PlatformDaemon daemon;
  BDaemonSession session;
  /**
   * This is the wizard responder in place before the test; stop puts it back.
   */
  ToIntFunction<BWizard> wizards;

  @BeforeEach void start() throws Exception
  {
    wizards = BWizard.wizardResponder;
    daemon = new standin.PlatformDaemon(dir.resolve("daemon").toFile(), 0, Map.of("admin", "secret123")).start();
    // The demo directory gives the daemon one station, which BAppSurrogate.makeAll later returns
    // at index 0.
    Files.createDirectories(dir.resolve("daemon/niagara_user/stations/demo"));
    session = BDaemonSession.make(new BIpHost("localhost"), daemon.getPort());
    session.setCredentials(new BUsernameAndPassword("admin", "secret123"), true);
    session.connect();
    // dist writes every distribution file into this directory.
    Files.createDirectories(dir.resolve("dists"));
  }

  @AfterEach void stop()
  {
    BWizard.wizardResponder = wizards;
    // The chosen directory is static, so it is cleared so that a later changeDirectory does not
    // reuse it.
    BDirectoryChooser.setChosen(null);
    daemon.stop();
  }

  /** A distribution file: its manifest's attributes and content (its dependencies at least), and its files. */
  private Path dist(String name, String attrs, String content, Map<String, String> files) throws IOException
  {
    // Writes a zip whose META-INF/dist.xml manifest carries name, vendor Acme, version 1.0 and
    // description, then attrs, then content before the closing tag. Each map entry becomes a zip
    // entry with the same path. For example, dist("other", "", "<dependencies>…</dependencies>",
    // Map.of()) makes dists/other.dist containing only the manifest. The strings are joined as
    // they are, so attrs and content must already be well-formed XML.
    Path p = dir.resolve("dists/" + name + ".dist");
    // Closing the stream in try-with-resources finishes the zip before any reader opens it.
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(p)))
    {
      zip.putNextEntry(new ZipEntry("META-INF/dist.xml"));
      zip.write(("<dist name='" + name + "' vendor='Acme' version='1.0' description='" + name + " files' " + attrs + ">" +
                 "<provides/><exclusions/><fileHandling replace='always'/>" + content + "</dist>").getBytes(StandardCharsets.UTF_8));
      for (Map.Entry<String, String> f : files.entrySet())
      {
        zip.putNextEntry(new ZipEntry(f.getKey()));
        zip.write(f.getValue().getBytes(StandardCharsets.UTF_8));
      }
    }
    return p;
  }

  private static Command command(BWidget w, String id)
  {
    if (w instanceof BAbstractButton && ((BAbstractButton)w).getCommand() != null && id.equals(((BAbstractButton)w).getCommand().getKeyBase()))
      return ((BAbstractButton)w).getCommand();
    for (BWidget kid : w.getChildWidgets())
    {
      Command c = command(kid, id);
      if (c != null) return c;
    }
    return null;
  }

  private static BCheckBox checkBox(BWidget w)
  {
    if (w instanceof BCheckBox) return (BCheckBox)w;
    for (BWidget kid : w.getChildWidgets())
    {
      BCheckBox c = checkBox(kid);
      if (c != null) return c;
    }
    return null;
  }

  /**
   * The view lists the directory's distributions with their state; installing one stops the
   * running station, sends the distribution's files to the host and, as chosen on the TCP/IP
   * review, its TCP/IP settings.
   */
  @Test void installsADistributionThroughTheWizard() throws Exception
  {
    // This distribution requires no running station, carries TCP/IP settings with hostname
    // demo-host, and installs a single file under niagara_home.
    dist("config", "noRunningStation='true'",
         "<dependencies/><tcpIpSettings hostname='demo-host' isReadonly='false' usesAdapterLevelSettings='false' domain='example.com' defaultGateway=''>" +
         "<dnsHosts/><adapters><adapter id='eth0' desc='Stand-in adapter' enabled='true' canUseDhcp='true' dhcpEnabled='true' ipAddress='' subnetMask=''/></adapters></tcpIpSettings>",
         Map.of("niagara_home/etc/config.properties", "ok=1\n"));
    // Depends on a model the host does not have, so this row must be reported as not installable
    // with one unmeetable dependency.
    dist("other", "", "<dependencies><model name='NoSuchModel'/></dependencies>", Map.of());
    BAppSurrogate station = BAppSurrogate.makeAll(null, session)[0];
    // The station is running, so the install has to stop it; the later idle status shows that it
    // did.
    station.startApp(null, null);

    BDistInstaller view = new BDistInstaller();
    BWidgetShell shell = new BWidgetShell();
    shell.add("view", view);
    shell.start();
    view.loadValue(session);
    // With the chosen directory set in advance, the changeDirectory command switches to dists
    // without asking anyone.
    BDirectoryChooser.setChosen(BFileSystem.INSTANCE.localFileToOrd(dir.resolve("dists").toFile()));
    command(view, "DirectoryChoice.changeDirectory").invoke();

    DistInstallerTableModel table = view.tableModel;
    assertEquals(2, table.getRowCount());
    assertEquals("config.dist", table.getDistribution(0).getInstallableFileName());
    assertEquals(DistInstallerTableModel.INSTALLABLE, table.getStatus(0));
    assertEquals(DistInstallerTableModel.NOT_INSTALLABLE, table.getStatus(1));
    assertEquals(1, table.getUnmeetableDependencies(1).length);

    // Row 0 is config.dist, the only installable row.
    table.getTable().getSelection().select(0, true);
    BWizard.wizardResponder = w -> {
      DistInstallWizardModel model = (DistInstallWizardModel)w.getModel();
      // On the TCP/IP review step, ticking its first check box chooses to send the distribution's
      // TCP/IP settings.
      if (model.getCurrentStep() instanceof TcpIpStep) checkBox(model.getCurrentStep().getWidget()).setSelected(true);
      return (model.getFlags() & WizardModel.CAN_NEXT) != 0 ? BWizard.NEXT : BWizard.FINISH;
    };
    // Threads are recorded before the install; every new non-daemon thread is then joined for up
    // to 20 seconds, so the assertions run after the install has finished.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    command(view, "DistInstaller.command.install").invoke();
    for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && !t.isDaemon()) t.join(20000);

    // The file under niagara_home in the distribution lands under daemon/niagara on the host.
    assertEquals("ok=1\n", Files.readString(dir.resolve("daemon/niagara/etc/config.properties")));
    assertEquals(BStationStatus.idle, BAppSurrogate.makeAll(null, session)[0].getAppStatus());
    String tcpIp = new String(session.getInputStream(new GetTcpIpMessage()).readAllBytes(), StandardCharsets.UTF_8);
    // The host's TCP/IP settings now carry the distribution's hostname.
    assertTrue(tcpIp.contains("demo-host"), tcpIp);
  }

  /**
   * The modules the host's platform services need must stay met: when no software here provides
   * them, the dependencies step lists them and the wizard can only be canceled.
   */
  @Test void refusesWhatLeavesThePlatformServicesUnmet() throws Exception
  {
    Files.createDirectories(dir.resolve("daemon/niagara/defaults"));
    // This graph gives the platform service container a LonPlatformService from module platLon; no
    // distribution here provides it, so the dependency cannot be met.
    Files.writeString(dir.resolve("daemon/niagara/defaults/platform.bog"),
      "<bajaObjectGraph version='1.0'><p n='platform' m='platform=platform' t='platform:PlatformServiceContainer'>" +
      "<p n='LonPlatformService' m='lon=platLon' t='lon:LonPlatformService'/></p></bajaObjectGraph>");
    dist("config", "", "<dependencies/>", Map.of("niagara_home/etc/config.properties", "ok=1\n"));

    BDistInstaller view = new BDistInstaller();
    view.loadValue(session);
    // Sets the source directory directly instead of going through the directory command.
    view.tableModel.setSourceDirectory((BDirectory)BFileSystem.INSTANCE.findFile(new FilePath(dir.resolve("dists").toString())));
    DistInstallWizardModel model = new DistInstallWizardModel(view, view.tableModel.getDistribution(0), session);
    assertFalse(model.hasNoSteps());
    model.init();
    // A flag value of 0 means neither Next nor Finish is allowed, which leaves only Cancel.
    assertEquals(0, model.getFlags());
    String page = model.getCurrentStep().getWidget().toTreeString();
    // The first page lists the unavailable dependency, here platLon-rt.
    assertTrue(page.contains("DependenciesStep.unavailableHeader") && page.contains("platLon-rt"), page);
    assertFalse(model.finish());
    // A refused finish installs nothing, so the distribution's file never reaches the host.
    assertFalse(Files.exists(dir.resolve("daemon/niagara/etc/config.properties")));
  }
}
