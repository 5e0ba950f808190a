/*
 * Removes from the target component every row named in the command arguments.
 */
package javax.baja.hx.mgr;

import javax.baja.sys.BComponent;

@Deprecated
class HxMgrDelete
{
    
  public static void invoke(MgrOp op) throws Exception
  {
    BComponent parent = op.get().asComponent();
    BComponent[] rows = op.getModel().getRows();
    String[] args = op.getCmdArgs();
    // Starts at 1 because args[0] is the function name; each later item maps to a row index
    // through the model.
    for(int i=1; i<args.length; ++i)
    {
      int index = op.getModel().valueToIndex(args[i]);
      parent.remove(rows[index].getPropertyInParent(), op);
    }
  }
  
}
