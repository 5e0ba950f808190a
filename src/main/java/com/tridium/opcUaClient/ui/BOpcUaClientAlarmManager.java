/*
 * Provides the workbench manager view for an OPC UA alarm device extension, listing its alarm
 * sources in a table and letting the user discover alarm nodes on the server and add them as
 * sources. Loading the view leases the extension, hands it to the base manager and keeps it in
 * alarmDeviceExt. The Controller's Discover command then asks that extension to start a discovery
 * job, and Learn turns each discovered node entry into a new alarm source row or matches it to an
 * existing one. The Model limits the table to alarm source children and shows the columns declared
 * at the bottom.
 */
package com.tridium.opcUaClient.ui;

import com.tridium.ndriver.ui.NMgrLearn;
import com.tridium.opcUaClient.alarm.BOpcUaClientAlarmDeviceExt;
import com.tridium.opcUaClient.alarm.BOpcUaClientAlarmSource;
import com.tridium.opcUaClient.point.BOpcUaNodeLearnEntry;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * OpcUaClient Alarm Manager view for the alarm extension on the device.
 */

@NiagaraType(agent = @AgentOn(types = "opcUaClient:OpcUaClientAlarmDeviceExt"))
public class BOpcUaClientAlarmManager extends BAbstractManager
{
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaClientAlarmManager.class);
  
  /** {@inheritDoc} */
  @Override
  public void doLoadValue(BObject value, Context cx) 
  {
    // The lease is taken before super.doLoadValue so the extension and its children are loaded
    // before the base manager reads them.
    BComponent self = value.asComponent();
    // lease two levels deep
    self.lease(2);
    super.doLoadValue(value, cx);
    // Discovery reads this field, so it stays null until a value has been loaded into the view.
    alarmDeviceExt = (BOpcUaClientAlarmDeviceExt) value;
    
  }

  protected MgrModel makeModel()
  {
    return new Model(this);
  }

  @Override
  protected MgrController makeController() 
  {
    return new Controller(this);
  }

  @Override
  protected MgrLearn makeLearn() 
  {
    return new Learn(this);
  }
  
//////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////

  class Model extends MgrModel
  {
    Model(BAbstractManager manager)
    {
      super(manager);
    }
    
    protected MgrColumn[] makeColumns() 
    { 
      return columns; 
    }
    
    public MgrTypeInfo[] getNewTypes()
    {
      // Alarm sources can be added with the New command as well as from discovery.
      return MgrTypeInfo.makeArray(BOpcUaClientAlarmSource.TYPE);
    }

    /**
     * Only BOpcUaClientAlarmSource children of the extension become table rows, and any other
     * children stay hidden.
     */
    @Override
    public Type[] getIncludeTypes() { return new Type[] { BOpcUaClientAlarmSource.TYPE }; }
  }

  class Learn extends NMgrLearn
  {
    Learn(BAbstractManager manager)
    {
      super(manager);
    }

    /**
     * A discovered entry counts as already present when an existing source has the same node id
     * string. Both casts throw if called with other types.
     */
    public boolean isExisting(Object dis, BComponent db) 
    {
      return ((BOpcUaClientAlarmSource)db).getUaNodeId().equals(((BOpcUaNodeLearnEntry)dis).getUaNodeId());
    }
    

    /**
     * Only alarm sources with an empty node id can be matched, so a source made with New and not
     * yet bound can take a discovered node's id, while a source already bound to a node never can.
     */
    @Override public boolean isMatchable(Object dis, BComponent db) 
    { 
      if ((dis instanceof BOpcUaNodeLearnEntry) && (db instanceof BOpcUaClientAlarmSource))
      {
        return ((BOpcUaClientAlarmSource)db).getUaNodeId().isEmpty();
      }
      return false;
    }

    @Override public MgrTypeInfo[] toTypes(Object discovery)
    {
      return MgrTypeInfo.makeArray(BOpcUaClientAlarmSource.TYPE);
    }
    
    /**
     * Only the name and the node id are filled from discovery, and the remaining columns keep the
     * new source's defaults. The node name is escaped so that a name with spaces or other illegal
     * characters still becomes a legal slot name.
     */
    @Override public void toRow(Object discovery, MgrEditRow row) {
      BOpcUaNodeLearnEntry alarmNode = (BOpcUaNodeLearnEntry) discovery;
      row.setName(SlotPath.escape(alarmNode.getUaNodeName()));
      row.setCell(uaNodeIdCol,  BString.make(alarmNode.getUaNodeId()));
    }  
  }
  

  class Controller extends MgrController
  {
    Controller(BAbstractManager mgr)
    {
      super(mgr);
      // Enabled here so sources can be added with New even before any discovery has run.
      newCommand.setEnabled(true);
    }
    
    public CommandArtifact doDiscover(Context cx) throws Exception
    {
      // The base discover runs first, and the job is bound afterwards. A null ord or BOrd.DEFAULT
      // means no job was started, so the learn pane is left unbound, and no artifact is returned
      // either way.
      super.doDiscover(cx);
      
      BOrd jobOrd = alarmDeviceExt.submitAlarmDiscoveryJob();
      
      if(jobOrd != null && !jobOrd.equals(BOrd.DEFAULT))
      {
        getLearn().setJob(jobOrd);
      }
      return null;
    }
  }

  
//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////
  BOpcUaClientAlarmDeviceExt alarmDeviceExt = null;
  
  MgrColumn colName = new MgrColumn.Name();
  MgrColumn uaNodeIdCol = new MgrColumn.Prop(BOpcUaClientAlarmSource.uaNodeId, 1);
  MgrColumn enabledCol = new MgrColumn.Prop(BOpcUaClientAlarmSource.enabled, 1);
  /**
   * This column reaches through the alarmSourceInfo struct to show its alarmClass property.
   */
  MgrColumn alarmClass = new MgrColumn.PropPath(new Property[] {BOpcUaClientAlarmSource.alarmSourceInfo, BAlarmSourceInfo.alarmClass}, 1);
  MgrColumn subscirbedCol = new MgrColumn.Prop(BOpcUaClientAlarmSource.subscribed, 0);
  MgrColumn lastEventCol = new MgrColumn.Prop(BOpcUaClientAlarmSource.lastEvent, 0);
  /**
   * The order of this array is the left-to-right column order of the table.
   */
  MgrColumn[] columns = { colName, uaNodeIdCol, enabledCol, alarmClass, subscirbedCol, lastEventCol };
}
