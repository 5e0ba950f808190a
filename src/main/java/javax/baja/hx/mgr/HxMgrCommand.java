/*
 * Defines a manager toolbar command: a label, the function name the page script sends back,
 * whether it needs a selection, and hooks for invoke, save and process that do nothing by default.
 * New, Edit and Delete forward their hooks to static helpers.
 */
package javax.baja.hx.mgr;

import javax.baja.sys.Context;

@Deprecated
public abstract class HxMgrCommand
{

////////////////////////////////////////////////
// Command API
////////////////////////////////////////////////
  
  public abstract String getDisplayName(Context cx);
  
  public abstract String getFunctionName();
  
  /**
   * Commands need a selected row unless overridden; New does not.
   */
  public boolean getRequireSelection() { return true; }
  
  public void invoke(MgrOp op) throws Exception { }             
  
  public void save(MgrOp op) throws Exception { }
  
  /**
   * Returning true tells the manager the request is handled and stops further dispatch.
   */
  public boolean process(MgrOp op) throws Exception { return false; }

  public static class New
    extends HxMgrCommand
  {
    public String getDisplayName(Context cx) { return "New"; }
  
    public String getFunctionName() { return "new"; }
  
    /**
     * New works without a selection, so its button is enabled with no rows checked.
     */
    public boolean getRequireSelection() { return false; }

    public void invoke(MgrOp op) throws Exception
    {
      HxMgrNew.invoke(op);
    }
  
    public void save(MgrOp op) throws Exception
    {
      HxMgrNew.save(op);
    }
  }
  
  public static class Edit
    extends HxMgrCommand
  {
    public String getDisplayName(Context cx) { return "Edit"; }
  
    public String getFunctionName() { return "edit"; }
  
    public void invoke(MgrOp op) throws Exception
    {
      HxMgrEdit.invoke(op);
    }
  
    public void save(MgrOp op) throws Exception
    {
      HxMgrEdit.save(op);
    }

    public boolean process(MgrOp op) throws Exception
    {
      return HxMgrEdit.process(op);
    }

  }
  
  public static class Delete
    extends HxMgrCommand
  {
    public String getDisplayName(Context cx) { return "Delete"; }
  
    public String getFunctionName() { return "delete"; }

    public void invoke(MgrOp op) throws Exception
    {
      HxMgrDelete.invoke(op);
    }
  }
   
 
}
