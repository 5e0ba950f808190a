package javax.baja.platform;

/**
 * IPlatformOperationListener receives notifications during the
 * operation of the InstallManager and StationManager.
 */
public interface IPlatformOperationListener extends ICancelHint
{
  /**
   * True once the caller asks to stop; a long operation should check it and end early.
   */
  @Override
  boolean isCanceled();

  /**
   * Gets called from InstallManager or StationManager while an 
   * operation is in process.
   *
   * @param message informational message, may be null.
   */
  void notifyStatus(String message);

}
