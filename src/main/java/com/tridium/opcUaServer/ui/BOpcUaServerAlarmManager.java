/*
 * Workbench manager view for an OPC UA server alarm device extension, listing its alarm sources in
 * a table of name, enabled flag and point ord. The model includes only BOpcUaAlarmSource children
 * and offers no types to create. The controller also disables the New command, so the view shows
 * and edits existing sources but cannot add them. The loaded extension is kept after the base
 * class has processed the value.
 */
package com.tridium.opcUaServer.ui;

import com.tridium.opcUaServer.event.BOpcUaAlarmSource;
import com.tridium.opcUaServer.event.BOpcUaServerAlarmDeviceExt;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Alarm instances in the Opc Server Device namespace are managed
 * by this class.
 *
 */
@NiagaraType(agent=@AgentOn(types={"opcUaServer:OpcUaServerAlarmDeviceExt"}))
public class BOpcUaServerAlarmManager extends BAbstractManager
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaServerAlarmManager.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// BAbstractManager abstract methods
////////////////////////////////////////////////////////////////  

  public void doLoadValue(BObject value, Context cx) 
  { 
    super.doLoadValue(value, cx);
    // The cast relies on the agent registration handing this manager only
    // OpcUaServerAlarmDeviceExt values.
    alarmDeviceExt = (BOpcUaServerAlarmDeviceExt)value;
  }
  
  protected MgrModel makeModel() { return new Model(this); }
  protected MgrController makeController() { return new Controller(this); }

////////////////////////////////////////////////////////////////
// Inner classes
////////////////////////////////////////////////////////////////    

  class Model extends MgrModel
  {
    Model(BAbstractManager manager) { super(manager); }

    protected MgrColumn[] makeColumns() { return columns; }
    /**
     * An empty array means no type is offered for creating new rows.
     */
    public MgrTypeInfo[] getNewTypes() { return new MgrTypeInfo[]{}; }
    /**
     * Only components of this type appear as rows in the table.
     */
    public Type[] getIncludeTypes() { return new Type[] { BOpcUaAlarmSource.TYPE }; }
  }

  class Controller extends MgrController
  {
    Controller(BAbstractManager mgr) 
    { 
      super(mgr); 
      // Disabled once at construction, in line with getNewTypes returning nothing.
      newCommand.setEnabled(false);
    }
  }
  

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////  
  
  BOpcUaServerAlarmDeviceExt alarmDeviceExt = null;
  boolean isAllDescendants;
  MgrController controller;

  MgrColumn colName              = new MgrColumn.Name();
  MgrColumn enabledCol           = new MgrColumn.Prop(BOpcUaAlarmSource.enabled, 1);
  MgrColumn pointOrdCol          = new MgrColumn.Prop(BOpcUaAlarmSource.ord, 0);
        
  
  // The column order here is the order shown in the table, and makeColumns returns this array as
  // is.
  MgrColumn[] columns = { colName, enabledCol, pointOrdCol };
  
}
