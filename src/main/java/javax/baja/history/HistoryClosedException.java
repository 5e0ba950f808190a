package javax.baja.history;

/**
 * HistoryClosedException is thrown if an operation is attempted
 * on a closed History.
 *
 */
public class HistoryClosedException
  extends HistoryException
{
  public HistoryClosedException(String msg)
  {
    // Used for operations on a closed history, not a closed database.
    super(msg);
  }
  public HistoryClosedException()
  {
    super();
  }  
}
