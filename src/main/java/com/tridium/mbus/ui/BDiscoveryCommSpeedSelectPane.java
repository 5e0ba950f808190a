/*
 * Provides a Workbench panel where the user picks the timing used for M-Bus discovery: a standard
 * preset, a slow preset, or customised values. Three radio buttons share one toggle group and sit
 * above a two-column grid of label and field-editor pairs for retry count, response timeout,
 * intermessage delay and initialisation delay. Button clicks are linked to the speedChanged
 * action. Edits in any field editor are linked to the customisedSpeed action. Once the user has
 * chosen, getTxRxProfile reads the four editors into a new BMbusTxRxProfile.
 */
package com.tridium.mbus.ui;

import com.tridium.mbus.jobs.BMbusTxRxProfile;
import com.tridium.mbus.utils.MbusToolkit;

import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BDiscoveryCommSpeedSelectPane is a gui panel for setting discovery communication
 * speed and timeouts.
 *
 */
public class BDiscoveryCommSpeedSelectPane
  extends BGridPane
{
  public BDiscoveryCommSpeedSelectPane()
  {
    init();
  }
  
  /**
   * The listener is assigned before init runs, so it is already in place when init calls
   * doSpeedChanged. The radio buttons and group are built by field initializers, which run before
   * this body.
   */
  public BDiscoveryCommSpeedSelectPane(DiscoveryCommSpeedListener speedListener)
  {
    this.speedListener = speedListener;
    init();
  }
  
  private void init()
  {
    // One column stacks the three radio buttons and then the nested grid, in the order they are
    // added.
    setColumnCount(1);
    
    // mbus speed choice
    add(null, mbusStandardSpeedScanButton);
    add(null, mbusSlowSpeedScanButton);
    add(null, mbusCustomisedSpeedScanButton);

    // speeds panel
    speedsSelectedPane = new BGridPane();
    speedsSelectedPane.setColumnCount(2);
    
    // retries field
    BLabel retryCountLbl = new BLabel(MbusToolkit.lex.get("BDiscoveryCommSpeedPane.retryCount", "Retry count: "));
    speedsSelectedPane.add(null, retryCountLbl);
    // These starting values only give the editors a type; doSpeedChanged at the end of init
    // replaces them with the standard preset.
    retryFe = BWbFieldEditor.makeFor(BInteger.make(2));
    speedsSelectedPane.add(null, retryFe);

    // response timeout field
    BLabel respTimeoutLbl = new BLabel(MbusToolkit.lex.get("BDiscoveryCommSpeedPane.responseTimeout", "Response timeout: "));
    speedsSelectedPane.add(null, respTimeoutLbl);
    respTimeoutFe = BWbFieldEditor.makeFor(BRelTime.SECOND);
    speedsSelectedPane.add(null, respTimeoutFe);

    // intermessage delay field
    BLabel intMsgDelayLbl = new BLabel(MbusToolkit.lex.get("BDiscoveryCommSpeedPane.intermessageDelay", "Intermessage delay: "));
    speedsSelectedPane.add(null, intMsgDelayLbl);
    intMsgDelayFe = BWbFieldEditor.makeFor(BRelTime.SECOND);
    speedsSelectedPane.add(null, intMsgDelayFe);

    // initialization delay field
    BLabel initDelayLbl = new BLabel(MbusToolkit.lex.get("BDiscoveryCommSpeedPane.initDelay", "Initalisation delay: "));
    speedsSelectedPane.add(null, initDelayLbl);
    initDelayFe = BWbFieldEditor.makeFor(BRelTime.SECOND);
    speedsSelectedPane.add(null, initDelayFe);

    add(null, speedsSelectedPane);
    
    // Create links
    linkTo("mbusStandardSpeedLink", mbusStandardSpeedScanButton, BAbstractButton.actionPerformed, speedChanged);
    linkTo("slowSpeedLink", mbusSlowSpeedScanButton, BAbstractButton.actionPerformed, speedChanged);
    linkTo("networkSpeedLink", mbusCustomisedSpeedScanButton, BAbstractButton.actionPerformed, speedChanged);

    // The edit link is made only when the editor exposes a pluginModified topic. Edits in an
    // editor without that topic never switch the selection to customised.
    if (retryFe.getTopic(BWbPlugin.pluginModified.getName()) != null)
      linkTo(null, retryFe, BWbPlugin.pluginModified, customisedSpeed);
    if (respTimeoutFe.getTopic(BWbPlugin.pluginModified.getName()) != null)
      linkTo(null, respTimeoutFe, BWbPlugin.pluginModified, customisedSpeed);
    if (intMsgDelayFe.getTopic(BWbPlugin.pluginModified.getName()) != null)
      linkTo(null, intMsgDelayFe, BWbPlugin.pluginModified, customisedSpeed);
    if (initDelayFe.getTopic(BWbPlugin.pluginModified.getName()) != null)
      linkTo(null, initDelayFe, BWbPlugin.pluginModified, customisedSpeed);

     // go with the mbus standard speed as the default selection
    mbusStandardSpeedScanButton.setSelected(true);
    // Called directly, not through the action, so the standard preset is loaded into the editors
    // before the panel is shown.
    doSpeedChanged(new BWidgetEvent(1, mbusStandardSpeedScanButton));
  }
  
  /**
   * Runs when the user edits any timing field, so a hand-edited value counts as a customised
   * choice.
   */
  public void doCustomisedSpeed(BWidgetEvent event)
  {
    // When another preset is active, the edit only moves the selection to the customised button
    // and stops here. Later edits, made while customised is selected, reach doSpeedChanged.
    if (mbusCustomisedSpeedScanButton.isSelected() == false)
    {
      mbusCustomisedSpeedScanButton.setSelected(true);
      return;
    }
    
    doSpeedChanged(event);
  }
  
  /**
   * The standard and slow presets overwrite all four editors. Only the customised choice leaves
   * them as typed and notifies the listener, if one was given. For example, slow loads 2 retries,
   * a 10 s response timeout, a 300 ms intermessage delay and a 5 s initialisation delay.
   */
  public void doSpeedChanged(BWidgetEvent event)
  {
    if (mbusStandardSpeedScanButton.isSelected())
    {
      retryFe.loadValue(BInteger.make(2));
      respTimeoutFe.loadValue(BRelTime.makeSeconds(2));
      // BRelTime.make takes milliseconds, so this is 300 ms.
      intMsgDelayFe.loadValue(BRelTime.make(300));
      initDelayFe.loadValue(BRelTime.SECOND);
      
      // redraw the panel
      speedsSelectedPane.repaint();
    }
    else if (mbusSlowSpeedScanButton.isSelected())
    {
      retryFe.loadValue(BInteger.make(2));
      respTimeoutFe.loadValue(BRelTime.makeSeconds(10));
      intMsgDelayFe.loadValue(BRelTime.make(300));
      initDelayFe.loadValue(BRelTime.makeSeconds(5));
      
      // redraw the panel
      speedsSelectedPane.repaint();
    }
    else if (speedListener != null)
      speedListener.speedChanged();
 }
  
  /**
   * Builds a fresh profile from whatever the editors currently hold, whether a preset or values
   * the user typed.
   */
  public BMbusTxRxProfile getTxRxProfile()
  {
    BMbusTxRxProfile profile = new BMbusTxRxProfile();
    try
    {
      // The cast relies on the retry editor having been created for a BInteger in init.
      profile.setRetryCount(((BInteger)retryFe.saveValue()).getInt());
      profile.setInitialisationDelay((BRelTime)initDelayFe.saveValue());
      profile.setResponseTimeout((BRelTime)respTimeoutFe.saveValue());
      profile.setInterMessageDelay((BRelTime)intMsgDelayFe.saveValue());
    }
    catch (Throwable e)
    {
      // Any failure, including a saveValue error or a bad cast, is printed and then rethrown
      // unchecked, so callers never get a partly filled profile.
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    return profile;
  }
  
  ////////////////////////////////////////////////////////////////
  // Speed Listener
  ////////////////////////////////////////////////////////////////

  public interface DiscoveryCommSpeedListener
  {
    /**
     * Called only when the customised option is selected and a speed change or field edit arrives.
     */
    void speedChanged();
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  
  private DiscoveryCommSpeedListener speedListener = null;
  
  /**
   * Sharing one group keeps exactly one of the three radio buttons selected at a time.
   */
  private ToggleCommandGroup<ToggleCommand> selectionGroup = new ToggleCommandGroup<>();
  
  private BRadioButton mbusStandardSpeedScanButton = new BRadioButton(selectionGroup, MbusToolkit.getText("BDiscoveryCommSpeedSelectPane.mbusStandardSpeedScan"));
  private BRadioButton mbusSlowSpeedScanButton = new BRadioButton(selectionGroup, MbusToolkit.getText("BDiscoveryCommSpeedSelectPane.mbusSlowSpeedScan"));
  private BRadioButton mbusCustomisedSpeedScanButton = new BRadioButton(selectionGroup, MbusToolkit.getText("BDiscoveryCommSpeedSelectPane.mbusCustomisedSpeedScan"));

  private BGridPane speedsSelectedPane;
  
  private BWbFieldEditor retryFe;
  private BWbFieldEditor respTimeoutFe;
  private BWbFieldEditor intMsgDelayFe;
  private BWbFieldEditor initDelayFe;

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  public static final Action speedChanged = newAction(0, new BWidgetEvent(), null);
  /**
   * Invoking the action dispatches to doSpeedChanged, passing the event on.
   */
  public void speedChanged(BWidgetEvent event)
  {
    invoke(speedChanged, event, null);
  }
  
  public static final Action customisedSpeed = newAction(0, new BWidgetEvent(), null);
  public void customisedSpeed(BWidgetEvent event)
  {
    invoke(customisedSpeed, event, null);
  }
  
  ////////////////////////////////////////////////////////////////
  //Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers this class with the Baja type system so the actions above can be linked and invoked.
   */
  public static final Type TYPE = Sys.loadType(BDiscoveryCommSpeedSelectPane.class);
}
