package com.tridium.platform.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.platform.BPlatform;
import com.tridium.platform.BPlatformServiceContainer;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.posix.NtpConfUtil;
import com.tridium.platform.qnx.BNtpPlatformServiceQnx;
import com.tridium.platform.ui.ntp.BNtpPlatformServiceEditorQnx;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.platform.ui.util.BFileChooserListView;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.table.TableSelection;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The workbench views of the system platform service and of a QNX host's NTP service, on the station's platform services. */
class BSystemPlatformServicePluginTest
{
  @TempDir Path home;
  private String oldHome;

  @AfterEach void restore()
  {
    if (oldHome == null) System.clearProperty("framework.home"); else System.setProperty("framework.home", oldHome);
    if (Sys.getStation().getServices().get("PlatformServices") != null) Sys.getStation().getServices().remove("PlatformServices");
  }

  /** The view shows the JVM of the service; an edited setting is saved to the service and platform.bog. */
  @Test void loadsAndSavesTheService() throws Exception
  {
    BPlatformServiceContainer c = platformServices();
    BSystemPlatformService sys = (BSystemPlatformService)c.get("SystemPlatformService");

    BSystemPlatformServicePlugin view = new BSystemPlatformServicePlugin();
    view.loadValue(c);
    assertTrue(view.toTreeString().contains(System.getProperty("java.vm.name")));

    List<BWbFieldEditor> editors = new ArrayList<>();
    collect(view, editors);
    BWbFieldEditor backups = editors.get(4);
    backups.loadValue(BInteger.make(7));
    backups.setModified();
    view.saveValue();
    assertEquals(7, sys.getStationSaveBackupCount());
    assertTrue(Files.readString(home.resolve("defaults/platform.bog")).contains("stationSaveBackupCount"));
  }

  /** The licence service's view loads on a host without a licence or certificate folder, its lists empty. */
  @Test void licenceViewLoadsWithoutItsFolders() throws Exception
  {
    BPlatformServiceContainer c = platformServices();
    com.tridium.platform.ui.license.BLicensePlatformServicePlugin view = new com.tridium.platform.ui.license.BLicensePlatformServicePlugin();
    view.loadValue(c.get("LicensePlatformService"));
    assertTrue(view.toTreeString().contains("LicensePlatformServicePlugin.licenseList.header"), view.toTreeString());
  }

  /** The QNX NTP editor loads, then takes the read-only state: host mode stays read-only below version 4.9. */
  @Test void qnxNtpEditorLoads() throws Exception
  {
    BPlatformServiceContainer c = platformServices();
    c.add("NtpPlatformService", new BNtpPlatformServiceQnx());

    BNtpPlatformServiceEditorQnx view = new BNtpPlatformServiceEditorQnx();
    view.loadValue(c.get("NtpPlatformService"));
    List<BWbFieldEditor> editors = new ArrayList<>();
    collect(view, editors);
    BWbFieldEditor hostMode = editors.stream().filter(e -> e instanceof BFrozenEnumFE).findFirst().get();
    assertTrue(hostMode.isReadonly());
    assertFalse(editors.get(0).isReadonly());
  }

  /** A QNX host's ntp.conf read, saved and read again keeps a server listed twice once, its unknown option and the panic value 1000. */
  @Test void qnxNtpConfKeepsServersAndPanic() throws Exception
  {
    BPlatformServiceContainer c = platformServices();
    BNtpPlatformServiceQnx ntp = new BNtpPlatformServiceQnx();
    c.add("NtpPlatformService", ntp);
    Path conf = home.resolve("ntp.conf");
    Files.writeString(conf, "server localhost minpoll 8 preempt\nserver localhost minpoll 8 preempt\n");

    NtpConfUtil.loadFromFile(ntp, conf.toString());
    ntp.setPanic(1000);
    NtpConfUtil.saveToFile(ntp, conf.toString());
    NtpConfUtil.loadFromFile(ntp, conf.toString());
    NtpConfUtil.saveToFile(ntp, conf.toString());
    assertEquals(1000, ntp.getPanic());
    assertEquals(1, ntp.getTimeServers().getPropertyCount());
    assertTrue(Files.readString(conf).contains("server localhost minpoll 8 preempt\n"));
  }

  /** The container's view shows the default view of its system service; the NTP editor builds a row per time server. */
  @Test void containerShowsTheSystemServicesViewAndTheNtpEditorItsServers() throws Exception
  {
    BPlatformServiceContainer c = platformServices();
    BPlatformServiceContainerPlugin view = new BPlatformServiceContainerPlugin();
    view.loadValue(c);
    assertTrue(view.toTreeString().contains("SystemPlatformServicePlugin"), view.toTreeString());

    com.tridium.platform.linux.BNtpPlatformServiceLinux ntp = new com.tridium.platform.linux.BNtpPlatformServiceLinux();
    c.add("NtpLinux", ntp);
    com.tridium.platform.linux.BNtpServerLinux server = new com.tridium.platform.linux.BNtpServerLinux();
    ntp.getTimeServers().add("s1", server);
    com.tridium.platform.ui.ntp.BNtpPlatformServiceEditorLinux editor = new com.tridium.platform.ui.ntp.BNtpPlatformServiceEditorLinux();
    editor.loadValue(ntp);
    assertTrue(editor.toTreeString().contains("NtpServerFE"), editor.toTreeString());
  }

  /** The Linux NTP editor's save, synced twice with a server's unknown option, keeps the option. */
  @Test void linuxNtpServerKeepsItsUnknownOption() throws Exception
  {
    BPlatformServiceContainer c = platformServices();
    com.tridium.platform.linux.BNtpPlatformServiceLinux ntp = new com.tridium.platform.linux.BNtpPlatformServiceLinux();
    c.add("NtpLinux", ntp);
    String[] line = { "server localhost minpoll 8 preempt" };
    ntp.getTimeServers().sync(line);
    ntp.getTimeServers().sync(line);
    assertEquals(line[0], ntp.getTimeServers().getChildren(com.tridium.platform.ntp.BNtpServer.class)[0].getServerString());
  }

  /** The file chooser's OK is on only while the list's selection passes its filter: not for a refused entry, nor for none. */
  @Test void fileChooserOkFollowsTheSelection() throws Exception
  {
    Files.createDirectories(home.resolve("sub"));
    Files.writeString(home.resolve("a.txt"), "a");
    List<Boolean> ok = new ArrayList<>();
    ToIntFunction<BDialog> old = BDialog.responder;
    BDialog.responder = d ->
    {
      TableSelection rows = first(d, BFileChooserListView.class).getSelection();
      Command okCommand = ((BCommandDialog)d).getButtonCommand(BDialog.OK);
      rows.select(0, true); ok.add(okCommand.isEnabled());  // the folder, which the directory filter takes
      rows.select(1, true); ok.add(okCommand.isEnabled());  // the file, refused
      rows.select(0, true); rows.deselectAll(); ok.add(okCommand.isEnabled());
      return BDialog.CANCEL;
    };
    try { BFileChooserDialog.chooseFile(null, null, "t", null, (BIFile)BFileSystem.INSTANCE.findFile(new FilePath(home.toString())), IFileFilter.all, IFileFilter.directory); }
    finally { BDialog.responder = old; }
    assertEquals(List.of(true, false, false), ok);
  }

  private static <T> T first(BComponent w, Class<T> cls)
  {
    for (BComponent k : w.getChildComponents())
    {
      T t = cls.isInstance(k) ? cls.cast(k) : first(k, cls);
      if (t != null) return t;
    }
    return null;
  }

  /** Boots the platform on the temporary home and returns its service container. */
  private BPlatformServiceContainer platformServices() throws Exception
  {
    oldHome = System.getProperty("framework.home");
    System.setProperty("framework.home", home.toString());
    new BPlatform().initPlatform();
    return (BPlatformServiceContainer)Sys.getStation().getServices().get("PlatformServices");
  }

  private static void collect(BComponent w, List<BWbFieldEditor> into)
  {
    for (BComponent k : w.getChildComponents())
    {
      if (k instanceof BWbFieldEditor) into.add((BWbFieldEditor)k);
      else collect(k, into);
    }
  }
}
