package javax.baja.history;

/**
 * DuplicateHistoryException maybe thrown creating a new history.
 *
 */
public class DuplicateHistoryException
  extends HistoryException
{
  /**
   * The message is the duplicated id's string form.
   */
  public DuplicateHistoryException(BHistoryId id) { super(id.toString()); }
  public DuplicateHistoryException(String msg) { super(msg); }
  public DuplicateHistoryException() { super(); }
}
