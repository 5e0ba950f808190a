package javax.baja.history;

/**
 * HistoryNameException indicates a problem with a history name.
 *
 */
public class HistoryNameException
  extends HistoryException
{
  /**
   * No message is set here.
   */
  public HistoryNameException()
  {
  }

  public HistoryNameException(String msg)
  {
    super(msg);
  }
}
