/*
 * Adds two device-manager commands, GetEventInformation and GetEnrollmentSummary, to the BACnet
 * device controller and enables them based on the selection. The constructor builds both commands,
 * and makeBacnetCommands appends them after the inherited ones. setBacnetCommandsEnable turns them
 * on only when the inherited commands are being enabled and exactly one non-folder component is
 * selected. Each command's doInvoke calls a public do method. That method gathers parameters,
 * reads the single selected device and the manager's network, and passes a config to
 * submitDeviceManagerJob, keeping the returned job with setJob.
 */
package com.tridium.bacnetOws.ui.device;

import com.tridium.bacnet.ui.device.BBacnetDeviceManager;
import com.tridium.bacnet.ui.device.BacnetDeviceController;
import com.tridium.bacnetOws.datatypes.BGetESummConfig;
import com.tridium.bacnetOws.datatypes.BGetEventInfoConfig;

import java.text.MessageFormat;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.sys.BComponent;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.MgrController;

/**
 * Device controller adding the GetEventInformation and
 * GetEnrollmentSummary commands for a single selected device.
 */
public class BacnetOwsDeviceController extends BacnetDeviceController
{
  protected BacnetOwsDeviceController(BBacnetOwsDeviceManager manager)
  {
    super(manager);
    getEventInformation   = new GetEventInformation(manager);
    getEnrollmentSummary   = new GetEnrollmentSummary(manager);
    
    getEventInformation.setFlags(7);  
    getEnrollmentSummary.setFlags(7);
  }
  
  protected IMgrCommand[] makeBacnetCommands()
  { 
    // The two new commands come after the inherited BACnet commands, in this order.
    return append(super.makeBacnetCommands(), new IMgrCommand[]{getEventInformation, getEnrollmentSummary }); 
  }
  
  protected void setBacnetCommandsEnable(boolean enable)
  {
    super.setBacnetCommandsEnable(enable);
    if (enable)
    {
      // Folders are left out of the count, so one device plus any selected folders still counts as
      // a single selection, while two devices disable both commands.
      BComponent[] devs = getSelectedComponentsWithoutFolders();
      boolean selection = false;
      if ( devs.length ==1 ) selection = true;
      
      getEventInformation.setEnabled(selection);
      getEnrollmentSummary.setEnabled(selection);
    }
    else
    {
      // When the inherited commands are disabled, these two are disabled too, whatever is
      // selected.
      getEventInformation.setEnabled(false);
      getEnrollmentSummary.setEnabled(false);
    }
  }
  
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  /**
   * UI Command for submitting a GetEventInformation job
   */
  class GetEventInformation extends MgrCommand 
  {
    GetEventInformation(BWidget owner) 
    {
      super(owner, BacnetOwsDeviceController.this.lex(), "getEventInfo");
    }
    
    public CommandArtifact doInvoke() throws Exception
    {
      return doGetEventInformation();
    }
  }
  
  /**
   * Asks for confirmation, then submits a GetEventInformation job for the selected device, naming
   * it only by its object id. Any exception, such as a failed cast or submit, is shown in a dialog
   * whose text formats the exception into the getEventInfo.fail pattern. Every path returns null.
   */
  public CommandArtifact doGetEventInformation() throws Exception
  {
    try
    {
      int ok = BDialog.confirm(getManager(), lex().get("getEventInfo.label"), 
                               lex().get("getEventInfo.confirm"), 3);
      // A confirm result of 2 ends the command without submitting a job.
      if (ok ==2) return null;

      BComponent[] devs = getSelectedComponentsWithoutFolders();
      // Depends on the enable rule in setBacnetCommandsEnable, so exactly one non-folder component
      // is selected, and the cast assumes that component is a BBacnetDevice.
      BBacnetDevice dev = (BBacnetDevice)devs[0];  // this won't get called if multiple devices are selected
      
      BBacnetNetwork bacnet = ((BBacnetDeviceManager)getManager()).getNetwork();
      BGetEventInfoConfig params = new BGetEventInfoConfig();
      
      params.setObjectId(dev.getObjectId());
      setJob(bacnet.submitDeviceManagerJob(params));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      String msg = MessageFormat.format(lex().get("getEventInfo.fail"), e);
      BDialog.message(getManager(), lex().get("getEventInfo.title"), msg);
    }

    return null;
  }
  
  /**
   * UI command for submitting a GetEnrollmentSummary job
   */
  class GetEnrollmentSummary extends MgrCommand
  {
    GetEnrollmentSummary(BWidget owner)
    {
      super(owner, BacnetOwsDeviceController.this.lex(), "getESumm");
    }
    
    public CommandArtifact doInvoke() throws Exception
    {
      return doGetEnrollmentSummary();
    }
  }
  
  /**
   * Lets the user edit a fresh BGetESummConfig in a field-editor dialog, and a null result means
   * nothing is submitted. Unlike the event-information command, it targets the device by network
   * address rather than object id. Its failure dialog shows the fixed getESumm.fail text without
   * the exception.
   */
  public CommandArtifact doGetEnrollmentSummary() throws Exception
  {
    try
    {
      BGetESummConfig params = (BGetESummConfig)BWbFieldEditor.dialog(
                               getManager(), lex().get("getESumm.title"), new BGetESummConfig());
    
      if ( params != null)
      {
        BComponent[] devs = getSelectedComponentsWithoutFolders();
        BBacnetDevice dev = (BBacnetDevice)devs[0];  // this won't get called if multiple devices are selected

        BBacnetNetwork bacnet = ((BBacnetDeviceManager)getManager()).getNetwork();
        // The config gets a copy of the device's address rather than the device's own address
        // object.
        params.setDeviceAddress((BBacnetAddress)dev.getAddress().newCopy());
        setJob(bacnet.submitDeviceManagerJob(params));
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      BDialog.message(getManager(), lex().get("getESumm.title"), lex().get("getESumm.fail"));
    }
    return null;
  }
  
  /**
   * Both commands take their text from the manager's static lexicon, not from the learn class's
   * separate lexicon.
   */
  private UiLexicon lex() { return BBacnetOwsDeviceManager.owslex; }
  
////////////////////////////////////////////////////////////////
// Commands attributes
////////////////////////////////////////////////////////////////
  
  public final MgrController.MgrCommand getEventInformation;
  public final MgrController.MgrCommand getEnrollmentSummary;
}
