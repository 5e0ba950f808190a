package com.tridium.provisioningNiagara.ui;

import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobPrototype;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.workbench.BWbShell;

/**
 * BNiagaraNetworkPrototypeView
 * stations prototype network job
 */
/*
  A view for the BNiagaraNetworkJob prototypes. The primary editor for the prototype
  is the prototype job. 
 */
public class BNiagaraNetworkPrototypeView extends BNiagaraNetworkJobEditor 
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkPrototypeView.class);
  
  /**
   * Submit Job Command
   */
  private Command submit;

  /**
   * Whether the shell save and refresh commands are already in the buttons.
   */
  private boolean shellCommandsAdded;

  /**
   * Constructor
   */
  public BNiagaraNetworkPrototypeView() 
  {
    // -- BUTTONS -----------------------------------------
    buttons.add(submit = new Submit());
    
    // -- LINKS -------------------------------------------
    linkTo(null, alertOnStepFailureCheckBox, BCheckBox.actionPerformed, setModified);
    // Any change to a checkbox or one of the three lists marks the view modified, so save becomes
    // available.
    linkTo(null, alertOnJobSuccessCheckBox, BCheckBox.actionPerformed, setModified);
    linkTo(null, stations, BList.listModified, setModified);
    linkTo(null, initialSteps, BList.listModified, setModified);
    linkTo(null, forEachDeviceSteps, BList.listModified, setModified);
    
  }

  /**
   * Do load value. Here we want to initialize all the values
   * according to the job that was loaded. 
   */
  @Override
  public void doLoadValue(BObject value, Context cx) throws Exception
  {
    // The view's value is the prototype, not a job; the job is reached through getJobPrototype.
    BBatchJobPrototype proto = (BBatchJobPrototype)getCurrentValue();

    // Always lease the prototype
    proto.lease(Integer.MAX_VALUE);

    // Load from the job 
    BNiagaraNetworkJob job = (BNiagaraNetworkJob)proto.getJobPrototype();
    // Widgets are filled from the job held in the prototype, not from the value argument.
    alertOnStepFailureCheckBox.setSelected(job.getAlertOnStepFailure());
    alertOnJobSuccessCheckBox.setSelected(job.getAlertOnJobSuccess());
    stations.loadFromJob(job);
    // Both stage lists get the job's network so they can resolve stages against it.
    initialSteps.load(job.getInitialStage(), job.getNetwork());
    forEachDeviceSteps.load(job.getForEachStationStage(), job.getNetwork());
    
    // -- SHELL COMMANDS ----------------------------------

    BWbShell shell = BWbShell.getWbShell(this);
    // With no shell, such as outside a workbench frame, save and refresh buttons are left out.
    if (shell != null && !shellCommandsAdded) 
    {
      // This runs on every load, so the shell commands are added only the first time.
      buttons.add(shell.getSaveCommand(), true, true);
      buttons.add(shell.getRefreshCommand(), true, true);
      shellCommandsAdded = true;
    }
  }

  /**
   * Do save value. When saving the prototype, we should be saving
   * the job values over the prototype. 
   */
  @Override
  protected BObject doSaveValue(BObject value, Context cx)
  {
    // saveJob writes into the prototype's job in place; the value passed in comes back unchanged.
    saveJob();
    return value;
  }

  /**
   * Save job. Save the job from the view and return the converted
   * job. 
   */
  @Override
  protected BNiagaraNetworkJob saveJob()
  {
    // Edits go straight onto the live job prototype, with no copy made.
    BNiagaraNetworkJob job = (BNiagaraNetworkJob)((BBatchJobPrototype)getCurrentValue()).getJobPrototype();
    job.setAlertOnStepFailure(alertOnStepFailureCheckBox.isSelected());
    job.setAlertOnJobSuccess(alertOnJobSuccessCheckBox.isSelected());
    stations.saveToJob(job);
    initialSteps.saveToStage(job.getInitialStage());
    forEachDeviceSteps.saveToStage(job.getForEachStationStage());
    return job;
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Upon list updated ensure that the submit command
   * is status enabled. 
   */
  @Override
  public void doHandleListUpdated(BWidgetEvent event)
  {
    // Submit needs at least one station and at least one stage in either list, e.g. 2 stations, 0
    // initial and 1 per-device stage enables it.
    boolean enable = stations.getModel().getItemCount() > 0 &&
                     initialSteps.getModel().getItemCount() + forEachDeviceSteps.getModel().getItemCount() > 0;
    submit.setEnabled(enable);
  }
  
////////////////////////////////////////////////////////////////
// Submit Command
////////////////////////////////////////////////////////////////

  /**
   * Submit the prototype job. When submitted, the prototype will
   * also be updated with values on the view. 
   */
  private class Submit extends Command
  {
    /**
     * Label text comes from the key NiagaraNetworkJobBuilder.submit in the provisioningNiagara
     * lexicon.
     */
    public Submit()
    {
      super(BNiagaraNetworkPrototypeView.this, BNiagaraNetworkJobEditor.lex, "NiagaraNetworkJobBuilder.submit");
      // Starts disabled until a list update shows there are stations and stages.
      setEnabled(false);
    }

    /**
     * The view's current values are written into the prototype before submit, so the job submitted
     * matches what is on screen.
     */
    @Override
    public CommandArtifact doInvoke()
    {
      try
      {
        BBatchJobPrototype proto = (BBatchJobPrototype)BNiagaraNetworkPrototypeView.this.getCurrentValue();
        BNiagaraNetworkPrototypeView.this.saveJob();
        BBatchJob submittedJob = proto.submit();
        BWbShell shell = BWbShell.getWbShell(BNiagaraNetworkPrototypeView.this);
        if (shell != null)
        {
          // Waits 2000 ms on the invoking thread before following a link to the new job.
          Thread.sleep(SCREEN_HYPERLINK_DELAY);
          shell.hyperlink(submittedJob.getNavOrd());
        }
      }
      catch (Exception e) { CommandUtil.error(this, e); }
      // Any failure in saving, submitting or linking is reported through CommandUtil, and no
      // artifact is returned, so nothing can be undone.
      return null;
    }
  }
  
  /////////////////////////////////////////////////////////////////////////
  // Constants
  /////////////////////////////////////////////////////////////////////////
  
  private final long SCREEN_HYPERLINK_DELAY = 2000;
}
