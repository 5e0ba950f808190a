package javax.baja.history;

/**
 * HistoryDeletedException indicates that the target history
 * has been deleted.
 *
 */
public class HistoryDeletedException 
  extends HistoryNotFoundException
{
  public HistoryDeletedException()
  {
    // A null id produces the message with no id suffix.
    this(null);
  }

  public HistoryDeletedException(BHistoryId id)
  {
    // Subclasses HistoryNotFoundException, so catch blocks for not-found also catch deletions.
    super(id, "The target history has been deleted." + 
      (id == null ? "" : " (" + id.toString() + ")"));
  }
}
