package javax.baja.workbench.bql.table;

import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.ui.table.TableSubject;

public class BqlTableSubject
  extends TableSubject
{  
  /**
   * Standard constructor.  
   */                     
  public BqlTableSubject(BBqlTable table, int[] rows)
  {                                
    // An active row of -1 is passed when the caller names none.
    this(table, rows, -1);
  }
  
  /**
   * Constructor with active row specified.
   */
  public BqlTableSubject(BBqlTable table, int[] rows, int activeRow)
  {
    super(table, rows, activeRow);
  }               
                   
  /**
   * Return all the BObjects we are carrying.  
   */
  public Object[] get() { return resolve(); }
                        
  /**
   * Return the n'th object we are carrying.  
   */
  public Object get(int index) { return resolve(index); }
    
  /**
   * Resolve the nav column ords to their target objects (in batch).
   */
  public BObject[] resolve()
  {
    // The batch resolve runs once and is cached, so later calls reuse the same targets even if the
    // table rows change.
    if (resolved == null)
    {
      BqlTableModel model = ((BBqlTable)getTable()).getBqlModel();
      BqlTableColumn.Nav nav = model.getNavColumn();        
      
      // With no nav column there is nothing to resolve, so callers get null rather than an empty
      // array.
      if (nav == null) return null;
      
      BOrd[] ords = new BOrd[size()];
      for(int i=0; i<ords.length; ++i)
      {                             
        // Each selected row's nav cell is cast to BString, so the nav column must hold ord
        // strings.
        String ordString = ((BString)nav.getValueAt(getRow(i))).getString();
        ords[i] = BOrd.make(ordString);
      }               
  
      resolved = new BatchResolve(ords).resolve(model.getBase()).getTargetObjects();
    }
    
    // A copy is handed out so callers cannot alter the cached array.
    return resolved.clone();
  }                       
  
  /**
   * Resolve the target for the specified index or null.
   */
  public BObject resolve(int i) 
  { 
    BObject[] batch = resolve();
    if (batch == null) return null;
    // Out of range indexes give null instead of throwing.
    if (i < 0 || i >= batch.length) return null;
    return batch[i];
  }                
  
  /**
   * Resolved target objects.
   */
  private BObject[] resolved;                       
}
