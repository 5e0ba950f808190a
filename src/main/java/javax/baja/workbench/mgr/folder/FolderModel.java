/*
 * Abstract manager model for folder types: subclasses name the folder type, and the descendant
 * setting is read live from the controller's allDescendants control.
 */
package javax.baja.workbench.mgr.folder;

import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrModel;

/**
 * FolderModel is an MgrModel implementation for
 * type which extend BFolder.  
 *
 */
public abstract class FolderModel extends MgrModel
{   
  public FolderModel(BFolderManager mgr)
  {
    super(mgr);
  }
       
  public final boolean isAllDescendants() 
  { 
    // The cast requires the manager's controller to be a FolderController; any other controller
    // throws ClassCastException.
    FolderController controller = (FolderController)getManager().getController();
    return controller.allDescendants.isSelected();
  }
  
  
  public abstract Type getFolderType();
}
