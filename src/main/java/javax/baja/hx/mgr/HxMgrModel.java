package javax.baja.hx.mgr;

import java.util.ArrayList;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

/**
 * HxMgrModel defines the data model and capabilies for an HxMgr.
 */
@Deprecated
public class HxMgrModel
{                 
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  public void init(MgrOp op)
  {                        
    // The op must be set before makeRows(), which reads the target component and permissions from
    // it.
    this.op = op;
    this.rows = makeRows();
    // The column and command arrays are cloned so later changes to the arrays returned by the make
    // methods do not reach the model.
    this.cols = makeColumns().clone();
    this.cmds = makeCommands().clone();
    
    ArrayList<HxMgrColumn> editable = new ArrayList<HxMgrColumn>();
    for(int i=0; i<cols.length; ++i)
    {
      HxMgrColumn col = cols[i];
      // Every column is initialised with this model before being tested for editability.
      col.init(this);
      if (col.isEditable()) editable.add(col);
    }
    // Editable columns keep their order from the full column list; edit and save index editors by
    // this order.
    this.editable = editable.toArray(new HxMgrColumn[editable.size()]);
  }
  
////////////////////////////////////////////////////////////////
// MgrOp
////////////////////////////////////////////////////////////////
  
  /**
   * Get the manager operation which created this model.
   */
  public final MgrOp getMgrOp() { return op; }

////////////////////////////////////////////////////////////////
// Rows
////////////////////////////////////////////////////////////////
  
  /**
   * Get the list of managed rows.
   */
  public final BComponent[] getRows() { return rows; }
  
  /**
   * Convert the row.  Default is to use it's array index.
   */
  public String toRowValue(BComponent c, int rowIndex) { return Integer.toString(rowIndex); }
  
  /**
   * Reverse lookup a row value to an array index.
   */
  public int valueToIndex(String rowValue) { return Integer.parseInt(rowValue); }
  
  /**
   * Reverse lookup a row value to a component.
   */
  public BComponent valueToComponent(String rowValue) { return rows[valueToIndex(rowValue)]; }
  
////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////
  
  /**
   * Get the list of fields used to define the columns.
   */
  public final HxMgrColumn[] getColumns() { return cols.clone(); }
  
  /**
   * Get a column by it's index.
   */
  public final HxMgrColumn getColumn(int index) { return cols[index]; }  
  
  /**
   * Get the subset of columns are editable.
   */
  public final HxMgrColumn[] getEditableColumns() { return editable.clone(); }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////              
  
  /**
   * Get the list of commands available for this model.
   */
  public final HxMgrCommand[] getCommands() { return cmds.clone(); }

  /**
   * Get the title text at the top of the table.
   */
  public String getTableTitle() { return BHxAbstractManager.lexDatabaseObjects; }

  /**
   * Get the generic name of the row type such as files or folders.  
   */
  public String getRowType() { return "objects"; }
  
  /**
   * Get the component types are valid to instantiate for 
   * this model.
   */
  public Type[] getNewTypes() { return null; }

  /**
   * Get the component types are valid to be managed by this
   * model.  The definition of an "included" component means it
   * it qualifies for managment, but does not necessarily mean
   * it will be managed.
   */
  public Type[] getIncludeTypes() { return new Type[] {BComponent.TYPE}; }  
  
  /**
   * Should the specified component be managed by this model.
   * This method is an extra filter which may be used to limit
   * the managed results somehow by inspecting intrinsic state
   * of the component itself.
   */
  public boolean accept(BComponent component) { return true; }
  
  /**
   * Create a new instance of given type.  This may also be where
   * you can check license permission limitations. 
   */
  public BComponent newInstance(Type type)
    throws Exception
  {
    return (BComponent)type.getInstance();
  }

////////////////////////////////////////////////////////////////
// Make Rows
////////////////////////////////////////////////////////////////  
  
  /**
   * Make the list of rows.  By default this is the children components
   * of the get which match the list of getIncludeTypes.
   */
  protected BComponent[] makeRows()
  {
    BComponent[] kids = op.get().asComponent().getChildComponents();
    Type[] types = getIncludeTypes();
    ArrayList<BComponent> list = new ArrayList<BComponent>();
    for(int i=0; i<kids.length; ++i)
    {
      BComponent c = kids[i];
      for(int j=0; j<types.length; ++j)
      {
        // A child is tested against each include type in turn and added once, at its first match.
        if (c.getType().is(types[j]) && accept(c) && c.getPermissions(op).hasOperatorRead())
        {
          list.add(kids[i]);
          break;
        }
      }      
    }    
    return list.toArray(new BComponent[list.size()]);
  }      

////////////////////////////////////////////////////////////////
// Make Columns
////////////////////////////////////////////////////////////////  
  
  /**
   * Make the list of columns.  By default Name and Type.
   */
  protected HxMgrColumn[] makeColumns()
  {
    return new HxMgrColumn[] 
    {
      new HxMgrColumn.Name(),
      new HxMgrColumn.Type()
    };
  }
  
////////////////////////////////////////////////////////////////
// Make Commands
////////////////////////////////////////////////////////////////  
  
  /**
   * Make the list of commands.
   */
  protected HxMgrCommand[] makeCommands()
  {
    return new HxMgrCommand[0];
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////     
  
  MgrOp op;
  BComponent[] rows;
  HxMgrColumn[] cols;
  HxMgrColumn[] editable;
  HxMgrCommand[] cmds;

}
