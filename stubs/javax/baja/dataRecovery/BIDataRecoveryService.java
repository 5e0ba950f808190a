// Stand-in for the framework's data recovery API (javax.baja.dataRecovery): the service that
// journals critical changes so they can be replayed after a power loss. The station tells it of
// each save (started, finished, failed) and of its shutdown.
package javax.baja.dataRecovery;

import javax.baja.io.BIEncodable;
import javax.baja.space.BSpace;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDataRecoveryService
  extends BInterface
{
  Type TYPE = Sys.loadType(BIDataRecoveryService.class);

  /** Journal the key and data for the source; false when nothing was written. */
  boolean append(BIDataRecoverySource source, BIEncodable key, byte[] data) throws DataRecoveryException;

  /** Journal for a space (such as a history database) that is itself a source of recovery data. */
  default boolean append(BSpace source, BIEncodable key, byte[] data) throws DataRecoveryException
  {
    if (source instanceof BIDataRecoverySource) return append((BIDataRecoverySource)source, key, data);
    throw new DataRecoveryException("not a data recovery source: " + source);
  }

  /** The station starts a save (a service that journals nothing has nothing to do). */
  default void saveStarted() {}
  /** The station's save is done: what it holds need not be replayed. */
  default void saveFinished() {}
  /** The station's save failed. */
  default void saveFailed(Throwable cause) {}
  /** The station shuts down: no more is journaled. */
  default void shutdownStarted() {}

  /** The reason the station should fault for, or null when there is none. */
  String checkForStationFault();
}
