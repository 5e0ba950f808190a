package com.tridium.platform.daemon;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.nre.security.SecretChars;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.UpdateStationMessage;

import java.net.ConnectException;
import java.util.Optional;
import java.util.function.Supplier;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocEncoder;
import javax.baja.nre.util.TextUtil;
import javax.baja.platform.IPlatformOperationListener;
import javax.baja.platform.RemoteStation;
import javax.baja.platform.StationManager;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.util.Lexicon;

////////////////////////////////////////////////////////////////
// PlatformStationManager
////////////////////////////////////////////////////////////////

public class PlatformStationManager implements StationManager
{

  /**
   * Private constructor
   */
  private PlatformStationManager(BDaemonSession daemonSession)
  {
    this.daemonSession = daemonSession;
  }

  /**
   * Factory method. Create a new StationManager instance for the
   * specified daemon session.
   *
   * @param daemonSession a BDaemonSession instance
   * @return a new PlatformStationManager instance
   */
  public static PlatformStationManager make(BDaemonSession daemonSession)
  {
    return new PlatformStationManager(daemonSession);
  }

  /**
   * 
   * Create and transfer the specified Baja station to the host.
   * 
   * 
   * @param localSourceDirectory the source directory to be transferred
   * @param stationName the destination station name
   * @param listener the task status listener
   * @param passPhraseSupplier the passphrase supplier. Used if the config.bog is reversibly encrypted
   *  and can be null if the config.bog isn't reversibly encrypted.
   * @return the newly created RemoteStation
   * @throws Exception an exception
   */
  @Override
  public RemoteStation createStation(BDirectory localSourceDirectory,
                                     String stationName,
                                     IPlatformOperationListener listener,
                                     Supplier<char[]> passPhraseSupplier)
    throws Exception
  {
    PlatformOperationListener l = new PlatformOperationListener(listener);

    RemoteStation result = null;
    // The count assumes a new station; if a station with the same name (case-insensitive) exists
    // it is replaced, so the count is taken back by one. Example: 3 stations, max 3, name matches
    // one, so newNumStations = 3 and the limit is not exceeded.
    RemoteStation[] allStations = getAllStations();
    int newNumStations = allStations.length + 1;
    for( RemoteStation allStation : allStations )
    {
      if( TextUtil.toLowerCase(allStation.getName()).equals(TextUtil.toLowerCase(stationName)) )
      {
        result = allStation;
        newNumStations--;
        break;
      }
    }

    if ( newNumStations > daemonSession.getHostProperties().getMaxStations() )
    {
      throw new BajaRuntimeException("Maximum number of stations exceeded");
    }

    // stop the station if it already exists
    if (result != null)
    {
      // An existing station is stopped before its files are overwritten by the transfer.
      result.stop(listener);
    }

    FileTransferMessage message = new FileTransferMessage(daemonSession.getFileSpace());
    // The source directory must hold a config.bog; the cast and the version check assume it does.
    BBogFile configBog = (BBogFile)localSourceDirectory.getNavChild("config.bog");
    // The bog version decides the target: below version 4 needs a non-Niagara 4 host, version 4
    // and above needs a Niagara 4 host.
    if (configBog.getBogVersion().compareTo(ValueDocEncoder.BOG_VERSION_4) < 0)
    {
      // An AX station can't be transferred to a Niagara 4 host
      if (daemonSession.getHostProperties().isNiagara4())
      {
        throw new IllegalArgumentException("Cannot transfer AX station to Niagara 4 host");
      }
    }
    else
    {
      // A Niagara 4 station requires a Niagara 4 host
      if (!daemonSession.getHostProperties().isNiagara4())
      {
        throw new IllegalArgumentException("Cannot transfer Niagara 4 station to AX host");
      }
      // Keyring-encrypted bogs are rejected outright; only passphrase (reversible) encryption can
      // be carried over, and only with a supplier.
      if (configBog.usesKeyRingEncryption())
      {
        throw new IllegalArgumentException("Cannot transfer Keyring-encoded bog");
      }
      else if (configBog.usesReversibleEncryptionPassPhrase())
      {
        if (passPhraseSupplier == null)
        {
          throw new IllegalArgumentException("Cannot transfer passphrase-protected config.bog without a passphrase");
        }
        // The passphrase characters are held only for as long as the message initializer runs, and
        // the try block closes them afterwards.
        try (SecretChars pwChars = new SecretChars(passPhraseSupplier.get(), false))
        {
          DaemonClientEncodingInfo.makeMessageInitializer(
            daemonSession, Optional.of(configBog.getPBEEncodingInfo()), Optional.of(pwChars)).accept(message);
        }
      }
    }

    // The files go under ~stations/<stationName> on the host, with lock, console and backup files
    // skipped.
    addDir(message, localSourceDirectory, new FilePath("~stations/" + stationName));

    // start station transfer
    DaemonFileUtil.transfer(daemonSession, message, l, l);

    // A new station is unknown to the daemon, so it first reloads its station list and then
    // registers the station settings before it is looked up by name.
    if (result == null)
    {
      daemonSession.sendMessage(new UpdateStationMessage());

      daemonSession.sendMessage(new UpdateStationMessage(
        stationName,
        false,
        true,
        true,
        true));
      result = getStation(stationName);
    }
    else
    {
      // poll the updated station
      result.poll();
    }


    return result;
  }

  /**
   * Get all the stations supported by the host
   *
   * @return an array of RemoteStation instances
   * @throws Exception an exception
   */
  public RemoteStation[] getAllStations()
    throws Exception
  {
    return RemotePlatformStation.getAllStations(daemonSession);
  }

  /**
   * Get the remote station instance for the specified station name.
   *
   * @param stationName Name of the station
   * @return a RemoteStation instance
   * @throws Exception an exception
   */
  public RemoteStation getStation(String stationName)
    throws Exception
  {
    return RemotePlatformStation.getStation(daemonSession, stationName);
  }

  /**
   * Stop all running stations
   *
   * @param listener task status listener
   * @throws Exception an exception
   */
  public RemoteStation[] stopAllStations(IPlatformOperationListener listener)
    throws Exception
  {
    return RemotePlatformStation.stopAllStations(daemonSession, listener);
  }

  /**
   * Reboot the host
   *
   * @throws ConnectException error connecting to the host
   */
  public void rebootAsync()
    throws ConnectException, AuthenticationException
  {
    daemonSession.sendRebootRequest(false);
  }

  public void rebootSync(IPlatformOperationListener listener)
    throws Exception
  {
    // grab the old session info so we can verify after we reconnect that the
    //  session timestamp has changed from the old session
    String sessionTimestamp = daemonSession.getHostProperties().getSessionTimestamp();
    // The timestamp taken before the reboot lets reconnect tell the new session from the old one.
    String hostName = daemonSession.getHost().getNavDisplayName(null);

    // report the reboot operation has started
    listener.notifyStatus(lex.getText("RemotePlatformStation.reboot", new Object[] { hostName }));

    // send the reboot message
    daemonSession.sendRebootRequest(false);

    // report the host is going down
    listener.notifyStatus(lex.getText("RemotePlatformStation.reconnecting", new Object[] { hostName }));

    // disconnect from the host and attempt to re-connect
    if (daemonSession.reconnect(sessionTimestamp, listener))
    {
      listener.notifyStatus(lex.getText("RemotePlatformStation.reconnected", new Object[] { hostName }));
    }
  }

  ////////////////////////////////////////////////////////////////
  // Helpers
  ////////////////////////////////////////////////////////////////

  /**
   *
   * Add the files in the supplied directory to the message
   *
   * @param message the file transfer message
   * @param sourceDir the directory with content to transfer
   * @param destFilePath the FilePath on the host where the files should be placed
   * @throws Exception any exception
   */
  private void addDir(FileTransferMessage message, BDirectory sourceDir, FilePath destFilePath)
    throws Exception
  {
    // Walks the tree depth-first and keeps the relative layout under destFilePath. The ignore
    // rules apply only to files, never to directories.
    for( BIFile kid : sourceDir.listFiles() )
    {
      if (kid instanceof BDirectory)
      {
        addDir(message, (BDirectory)kid, destFilePath.merge(kid.getFileName()));
      }
      else
      {
        if (ignoreStationFile(kid))
        {
          continue;
        }
        message.addFile(kid, destFilePath.merge(kid.getFileName()));
      }
    }
  }


  /**
   * Return true for certain station files that should not be copied (lock
   * files, console logs and config.bog backups)
   *
   * @param file the file to check
   * @return true if the file should be ignored
   */
  private boolean ignoreStationFile(BIFile file)
  {
    return ignoreStationFile(file.getFileName());
  }

  /**
   * Return true for certain station files that should not be copied (lock
   * files, console logs and config.bog backups)
   *
   * @param fileName the file to check
   * @return true if the file should be ignored
   */
  private boolean ignoreStationFile(String fileName)
  {
    // The match is case-sensitive and uses name prefixes or suffixes, so for example "console.txt"
    // is skipped as well.
    return
    // Ignore lock files
      fileName.endsWith(".lock") ||
        // Ignore station console log files (console.0, console.1, etc.)
        fileName.startsWith("console.") ||
        // Ignore config.bog backup files
        fileName.startsWith("config.bog.b") ||
        // Ignore any backed-up config.bog files (config_backup)
        fileName.startsWith("config_backup");
  }


  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private BDaemonSession daemonSession;
  private static final Lexicon lex = Lexicon.make("platform");
}
