/*
 * Adds, discovers and matches oBIX points and folders from the point manager's learn table. doAdd
 * splits the selected discovery results by whether their "is" contract contains "t:Container". It
 * creates a folder for each container, named after its oBIX name, then passes the remaining
 * results to the inherited add. doDiscover submits a point discovery job from the current device
 * extension or folder and subscribes the manager to it. doMatch keeps default matching for control
 * points and otherwise binds a folder to the result's href and oBIX name.
 */
package com.tridium.obix.driver.point.ui;

import com.tridium.obix.driver.point.BObixPointDeviceExt;
import com.tridium.obix.driver.point.BObixPointDiscoveryResult;
import com.tridium.obix.driver.point.BObixPointFolder;
import com.tridium.workbench.transfer.TransferUtil;

import javax.baja.control.BControlPoint;
import javax.baja.driver.ui.point.PointController;
import javax.baja.nre.util.Array;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * ObixPointController.
 *
 */
public class ObixPointController
  extends PointController
{           
  public ObixPointController(BObixPointManager mgr)
  {
    super(mgr);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
                        
  public CommandArtifact doAdd(Context cx)
    throws Exception
  {       
    // With no learn pane, or nothing selected, nothing is added and null is returned.
    if(getManager().getLearn() != null)
    {
      // Collect import
      Object[] dis = getLearnTable().getSelectedObjects();
      if (dis.length > 0)
      {               
        Array<Object> others = new Array<Object>(Object.class);
        Array<Object> folders = new Array<Object>(Object.class);
        for(int i = 0; i < dis.length; ++i) {
          // This is a substring test, so any contract list containing "t:Container" counts as a
          // folder.
          if(toResult(dis[i]).getIs().indexOf("t:Container") >= 0) 
            folders.add(dis[i]);
          else
            others.add(dis[i]);
        }
        
        // Folders are created before the other rows are handed to the inherited doAdd overload,
        // whose artifact is the one returned.
        Object[] fAdd = folders.trim();
        for(int i = 0; i < fAdd.length; ++i)
          addFolder(toResult(fAdd[i]).getObixName());
          
        return doAdd(others.trim(), cx);
      }
    }
    return null;
  }
  
  public CommandArtifact addFolder(String folderName)
    throws Exception
  {                        
    // Get the manager, model
    BFolderManager mgr = (BFolderManager)getManager();
    FolderModel model = (FolderModel)mgr.getModel();
    // The new folder goes into the component the manager is showing, at index 0, under the given
    // name.
    BComponent parent =(BComponent)mgr.getCurrentValue();
    
    // create the folder component
    BComponent child = (BComponent)model.getFolderType().getInstance();
    
    return TransferUtil.insert(mgr, 0, new Mark(child, folderName), parent, null, null);
  }

  public CommandArtifact doDiscover(Context cx)
    throws Exception
  {   
    // The inherited discovery runs first, then the learn pane's job is replaced with the oBIX job.
    super.doDiscover(cx);
    BObject o = getManager().getCurrentValue();                          
    // Any current value that is not a device extension is cast to BObixPointFolder, so another
    // type throws ClassCastException.
    if(o instanceof BObixPointDeviceExt)
      getManager().getLearn().setJob(((BObixPointDeviceExt)o).submitPointDiscoveryJob());
    else
      getManager().getLearn().setJob(((BObixPointFolder)o).submitPointDiscoveryJob());
    // Registering lets the manager receive the job's component events while it runs.
    getManager().registerForComponentEvents(getManager().getLearn().getJob());
    return null;
  }                                         
  
  public CommandArtifact doMatch(Object discovery, BComponent existing, Context cx)
    throws Exception
  {
    // Anything not a control point is treated as a BObixPointFolder.
    if(existing instanceof BControlPoint) return super.doMatch(discovery, existing, cx);
    
    BObixPointDiscoveryResult res = (BObixPointDiscoveryResult)discovery;
    BObixPointFolder fol = (BObixPointFolder)existing;
    // Example: a folder "Folder1" matched to a result named "floor2" gets that result's href and
    // is renamed "floor2"; if the names already agree, no rename happens.
    fol.setHref(res.getHref());
    BComponent parent =(BComponent)fol.getParent();
    Property p = parent.getProperty(fol.getName());
    // The folder is renamed to the discovered oBIX name unless it already has it.
    if (!res.getObixName().equals(fol.getName()))
      parent.rename(p, res.getObixName());
    return null;                                                   
  }      
  
////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
  
  private static BObixPointDiscoveryResult toResult(Object discovered)
  {
    return (BObixPointDiscoveryResult)discovered;
  }         
}
