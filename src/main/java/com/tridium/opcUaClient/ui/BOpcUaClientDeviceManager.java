/*
 * Provides the device manager view shown on an OPC UA network or a device folder, listing OPC UA
 * devices with their endpoint, security and status columns. getNetwork resolves the owning network
 * from either kind of view value. The learn side shows entries held by a
 * BOpcUaClientLearnDevicesJob: updateLearnData copies that job's learned entries into the
 * discovery table both when the view loads and when such a job completes. The Controller keeps the
 * Discover command disabled, and getSelectedDevices returns the OPC UA devices among the selected
 * table rows.
 */
package com.tridium.opcUaClient.ui;

import com.tridium.opcUaClient.BOpcUaDevice;
import com.tridium.opcUaClient.BOpcUaDeviceFolder;
import com.tridium.opcUaClient.BOpcUaNetwork;
import com.tridium.opcUaClient.learn.BOpcUaClientLearnDeviceEntry;
import com.tridium.opcUaClient.learn.BOpcUaClientLearnDevicesJob;
import com.tridium.util.ArrayUtil;

import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * OPC-UA Device Manager
 */
@NiagaraType(agent = @AgentOn(types = { "opcUaClient:OpcUaNetwork", "opcUaClient:OpcUaDeviceFolder" }))
public class BOpcUaClientDeviceManager extends BDeviceManager
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaClientDeviceManager.class);

  protected MgrModel makeModel() { return new Model(this); }
  protected MgrController makeController() { return new Controller(this); }
  protected MgrLearn makeLearn() { return new Learn(this); }

  //////////////////////////////////////////////////////////////////
  // View
  //////////////////////////////////////////////////////////////////

  /** {@inheritDoc} */
  public BOpcUaNetwork getNetwork()
  {
    // A folder is resolved to the network it belongs to. Because the view is registered only for
    // networks and device folders, a loaded view normally gets a non-null result, and null comes
    // back only for any other value.
    BObject owner = getCurrentValue();
    if (owner instanceof BOpcUaDeviceFolder) { return ((BOpcUaDeviceFolder) owner).getOpcUaNetwork(); }
    if (owner instanceof BOpcUaNetwork) { return (BOpcUaNetwork) owner; }
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public void doLoadValue(BObject obj, Context cx)
  {
    super.doLoadValue(obj, cx);
    // Runs after the base load so a learn job that already exists shows its results as soon as the
    // view opens.
    updateLearnData();
  }

  void updateLearnData()
  {
    // With no job bound, the discovery table is left as it is. Otherwise the children of the job's
    // learned-devices container that are BOpcUaClientLearnDeviceEntry instances become the table's
    // roots.
    BOpcUaClientLearnDevicesJob learnJob = (BOpcUaClientLearnDevicesJob) getLearn().getJob();
    if (learnJob != null)
    {
      getLearn().updateRoots(learnJob.getLearnedDevices().getChildren(BOpcUaClientLearnDeviceEntry.class));
    }
  }

  public BOpcUaDevice[] getSelectedDevices()
  {
    // Before the model or its table has been built, an empty array is returned instead of null, so
    // callers can always loop over the result.
    if (getModel() == null || getModel().getTable() == null) { return new BOpcUaDevice[0]; }
    BComponent[] selection = getModel().getTable().getSelectedComponents();
    BOpcUaDevice[] devices = new BOpcUaDevice[0];
    for (int i = 0; i < selection.length; i++)
    {
      // Selected rows that are not OPC UA devices, such as folders, are skipped. For example, a
      // selection of three rows with one folder yields two devices, and the array grows by one for
      // each match.
      if (selection[i].getType().is(BOpcUaDevice.TYPE)) 
        devices = (BOpcUaDevice[]) ArrayUtil.addOne(devices, (BOpcUaDevice) selection[i]);
    }
    return devices;
  }

  //////////////////////////////////////////////////////////////////
  // Model
  //////////////////////////////////////////////////////////////////

  class Model extends DeviceModel
  {
    Model(BDeviceManager manager) { super(manager); }

    protected MgrColumn[] makeColumns()
    {
      return cols;
    }
  }

  class Learn extends MgrLearn
  {
    Learn(BDeviceManager manager)
    {
      super(manager);
    }

    public BImage getIcon(Object dis)
    {
      // could do a look up based on device type
      return stationIcon;
    }

  
    @Override
    public MgrTypeInfo[] toTypes(Object discovery) {
      // Every discovered entry becomes the network's own device type, and this relies on
      // getNetwork being non-null.
      return MgrTypeInfo.makeArray(getNetwork().getDeviceType());
    }

    public void toRow(Object discovery, MgrEditRow row) {
      BOpcUaClientLearnDeviceEntry learnEntry = (BOpcUaClientLearnDeviceEntry) discovery;
    }
    
    public boolean isExisting(Object dis, BComponent comp) {
      BOpcUaClientLearnDeviceEntry learnEntry = (BOpcUaClientLearnDeviceEntry) dis;
      BOpcUaDevice d = (BOpcUaDevice) comp;
      
      return false;
    }


    /** {@inheritDoc} */
    @Override
    public void jobComplete(BJob job)
    {
      // The base handling runs first, and only a device learn job triggers a refresh of the
      // discovery table, so jobs of other kinds do not replace its roots.
      super.jobComplete(job);
      if (job instanceof BOpcUaClientLearnDevicesJob)
        updateLearnData();
    }

    protected MgrColumn[] makeColumns() {
      return new MgrColumn[0];
    }

  }

  class Controller extends DeviceController
  {
    Controller(BDeviceManager mgr)
    {
      super(mgr);
    }
    
    
    @Override
    public void updateCommands()
    {
      // The superclass updates the other commands, and the Discover command stays disabled.
      super.updateCommands();
      // This is set after the superclass call so that the superclass cannot re-enable Discover
      // when it refreshes command state.
      discover.setEnabled(false);
    }
    
  }


  //////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////

  static Lexicon lex = Lexicon.make(BOpcUaClientDeviceManager.class);
  // Every discovered entry shows this icon in the learn table.
  static BImage stationIcon = BImage.make("module://icons/x16/device.png");

  MgrColumn colName = new MgrColumn.Name();
  MgrColumn colType = new MgrColumn.Type();
  MgrColumn colDeviceExts = new DeviceExtsColumn(new BOpcUaDevice());
  MgrColumn colStatus = new MgrColumn.Prop(BDevice.status);
  MgrColumn colServerUrl = new MgrColumn.Prop(BOpcUaDevice.serverEndpointUrl, 1);
  MgrColumn colSecurityMode = new MgrColumn.Prop(BOpcUaDevice.securityMode, 1);
  MgrColumn colCertificate = new MgrColumn.Prop(BOpcUaDevice.certificate, 1);
  MgrColumn colEnabled = new MgrColumn.Prop(BDevice.enabled, 3);
  MgrColumn colHealth = new MgrColumn.Prop(BDevice.health, 0);
  // The order of this array sets the column order of the device table.
  MgrColumn[] cols = { colName, colType, colDeviceExts, colStatus, colServerUrl, colSecurityMode, colCertificate,
    colEnabled, colHealth
  };
}
