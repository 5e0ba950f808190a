package javax.baja.history.db;

import com.tridium.history.BHistory;
import com.tridium.history.HistoryConfigChanges;

import java.util.logging.Logger;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;

/**
 * HistoryDatabaseConnection is a connection to a history database: the
 * create, delete, rename and reconfigure operations tell the database's
 * listeners of the change once the subclass has made it.
 */
public abstract class HistoryDatabaseConnection
  implements HistorySpaceConnection
{
  protected static final Logger log = BHistoryDatabase.log;

  public abstract BHistoryDatabase getHistoryDatabase();

  public final void createHistory(BHistoryConfig config)
  {
    doCreateHistory(config);
    fire(BHistoryEvent.makeCreated(config.getId(), config));
  }

  public final void deleteHistory(BHistoryId id)
  {
    doDeleteHistory(id);
  }

  public final void renameHistory(BHistoryId id, String newHistoryName)
  {
    BHistoryId.validateName(newHistoryName);
    doRenameHistory(id, newHistoryName);
    fire(BHistoryEvent.makeRenamed(id, newHistoryName));
  }

  /**
   * Make the history match the config: create it when missing; recreate it
   * (the old records kept under another name) when its record type changed;
   * else resize it when capacity or full policy changed and store the new
   * config, keeping the old config's removed metadata slots.
   */
  public void reconfigureHistory(BHistoryConfig config)
  {
    BIHistory history = getHistory(config.getId());
    if (history == null)
    {
      createHistory(config);
      return;
    }
    BHistoryConfig old = history.getConfig();
    HistoryConfigChanges changes = HistoryConfigChanges.compare(old, config);
    if (changes.getChangeCount() == 0) return;
    if (!old.getRecordType().equals(config.getRecordType()))
    {
      recreateHistory(config, true);
      return;
    }
    BHistoryConfig newConfig = (BHistoryConfig)config.newCopy(true);
    HistoryConfigChanges.addMissingMetadata(old, newConfig, changes);
    if (!old.getCapacity().equals(newConfig.getCapacity()) || old.getFullPolicy() != newConfig.getFullPolicy())
      resizeHistory(newConfig.getId(), newConfig.getCapacity(), newConfig.getFullPolicy());
    if (history instanceof BHistory) ((BHistory)history).setConfig(newConfig);
    fire(BHistoryEvent.makeConfigChanged(newConfig.getId(), newConfig));
  }

  public abstract void recreateHistory(BHistoryConfig config, boolean saveOld);

  public abstract void resizeHistory(BHistoryId id, javax.baja.history.BCapacity capacity,
                                     javax.baja.history.BFullPolicy fullPolicy);

  protected abstract void doCreateHistory(BHistoryConfig config);
  protected abstract void doDeleteHistory(BHistoryId id);
  protected abstract void doRenameHistory(BHistoryId id, String newHistoryName);
  protected abstract void doClose();

  public final void close()
  {
    if (closed) return;
    closed = true;
    doClose();
  }

  private void fire(BHistoryEvent event)
  {
    BHistoryDatabase db = getHistoryDatabase();
    if (db.hasHistoryEventListeners()) db.fireHistoryEvent(event);
  }

  private boolean closed;
}
