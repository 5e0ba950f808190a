// Stand-in for the framework's runtime environment (com.tridium.sys): what the runtime asks of the
// platform module that manages the host (the runtime boots it when the station starts).
package com.tridium.sys;

public interface BIPlatform
  extends javax.baja.sys.BInterface
{
  void initPlatform() throws Exception;
  void stationStarted();
  void poll();
  String checkForStationFault();
  void queryResources(com.tridium.sys.resource.ResourceReport rr);
  /** Record summary fields (such as the process id) of the station's platform report. */
  void reportSummaryFields(String[] keys, String[] values);

  /** The host's CPU use in percent (what the platform last measured); the JVM's reading by default. */
  default int getCpuUsage()
  {
    double load = ((com.sun.management.OperatingSystemMXBean)java.lang.management.ManagementFactory.getOperatingSystemMXBean()).getCpuLoad();
    return load < 0 ? 0 : (int)Math.round(load * 100);
  }
}
