// Stand-in for the station's runtime platform info (com.tridium.nre.platform): the host's native
// layer: resources, clock and zone, network settings, archives, watchdog and reboot.
package com.tridium.nre.platform;

public interface IPlatformProvider
{
  boolean isEmbedded();
  boolean isStationPlatformReadonly();
  String[] getAllFileSystemNames();
  long getTotalBytes(String fileSystem);
  long getFreeBytes(String fileSystem);
  long getMaxFileCount(String fileSystem);
  long getCurrentFileCount(String fileSystem);
  long getTotalPhysicalMemoryBytes();
  long getFreePhysicalMemoryBytes();
  int getCurrentCPUUtilization();
  int getOverallCPUUtilization();
  long getProcessId();
  String getAltArchivePath();
  String getAltArchiveZipPath();
  String getAltDatabasePath();
  int getArchiveBackupCount();
  int setSystemTime(long millis);
  int setNativeTimeZone(String zoneId);
  boolean enableSystemLogging();
  void log(int level, String message);
  int updateWatchdog(String name, int completedCycles, int policy, int timeoutSeconds);
  String getNetworkSettingsXML();
  int setNetworkSettingsXML(String xml);
  String getHostFileName();
  void reboot();
}
