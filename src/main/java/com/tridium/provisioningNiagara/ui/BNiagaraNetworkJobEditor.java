package com.tridium.provisioningNiagara.ui;

import com.tridium.batchJob.ui.BJobStageBuilder;
import com.tridium.batchJob.ui.driver.BDeviceList;
import com.tridium.platform.ui.util.BButtonPane;

import javax.baja.batchJob.driver.BForEachDeviceStage;
import javax.baja.batchJob.driver.BNetworkJobStage;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BNiagaraNetworkJobEditor is the base class for builder views on a job.
 * Majority of the basic controls are on this view.
 */
/*
  The main build job View/Editor
 */
public abstract class BNiagaraNetworkJobEditor extends BWbComponentView
{

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public static final Action handleListUpdated = newAction(0, new BWidgetEvent(), null);
  /**
   * Slot for the <code>HandleListUpdated</code> action.
   * This action is called when one of the list management
   * widgets add/remove/reset/up/down button actions are performed.
   * @see #handleListUpdated(BWidgetEvent event)
   */
  public void handleListUpdated(BWidgetEvent event) { invoke(handleListUpdated, event, null); }

  /**
   * Fired by all three list widgets when one gains focus, so only the focused list keeps a
   * selection.
   */
  public static final Action handleTransferWidgetFocusGained = newAction(0, new BFocusEvent(), null);
  /**
   * Slot for the <code>HandleTransferWidgetFocusGained</code> action.
   * This action is called from the stage and station
   * list widget. This action deselects all transfer widgets
   * @see #handleTransferWidgetFocusGained(BFocusEvent event)
   */
  public void handleTransferWidgetFocusGained(BFocusEvent event) { invoke(handleTransferWidgetFocusGained, event, null); }


////////////////////////////////////////////////////////////////
// Action Callbacks
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>HandleListUpdated</code> action.
   * This action is called when one of the list management
   * widgets add/remove/reset/up/down button actions are performed.
   * @see #handleListUpdated
   */
  public void doHandleListUpdated(BWidgetEvent event) {}

  /**
   * Slot for the <code>HandleTransferWidgetFocusGained</code> action.
   * This action is called from the stage and station
   * list widget. This action deselects all transfer widgets
   * @see #handleTransferWidgetFocusGained
   */
  public void doHandleTransferWidgetFocusGained(BFocusEvent event)
  {
    // Get the BTransferWidget
    BTransferWidget transferWidget = (BTransferWidget)event.getWidget();
    // The focused widget is recorded before the other lists are cleared, so later commands act on
    // the list the user last clicked.
    setTransferWidget(transferWidget);
    // Each check skips the widget that took focus; clearing it too would drop the selection the
    // user just made.
    if (transferWidget != stations)
      stations.getSelection().deselectAll();
    if (transferWidget != initialSteps)
      initialSteps.getSelection().deselectAll();
    if (transferWidget != forEachDeviceSteps)
      forEachDeviceSteps.getSelection().deselectAll();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * TYPE is loaded from this class, so subclasses must declare their own TYPE and getType to be
   * told apart.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkJobEditor.class);

  /**
   * Constructor
   */
  public BNiagaraNetworkJobEditor()
  {
    // -- ALARM PANE --------------------------------------
    
    // Create the alarm pane 
    BGridPane alarmPane = new BGridPane(1);
    // One column, left aligned, so the two checkboxes stack under each other.
    alarmPane.setHalign(BHalign.left);
    
    // Create the alarm on station check box
    alarmPane.add(null, alertOnStepFailureCheckBox = new BCheckBox(getLexicon().getText("NiagaraNetworkJobEditor.alertOnStepFailure")));
    // Checkboxes start from the job property defaults, so a view with no job loaded yet shows the
    // same state a new job would have.
    alertOnStepFailureCheckBox.setSelected(((BBoolean)BNiagaraNetworkJob.alertOnStepFailure.getDefaultValue()).getBoolean());
    
    alarmPane.add(null, alertOnJobSuccessCheckBox = new BCheckBox(getLexicon().getText("NiagaraNetworkJobEditor.alertOnJobSuccess")));
    alertOnJobSuccessCheckBox.setSelected(((BBoolean)BNiagaraNetworkJob.alertOnJobSuccess.getDefaultValue()).getBoolean());

    // -- JOB WIDGETS -------------------------------------
    
    initialSteps = new BJobStageBuilder(lex.getText("NiagaraNetworkJobEditor.initialSteps.header"), BNetworkJobStage.TYPE);
    // This builder takes only for-each-device stages, while the one above takes network stages;
    // the two lists can't swap kinds.
    forEachDeviceSteps = new BJobStageBuilder(lex.getText("NiagaraNetworkJobEditor.stationSteps.header"), BForEachDeviceStage.TYPE);
    // Stage builders sit above the station list, and the two stage lists are stacked inside that
    // top half.
    BSplitPane stagesSplit = new BSplitPane(initialSteps.getContainer(), forEachDeviceSteps.getContainer());
    stagesSplit.setOrientation(BOrientation.vertical);
    stations = new BDeviceList(lex.getText("NiagaraNetworkJobEditor.stationList.header"));
    BSplitPane split = new BSplitPane(stagesSplit, stations.getContainer());
    split.setOrientation(BOrientation.vertical);
    
    // -- LINKS -------------------------------------------
    
    linkTo(null, stations, BDeviceList.listUpdated, handleListUpdated);
    // All three lists feed the same two actions, so a subclass overriding the callbacks sees
    // changes from every list.
    linkTo(null, stations, BDeviceList.transferWidgetFocusGained, handleTransferWidgetFocusGained);
    
    linkTo(null, initialSteps, BJobStageBuilder.listUpdated, handleListUpdated);
    linkTo(null, initialSteps, BJobStageBuilder.transferWidgetFocusGained, handleTransferWidgetFocusGained);

    linkTo(null, forEachDeviceSteps, BJobStageBuilder.listUpdated, handleListUpdated);
    linkTo(null, forEachDeviceSteps, BJobStageBuilder.transferWidgetFocusGained, handleTransferWidgetFocusGained);
    
    // -- FINAL LAYOUT ------------------------------------

    setContent(new BEdgePane(
                  alarmPane,
                  buttons = new BButtonPane(),
                  null, 
                  null,
                  new BBorderPane(split, 4D, 0D, 4D, 0D)
                )
              );
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Save job. This should save all the values
   * within the job 
   */
  protected abstract BNiagaraNetworkJob saveJob(); 

  /////////////////////////////////////////////////////////////////////////
  // Data
  /////////////////////////////////////////////////////////////////////////

  protected BDeviceList stations;
  
  /**
   * Stages run once for the whole job, apart from the per-device stages below.
   */
  protected BJobStageBuilder initialSteps;
  
  protected BJobStageBuilder forEachDeviceSteps;
  
  /**
   * Created by the constructor, so subclass constructors may add commands to it.
   */
  protected BButtonPane buttons;
  
  /**
   * Subclasses copy these to and from the job on load and save.
   */
  protected BCheckBox alertOnStepFailureCheckBox;
  
  protected BCheckBox alertOnJobSuccessCheckBox;

////////////////////////////////////////////////////////////////////////////////////////
// Data and Constants
////////////////////////////////////////////////////////////////////////////////////////

  public static final Lexicon lex = Lexicon.make("provisioningNiagara");

}
