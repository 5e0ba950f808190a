package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.LabelUtil;

import javax.baja.gx.BInsets;
import javax.baja.platform.BStationStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Station director view for a station proxy.
 */
public class BProvisioningStationDirector
        extends BWbComponentView
{


    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.provisioningNiagara.ui.station.BProvisioningStationDirector(3186694095)1.0$ @*/

  //region Action "markStartFieldDirty"

  /**
   * Slot for the {@code markStartFieldDirty} action.
   * @see com.tridium.provisioningNiagara.ui.station.BProvisioningStationDirector#markStartFieldDirty()
   */
  public static final Action markStartFieldDirty = newAction(4, null);

  /**
   * Invoke the {@code markStartFieldDirty} action.
   * @see com.tridium.provisioningNiagara.ui.station.BProvisioningStationDirector#markStartFieldDirty()
   */
  public void markStartFieldDirty() { invoke(markStartFieldDirty, null, null); }

  //endregion Action "markStartFieldDirty"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  /** The type for this class. */
  public static final Type TYPE = Sys.loadType(BProvisioningStationDirector.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private BStationProxyOutputPane outputPane;

  /**
   * Command fields are kept so doLoadValue can hand each the current station and
   * checkEnabledStates can refresh them all after every relevant property change.
   */
  private StartCommand         startCommand;
  private StopCommand          stopCommand;
  private RestartCommand       restartCommand;
  private RebootCommand        rebootCommand;
  private KillCommand          killCommand;
  private ClearOutputCommand   clearOutputCommand;
  private DumpThreadCommand    dumpThreadCommand;
  private OutputDialogCommand  outputDialogCommand;
  private StreamOutputCommand  streamCommand;
  private PauseOutputCommand   pauseOutputCommand;
  private SaveCommand          saveCommand;
  private BLabel               nameLabel;
  private BLabel               statusLabel;
  private BCheckBox            autoStartCheckBox;
  private BCheckBox            autoRestartCheckBox;
  private BButtonPane          buttons;

  /**
   * Shown when the proxy is down, faulted, disabled or its station status is unknown; checkContent
   * swaps between this and upContent.
   */
  private BWidget downContent;
  private BWidget upContent;


  /**
   * Construct a new ProvisioningStationDirector
   */
  public BProvisioningStationDirector()
  {
    // We'll maintain the registration ourselves so we can
    // undo it when the ObjectPane gets mucked with.
    autoRegisterForComponentEvents = false;

    // Create the scroll pane
    BScrollPane scroll = new BScrollPane();
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);

    BEdgePane contentPane = new BEdgePane();
    BAbstractButton button;

    // Create the output pane.
    //   This fills up the center of the window, and displays all output
    //   from the station process.
    DaemonSessionTaskListener taskListener = new DaemonSessionTaskHandler(this);
    // The output pane is created before the commands below because several of them take it as a
    // constructor argument.
    contentPane.setCenter(outputPane = new BStationProxyOutputPane(1, 1));
    // Transfer operations such as copy act on the output text editor rather than on the whole
    // view.
    setTransferWidget(outputPane.getEditor());

    // Create the right panel.
    //   This panel contains buttons to interact with the output pane.
    BGridPane rightPane = new BGridPane(1);
    rightPane.setValign(BValign.top);
    rightPane.setColumnAlign(BHalign.fill);
    rightPane.setRowGap(4);
    // Each command button gets the same 2-pixel padding so the right column lines up.
    rightPane.add(null, button = new BButton(startCommand = new StartCommand(this, outputPane)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(stopCommand = new StopCommand(this, taskListener)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(restartCommand = new RestartCommand(this, outputPane)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(rebootCommand = new RebootCommand(this), true, false));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(killCommand = new KillCommand(this, taskListener)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(dumpThreadCommand = new DumpThreadCommand(this)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(saveCommand = new SaveCommand(this, taskListener)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    // Padding set a second time on the save button; the value is identical so the layout is
    // unchanged.
    button.setPadding(BInsets.make(2, 2, 2, 2));
    // A 10-pixel vertical spacer separates the station control commands from the output commands.
    rightPane.add(null, new BBox(0, 10));
    rightPane.add(null, button = new BButton(clearOutputCommand = new ClearOutputCommand(this, outputPane)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    // Pause is a toggle, so the command is created after the button and bound with setCommand
    // because the command needs the button as its owner.
    rightPane.add(null, button = new BToggleButton());
    pauseOutputCommand = new PauseOutputCommand(button, outputPane);
    button.setCommand(pauseOutputCommand, true, false);
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(outputDialogCommand = new OutputDialogCommand(this)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(streamCommand = new StreamOutputCommand(this)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, new BBox(0, 10));

    // This call repeats the padding of the stream button, the last button assigned.
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.computePreferredSize();

    // Add the right panel.
    contentPane.setRight(new BBorderPane(rightPane, 0, 0, 0, 3));

    // Finish off the pane
    scroll.setContent(contentPane);

    // Create the fields (upper part of the widget)
    BGridPane upperPane = new BGridPane(2);
    upperPane.setHalign(BHalign.left);
    LabelUtil.addLabelWidgetPair(upperPane, LexiconText.make("provisioningNiagara", "ProvisioningStationDirector.station.label"), nameLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(upperPane, LexiconText.make("provisioningNiagara", "ProvisioningStationDirector.status.label"), statusLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(upperPane, LexiconText.make("provisioningNiagara", "ProvisioningStationDirector.autoStart.label"), autoStartCheckBox = new BCheckBox(getLexicon().getText("ProvisioningStationDirector.autoStart.checkBox")));
    LabelUtil.addLabelWidgetPair(upperPane, LexiconText.make("provisioningNiagara", "ProvisioningStationDirector.autoRestart.label"), autoRestartCheckBox = new BCheckBox(getLexicon().getText("ProvisioningStationDirector.autoRestart.checkBox")));

    // Clicking either check box routes through the markStartFieldDirty action, which marks the
    // view modified unless updates are locked.
    linkTo(null, autoStartCheckBox, BCheckBox.actionPerformed, markStartFieldDirty);
    linkTo(null, autoRestartCheckBox, BCheckBox.actionPerformed, markStartFieldDirty);

    buttons = new BButtonPane();

    // Then put the scroll pane in the center of the directory.
    upContent = new BBorderPane(
            new BEdgePane(
                    new BBorderPane(upperPane, BInsets.make(4, 5, 4, 5)),
                    new BBorderPane(buttons, BInsets.make(4, 5, 4, 5)),
                    null,
                    null,
                    scroll),
            BBorder.inset,
            BInsets.make(0, 0, 0, 0));

    // The view starts on the down content until doLoadValue decides the proxy is usable.
    downContent = new BLabel(getLexicon().getText("ProvisioningStationDirector.proxyDown"));
    setContent(downContent);
  }

  //////////////////////////////////////////////////////////////////////////
  // BBajaView
  //////////////////////////////////////////////////////////////////////////

  /**
   * Open this view for the specified value.
   */
  protected void doLoadValue(BObject value, Context context)
          throws Exception
  {
    // Any failure while loading is printed and rethrown so the caller sees the error.
    try {
      BStationProxy station = (BStationProxy) value;

      // Setup component registration.
      //   Since the ObjectPane messes with component registration,
      //   we need to re-register on each call to doLoadValue().  We turned
      //   off automatic registration in the constructor, and now just
      //   manually handle it in doLoadValue().
      registerForComponentEvents(station, 1);

      // Setup the buttons.
      buttons.removeAll();
      // Buttons are rebuilt on each load so a reload never leaves duplicates.
      buttons.addWorkbenchButtons(this);

      // Load all the commands.
      startCommand.loadStation(station);
      stopCommand.loadStation(station);
      restartCommand.loadStation(station);
      rebootCommand.loadStation(station);
      killCommand.loadStation(station);
      dumpThreadCommand.loadStation(station);
      outputDialogCommand.loadStation(station);
      streamCommand.loadStation(station);
      saveCommand.loadStation(station);

      // Load the fields.
      nameLabel.setText(station.getStationDisplayName());
      statusLabel.setText(station.getStationStatus().toString());
      autoStartCheckBox.setSelected(station.getIsAutoStart());
      autoRestartCheckBox.setSelected(station.getIsAutoRestart());

      // Start the output pane.
      outputPane.loadStation(station);

      // Enabled states are refreshed only after the output pane holds the station, since
      // checkEnabledStates reads its station status through the output pane.
      checkEnabledStates();

      // Content is chosen after the fields are filled so the visible pane already shows current
      // values.
      checkContent();

      // Setting the check boxes above does not count as an edit; the dirty flag is cleared last so
      // only later user clicks are saved.
      startFieldDirty = false;

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Chooses between the full director and the down message from the proxy's state. Needs a current
   * value and casts it to BStationProxy.
   */
  protected void checkContent()
  {
    BStationProxy station = (BStationProxy)getCurrentValue();
    if (!station.isDown()
            && !station.isFault()
            && !station.isDisabled()
            && station.getStationStatus() != BStationStatus.unknown)
    {
      setContent(upContent);
    }
    else // use down content
    {
      setContent(downContent);
    }
  }


  /**
   * Save the view into the specified value.
   *
   * @return the updated value after saving
   */
  protected BObject doSaveValue(BObject value, Context context)
          throws Exception
  {
    BStationProxy station = (BStationProxy) value;
    // Start settings are pushed to the station only when a check box was actually clicked, so
    // saving for another reason sends no update.
    if (startFieldDirty)
    {
      station.setIsAutoStart(autoStartCheckBox.isSelected());
      station.setIsAutoRestart(autoRestartCheckBox.isSelected());
      // Both flags are set before a single updateStartSettings call so the station receives them
      // together.
      station.updateStartSettings();
      startFieldDirty = false;
    }
    return station;
  }

  //////////////////////////////////////////////////////////////////////////
  // BWbView
  //////////////////////////////////////////////////////////////////////////

  /**
   * Also deactivate the output pane so its streams are released.
   */
  public void deactivated()
  {
    super.deactivated();
    // The output pane is deactivated after the base view so its stream work stops whenever the
    // view is hidden.
    outputPane.deactivated();
  }


  //////////////////////////////////////////////////////////////////////////
  // Events
  //////////////////////////////////////////////////////////////////////////

  /**
   * Handle component event.
   */
  public void handleComponentEvent(BComponentEvent evt)
  {
    // Eat the changed property if we're locked.  This allows us to
    // ignore property changed events generated by our own updates.
    if (isModifiedStateLocked())
    {
      // Check box updates made below run under this lock, so their events do not mark the view
      // modified or loop back here.
      return;
    }

    // Handle the changed property.
    if ((evt.getSourceComponent() instanceof BStationProxy) &&
            (evt.getId() == BComponentEvent.PROPERTY_CHANGED))
    {
      if (evt.getSlot() == BStationProxy.isAutoStart)
      {
        // The lock stops the check box's actionPerformed link from setting the start settings
        // dirty for a change that came from the station.
        lockModifiedState();
        autoStartCheckBox.setSelected(((BBoolean) evt.getValue()).getBoolean());
        unlockModifiedState();
      }
      else if (evt.getSlot() == BStationProxy.isAutoRestart)
      {
        lockModifiedState();
        autoRestartCheckBox.setSelected(((BBoolean) evt.getValue()).getBoolean());
        unlockModifiedState();
      }
      else if (evt.getSlot() == BStationProxy.status)
      {
        checkContent();
      }
      else if (evt.getSlot() == BStationProxy.stationStatus)
      {
        // Station status affects both the label and which content is shown; status alone only
        // affects the content.
        statusLabel.setText(evt.getValue().toString());
        checkContent();
      }
      // Runs for every property change on the proxy, not just the slots handled above.
      checkEnabledStates();
    }
  }

  /**
   * Start settings can only be edited once the station status is known.
   */
  private void checkEnabledStates()
  {
    startCommand.checkEnabled();
    stopCommand.checkEnabled();
    restartCommand.checkEnabled();
    rebootCommand.checkEnabled();
    killCommand.checkEnabled();
    dumpThreadCommand.checkEnabled();
    outputDialogCommand.checkEnabled();
    streamCommand.checkEnabled();
    saveCommand.checkEnabled();
    clearOutputCommand.checkEnabled();
    pauseOutputCommand.checkEnabled();
    autoStartCheckBox.setEnabled(outputPane.getStation().getStationStatus()
            != BStationStatus.unknown);
    autoRestartCheckBox.setEnabled(outputPane.getStation().getStationStatus()
            != BStationStatus.unknown);
  }

  /**
   * Handle the 'markStartFieldDirty' action.
   */
  public void doMarkStartFieldDirty()
  {
    // Changes made while the modified state is locked come from the station, not the user, and are
    // ignored.
    if (!isModifiedStateLocked())
    {
      startFieldDirty = true;
      invoke(setModified, null, null);
    }
  }

  public BIcon getIcon()
  {
    return ICON;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Set when the start settings have been edited and not yet saved.
   */
  private boolean startFieldDirty = false;

  /**
   * The icon.
   */
  public static BIcon ICON = BIcon.std("computer.png");

}
