/*
 * Panel of five radio buttons in one toggle group for choosing a device discovery mode, with the
 * device database scan selected by default. Every button's actionPerformed is linked to the
 * modeChanged action, whose handler notifies the optional listener so it can re-read the mode. The
 * package-private is...Discover queries each compare the selected toggle's label with one button's
 * text to find the chosen mode.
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

/**
 * BDiscoveryModeSelectPane is a gui panel for setting the discovery type parameters
 * during device discovery.
 * 
 */
public class BDiscoveryModeSelectPane
    extends BGridPane
{
  public BDiscoveryModeSelectPane()
  {
    init();
  }

  /**
   * The listener may be left null, in which case mode changes are handled but nobody is notified.
   */
  public BDiscoveryModeSelectPane(DiscoveryModeListener modeListener)
  {
    this.modeListener = modeListener;
    init();
  }

  private void init()
  {
    setColumnCount(1);

    // add buttons
    add(null, scanDeviceDatabaseButton);
    add(null, addressDiscoverButton);
    add(null, singleDeviceButton);
    add(null, secondaryDiscoverButton);
    add(null, secondaryAddressSetupButton);

    // Create links
    linkTo("scanDeviceDatabaseModeLink", scanDeviceDatabaseButton, BAbstractButton.actionPerformed, modeChanged);
    linkTo("addressModeLink", addressDiscoverButton, BAbstractButton.actionPerformed, modeChanged);
    linkTo("singleModeLink", singleDeviceButton, BAbstractButton.actionPerformed, modeChanged);
    linkTo("secondaryModeLink", secondaryDiscoverButton, BAbstractButton.actionPerformed, modeChanged);
    linkTo("secondaryDirectModeLink", secondaryAddressSetupButton, BAbstractButton.actionPerformed, modeChanged);

    // go with the scan device database selection as the default
    scanDeviceDatabaseButton.setSelected(true);
  }

  public void doModeChanged(BWidgetEvent event)
  {
    // The listener gets no argument, so it must call the is...Discover queries to learn which mode
    // is now selected.
    if (modeListener != null)
      modeListener.modeChanged();
  }

  ////////////////////////////////////////////////////////////////
  // Mode Selection Listener
  ////////////////////////////////////////////////////////////////

  public interface DiscoveryModeListener
  {
    void modeChanged();
  }

  /**
   * Returns true for single node device discovery.
   */
  boolean isSingleDeviceDiscover()
  {
    // The mode is found by comparing label text, so if two buttons had the same text, more than
    // one of these queries would return true.
    ToggleCommand selected = selectionGroup.getSelected();
    return selected.getLabel().equals(singleDeviceButton.getText());
  }

  /**
   * Returns true for scan device database discovery.
   */
  boolean isScanDeviceDatabaseDiscover()
  {
    // Compares with the database scan button's text, the button that init selects by default.
    ToggleCommand selected = selectionGroup.getSelected();
    return selected.getLabel().equals(scanDeviceDatabaseButton.getText());
  }

  /**
   * Returns true for address discovery.
   */
  boolean isAddressDiscover()
  {
    // Compares with the address discovery button's text.
    ToggleCommand selected = selectionGroup.getSelected();
    return selected.getLabel().equals(addressDiscoverButton.getText());
  }

  /**
   * Returns true for secondary discovery.
   */
  boolean isSecondaryDiscover()
  {
    ToggleCommand selected = selectionGroup.getSelected();
    // Compares with the secondary discovery button's text.
    return selected.getLabel().equals(secondaryDiscoverButton.getText());
  }

  /**
   * Returns true for secondary address setup discovery.
   */
  boolean isSecondaryAddressSetupDiscover()
  {
    ToggleCommand selected = selectionGroup.getSelected();
    // Compares with the secondary address setup button's text; that button's label comes from the
    // secondaryAddressDiscoverButton lexicon key.
    return selected.getLabel().equals(secondaryAddressSetupButton.getText());
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private DiscoveryModeListener modeListener = null;

  /**
   * All five buttons share this group, which keeps one selection at a time and is the only state
   * the queries read.
   */
  private ToggleCommandGroup<ToggleCommand> selectionGroup = new ToggleCommandGroup<>();

  private BRadioButton scanDeviceDatabaseButton = new BRadioButton(selectionGroup,
      MbusToolkit.getText("BDiscoveryModeSelectPane.scanDeviceDatabaseButton"));

  private BRadioButton addressDiscoverButton = new BRadioButton(selectionGroup,
      MbusToolkit.getText("BDiscoveryModeSelectPane.addressDiscoverButton"));

  private BRadioButton singleDeviceButton = new BRadioButton(selectionGroup,
      MbusToolkit.getText("BDiscoveryModeSelectPane.singleDeviceButton"));

  private BRadioButton secondaryDiscoverButton = new BRadioButton(selectionGroup,
      MbusToolkit.getText("BDiscoveryModeSelectPane.secondaryDiscoverButton"));

  private BRadioButton secondaryAddressSetupButton = new BRadioButton(selectionGroup,
      MbusToolkit.getText("BDiscoveryModeSelectPane.secondaryAddressDiscoverButton"));

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  public static final Action modeChanged = newAction(0, new BWidgetEvent(), null);

  public void modeChanged(BWidgetEvent event)
  {
    // Routing through invoke makes both link-driven and direct calls dispatch to doModeChanged.
    invoke(modeChanged, event, null);
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDiscoveryModeSelectPane.class);
}
