/*
 * Interface for reading the host id and licenses and installing license files with progress
 * notifications.
 */
package javax.baja.platform;

import javax.baja.file.BIFile;

public interface PlatformLicenseManager 
{
  String getHostId() throws Exception;
  BIFile[] getLicenses() throws Exception;
  boolean getIsLicenseReadonly() throws Exception;
  void installLicenses( BIFile[] files, IPlatformOperationListener listener ) throws Exception;

}
