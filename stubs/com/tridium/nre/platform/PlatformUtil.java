// Stand-in for the runtime's platform helper (com.tridium.nre.platform): the host's native layer as
// seen from Java. The stand-in host is a full (not embedded) one: resource figures come from the
// JVM, the clock, the OS time zone and reboot are left alone (the calls answer failure codes), and
// the network settings and hosts file are files of its own under <framework home>/etc.
package com.tridium.nre.platform;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.baja.sys.Sys;

public final class PlatformUtil
{
  private PlatformUtil() {}

  public static PlatformProvider getPlatformProvider() { return PROVIDER; }

  /** Whether the host is one of the framework maker's own controllers: the stand-in host is not. */
  public static boolean isTridiumPlatform() { return false; }
  /** Whether the host is one built on the platform kit for other makers (NPSDK): the stand-in host is not. */
  public static boolean isNpsdkPlatform() { return false; }

  public static class PlatformProvider
    implements IPlatformProvider
  {
    public boolean isEmbedded() { return false; }
    public boolean isStationPlatformReadonly() { return false; }

    public String[] getAllFileSystemNames()
    {
      File[] roots = File.listRoots();
      String[] names = new String[roots.length];
      for (int i = 0; i < roots.length; i++) names[i] = roots[i].getPath();
      return names;
    }

    public long getTotalBytes(String fs) { return new File(fs).getTotalSpace(); }
    public long getFreeBytes(String fs) { return new File(fs).getUsableSpace(); }
    /** The stand-in host sets no limit on files. */
    public long getMaxFileCount(String fs) { return -1; }
    public long getCurrentFileCount(String fs) { return -1; }

    public long getTotalPhysicalMemoryBytes() { return os().getTotalMemorySize(); }
    public long getFreePhysicalMemoryBytes() { return os().getFreeMemorySize(); }
    public int getCurrentCPUUtilization() { return (int)Math.max(0, Math.round(os().getProcessCpuLoad() * 100)); }
    public int getOverallCPUUtilization() { return (int)Math.max(0, Math.round(os().getCpuLoad() * 100)); }
    public long getProcessId() { return ProcessHandle.current().pid(); }

    private static com.sun.management.OperatingSystemMXBean os()
    {
      return (com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
    }

    /** The folder for the platform's temporary files: this machine's temporary folder. */
    public String getTempDirPath() { return System.getProperty("java.io.tmpdir"); }

    /** No alternative archive or database folders on the stand-in host. */
    public String getAltArchivePath() { return null; }
    public String getAltArchiveZipPath() { return null; }
    public String getAltDatabasePath() { return null; }
    public int getArchiveBackupCount() { return 1; }

    /** The stand-in does not change this machine's clock or zone: -1 (not done). */
    public int setSystemTime(long millis) { return -1; }
    public int setNativeTimeZone(String zoneId) { return -1; }

    public boolean enableSystemLogging() { return false; }
    public void log(int level, String message) { Logger.getLogger("platform.system").info(message); }

    /** The stand-in has no hardware watchdog: every update is accepted. */
    public int updateWatchdog(String name, int completedCycles, int policy, int timeoutSeconds) { return 0; }

    /**
     * The network settings last saved, else those of this machine's interfaces. A save keeps no
     * read-only adapter (this machine's own): this machine's come back with the saved settings.
     */
    public String getNetworkSettingsXML()
    {
      File saved = etc("network.xml");
      try
      {
        StringBuilder s = new StringBuilder();
        for (NetworkInterface n : java.util.Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
          if (!n.isUp() || n.isLoopback()) continue;
          for (java.net.InterfaceAddress a : n.getInterfaceAddresses())
          {
            if (!(a.getAddress() instanceof java.net.Inet4Address)) continue;
            int len = a.getNetworkPrefixLength(), mask = len == 0 ? 0 : -1 << (32 - len);
            s.append("<adapter id=\"").append(n.getName()).append("\" desc=\"").append(n.getDisplayName())
             .append("\" ipAddress=\"").append(a.getAddress().getHostAddress())
             .append("\" subnetMask=\"").append((mask >>> 24) + "." + (mask >>> 16 & 255) + "." + (mask >>> 8 & 255) + "." + (mask & 255))
             .append("\" isReadonly=\"true\"/>");
          }
        }
        if (!saved.isFile()) return "<hostSettings hostName=\"" + InetAddress.getLocalHost().getHostName() + "\"><adapters>" + s + "</adapters></hostSettings>";
        String xml = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).replace("<adapters/>", "<adapters></adapters>");
        int at = xml.indexOf("<adapters>") + "<adapters>".length();
        return xml.substring(0, at) + s + xml.substring(at);
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    }

    /** Keep the settings in the stand-in's own file (this machine's network is not changed). */
    public int setNetworkSettingsXML(String xml)
    {
      try
      {
        File f = etc("network.xml");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return 0;
      }
      catch (Exception e)
      {
        return -1;
      }
    }

    /** The stand-in's own hosts file (not this machine's). */
    public String getHostFileName() { return etc("hosts").getPath(); }

    /** The stand-in host does not reboot this machine. */
    public void reboot() { Logger.getLogger("platform.system").warning("reboot asked of the stand-in host: not done"); }

    /**
     * The host's system passphrase (backups are encrypted with it): made at random the first time and
     * kept in the stand-in's own file.
     */
    public synchronized com.tridium.nre.security.SecretChars getSystemPassword()
    {
      try
      {
        File f = etc("systemPassword");
        if (!f.exists())
        {
          byte[] b = new byte[24];
          new java.security.SecureRandom().nextBytes(b);
          f.getParentFile().mkdirs();
          Files.write(f.toPath(), java.util.Base64.getEncoder().encode(b));
        }
        return new com.tridium.nre.security.SecretChars(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim().toCharArray(), false);
      }
      catch (java.io.IOException e)
      {
        throw new IllegalStateException(e);
      }
    }

    /** A file of the stand-in host's etc folder (made when not there yet). */
    private static File etc(String name)
    {
      File etc = new File(Sys.getNiagaraHome(), "etc");
      etc.mkdirs();
      return new File(etc, name);
    }
  }

  private static final PlatformProvider PROVIDER = new PlatformProvider();
}
