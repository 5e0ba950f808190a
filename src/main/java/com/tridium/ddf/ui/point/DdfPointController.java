package com.tridium.ddf.ui.point;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.discover.BDdfPointDiscoveryLeaf;
import com.tridium.ddf.discover.BIDdfDiscoveryLeaf;
import com.tridium.ddf.discover.BIDdfPointDiscoveryLeaf;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.point.BDdfProxyExt;
import com.tridium.ddf.ui.DdfMgrControllerUtil;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.PointController;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * The DdfPointController for editing point entries in a ddf network.
 */
public class DdfPointController extends PointController implements IDdfFacetConst
{
  /**
   * Constructor
   */
  public DdfPointController(BDdfPointManager m)
  {
    super(m);
  }
  
  /**
   * @see javax.baja.workbench.mgr.MgrController#makeEdit(java.lang.String)
   * @return an MgrEdit for editing the point manager
   */
  public MgrEdit makeEdit(String descr) 
  {
    // Edits from this controller build DdfMgrEditRow rows, which keep their discovery data when
    // the point type changes.
    return new DdfMgrPointEdit(getManager(), descr);
  }

  /**
   * Runs the discovery for this manager.
   */
  public CommandArtifact doDiscover(Context cx) throws Exception
  {
    // Discovery is handed to DdfMgrControllerUtil together with this controller's manager.
    return DdfMgrControllerUtil.doDiscover(getManager(), cx);
  }
  /**
   * @see javax.baja.workbench.mgr.MgrController.makeCommands()
   */
  protected MgrController.IMgrCommand[] makeCommands()
  { 
    // add the agent commands to the default commands
    return DdfMgrControllerUtil.makeCommands(super.makeCommands(), (BDdfPointManager) getManager());    
  }
  
  /**
   * @see javax.baja.workbench.mgr.MgrController.updateCommands()
   */
  public void updateCommands() 
  {
    // Agent commands are updated first, then the default commands through the superclass.
    DdfMgrControllerUtil.updateCommands(getManager());
    super.updateCommands();
  }
  
  /**
   * When there are enough agents added to the tool bar, this method removes the plug-in
   * commands from the super implementations buttons and adds them to a command pane, then
   * breaks bar into two commands.
   * @see javax.baja.workbench.mgr.MgrController.makeActionBar()
   */
  public BWidget makeActionBar()
  {    
    // Commands are split by class: agent commands go to the second row and all others to the
    // first. Each row keeps the original command order.
    MgrController.IMgrCommand[] mgrCommands = getCommands();
    
    // create an array for the first row
    Array<MgrController.IMgrCommand> cmds1 = new Array(MgrController.IMgrCommand.class);    
    
    // create the array for the second row
    Array<MgrController.IMgrCommand> cmds2 = new Array(MgrController.IMgrCommand.class);    
    
    // Dynamically separate the commands where the plug-in and generated commands belog on the second tool bar
    for(int i = 0;i<mgrCommands.length; i++)
    {
      // if the command was generated as a plug-in, then goes on second toolbar
      if(mgrCommands[i] instanceof DdfMgrControllerUtil.DdfPointMgrAgentCommand)
      {
        cmds2.add(mgrCommands[i]);
      }
      // otherwise the command goes on the first toolbar
      else
      {
        cmds1.add(mgrCommands[i]);
      }
    }
    
    // with fewer than two agent commands keep the default single bar
    if(cmds2.size()<2)
    {
    	return super.makeActionBar();
    }
    
    // Each Array was created with the IMgrCommand class, so trim yields an array of that type and
    // the cast holds. For example, 5 default and 2 agent commands give arrays of length 5 and 2.
    MgrController.IMgrCommand[] c1 = (MgrController.IMgrCommand[])cmds1.trim();
    MgrController.IMgrCommand[] c2 = (MgrController.IMgrCommand[])cmds2.trim();
    
    BEdgePane actionBar = new BEdgePane();
    
    // Default commands sit on top, and the agent commands fill the center below them inside a
    // border pane.
    actionBar.setTop( makeActionPane(c1) );
    actionBar.setCenter( new BBorderPane (makeActionPane (c2)));
      
    
    return actionBar;
  }
  
  /**
   * Edit row that keeps the discovery data when the point type changes.
   */
  class DdfMgrEditRow 
    extends MgrEditRow
  {
    /**
     * @see javax.baja.workbench.mgr.MgrEditRow#MgrEditRow(BComponent, Object, MgrTypeInfo[])
     */
    public DdfMgrEditRow(BComponent target, Object discovery, MgrTypeInfo[] types)
    {
      super(target, discovery, types);
    }

    /**
     * Changes the type of the row, then re-applies the discovery data
     * and keeps the row name unique.
     */
    public void setType(MgrTypeInfo type) throws Exception 
    {
      // The name is captured before the type change and reused at the end. The row keeps its
      // earlier name, made unique within the edit.
      String nameBeforeTypeChange = getName();
      
      super.setType(type);
      // Discovery ids, facets and proxy settings are re-applied to the target after the type
      // change. The cast requires the row target to be a BControlPoint.
      initializeControlPoint(getDiscovery(), (BControlPoint)getTarget());
           
      // cell values will be out of synch and need to be updated
      loadCells();
      
      // re-apply the discovery values to the row
      if (getDiscovery() != null)
        getLearn().toRow(getDiscovery(), this);
      
      setName(getEdit().getUniqueName(this, nameBeforeTypeChange));
    }
  }
  
  /**
   * Edit that initializes new control points with their discovery data.
   */
  class DdfMgrPointEdit
    extends MgrEdit
  {
    /**
     * constructor
     */
    public DdfMgrPointEdit(BAbstractManager m, String descr) { super(m, descr); }
    
    /**
    * Creates a control point of the first type, initializes it with the
    * discovery data and adds a row for it, using the discovery name as
    * the default name when there is one.
    */
    public MgrEditRow addRow(Object discovery, MgrTypeInfo[] types) throws Exception 
    { 
      // Only the first type is used, so types must hold at least one entry. The model's new
      // instance must also be a BControlPoint.
      BControlPoint newCtPt = (BControlPoint)getManager().getModel().newInstance(types[0]);
      // The point is initialized before its row is built, so the row starts from a point that
      // already holds the discovery data.
      initializeControlPoint(discovery, newCtPt);

      // add the new row to the edit
      MgrEditRow newMgrRow = addRow(makeRow(newCtPt, discovery, types));
      // Discoveries that are not DDF leaves, or that have a null discovery name, keep the default
      // name the row was given.
      if (discovery instanceof BIDdfDiscoveryLeaf)
      {
        BIDdfDiscoveryLeaf ptDis = (BIDdfDiscoveryLeaf)discovery;
        if (ptDis.getDiscoveryName() != null)
        {
          newMgrRow.setDefaultName(ptDis.getDiscoveryName());
        }
      }

      return newMgrRow;
    } // end addRow
    
    /**
     * Creates a DdfMgrEditRow
     */
    protected MgrEditRow makeRow(BComponent target, Object discovery, MgrTypeInfo[] types) throws Exception
    {
      // Every row of this edit is a DdfMgrEditRow, so any row keeps its discovery data across type
      // changes.
      return new DdfMgrEditRow(target, discovery, types);
    } // end MgrEditRow
    
  } // end class DdfMgrPointEdit
  
  
/////////////////////////////////////////////////////////////////////////
// utility methods
/////////////////////////////////////////////////////////////////////////

  /**
   * This method takes a control point and a discovery leaf, and initializes
   * a control point with the discovery data.
   * @param discovery (maybe null)
   * @param newCtPt (BControlPoint, not null)
   */
  public static void initializeControlPoint(Object discovery, BControlPoint newCtPt)
  {
    // A null or unrelated discovery leaves the point unchanged. The id parameters are copied, so
    // the point never shares them with the discovery leaf. The proxy extension must be a
    // BDdfProxyExt for the cast below.
    if (discovery instanceof BDdfPointDiscoveryLeaf)
    {
      BDdfPointDiscoveryLeaf discoveryLeaf = (BDdfPointDiscoveryLeaf)discovery;
      BDdfProxyExt ddfProxyExt =  (BDdfProxyExt)newCtPt.getProxyExt();
      ddfProxyExt.setReadParameters((BDdfIdParams)discoveryLeaf.getReadParameters().newCopy());
      ddfProxyExt.setWriteParameters((BDdfIdParams)discoveryLeaf.getWriteParameters().newCopy());
      ddfProxyExt.setPointId((BDdfIdParams)discoveryLeaf.getPointId().newCopy());    
    }

    // This check is separate from the one above, so one leaf may pass both. Each null value leaves
    // the point's existing setting unchanged.
    if (discovery instanceof BIDdfPointDiscoveryLeaf)
    {
      BIDdfPointDiscoveryLeaf ptDis = (BIDdfPointDiscoveryLeaf)discovery;
      if (ptDis.getDiscoveryPointFacets() != null) newCtPt.setFacets(ptDis.getDiscoveryPointFacets());
      BProxyExt proxy = (BProxyExt)newCtPt.getProxyExt();
      if (ptDis.getDiscoveryDeviceFacets() != null) proxy.setDeviceFacets(ptDis.getDiscoveryDeviceFacets());
      if (ptDis.getDiscoveryConversion() != null) proxy.setConversion(ptDis.getDiscoveryConversion());

      if (ptDis.getDiscoveryTuningPolicyName() != null) proxy.setTuningPolicyName(ptDis.getDiscoveryTuningPolicyName());
    }
  }
  
}
