/*
 * Shows a device's backup files in a single-selection table and drives backup, restore, abort,
 * delete and set-options work against the loaded BAndoverDevice. Each job command shows a
 * field-editor dialog, submits the edited config to the device, resolves the returned ord to the
 * job, and loads it into the job bar while listening for its events. handleComponentEvent watches
 * the current restore job and the device's backup list and calls reload, which rebuilds recs and
 * the table and then re-derives which commands are enabled. doLoadValue must run before reload,
 * because reload and every command read the device field.
 */
package com.tridium.andoverAC256.ui;

import com.tridium.andoverAC256.BAndoverDevice;
import com.tridium.andoverAC256.datatypes.BAndoverBackupConfig;
import com.tridium.andoverAC256.datatypes.BAndoverBackupRecord;
import com.tridium.andoverAC256.datatypes.BAndoverRestoreConfig;
import com.tridium.andoverAC256.datatypes.BAndoverSetOptionsConfig;
import com.tridium.andoverAC256.job.BAndoverBackupControllerJob;
import com.tridium.andoverAC256.job.BAndoverRestoreControllerJob;
import com.tridium.andoverAC256.job.BAndoverSetOptionsJob;
import com.tridium.ui.theme.Theme;
import com.tridium.util.TimeFormat;
import com.tridium.workbench.job.BJobBar;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Workbench view for backup/restore operations
 *
 */
public class BAndoverBackupManager extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverBackupManager.class);

  /**
   * Serves rows straight from the recs array, so row i is recs[i] and the table changes only when
   * reload swaps the array in.
   */
  class Model extends TableModel
  {
    public int getRowCount() { return recs.length; }
    public int getColumnCount() { return 3; }

    public String getColumnName(int col)
    {
      switch (col)
      {
        // Column order here is relied on by Restore and Delete, which cast column 0 to BAbsTime,
        // column 1 to String and column 2 to BOrd.
        case 0: return BAndoverBackupRecord.timestamp.getDefaultDisplayName(null);
        case 1: return BAndoverBackupRecord.path.getDefaultDisplayName(null);
        case 2: return BAndoverBackupRecord.ord.getDefaultDisplayName(null);
      }
      // A column index outside 0 to 2 falls through to this placeholder instead of throwing.
      return "???";
    }

    public Object getValueAt(int row, int col)
    {
      BAndoverBackupRecord rec = recs[row];
      switch (col)
      {
        case 0: return rec.getTimestamp();
        case 1: return rec.getPath();
        case 2: return rec.getOrd();
      }
      return "???";
    }

    public BImage getRowIcon(int row)
    {
      return BAndoverBackupManager.icon;
    }

    public void updateTable()
    {
      super.updateTable();
    }

  }

  /**
   * Swapped in as the table's selection so every selection change also re-runs updateCommands,
   * keeping Restore and Delete tied to having exactly one row selected.
   */
  class Selection
    extends TableSelection
  {
    public void updateTable()
    {
      super.updateTable();
      updateCommands();
    }
  }

  /**
   * Perform backup job
   */
  class Backup extends Command
  {
    Backup(BWidget owner)
    {
      super(owner, lexicon, "backup");
    }

    public CommandArtifact doInvoke()  throws Exception
    {
      // Drops the first two characters of the device password to form the controller id; a
      // password shorter than two characters throws here. For example "AB12" gives "12".
      String ctrlId = device.getDevicePassword().substring(2);
      String time = TimeFormat.format(Clock.time(),"YYMMDD_HHmm");
      BAndoverBackupConfig sblob = new BAndoverBackupConfig();
      // A null result means the dialog was cancelled, and nothing is submitted.
      sblob = (BAndoverBackupConfig) BWbFieldEditor.dialog(
                                       BAndoverBackupManager.this,
                                       lexicon.get("backup.backup.configDialog"),
                                       sblob);
      if (sblob==null) return null;

      // The file name carries the domain that Restore later parses back out. For example,
      // controller id "12" and domain 3 give "12_dom3_<time>.txt".
      String filename = ctrlId + "_dom" + sblob.getDomain() + "_" + time + ".txt";
      sblob.setFileName(filename);

      BOrd ord = device.submitBackupControllerJob(sblob);
      // The component space is synced before the ord is resolved against the device, so that
      // resolving it finds the job the device just created.
      device.getComponentSpace().sync();
      job = (BAndoverBackupControllerJob) ord.get(device);
      registerForComponentEvents(job);
      jobBar.load(job);

      // Restore stays off until the next selection change or reload runs updateCommands.
      cmdRestore.setEnabled(false);
      return null;
    }

    public BJob getJob() { return job;  }

    private BJob job;
  }

  /**
   * Perform restore job
   */
  class Restore extends Command
  {
    Restore(BWidget owner)
    {
      super(owner, lexicon, "restore");
    }

    public CommandArtifact doInvoke()  throws Exception
    {
      // Does nothing unless exactly one row is selected.
      int[] rows = table.getSelection().getRows();
      if (rows.length == 1)
      {
        BAbsTime tstamp = (BAbsTime) table.getModel().getValueAt(rows[0],0);
        String path     = (String) table.getModel().getValueAt(rows[0],1);
        BOrd ord        = (BOrd) table.getModel().getValueAt(rows[0],2);
        // Finds the domain between "_dom" and the next underscore. For "12_dom3_x.txt", strt is 2,
        // end is 7 and dom_str is "3". The path must contain "_dom" followed by digits and an
        // underscore.
        int strt        = path.indexOf("_dom");
        int end         = path.indexOf("_",strt+1);
        String dom_str  = path.substring(strt+4,end);

        int dom;
        try
        {
          dom = Integer.parseInt(dom_str);
        }
        catch (NumberFormatException nfe)
        {
          // A non-numeric domain ends the command silently, with no dialog shown.
          return null;
        }
        String ctrlType = "LCU";
        // Domain 0 is labelled the main controller; any other domain is labelled an LCU.
        if (dom==0) ctrlType = "main controller";

        // ask user how to restore
        BAndoverRestoreConfig rblob = new BAndoverRestoreConfig();

        rblob.setRestoreDialog("Restoring Domain " + dom_str + " (" + ctrlType + ")");
        rblob.setFileName(path);
        rblob.setTimestamp(tstamp);
        rblob.setDomain(dom);
        rblob.setOrd(ord);

        rblob = (BAndoverRestoreConfig)
                 BWbFieldEditor.dialog(
                   BAndoverBackupManager.this,
                   lexicon.get("backup.restore.configDialog"),
                   rblob);

        if (rblob == null) return null;

        // Cleared so that handleComponentEvent reacts to only the first completion event of this
        // new job.
        restoreJobComplete = false;

        BOrd ord1 = device.submitRestoreControllerJob(rblob);
        device.getComponentSpace().sync();
        job = (BAndoverRestoreControllerJob) ord1.get(device);
        registerForComponentEvents(job);
        jobBar.load(job);
        // Abort is bound to this job, and backup and delete stay off until updateCommands sees the
        // job complete.
        cmdRestoreAbort.setJob(job);
        cmdRestoreAbort.setEnabled(true);
        cmdBackup.setEnabled(false);
        cmdDelete.setEnabled(false);
      }
      return null;
    }

    public BJob getJob() { return job;  }

    private BJob job;
  }

  /**
   * Perform restore job abort
   */
  class RestoreAbort extends Command
  {
    RestoreAbort(BWidget owner)
    {
      super(owner, lexicon, "abort");
    }

    public CommandArtifact doInvoke()  throws Exception
    {
      // Only a restore job can be cancelled; before any restore has started, job is null and the
      // command returns without doing anything.
      if ((job==null) || (!(job instanceof BAndoverRestoreControllerJob))) return null;

      job.doCancel(null);

      return null;
    }

    public void setJob(BJob job) { this.job = job; }
    private BJob job;
  }

  /**
   * Delete an entry from backup table
   */
  class Delete extends Command
  {
    Delete(BWidget owner)
    {
      super(owner, lexicon, "delete");
    }

    public CommandArtifact doInvoke()  throws Exception
    {
      int[] rows = table.getSelection().getRows();
      if (rows.length == 1)
      {
        BOrd ord        = (BOrd) table.getModel().getValueAt(rows[0],2);
        String path     = (String) table.getModel().getValueAt(rows[0],1);
        String promptStr = lexicon.getText("backup.confirmDelete");
        promptStr       += " " + path;
        int response = BDialog.confirm(getOwner(), promptStr);
        // The backup file is removed only when the confirm dialog returns 4. The table updates
        // through the backup-list event handled in handleComponentEvent, not here.
        if (response == 4) device.deleteBackupFile(ord);
      }
      return null;
    }
  }

  /**
   * Perform preference set job
   */
  class SetOptions extends Command
  {
    SetOptions(BWidget owner)
    {
      super(owner, lexicon, "setOptions");
    }

    public CommandArtifact doInvoke()  throws Exception
    {
      // The dialog edits newCopy() of the device's option settings, so the instance the device
      // holds is only changed through the submitted job.
      BAndoverSetOptionsConfig optionBlob = (BAndoverSetOptionsConfig) device.getOptionCommandSettings().newCopy();
      optionBlob =
        (BAndoverSetOptionsConfig) BWbFieldEditor.dialog(
                                     BAndoverBackupManager.this,
                                     lexicon.get("backup.setOptions.configDialog"),
                                     optionBlob);
      if (optionBlob == null) return null;

      BOrd ord = device.submitSetOptionsJob(optionBlob);
      device.getComponentSpace().sync();
      job = (BAndoverSetOptionsJob) ord.get(device);
      registerForComponentEvents(job);
      jobBar.load(job);

      cmdRestore.setEnabled(false);
      return null;
    }

    public BJob getJob() { return job;  }
    private BJob job;
  }

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BAndoverBackupManager()
  {
    // job Bar setup
    jobBar = new BJobBar();
    attach(jobBar);
    BBorderPane topBorder = new BBorderPane(jobBar, BBorder.solid, BInsets.make(0,5,0,5));
    topBorder.setFill(Theme.widget().getWindowBackground());
    topBorder = new BBorderPane(topBorder, BBorder.inset, BInsets.DEFAULT);

    // table setup
    table = new BTable(new Model());
    // Single selection matches the commands, which each act on exactly one row.
    table.setMultipleSelection(false);
    table.setSelection(new Selection());

    BTitlePane titlePane = BTitlePane.makePane(lexicon.getText("backup.backups"),
      table);

    // command button pane setup
    BGridPane buttonPane = new BGridPane();
    // Five columns put the five command buttons in one row.
    buttonPane.setColumnCount(5);
    buttonPane.add(null, new BButton(cmdBackup));
    buttonPane.add(null, new BButton(cmdRestore));
    buttonPane.add(null, new BButton(cmdRestoreAbort));
    buttonPane.add(null, new BButton(cmdDelete));
    buttonPane.add(null, new BButton(cmdSetOptions));

    // setup main pane
    BEdgePane edge = new BEdgePane();
    edge.setTop(new BBorderPane(topBorder, BInsets.make(0,0,5,0)));
    edge.setCenter(titlePane);
    edge.setBottom(new BBorderPane(buttonPane, 10, 0, 0, 0));

    setContent(edge);

    registerForComponentEvents(table);
  }

  ////////////////////////////////////////////////////////////////
  // BWbView
  ////////////////////////////////////////////////////////////////

  /**
   * Updates the manager when the view is loaded.
   */
  public void doLoadValue(BObject object, Context cx)
  {
    device = (BAndoverDevice) object;
    // Backup-list events are subscribed to before the first reload, so changes to the list trigger
    // further reloads.
    registerForComponentEvents(device.getBackupList());

    reload();
  }

  ////////////////////////////////////////////////////////////////
  // Updates
  ////////////////////////////////////////////////////////////////

  public void handleComponentEvent(BComponentEvent event)
  {
    super.handleComponentEvent(event);

    // watch the restore job for completion
    Restore assumedJob = (Restore) cmdRestore;
    BJob actualJob = assumedJob.getJob();

    if (event.getSourceComponent() == actualJob)
    {
      // The first completion event resets the selection and reloads the table; the flag stops
      // later events from the same finished job from repeating this.
      if (actualJob.getJobState().isComplete() && restoreJobComplete==false)
      {
        restoreJobComplete = true;
        table.setSelection(new Selection());
        reload();
      }
      return;
    }

    if (event.getSourceComponent() == device.getBackupList())
    {
      // Only events with id 5 from the backup list trigger a reload; other event ids from the list
      // are ignored.
      if (event.getId() == 5) reload();
      return;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Command
  ////////////////////////////////////////////////////////////////

  public void reload()
  {
    // Rebuilds the record array from the device, then refreshes the table and command states in
    // that order, so the states match the new rows.
    recs = BAndoverBackupRecord.list(device);
    table.getModel().updateTable();
    updateCommands();
  }

  private void updateCommands()
  {
    int num = table.getSelection().getRowCount();
    BJob restoreJob = ((Restore) cmdRestore).getJob();
    // Restoring is true only while a restore job exists and its state is not complete; with no
    // restore yet, backup stays enabled and abort stays disabled.
    boolean restoring = restoreJob != null && !restoreJob.getJobState().isComplete();
    cmdRestore.setEnabled(num==1);
    cmdDelete.setEnabled(num==1 && !restoring);
    // While a restore job is running, abort stays on and backup and delete stay off.
    cmdRestoreAbort.setEnabled(restoring);
    cmdBackup.setEnabled(!restoring);
  }


  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BAndoverBackupManager.class);
  static final BImage icon = BImage.make("module://icons/x16/backup.png");

  BJobBar jobBar;               // Job progress and status
  BTable table;                 // Backup table

  Command cmdBackup       = new Backup(this);
  Command cmdRestore      = new Restore(this);
  Command cmdSetOptions   = new SetOptions(this);
  RestoreAbort cmdRestoreAbort = new RestoreAbort(this);
  Delete cmdDelete        = new Delete(this);

  BAndoverDevice device;        // Device we are managing
  BAndoverBackupRecord[] recs;  // Records representing files on device
  /**
   * Set when a restore job's completion has been handled and cleared when a new restore starts.
   */
  boolean restoreJobComplete = false;
}
