package javax.baja.history;

/**
 * DatabaseClosedException is thrown if an operation is attempted
 * on a database which is in a closed state.
 *
 */
public class DatabaseClosedException
  extends HistoryException
{
  public DatabaseClosedException(String msg)
  {
    // Used when an operation reaches a database that is already closed.
    super(msg);
  }
  public DatabaseClosedException()
  {
    super();
  }  
}
