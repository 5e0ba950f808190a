// Stand-in for the framework's backup service (javax.baja.backup.BBackupService): writes a backup
// distribution (a zip with a META-INF/dist.xml manifest named "backup") of the station's folder,
// or of the station folders a platform daemon holds; the backups made are listed below the service
// as BBackupRecord children.
package javax.baja.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.job.BJob;
import javax.baja.platform.PlatformDaemon;
import javax.baja.platform.RemoteStation;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBackupService extends BAbstractService implements javax.baja.util.BIRestrictedComponent
{
  public static final Logger log = Logger.getLogger("backup");

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupService.class);

  /** Offers the fox channel through which other stations ask for a backup of this one. */
  public void serviceStarted() throws Exception
  {
    com.tridium.fox.sys.BFoxChannelRegistry protos = com.tridium.fox.sys.BFoxChannelRegistry.getPrototype();
    synchronized (protos) { if (protos.get("backup") == null) protos.add("backup", new com.tridium.backup.BBackupChannel()); }
  }

  /** Zips this station's folder into the stream as a backup distribution. */
  public void zip(BJob job, OutputStream out, boolean close)
    throws Exception
  {
    File home = Sys.getStationHome();
    ZipOutputStream zip = new ZipOutputStream(out);
    manifest(zip, home.getName());
    add(zip, home, "stations/" + home.getName() + "/");
    finish(zip, out, close);
  }

  /** Zips the station folders that the daemon holds into the stream as a backup distribution. */
  public void zip(BJob job, PlatformDaemon daemon, OutputStream out, boolean close)
    throws Exception
  {
    ZipOutputStream zip = new ZipOutputStream(out);
    manifest(zip, daemon.toString());
    javax.baja.file.BFileSpace space = daemon.getFileManager().getFileSpace();
    for (RemoteStation station : daemon.getStationManager().getAllStations())
    {
      javax.baja.file.BIFile dir = space.findFile(new javax.baja.file.FilePath("~stations/" + station.getName()));
      if (dir != null) add(zip, space, dir, "stations/" + station.getName() + "/");
    }
    finish(zip, out, close);
  }

  /** The cancel hint of a backup made for the job: canceled once the job is asked to cancel. */
  public static javax.baja.platform.ICancelHint makeCanceler(BJob job)
  {
    return () -> job != null && (job.getJobState() == javax.baja.job.BJobState.canceling || job.getJobState() == javax.baja.job.BJobState.canceled);
  }

  /** As zip of the daemon's stations, writing what it zips to the log and stopping when canceled. */
  public void zip(javax.baja.job.JobLog log, javax.baja.platform.ICancelHint canceler, PlatformDaemon daemon, OutputStream out, boolean close)
    throws Exception
  {
    ZipOutputStream zip = new ZipOutputStream(out);
    manifest(zip, daemon.toString());
    javax.baja.file.BFileSpace space = daemon.getFileManager().getFileSpace();
    for (RemoteStation station : daemon.getStationManager().getAllStations())
    {
      if (canceler != null && canceler.isCanceled()) throw new javax.baja.job.JobCancelException();
      javax.baja.file.BIFile dir = space.findFile(new javax.baja.file.FilePath("~stations/" + station.getName()));
      if (dir == null) continue;
      if (log != null) log.message("zip station " + station.getName());
      add(zip, space, dir, "stations/" + station.getName() + "/");
    }
    finish(zip, out, close);
  }

  private static void manifest(ZipOutputStream zip, String of) throws IOException
  {
    zip.putNextEntry(new ZipEntry("META-INF/dist.xml"));
    String xml = "<?xml version='1.0' encoding='UTF-8'?>\n<dist name='backup' version='1.0' description='backup of "
      + of.replace("'", "&apos;").replace("&", "&amp;").replace("<", "&lt;") + "' buildDate='" + javax.baja.sys.BAbsTime.now().encodeToString() + "'>\n"
      + "<dependencies/>\n</dist>\n";
    zip.write(xml.getBytes(StandardCharsets.UTF_8));
    zip.closeEntry();
  }

  private static void add(ZipOutputStream zip, File f, String entry) throws IOException
  {
    File[] kids = f.listFiles();
    if (kids == null) return;
    for (File k : kids)
    {
      if (k.isDirectory()) { add(zip, k, entry + k.getName() + "/"); continue; }
      zip.putNextEntry(new ZipEntry(entry + k.getName()));
      Files.copy(k.toPath(), zip);
      zip.closeEntry();
    }
  }

  private static void add(ZipOutputStream zip, javax.baja.file.BFileSpace space, javax.baja.file.BIFile dir, String entry) throws Exception
  {
    for (javax.baja.file.BIFile k : space.getChildren(dir))
    {
      if (k.isDirectory()) { add(zip, space, k, entry + k.getFileName() + "/"); continue; }
      zip.putNextEntry(new ZipEntry(entry + k.getFileName()));
      try (InputStream in = k.getInputStream()) { in.transferTo(zip); }
      zip.closeEntry();
    }
  }

  private static void finish(ZipOutputStream zip, OutputStream out, boolean close) throws IOException
  {
    zip.finish();
    zip.flush();
    if (close) out.close();
  }
}
