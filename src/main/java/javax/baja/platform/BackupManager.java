package javax.baja.platform;

import javax.baja.file.BIFile;

/**
 * BackupManager makes a backup of a platform into a file.
 */
public interface BackupManager
{
  void backup(BIFile backupFile, IPlatformOperationListener listener)
    throws Exception;
}
