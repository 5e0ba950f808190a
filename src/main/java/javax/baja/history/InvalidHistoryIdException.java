package javax.baja.history;

/**
 * InvalidHistoryIdException is thrown if an operation is 
 * attempt on an unknown history.
 *
 */
public class InvalidHistoryIdException
  extends HistoryException
{
  /**
   * The message starts with the id's string form.
   */
  public InvalidHistoryIdException(BHistoryId id)
  {
    super(id + " is not a valid history id.");
    this.id = id;
  }
    
  public BHistoryId getId() { return id; }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private BHistoryId id;

}
