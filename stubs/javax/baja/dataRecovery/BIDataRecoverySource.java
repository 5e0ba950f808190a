// Stand-in for the framework's data recovery API (javax.baja.dataRecovery): something whose journaled
// changes the data recovery service replays. The service finds a source again after a restart by
// its ord, and hands it each of its records, then tells it the replay is complete.
package javax.baja.dataRecovery;

import java.util.Iterator;

import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BInterface;

public interface BIDataRecoverySource
  extends BInterface
{
  /** The ord that resolves to this source in the station. */
  BOrd getOrdInSession();

  /** Writes the source's journaled records on a spy page. */
  void dataRecoverySpy(SpyWriter out, Iterator<IDataRecoveryRecord> dataRecovery);

  /** Replays one journaled record; true when it was applied. */
  boolean dataRecoveryRestore(IDataRecoveryRecord record) throws Exception;

  /** Every record of the source has been replayed. */
  void dataRecoveryRestoreComplete();
}
