package javax.baja.history;

/**
 * HistoryEventListener is used for listening to events
 * which occur within a database.
 *
 */
public interface HistoryEventListener
{
  /**
   * Called for each event that occurs within a database.
   */
  public void historyEvent(BHistoryEvent event);
}
