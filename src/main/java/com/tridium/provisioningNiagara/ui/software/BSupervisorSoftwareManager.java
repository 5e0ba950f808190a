package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.software.BSoftwareContainer;

import javax.baja.gx.BInsets;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.workbench.view.BWbComponentView;

/**
 *  Supervisor side workbench software manager for pushing software to
 *  remote Stations.
 */
@SuppressWarnings("all")
public class BSupervisorSoftwareManager extends BWbComponentView
{

  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSupervisorSoftwareManager.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////

  public BSupervisorSoftwareManager()
  {
    // Registration is done by hand in doLoadValue and for each added child, each with an unlimited
    // lease.
    autoRegisterForComponentEvents = false;

    tree = new BSoftwareContainerTree(this);
    setTransferWidget(tree);

    BSplitPane split = new BSplitPane(
      new BBorderPane(new BScrollPane(tree),  BBorder.inset, BInsets.DEFAULT),
      details = new BInstallableSpecView());
    // The divider is placed one third of the way across, giving the tree the smaller share and the
    // details view the rest.
    split.setDividerPosition(33);
    
    setContent(new BEdgePane(
      null  /*toolBar */, tree.getButtons(), null, null,
      new BBorderPane(new BBorderPane(split, 10, 0, 4, 0), 4, 10, 4, 10)));

    // One handler is shared by all station checks started from this view, see checkStations.
    listener = new DaemonSessionTaskHandler(this);
  }
  
///////////////////////////////////////////////////////////////////////////
// BWbView
///////////////////////////////////////////////////////////////////////////

  /** 
   * Loads the software container from the current value of the view.
   */
  protected void doLoadValue(BObject value, Context cx)  throws Exception
  {
    BSoftwareContainer container = (BSoftwareContainer)value;
    // Leased for Integer.MAX_VALUE so the container stays loaded for as long as the view shows it.
    container.lease(Integer.MAX_VALUE);
    tree.load(container);

    // Make sure we get events about added children.
    this.registerForComponentEvents(container, Integer.MAX_VALUE);
  }

///////////////////////////////////////////////////////////////////////////
// BComponentView
///////////////////////////////////////////////////////////////////////////

  public void handleComponentEvent(BComponentEvent evt)
  {
    tree.handleComponentEvent(evt);

    // Register newly added child components as permanent sources of events.
    if (evt.getId()==1 && evt.getValue() instanceof BComponent)
    {
      registerForComponentEvents((BComponent)evt.getValue(), Integer.MAX_VALUE);
    }
  }

///////////////////////////////////////////////////////////////////////////
// API
///////////////////////////////////////////////////////////////////////////

  /**
   * Get the underlying software container.
   */
  BSoftwareContainer getSoftwareContainer()
  {
    return (BSoftwareContainer)getCurrentValue();
  }

  /**
   * Get the task listener
   */
  DaemonSessionTaskListener getTaskListener()
  {
    return listener;
  }

  /**
   * Show a specified spec in the details panel.
   */
  void showSpec(BInstallableSpec spec)
  {
    details.loadValue(spec);
  }

  /**
   * Show a specified installable in the details panel.
   */
  void showInstallable(BInstallable inst)
  {
    details.loadValue(inst);
  }

  /**
   * Check stations against this software container.
   */
  public void checkStations(BInstallable installable)
    throws Exception
  {
    // With no installable selected this does nothing.
    if (installable != null)
    {
      StationSoftwareStatusTable.show(this, getSoftwareContainer().getNetworkExt(), installable, listener); 
    }
  }

///////////////////////////////////////////////////////////////////////////
// Details
///////////////////////////////////////////////////////////////////////////

  public BIcon getIcon()
  {
    return icon;
  }
  private static final BIcon icon = BIcon.make("module://provisioningNiagara/icons/software.png");

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  private BSoftwareContainerTree tree;
  private BInstallableSpecView details;
  private DaemonSessionTaskHandler listener;
}
