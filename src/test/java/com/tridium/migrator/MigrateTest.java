package com.tridium.migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.migration.MigrationException;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.util.Version;
import javax.baja.xml.XParser;

import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.install.installable.DistributionManifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The station migrator as its command runs it (its own JVM, a user home of its own): a backup
 * distribution made from a small station folder becomes a migrated station folder and an HTML log.
 */
class MigrateTest
{
  @TempDir Path dir;

  static final String DIST_XML = "<dist><dependencies><module name='baja' vendorVersion='%s'/></dependencies></dist>";

  /** A backup dist of the station "demo": its bog (an alarm service, a camera, restricted services out of place), a plain file and a history. */
  File makeDist(String bajaVersion) throws Exception
  {
    Path station = Files.createDirectories(dir.resolve("demo"));
    Files.writeString(station.resolve("config.bog"),
      "<?xml version='1.0' encoding='UTF-8'?>\n<bajaObjectGraph version='1.0'>\n<p m='b=baja' t='b:Station'>\n"
      + "  <p n='stationName' v='demo'/>\n  <p n='Services'>\n"
      + "    <p n='AlarmService' m='alarm=alarm' t='alarm:AlarmService'><p n='capacity' v='2000'/></p>\n"
      + "  </p>\n  <p n='Drivers'><p n='AxisNet' m='axis=naxisVideo' t='axis:AxisVideoNetwork'><p n='Dock' t='axis:AxisVideoCamera'/></p></p>\n"
      + "  <p n='Old' t='b:Component'><p n='AuditHistoryService' m='history=history' t='history:AuditHistoryService'/>\n"
      + "    <p n='EmailService' m='email=email' t='email:EmailService'/><p n='BackupService' m='backup=backup' t='backup:BackupService'/></p>\n"
      + "</p>\n</bajaObjectGraph>\n");
    Files.writeString(station.resolve("readme.txt"), "notes");
    // a keytab encrypted with the station's key ring, which the backup holds in security/.kr
    Files.writeString(Files.createDirectories(station.resolve("ldap")).resolve("krb.keytab"), ClientPasswordConverterTest.encrypt("ring", "KEYTAB"));
    Files.writeString(Files.createDirectories(station.resolve("px")).resolve("home.px"),
      "<?xml version='1.0' encoding='UTF-8'?>\n<px version='1.0'><import><module name='ui'/></import>"
      + "<content><CanvasPane><Label text='Hello'/><OldGauge name='g'/></CanvasPane></content></px>\n");
    BLocalHistoryDatabase db = new BLocalHistoryDatabase(station.resolve("history").toFile(), "station");
    try (HistoryDatabaseConnection conn = db.getDbConnection(null))
    {
      BHistoryId id = BHistoryId.make("station", "mode");
      conn.createHistory(new BHistoryConfig(id, BStringTrendRecord.TYPE.getTypeSpec()));
      BIHistory h = conn.getHistory(id);
      conn.append(h, new BStringTrendRecord().set(BAbsTime.make(1_700_000_000_000L), "heat", BStatus.ok));
      conn.append(h, new BStringTrendRecord().set(BAbsTime.make(1_700_000_060_000L), "cool", BStatus.ok));
    }
    db.close();

    File dist = dir.resolve("demo.dist").toFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dist)); Stream<Path> files = Files.walk(station))
    {
      zip.putNextEntry(new ZipEntry("META-INF/dist.xml"));
      zip.write(String.format(DIST_XML, bajaVersion).getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("security/.kr"));
      zip.write("ring".getBytes(StandardCharsets.UTF_8));
      for (Path f : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator)
      {
        zip.putNextEntry(new ZipEntry("stations/demo/" + station.relativize(f).toString().replace(File.separatorChar, '/')));
        zip.write(Files.readAllBytes(f));
      }
    }
    return dist;
  }

  /** Runs the migrator's main; its console output. */
  String migrate(String... args) throws Exception
  {
    return run(Migrate.class, args);
  }

  /** Runs the class's main in a JVM of its own; its console output. */
  String run(Class<?> main, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
      "-Duser.home=" + dir.resolve("home"), "-Dframework.home=" + new File("src/main/resources").getAbsolutePath(),
      "-cp", System.getProperty("java.class.path"), main.getName()));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    p.getOutputStream().close();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(120, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue(), out);
    return out;
  }

  @Test
  void migratesAStationBackupIntoAStationFolderWithItsHtmlLog() throws Exception
  {
    File dist = makeDist("3.8.38");
    Path target = dir.resolve("out").resolve("demo");
    String out = migrate("-t:c", dist.getPath(), target.toString());
    assertTrue(out.contains("completed"), out);

    String bog = Files.readString(target.resolve("config.bog"));
    assertTrue(bog.contains("v='demo'"), bog);
    assertTrue(bog.contains("t='alarm:AlarmService'"), bog);
    // the controller template's services the station lacked were added
    assertTrue(bog.contains("t='baja:UserService'") && bog.contains("t='history:HistoryService'"), bog);
    // the camera came through, and the restricted services kept in a plain component moved under Services
    assertTrue(bog.contains("n='Dock'") && bog.contains("n='highCompressionCodec'"), bog);
    assertTrue(bog.indexOf("n='AuditHistoryService'") < bog.indexOf("n='Drivers'") && bog.contains("n='Old'"), bog);
    assertTrue(bog.indexOf("n='EmailService'") < bog.indexOf("n='Drivers'") && bog.indexOf("n='BackupService'") < bog.indexOf("n='Drivers'"), bog);
    // files that are not protected go to the shared folder; the history db was migrated
    assertEquals("notes", Files.readString(target.resolve("shared").resolve("readme.txt")));
    assertTrue(Files.isRegularFile(target.resolve("history").resolve("station").resolve("mode.hdb")));
    // the keytab is decrypted with the backup's key ring
    assertEquals("KEYTAB", Files.readString(target.resolve("ldap").resolve("krb.keytab")));
    // the px file keeps the widgets whose types exist
    String px = Files.readString(target.resolve("shared").resolve("px").resolve("home.px"));
    assertTrue(px.contains("Label text=\"Hello\"") && !px.contains("OldGauge"), px);
    assertTrue(out.contains("home.px: the type OldGauge is no longer available"), out);

    File[] logs = target.getParent().toFile().listFiles((d, n) -> n.matches("demo_miglog_\\d{6}_\\d{4}\\.html"));
    assertEquals(1, logs.length);
    String html = Files.readString(logs[0].toPath());
    assertTrue(html.startsWith("<html>") && html.contains("<h2>Migration Report</h2>") && html.contains("id=\"results\""), html);
    // the temp folders are cleaned
    assertFalse(Files.exists(dir.resolve("home").resolve(".framework").resolve("migTemp")));

    // a second run refuses the existing target unless -o is given
    String again = migrate("-t:c", dist.getPath(), target.toString());
    assertTrue(again.contains("exists; use -o"), again);
    assertTrue(migrate("-o", "-t:c", dist.getPath(), target.toString()).contains("completed"));
  }

  @Test
  void aLocal4xBackupDecryptsWithItsOwnKeyRing() throws Exception
  {
    Path target = dir.resolve("out4").resolve("demo");
    assertTrue(migrate("-t:c", makeDist("4.1").getPath(), target.toString()).contains("completed"));
    assertEquals("KEYTAB", Files.readString(target.resolve("ldap").resolve("krb.keytab")));
  }

  @Test
  void versionAndHelpPrintAndAMissingSourceFails() throws Exception
  {
    assertTrue(migrate("-version").contains("migration-rt.bajaVersion"));
    String help = migrate("-help");
    assertTrue(help.contains("USAGE") && help.contains("controller.ntpl") && help.contains("supervisor.ntpl"), help);
    String missing = migrate(dir.resolve("none.dist").toString());
    assertTrue(missing.contains("Source does not exist"), missing);
  }

  @Test
  void aBogTooLargeForTheHeapFailsTheRun() throws Exception
  {
    File dist = dir.resolve("big.dist").toFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dist)))
    {
      zip.putNextEntry(new ZipEntry("META-INF/dist.xml"));
      zip.write(String.format(DIST_XML, "3.8.38").getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("stations/big/config.bog"));
      zip.write(("<?xml version='1.0' encoding='UTF-8'?>\n<bajaObjectGraph version='1.0'>\n<p m='b=baja' t='b:Station'>\n"
        + "<p n='Note' t='b:Component'><p n='text' t='b:String' v='" + "x".repeat(40_000_000) + "'/></p>\n</p>\n</bajaObjectGraph>\n").getBytes(StandardCharsets.UTF_8));
    }
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx96m",
      "-Duser.home=" + dir.resolve("home"), "-Dframework.home=" + new File("src/main/resources").getAbsolutePath(),
      "-cp", System.getProperty("java.class.path"), Migrate.class.getName(), "-t:c", dist.getPath(), dir.resolve("big").toString())
      .redirectErrorStream(true).start();
    p.getOutputStream().close();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(120, TimeUnit.SECONDS));
    assertTrue(out.contains("OutOfMemoryError"), out);
    assertEquals(1, p.exitValue(), out);
  }

  @Test
  void historyCheckToolReadsTheBackupsHistories() throws Exception
  {
    String out = run(com.tridium.migrator.history.HistoryDbTool.class, "-out:" + dir.resolve("hdbt.txt"), makeDist("3.8.38").getPath());
    assertTrue(out.contains("Total History Count: 1") && out.contains("Total Record Count: 2"), out);
    assertTrue(out.contains("No Corrupt Histories Found"), out);
    // a history folder is read as it is
    String folder = run(com.tridium.migrator.history.HistoryDbTool.class, "-out:" + dir.resolve("hdbt2.txt"), dir.resolve("demo").resolve("history").toString());
    assertTrue(folder.contains("Total History Count: 1"), folder);
  }

  @Test
  void aDistOlderThanTheBaselineIsRefused() throws Exception
  {
    File dist = makeDist("3.7.106");
    String out = migrate("-t:c", dist.getPath(), dir.resolve("old").toString());
    assertTrue(out.contains("FAILED") && out.contains("3.7.106 is older than"), out);
    assertFalse(Files.exists(dir.resolve("old").resolve("config.bog")));

    DistributionManifest m = DistributionManifest.make(XParser.make(String.format(DIST_XML, "3.8.38")).parse());
    assertEquals("baja", MigrationUtils.validateDist(m, MigConst.B_VERSION_3_8_38).getPartName());
    DistributionManifest none = DistributionManifest.make(XParser.make("<dist><dependencies/></dist>").parse());
    assertThrows(MigrationException.class, () -> MigrationUtils.validateDist(none, MigConst.B_VERSION_3_8_38));
  }

  @Test
  void protectedFilesStayInTheStationAndOthersAreShared()
  {
    Version v3 = new Version("3.8.38");
    assertTrue(MigrationUtils.isProtected("config.bog", v3));
    assertTrue(MigrationUtils.isProtected("history/station/mode.hdb", v3));
    assertTrue(MigrationUtils.isProtected("config_old.bog", v3));
    assertFalse(MigrationUtils.isProtected("px/home.px", v3));
    assertTrue(MigrationUtils.isProtected("px/home.px", new Version("4.1")));
  }

  @Test
  void fileOrdsOf410AndLaterStayAsTheyAre()
  {
    BComponent c = new BComponent();
    c.add("file", BOrd.make("file:$a.txt"));
    BOrd ord = new MigratorOrdConverter(c).convertOrd(BOrd.make("file:$a.txt"), c, c.getProperty("file"), new Version("4.10.0"), Logger.getLogger("migration"));
    assertEquals("file:$a.txt", ord.toString());
  }
}
