/*
 * Adds four single-device BACnet commands to the inherited device controller: device communication
 * control, reinitialize device, backup and restore. Each opens a dialog on a config object and
 * fills in a copy of the selected device's address and its character set; backup and restore also
 * add the device id. The filled config is then submitted through the network as a device manager
 * job. The commands are enabled only while exactly one non-folder component is selected, which is
 * why each handler takes devs[0]. Exceptions are caught, printed and shown as a message, and every
 * handler returns null.
 */
package com.tridium.bacnetAws.ui.device;

import com.tridium.bacnet.ui.device.BBacnetDeviceManager;
import com.tridium.bacnetAws.datatypes.BBackupConfig;
import com.tridium.bacnetAws.datatypes.BCommControlConfig;
import com.tridium.bacnetAws.datatypes.BReinitializeDeviceConfig;
import com.tridium.bacnetAws.datatypes.BRestoreConfig;
import com.tridium.bacnetOws.ui.device.BacnetOwsDeviceController;
import com.tridium.util.TimeFormat;

import java.text.MessageFormat;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.MgrController;

public class BacnetAwsDeviceController extends BacnetOwsDeviceController
  {
    protected BacnetAwsDeviceController(BBacnetAwsDeviceManager manager)
    {
      super(manager);
      deviceCommunicationControl    = new DeviceCommunicationControl(manager);
      reinitializeDevice               = new ReinitializeDevice(manager);
      backup                        = new Backup(manager);
      restore                       = new Restore(manager);

      // Enable the commands
      deviceCommunicationControl.setFlags(7);
      reinitializeDevice.setFlags(7);
      backup.setFlags(7);
      restore.setFlags(7);
    }

    protected MgrController.IMgrCommand[] makeBacnetCommands()
    {
      // The four device commands follow the inherited BACnet commands in the returned order.
      return append(super.makeBacnetCommands(),
      new MgrController.IMgrCommand[] { deviceCommunicationControl, reinitializeDevice, backup, restore });
    }

    protected void setBacnetCommandsEnable(boolean enable)
    {
      super.setBacnetCommandsEnable(enable);
      // When the inherited commands are enabled, these four still require exactly one selected
      // non-folder component, and zero or several selected disables them; otherwise all four are
      // disabled.
      if (enable)
      {
        BComponent[] devs = getSelectedComponentsWithoutFolders(); // filter out folders
        boolean selection = false;
        if (devs.length == 1)                       // if not just one, then selection = false
          selection = true;
        deviceCommunicationControl.setEnabled(selection);
        reinitializeDevice.setEnabled(selection);
        backup.setEnabled(selection);
        restore.setEnabled(selection);
      }
      else
      {
        deviceCommunicationControl.setEnabled(false);
        reinitializeDevice.setEnabled(false);
        backup.setEnabled(false);
        restore.setEnabled(false);
      }
    }

    class DeviceCommunicationControl extends MgrController.MgrCommand
    {
      DeviceCommunicationControl(BWidget owner)
      {
        super(owner, lex(), "devCommCtrl");
      }

      public CommandArtifact doInvoke() throws Exception
      {
        return doDeviceCommunicationControl();
      }
    }

   /**
    * DeviceCommunicationControl dialog and job submission
    */
    public CommandArtifact doDeviceCommunicationControl() throws Exception
    {
      try
      {
        // Opens a field-editor dialog on a fresh BCommControlConfig; null means the user
        // cancelled, and nothing is submitted.
        BCommControlConfig params = (BCommControlConfig)BWbFieldEditor.dialog(getManager(), lex().get("devCommCtrl.title"),
            new BCommControlConfig());

        if (params != null)
        {
          BComponent[] devs = getSelectedComponentsWithoutFolders(); // filter out folders
          // devs[0] is the single device that the enable rule in setBacnetCommandsEnable requires.
          BBacnetDevice dev = (BBacnetDevice)devs[0];
          BBacnetNetwork bacnet = ((BBacnetDeviceManager)getManager()).getNetwork();

          // Set the BACnet address of the selected device
          params.setDeviceAddress((BBacnetAddress)dev.getAddress().newCopy());
          params.setCharacterSet(dev.getCharacterSet());

          // The config object itself becomes the request submitted to the network, and the
          // resulting job is handed to setJob.
          setJob(bacnet.submitDeviceManagerJob(params));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // Any failure, including a bad cast or an empty selection, is printed and then passed to
        // MessageFormat as the first argument of the devCommCtrl.fail pattern.
        String msg = MessageFormat.format(lex().get("devCommCtrl.fail"), e);
        BDialog.message(getManager(), lex().get("devCommCtrl.title"), msg);
      }
      return null;
    }

    class ReinitializeDevice extends MgrController.MgrCommand
    {
      ReinitializeDevice(BWidget owner)
      {
        super(owner, lex(), "reinitDevice");
      }

      public CommandArtifact doInvoke() throws Exception
      {
        return doReinitializeDevice();
      }
    }

   /**
    * ReinitializeDevice dialog and job submission
    */
    public CommandArtifact doReinitializeDevice() throws Exception
    {
      try
      {
        // Same flow as doDeviceCommunicationControl, but with a BReinitializeDeviceConfig and the
        // reinitDevice lexicon keys.
        BReinitializeDeviceConfig params = (BReinitializeDeviceConfig)BWbFieldEditor.dialog(getManager(), lex().get("reinitDevice.title"),
            new BReinitializeDeviceConfig());

        if (params != null)
        {
          BComponent[] devs = getSelectedComponentsWithoutFolders(); // filter out folders
          BBacnetDevice dev = (BBacnetDevice)devs[0];
          BBacnetNetwork bacnet = ((BBacnetDeviceManager)getManager()).getNetwork();

          // Set the BACnet address of the selected device
          params.setDeviceAddress((BBacnetAddress)dev.getAddress().newCopy());
          params.setCharacterSet(dev.getCharacterSet());

          setJob(bacnet.submitDeviceManagerJob(params));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        String msg = MessageFormat.format(lex().get("reinitDevice.fail"), e);
        BDialog.message(getManager(), lex().get("reinitDevice.title"), msg);
      }
      return null;
    }

    /**
     * Final command fields, set once in the constructor and read by makeBacnetCommands and
     * setBacnetCommandsEnable.
     */
    public final MgrController.MgrCommand deviceCommunicationControl, reinitializeDevice, backup, restore;

////////////////////////////////////////////////////////////////
// Backup/Restore
////////////////////////////////////////////////////////////////

    class Backup extends MgrController.MgrCommand
    {
      Backup(BWidget owner)
      {
        super(owner, lex(), "backup");
      }

      public CommandArtifact doInvoke() throws Exception
      {
        return doBackup();
      }
    }

    public CommandArtifact doBackup() throws Exception
    {
      try
      {
        // The user picks a base directory first; cancelling the chooser returns before any dialog
        // opens.
        BOrd backupDir = BDirectoryChooser.show(getManager());
        if (backupDir == null) return null;

        BBackupConfig params = new BBackupConfig();
        params.setBaseDirectory(backupDir);

        BComponent[] devs = getSelectedComponentsWithoutFolders(); // filter out folders
        BBacnetDevice dev = (BBacnetDevice)devs[0];

        // The default folder name is the device name with the current time appended directly in
        // the pattern YYYYMMDD_HHmm. Repeated backups of one device therefore get distinct names
        // unless they are made within the same minute.
        String timestamp = TimeFormat.format(Clock.time(), "YYYYMMDD_HHmm"); 
        params.setDeviceDirectoryName(dev.getName()+timestamp);

        // The dialog shows the prefilled directory and name for editing and returns null if
        // cancelled.
        params = (BBackupConfig)BWbFieldEditor.dialog(getManager(), lex().get("backup.title"), params);
        if (params != null)
        {
          BBacnetNetwork bacnet = ((BBacnetDeviceManager)getManager()).getNetwork();

          params.setDeviceAddress((BBacnetAddress)dev.getAddress().newCopy());
          // Backup and restore also carry the object identifier of the device's device object,
          // which the other two commands do not set.
          params.setDeviceId(dev.getConfig().getDeviceObject().getObjectId());
          params.setCharacterSet(dev.getCharacterSet());

          // Learn mode is switched on before the job is submitted; the reinitialize and
          // communication-control paths leave it unchanged.
          learnMode.setSelected(true);
          setJob(bacnet.submitDeviceManagerJob(params));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        String msg = MessageFormat.format(lex().get("backup.fail"), e);
        BDialog.message(getManager(), lex().get("backup.title"), msg);
      }

      return null;
    }

////////////////////////////////////////////////////////////////
// Restore
////////////////////////////////////////////////////////////////

    class Restore extends MgrController.MgrCommand
    {
      Restore(BWidget owner)
      {
        super(owner, lex(), "restore");
      }

      public CommandArtifact doInvoke() throws Exception
      {
        return doRestore();
      }
    }

    public CommandArtifact doRestore() throws Exception
    {
      try
      {
        BOrd restoreDir = BDirectoryChooser.show(getManager());
        if (restoreDir == null) return null;

        // Restore starts only from the chosen directory, with no generated folder name, and then
        // opens its config dialog.
        BRestoreConfig params = new BRestoreConfig();
        params.setDirectory(restoreDir);

        BComponent[] devs = getSelectedComponentsWithoutFolders();
        BBacnetDevice dev = (BBacnetDevice)devs[0];

        params = (BRestoreConfig)BWbFieldEditor.dialog(getManager(), lex().get("restore.title"), params);
        if (params != null)
        {
          BBacnetNetwork bacnet = ((BBacnetDeviceManager)getManager()).getNetwork();

          params.setDeviceAddress((BBacnetAddress)dev.getAddress().newCopy());
          params.setDeviceId(dev.getConfig().getDeviceObject().getObjectId());
          params.setCharacterSet(dev.getCharacterSet());

          learnMode.setSelected(true);

          setJob(bacnet.submitDeviceManagerJob(params));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        String msg = MessageFormat.format(lex().get("restore.fail"), e);
        BDialog.message(getManager(), lex().get("restore.title"), msg);
      }
      return null;    
    }

    /**
     * Lexicon keys resolve against the shared wslex of BBacnetAwsDeviceManager, not a lexicon of
     * this class.
     */
    private UiLexicon lex() { return BBacnetAwsDeviceManager.wslex; }
  }
