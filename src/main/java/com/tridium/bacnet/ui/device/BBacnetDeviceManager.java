/*
 * Manages the devices under a BACnet network in Workbench and adds a job progress bar and live
 * updates to the base device manager. Loading a value caches the network, places the job bar at
 * the top of the content, and subscribes the stack's network and each device's config extension
 * through a Subscriber that forwards every event to handleComponentEvent. There, once the
 * controller's job reports completion, the learn pane's jobComplete is called a single time,
 * guarded by its jobComplete flag. State keeps the discovery results and the discovery job across
 * navigation, and toTypes lists the concrete device types that are allowed under the network.
 */
package com.tridium.bacnet.ui.device;

import com.tridium.bacnet.job.BBacnetDiscoverDevicesJob;
import com.tridium.bacnet.job.BDiscoveryDevice;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.ui.theme.Theme;
import com.tridium.util.ComponentTreeCursor;
import com.tridium.workbench.job.BJobBar;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.config.BBacnetConfigDeviceExt;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceState;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.job.BJob;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Device manager for a BACnet network.
 */
public class BBacnetDeviceManager extends BDeviceManager
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDeviceManager.class);

  ///////////////////////////////////////////////////////////////////////////
  // MgrModel
  ///////////////////////////////////////////////////////////////////////////

  protected MgrModel makeModel()
  {
    return new BacnetDeviceModel(this);
  }

  ///////////////////////////////////////////////////////////////////////////
  // MgrController
  ///////////////////////////////////////////////////////////////////////////

  protected MgrController makeController()
  {
    return new BacnetDeviceController(this);
  }

  ///////////////////////////////////////////////////////////////////////////
  // MgrLearn
  ///////////////////////////////////////////////////////////////////////////

  protected MgrLearn makeLearn()
  {
    return new BacnetDeviceLearn(this);
  }

  ///////////////////////////////////////////////////////////////////////////
  // MgrState
  ///////////////////////////////////////////////////////////////////////////

  protected MgrState makeState() { return new State(); }

  ///////////////////////////////////////////////////////////////////////////
  // Access
  ///////////////////////////////////////////////////////////////////////////

  protected BacnetDeviceModel bacModel() { return (BacnetDeviceModel)getModel(); }
  protected BacnetDeviceLearn bacLearn() { return (BacnetDeviceLearn)getLearn(); }
  protected BacnetDeviceController bacController() { return (BacnetDeviceController)getController(); }

  ///////////////////////////////////////////////////////////////////////////
  // Life Cycle
  ///////////////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx)
  {
    // set bacnet before calling super
    bacnet = (BBacnetNetwork)((BIDeviceFolder)value).getNetwork();
    // Runs after bacnet is set, so getNetwork and toTypes see this network during the superclass
    // load.
    super.doLoadValue(value, cx);

    // setup the job status for current manager
    if (jobBar == null)
    {
      // The job bar is created and attached only on the first load and is reused afterwards; the
      // border panes around it are rebuilt on each load.
      jobBar = new BJobBar();
      attach(jobBar);
    }
    BBorderPane jobPane =
      new BBorderPane(jobBar, BBorder.solid, BInsets.make(0,5,0,5));
    jobPane.setFill(Theme.widget().getWindowBackground());
    // Wraps the solid-bordered pane, which has 5 pixels of horizontal inset and the window
    // background, in an outer inset border.
    jobPane = new BBorderPane(jobPane, BBorder.inset, BInsets.DEFAULT);

    ((BEdgePane)getContent()).setTop(jobPane);

    // now monitor the stack's network and the devices
    BBacnetStack stack = (BBacnetStack)bacnet.getBacnetComm();
    // The stack's network is subscribed to depth 1, so changes on it also reach
    // handleComponentEvent.
    sub.subscribe(stack.getNetwork(), 1);
    subscribeDevices(value.asComponent());
  }

  /**
   * Get the progress area for the current job.
   */
  protected BJobBar getJobBar()
  {
    return jobBar;
  }

  /**
   * Subscribe the devices under the given component, including all
   * descendants if that option is selected.
   */
  void subscribeDevices(BComponent value)
  {
    // With allDescendants selected, ComponentTreeCursor walks the whole subtree and collects each
    // BBacnetDevice at any depth; otherwise only the direct children are taken. Each device's
    // config extension is subscribed to depth 1 and its device object to depth 0. Subscriptions
    // build up until deactivated calls unsubscribeAll.
    BBacnetDevice[] devices;
    if (bacController().allDescendants.isSelected())
    {
      Array<BBacnetDevice> deviceArray = new Array<BBacnetDevice>(BBacnetDevice.class);
      ComponentTreeCursor cursor = new ComponentTreeCursor(value, null);
      while(cursor.next(BBacnetDevice.class))
      {
        deviceArray.add((BBacnetDevice)cursor.get());
      }
      devices = (BBacnetDevice[])deviceArray.trim();
    }
    else
    {
      devices = (BBacnetDevice[])value.getChildren(BBacnetDevice.class);
    }
    for (int i=0; i<devices.length; i++)
    {
      BBacnetConfigDeviceExt cfg = devices[i].getConfig();
      sub.subscribe(cfg, 1);
      sub.subscribe(cfg.getDeviceObject(), 0);
    }
  }

  public void deactivated()
  {
    // Drops every subscription made by doLoadValue and subscribeDevices, so no events reach the
    // manager after it is deactivated.
    sub.unsubscribeAll();
  }

  ///////////////////////////////////////////////////////////////////////////
  // BAbstractManager
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Handle component events.
   */
  public void handleComponentEvent(BComponentEvent event)
  {
    // The superclass handles the event first; the job check below only adds the one-time
    // completion callback.
    super.handleComponentEvent(event);

    // detect job completion
    if (bacController().job == event.getSourceComponent())
    {
      BJob job = (BJob)event.getSourceComponent();
      // The jobComplete flag makes sure later events from a job that is already complete do not
      // call jobComplete again.
      if (job.getJobState().isComplete() && !bacLearn().jobComplete)
      {
        bacLearn().jobComplete = true;
        bacLearn().jobComplete(job);
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Access
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Get the BACnet network, resolving it from the current value if not yet set.
   */
  public BBacnetNetwork getNetwork()
  {
    // Falls back to the current value when doLoadValue has not run yet; that value must implement
    // BIDeviceFolder.
    if (bacnet == null)
    {
      bacnet = (BBacnetNetwork)((BIDeviceFolder)getCurrentValue()).getNetwork();
    }
    return bacnet;
  }

  ///////////////////////////////////////////////////////////////////////////
  // State
  ///////////////////////////////////////////////////////////////////////////

class State extends DeviceState
{
  /**
   * Saves the learn results and keeps the job only when it is a BBacnetDiscoverDevicesJob; any
   * other job is not restored.
   */
  protected void saveForOrd(BAbstractManager m)
  {
    super.saveForOrd(m);
    BacnetDeviceLearn lrn = (BacnetDeviceLearn)m.getLearn();
    lastLearn = lrn.lastLearn;
    if (lrn.getJob() instanceof BBacnetDiscoverDevicesJob)
      lrnJob = lrn.getJob();
  }

    /**
     * Now restore the last learn results and job (if any).
     */
    protected void restoreForOrd(BAbstractManager m)
    {
        // The superclass restore runs first; the roots are then restored before the job is set on
        // the learn pane.
        super.restoreForOrd(m);

        // now we can update the learn roots and job (if any)
        BacnetDeviceLearn lrn = (BacnetDeviceLearn)m.getLearn();
        if (lastLearn != null) lrn.updateRoots(lastLearn);
        if (lrnJob != null) lrn.setJob(lrnJob);
    }
    
  BDiscoveryDevice[] lastLearn;
  BJob lrnJob;
}

  /**
   * Takes the concrete subtypes of the network's device type, creates an instance of each through
   * getInstance, and keeps only those whose isParentLegal accepts the network. The loop reads the
   * bacnet field directly, and the getNetwork call above makes sure that field is set first.
   */
  public MgrTypeInfo[] toTypes()
  {
    // concrete device types that may be placed under the network
    Array<TypeInfo> infos = new Array<TypeInfo>(TypeInfo.class);
    Array<TypeInfo> legalParents = new Array<TypeInfo>(TypeInfo.class);
    infos.addAll(Sys.getRegistry().getConcreteTypes(getNetwork().getDeviceType().getTypeInfo()));
    for (int i=0; i<infos.size(); i++)
    {
      TypeInfo info = infos.get(i);
      BComponent b = (BComponent)info.getInstance();
      if (b.isParentLegal(bacnet))
        legalParents.add(info);
    }
    // Copies the list into an array of exactly the kept size; if no type is legal, the result is
    // empty.
    TypeInfo[] typeInfos = new TypeInfo[legalParents.size()];
    for(int i=0; i<legalParents.size(); i++)
      typeInfos[i] = legalParents.get(i);
    return MgrTypeInfo.makeArray(typeInfos);
  }

  protected TypeInfo getDefaultType() { return BBacnetDevice.TYPE.getTypeInfo(); }
  
  ///////////////////////////////////////////////////////////////////////////
  // Subscriber
  ///////////////////////////////////////////////////////////////////////////

  private class DeviceManagerSubscriber extends Subscriber
  {
    /**
     * Sends every event from the subscribed components through the manager's handleComponentEvent.
     */
    public void event(BComponentEvent event)
    {
      BBacnetDeviceManager.this.handleComponentEvent(event);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  public static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BBacnetDeviceManager.class);
  static BImage bacnetDeviceIcon = BImage.make("module://icons/x16/device.png");
  private DeviceManagerSubscriber sub = new DeviceManagerSubscriber();
  private BBacnetNetwork bacnet;
  protected BJobBar jobBar;

}
