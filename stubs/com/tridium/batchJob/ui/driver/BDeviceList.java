// Stand-in for the batch job module's device list (com.tridium.batchJob.ui.driver): the batch ids
// of the devices a job being built runs on, with a button to add the network's batch devices that
// are not listed yet and one to remove the selected; it saves its ids into a job.
package com.tridium.batchJob.ui.driver;

import javax.baja.batchJob.BValueList;
import javax.baja.batchJob.driver.BDeviceNetworkJob;
import javax.baja.batchJob.driver.BNetworkBatchAgent;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;

public class BDeviceList extends BList
{
  public static final Topic listUpdated = newTopic(0, null);
  public static final Topic transferWidgetFocusGained = newTopic(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceList.class);

  public BDeviceList() { this(""); }

  public BDeviceList(String header)
  {
    setMultipleSelection(true);
    BFlowPane buttons = new BFlowPane();
    buttons.add(null, new BButton(new AddAll()));
    buttons.add(null, new BButton(new Remove()));
    container = new BEdgePane(new BLabel(header), buttons, null, null, this);
  }

  public BWidget getContainer() { return container; }

  /** The network whose batch devices may be added. */
  public void load(BDeviceNetwork network) { this.network = network; listUpdated(); }

  public void loadFromJob(BDeviceNetworkJob job)
  {
    network = job.getNetwork();
    removeAllItems();
    BValueList ids = job.getDevicesToProcess();
    for (int i = 0; i < ids.size(); i++) addItem(ids.getValue(i));
    listUpdated();
  }

  public void addDevices(BSimple[] ids)
  {
    for (BSimple id : ids) if (indexOfItem(id) < 0) addItem(id);
    listUpdated();
  }

  public void saveToJob(BDeviceNetworkJob job)
  {
    BValue[] ids = new BValue[getItemCount()];
    for (int i = 0; i < ids.length; i++) ids[i] = (BValue)getItem(i);
    job.setDevicesToProcess(BValueList.make(ids));
  }

  private void listUpdated()
  {
    fire(listModified, null);
    fire(listUpdated, new BWidgetEvent(0, this));
  }

  private class AddAll extends Command
  {
    AddAll() { super(BDeviceList.this, "AddAllDevices"); }
    public CommandArtifact doInvoke()
    {
      if (network == null) return null;
      BNetworkBatchAgent agent = BNetworkBatchAgent.forNetwork(network);
      BDevice[] devices = agent.listBatchDevices(network);
      BSimple[] ids = new BSimple[devices.length];
      for (int i = 0; i < ids.length; i++) ids[i] = agent.getBatchDeviceId(devices[i]);
      addDevices(ids);
      return null;
    }
  }

  private class Remove extends Command
  {
    Remove() { super(BDeviceList.this, "RemoveDevices"); }
    public CommandArtifact doInvoke() { removeSelectedItems(); listUpdated(); return null; }
  }

  private BDeviceNetwork network;
  private final BEdgePane container;
}
