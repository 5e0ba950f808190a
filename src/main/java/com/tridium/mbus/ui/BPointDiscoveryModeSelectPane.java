/*
 * Shows two radio buttons in one column for choosing how points are discovered: by scanning the
 * device database or by a live device scan, with the database option selected at first. Both
 * buttons share one toggle group, so selecting one clears the other. Pressing either button fires
 * the modeChanged action through a link, and doModeChanged passes this on to the optional
 * DiscoveryModeListener given to the constructor. Callers read the current choice with
 * isScanDatabaseDiscover or isScanLiveDeviceDiscover.
 */
package com.tridium.mbus.ui;

import com.tridium.mbus.utils.MbusToolkit;

import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BGridPane;

public class BPointDiscoveryModeSelectPane
  extends BGridPane
{
  ////////////////////////////////////////////////////////////////
  // Action
  ////////////////////////////////////////////////////////////////
  public static final Action modeChanged = newAction(0, new BWidgetEvent(), null);

  /**
   * Slot accessor method for action modeChanged.
   */
  public void modeChanged(BWidgetEvent event)
  {
    invoke(modeChanged, event, null);
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BPointDiscoveryModeSelectPane.class);

  public BPointDiscoveryModeSelectPane()
  {
    init();
  }

  public BPointDiscoveryModeSelectPane(DiscoveryModeListener modeListener)
  {
    this.modeListener = modeListener;
    init();
  }

  private void init()
  {
    setColumnCount(1);
    add(null, scanDeviceDatabaseButton);
    add(null, liveDeviceScanButton);

    // Each link gets its own name because both are added to this same pane.
    linkTo("scanDeviceDatabaseModeLink", scanDeviceDatabaseButton, BAbstractButton.actionPerformed, modeChanged);
    linkTo("scanLiveDeviceModeLink", liveDeviceScanButton, BAbstractButton.actionPerformed, modeChanged);

    // This sets the starting choice, so isScanDatabaseDiscover is true until the user picks the
    // other button.
    scanDeviceDatabaseButton.setSelected(true);
  }

  public void doModeChanged(BWidgetEvent event)
  {
    if (modeListener != null)
    {
      modeListener.modeChanged();
    }
  }

  public boolean isScanDatabaseDiscover()
  {
    // Tells the buttons apart by comparing the label of the group's selected command with this
    // button's text.
    return selectionGroup.getSelected().getLabel().equals(scanDeviceDatabaseButton.getText());
  }

  public boolean isScanLiveDeviceDiscover()
  {
    return selectionGroup.getSelected().getLabel().equals(liveDeviceScanButton.getText());
  }

  public interface DiscoveryModeListener
  {
    void modeChanged();
  }

  /**
   * Stays null when the no-argument constructor is used, and then mode changes notify no one.
   */
  private DiscoveryModeListener modeListener = null;

  private ToggleCommandGroup<ToggleCommand> selectionGroup = new ToggleCommandGroup<ToggleCommand>();
  private BRadioButton scanDeviceDatabaseButton = new BRadioButton(selectionGroup, MbusToolkit.getText("BPointDiscoveryModeSelectPane.scanDatabaseButton"));
  private BRadioButton liveDeviceScanButton = new BRadioButton(selectionGroup, MbusToolkit.getText("BPointDiscoveryModeSelectPane.liveDataScanButton"));
}
