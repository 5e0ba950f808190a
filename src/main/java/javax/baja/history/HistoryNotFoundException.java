package javax.baja.history;

/**
 * HistoryNotFoundException may be thrown from History implementation
 * methods which require handling the case where the target History 
 * (BHistoryId does not reference an existing history). 
 *
 */
public class HistoryNotFoundException 
  extends HistoryException
{
  public HistoryNotFoundException()
  {
    // getHistoryId returns null when this constructor is used.
    id = null;
  }
  
  public HistoryNotFoundException(BHistoryId id)
  {
    // A null id is allowed; the suffix is then omitted.
    super("History not found." + 
      (id == null ? "" : " (" + id.toString() + ")"));
    
    this.id = id;
  }
  
  public HistoryNotFoundException(BHistoryId id, String msg)
  {
    super(msg);
    // The id is stored unchanged even when a custom message is given.
    this.id = id;
  }
  
  public BHistoryId getHistoryId()
  {
    return id;
  }
  private BHistoryId id;
}
