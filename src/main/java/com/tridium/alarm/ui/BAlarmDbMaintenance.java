/*
 * Wraps the alarm database view so that users with admin-invoke permission get three mutually
 * exclusive clearing options and a run button beneath the alarm table. The run command asks the
 * user to confirm the chosen option on the calling thread. A background thread then opens a
 * database connection, clears the matching records and requeries the view. The three toggle
 * commands and the date editor are created in doLoadValue and read later by both the confirmation
 * step and the thread, so loading must happen before any run.
 */
package com.tridium.alarm.ui;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.TableController;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BAlarmDbMaintenance is an alarm db view that adds options for clearing alarm records.
 */
public class BAlarmDbMaintenance extends BAlarmDbView {

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDbMaintenance.class);

  @Override public void doLoadValue(BObject value, Context cx) {
    super.doLoadValue(value, cx);
    // The existing content is captured first and then replaced by an empty label, which releases
    // it from this view so it can be placed in the new edge pane as its center.
    BWidget alarmView = getContent();
    BEdgePane pane = new BEdgePane();
    setContent(new BLabel(""));

    // The loaded value is assumed to implement BIProtected; any other object fails this cast.
    // Users without admin invoke see only the alarm table.
    BIProtected loadedComponent = (BIProtected) value;
    BPermissions currentPermissions = loadedComponent.getPermissions(cx);
    if (currentPermissions.hasAdminInvoke()) {
      BGridPane options = new BGridPane(2);
      options.setHalign(BHalign.left);
      options.setValign(BValign.top);

      // Grouping the three toggles makes their radio buttons mutually exclusive, and the group's
      // selection callback controls whether the date field can be edited.
      OptionGroup<ToggleCommand> optionGroup = new OptionGroup<>();

      this.clearOldRecords = new ClearOldRecords();
      optionGroup.add(clearOldRecords);
      options.add("clearOld", new BRadioButton(clearOldRecords));

      dateEditor = BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
      BAbsTime now = Clock.time();
      // The default cutoff keeps the current month and day and subtracts five from the year, so
      // year Y gives year Y-5.
      BAbsTime beforeTime = BAbsTime.make(now.getYear() - 5, now.getMonth(), now.getDay());
      dateEditor.loadValue(beforeTime);

      BFlowPane datePane = new BFlowPane();
      datePane.add("before", new BLabel(lex.getText("before")));
      datePane.add("dateEditor", dateEditor);
      // The zero, zero, zero, ten border insets the date row from one side, so it sits offset
      // beside its option in the two-column grid.
      options.add("date", new BBorderPane(datePane, 0, 0, 0, 10));
      this.clearRecordsBeforeSelected = new ClearRecordsBeforeSelected();
      optionGroup.add(this.clearRecordsBeforeSelected);
      options.add("clearBeforeSelected", new BRadioButton(this.clearRecordsBeforeSelected));
      // Empty labels fill the second grid column so each option's radio button starts a new row.
      options.add(null, new BLabel(""));

      this.clearAllRecords = new ClearAllRecords();
      optionGroup.add(this.clearAllRecords);
      options.add("clearAll", new BRadioButton(this.clearAllRecords));
      options.add(null, new BLabel(""));

      BGridPane actions = new BGridPane(1);
      actions.add("run", new BButton(new RunMaintenance()));

      BEdgePane maintenancePane = new BEdgePane();
      maintenancePane.setCenter(new BBorderPane(options));
      maintenancePane.setBottom(actions);

      pane.setCenter(alarmView);
      pane.setBottom(maintenancePane);
    } else {
      pane.setCenter(alarmView);
    }
    setContent(pane);
    // The table is requeried only after the new layout is installed.
    query();
  }

  private class RunMaintenance extends Command {
    RunMaintenance() {
      super(BAlarmDbMaintenance.this, Sys.getModuleForClass(BAlarmDbMaintenance.class), "command.runMaintenance");
    }

    @Override
    public CommandArtifact doInvoke() {
      runMaintenance();
      return null;
    }
  }

  private void runMaintenance() {
    try {
      if (this.clearAllRecords.isSelected()) {
        String title = lex.getText("confirmClear.title");
        String msg = lex.getText("confirmClear");
        // Any confirm result other than 4 cancels the run before the background thread is started.
        if (BDialog.confirm(this, title, msg) != 4) {
          return;
        }
      } else if (this.clearRecordsBeforeSelected.isSelected()) {
        // A selection row of -1 means no record is chosen, so an error is shown and nothing is
        // cleared.
        int row = table.getSelection().getRow();
        if (row == -1) {
          BDialog.error(this,
              lex.getText("confirmClear.title"),
              lex.getText("alarm.noRecordSelected"));
          return;
        } else {
          String title = lex.getText("confirmClear.title");
          String msg = lex.getText("confirmClear");
          if (BDialog.confirm(this, title, msg) != 4) {
            return;
          }
        }
      } else if (this.clearOldRecords.isSelected()) {
        BAbsTime before = (BAbsTime) dateEditor.saveValue();
        String title =
            lex.getText("confirmClear.title");
        String msg =
            lex.getText("confirmClear.before", new Object[]{before.toString()});
        if (BDialog.confirm(this, title, msg) != 4) {
          return;
        }
      }
      // An exception during confirmation is printed and returns early, so the maintenance thread
      // does not start.
      query();
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    new MaintenanceThread().start();
  }

  private class MaintenanceThread extends Thread {
    @Override
    public void run() {
      enterBusy();
      try {
        // The selected option is read again here rather than passed in, so it reflects the toggle
        // state at the moment the thread runs.
        if( BAlarmDbMaintenance.this.clearAllRecords.isSelected() ) {
          try (AlarmDbConnection conn = alarmDb.getDbConnection(null)) {
            conn.clearAllRecords(context);
          }
        } else if ( BAlarmDbMaintenance.this.clearRecordsBeforeSelected.isSelected() ) {
          int row = table.getSelection().getRow();
          // The selected record's timestamp becomes the cutoff, and clearOldRecords removes
          // records older than it.
          BAbsTime before = model.getRecord(row).getTimestamp();
          try (AlarmDbConnection conn = alarmDb.getDbConnection(null)) {
            conn.clearOldRecords(before, context);
          }
          // The selection is cleared because the selected row may no longer exist after the
          // delete.
          model.getSelection().deselectAll();
        } else if (  BAlarmDbMaintenance.this.clearOldRecords.isSelected() ) {
          BAbsTime before = (BAbsTime) dateEditor.saveValue();
          try (AlarmDbConnection conn = alarmDb.getDbConnection(null)) {
            conn.clearOldRecords(before, context);
          }
        }
        query();
      } catch( Exception e ) {
        e.printStackTrace();
      } finally {
        // Busy state is always exited, even when the clear or the requery throws.
        exitBusy();
      }
    }
  }

  private class OptionGroup<T extends ToggleCommand> extends ToggleCommandGroup<T> {
    @Override
    public void selected(ToggleCommand cmd) {
      if (dateEditor != null) {
        // The date editor is editable only while the clear-old-records option is selected. The
        // null check covers selections that happen before the editor exists.
        dateEditor.setReadonly(cmd != BAlarmDbMaintenance.this.clearOldRecords);
      }
    }
  }

  private class ClearAllRecords extends ToggleCommand
  {
    ClearAllRecords() {
      super(BAlarmDbMaintenance.this, Sys.getModuleForClass(BAlarmDbMaintenance.class), "command.clearAllRecords");
    }
  }

  private class ClearRecordsBeforeSelected extends ToggleCommand
  {
    ClearRecordsBeforeSelected() {
      super(BAlarmDbMaintenance.this, Sys.getModuleForClass(BAlarmDbMaintenance.class), "command.clearRecordsBeforeSelected");
    }
  }

  private class ClearOldRecords extends ToggleCommand {
    ClearOldRecords() {
      super(BAlarmDbMaintenance.this, Sys.getModuleForClass(BAlarmDbMaintenance.class), "command.clearOldRecords");
    }
  }

  class Controller extends TableController
  {
    @Override
    protected void cellReleased(BMouseEvent event, int row, int col)
    {
      super.cellReleased(event, row, col);
      // A double click on a row opens that record's details. The superclass handler runs first so
      // normal selection behaviour is kept.
      if (event.getClickCount() == 2) {
        showDetailsDialog( model.getRecord(row));
      }
    }
  }

  private static Lexicon lex = Lexicon.make("alarm");
  /**
   * These toggles and the editor stay null unless the admin-invoke branch of doLoadValue has run.
   */
  private ToggleCommand clearRecordsBeforeSelected;
  private ToggleCommand clearAllRecords;
  private ToggleCommand clearOldRecords;
  private BWbEditor dateEditor;
}
