package com.tridium.platform.daemon.message;

/**
 * DaemonUsbBackup checks enables or disables the "Auto backup for PX" flag.
 */
public class DaemonUsbBackupMessage
  extends XmlResponseMessage
{
  /**
   * Construct to check the "auto backup for PX" disk state.
   */
  public DaemonUsbBackupMessage()
  {
    messageString = "usbbackup";
  }

  /**
   * Construct to enable/disable "auto backup for PX" disk .
   *
   * @param enable true to enable auto backup for PX.
   */
  public DaemonUsbBackupMessage(boolean enable)
  {
    messageString = "usbbackup?update=true&enable=" + enable;
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * {@code usbbackup} or {@code usbbackup?update=true&enable={true | false}}
   */
  @Override
  public String getMessageString()
  {
    return messageString;
  }

  /**
   * True only if this message updates the setting.
   *
   * @return true when updating.
   */
  @Override
  public boolean isStateChangeMessage()
  {
    // Only the update form contains "update", so the plain "usbbackup" query returns false.
    return messageString.contains("update");
  }

  String messageString;
}
