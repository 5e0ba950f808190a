/*
 * Provides a workbench view for bulk maintenance of a history space. The user picks histories in a
 * chooser, picks one of three exclusive operations (clear records before a date, clear all
 * records, delete histories), and runs it. The run command starts disabled; a link from the
 * chooser's selectionModified topic to the updateCommands action enables it whenever the chosen
 * list is non-empty. doLoadValue hands the loaded space to the chooser. runMaintenance confirms
 * the operation with the user, then sends the chosen ords to a space connection in batches of
 * BATCH_SIZE.
 */
package com.tridium.history.ui;

import javax.baja.history.BHistorySpace;
import javax.baja.history.HistoryException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbView;

public class BHistoryDbMaintenance
  extends BWbView
{
  /**
   * Explicitly declared zero-arg constructor.
   */
  public BHistoryDbMaintenance()
  {
    BEdgePane main = new BEdgePane();

    // history chooser
    chooser = new BHistoryChooser();
    main.setCenter(new BBorderPane(chooser, lex.getText("histories")));

    // setup options grid pane
    BGridPane options = new BGridPane(2);
    options.setHalign(BHalign.left);
    options.setValign(BValign.top);

    // Putting all three toggles in one group makes them exclusive; the group's selected callback
    // toggles the date editor's read-only state.
    OptionGroup optionGroup = new OptionGroup();
    clearOldRecords = new ClearOldRecords();
    optionGroup.add(clearOldRecords);
    options.add("clearOld", new BRadioButton(clearOldRecords));


    // The editor starts five years before today, keeping month and day: if today is in year Y,
    // month 3, day 10, it shows year Y-5, month 3, day 10.
    dateEditor = BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
    BAbsTime now = Clock.time();
    BAbsTime beforeTime = BAbsTime.make(now.getYear() - 5, now.getMonth(), now.getDay());
    dateEditor.loadValue(beforeTime);
    BFlowPane datePane = new BFlowPane();
    datePane.add("before", new BLabel(lex.getText("before")));
    datePane.add("dateEditor", dateEditor);
    options.add("date", new BBorderPane(datePane, 0, 0, 0, 10));

    clearAllRecords = new ClearAllRecords();
    optionGroup.add(clearAllRecords);
    options.add("clearAll", new BRadioButton(clearAllRecords));
    // An empty label fills the second column of this row, so the next radio button starts a new
    // row in the two-column grid.
    options.add(null, new BLabel(""));

    deleteHistories = new DeleteHistories();
    optionGroup.add(deleteHistories);
    options.add("deleteHistories", new BRadioButton(deleteHistories));
    options.add(null, new BLabel(""));

    runMaintenance = new RunMaintenance();
    // Stays disabled until doUpdateCommands sees at least one chosen history.
    runMaintenance.setEnabled(false);
    BButton runButton = new BButton(runMaintenance);
    BGridPane actions = new BGridPane(1);
    actions.add("run", runButton);

    BEdgePane mainBottom = new BEdgePane();
    mainBottom.setCenter(new BBorderPane(options));
    mainBottom.setBottom(actions);
    main.setBottom(mainBottom);

    // Each add, remove or clear in the chooser fires selectionModified, which invokes
    // updateCommands here and refreshes the run button's enablement.
    add(null, new BLink(chooser, BHistoryChooser.selectionModified, updateCommands));

    setContent(main);

  }

////////////////////////////////////////////////////////////
// BWbView
////////////////////////////////////////////////////////////

  /**
   * Load the history space into the chooser.
   */
  public void doLoadValue(BObject o, Context cx)
  {
    // The loaded value must be a BHistorySpace, otherwise the cast throws ClassCastException.
    chooser.setHistorySpace((BHistorySpace) o);
  }

////////////////////////////////////////////////////////////
// Operation
////////////////////////////////////////////////////////////

  /**
   * Run the selected maintenance operation on the chosen histories.
   */
  public void runMaintenance()
  {
    try
    {
      if (chooser.getResultSize() == 0)
      {
        // not supposed to be able to do this, so just return here
        return;
      }

      BOrd[] selections = chooser.getResult();
      BAbsTime before = null;

      if (clearAllRecords.isSelected())
      {
        String title = lex.getText("confirmClear.title");
        String msg = lex.getText("confirmClear");
        // Any dialog result other than 4 aborts before any data is touched; the same check guards
        // all three operations.
        if (BDialog.confirm(this, title, msg) != 4) return;
      }
      else if (clearOldRecords.isSelected())
      {
        // The cutoff is read only for the clear-old option; for the other options it stays null
        // and is never used.
        before = (BAbsTime) dateEditor.saveValue();
        String title = lex.getText("confirmClear.title");
        String msg = lex.getText("confirmClear.before", new Object[] { before.toString() });
        if (BDialog.confirm(this, title, msg) != 4) return;
      }
      else if (deleteHistories.isSelected())
      {
        String title = lex.getText("confirmDelete.title");
        String msg = lex.getText("confirmDelete");
        if (BDialog.confirm(this, title, msg) != 4) return;
      }
      else
      {
        // If no option is selected, the method does nothing.
        return;
      }

      // do the actual maintenance
      int total = selections.length;
      // Ceiling division: 12 selections with BATCH_SIZE 5 give 12/5 = 2, and the remainder 2 adds
      // a third batch, so the batches hold 5, 5 and 2.
      int batches = total / BATCH_SIZE;
      if (total % BATCH_SIZE != 0)
        ++batches;

      int i = 0;
      String successTitle = null;

      for (int b = 0; b < batches; b++)
      {
        int arrayLen = Math.min(BATCH_SIZE, total - i);
        // Stops early if the selections run out before the batch count does.
        if (arrayLen <= 0) break;

        BOrd[] ords = new BOrd[arrayLen];

        for (int j = 0; j < arrayLen; j++)
          ords[j] = selections[i + j];

        i += arrayLen;
        // A fresh connection is opened for each batch and closed by try-with-resources when that
        // batch ends.
        try (HistorySpaceConnection conn = ((BHistorySpace) getCurrentValue()).getConnection(null))
        {
          // The option is checked again for each batch; the last operation run also sets the title
          // shown in the success dialog.
          if (clearAllRecords.isSelected())
          {
            conn.clearAllRecords(ords);
            successTitle = lex.getText("command.clearAllRecords.label");
          }
          else if (clearOldRecords.isSelected())
          {
            conn.clearOldRecords(ords, before);
            successTitle = lex.getText("command.clearOldRecords.label");
          }
          else if (deleteHistories.isSelected())
          {
            conn.deleteHistories(ords);
            successTitle = lex.getText("command.deleteHistories.label");
          }
        }
      }

      // clear fires selectionModified, so the run button becomes disabled through the link.
      if (deleteHistories.isSelected())
      {
        // clear the chooser, all these histories are gone
        chooser.clear();
      }
      if (successTitle != null)
      {
        BDialog.info(this, successTitle, lex.getText("maintenance.success"));
      }
    }
    catch (RuntimeException ex)
    {
      // Runtime exceptions propagate unchanged; only checked exceptions are wrapped in
      // HistoryException.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new HistoryException(ex);
    }
  }

////////////////////////////////////////////////////////////
// Updaters
////////////////////////////////////////////////////////////

  /**
   * Update enablement flags based on selection.
   */
  public void updateCommands()
  {
    invoke(updateCommands, null, null);
  }

  /**
   * Update enablement flags based on selection.
   */
  public void doUpdateCommands()
  {
    // Run is enabled exactly when the chooser holds at least one history.
    runMaintenance.setEnabled(chooser.getResultSize() != 0);
  }

////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////

  /**
   * OptionGroup used for grouping the radio buttons for choosing
   * the maintenance action
   */
  private class OptionGroup
    extends ToggleCommandGroup<ToggleCommand>
  {
    public void selected(ToggleCommand cmd)
    {
      // clearOldRecords joins the group before dateEditor is created in the constructor, so the
      // callback skips a null editor.
      if (dateEditor != null)
      {
        // make the dateEditor readonly when it is not being used
        dateEditor.setReadonly(cmd != clearOldRecords);
      }
    }
  }

  /**
   * Clear all history records command.
   */
  private class ClearAllRecords
    extends ToggleCommand
  {
    public ClearAllRecords()
    {
      // The lexicon key base here, plus ".label", is also the key runMaintenance uses for the
      // success title of this operation.
      super(BHistoryDbMaintenance.this, Sys.getModuleForClass(BHistoryDbMaintenance.class), "command.clearAllRecords");
    }
  }

  /**
   * Clear old records command.
   */
  private class ClearOldRecords
    extends ToggleCommand
  {
    public ClearOldRecords()
    {
      super(BHistoryDbMaintenance.this, Sys.getModuleForClass(BHistoryDbMaintenance.class), "command.clearOldRecords");
    }
  }

  /**
   * Delete histories command.
   */
  private class DeleteHistories
    extends ToggleCommand
  {
    public DeleteHistories()
    {
      super(BHistoryDbMaintenance.this, Sys.getModuleForClass(BHistoryDbMaintenance.class), "command.deleteHistories");
    }
  }

  /**
   * Run the maintenance operation on the selected histories.
   */
  private class RunMaintenance
    extends Command
  {
    public RunMaintenance()
    {
      super(BHistoryDbMaintenance.this, Sys.getModuleForClass(BHistoryDbMaintenance.class), "command.runMaintenance");
    }

    public CommandArtifact doInvoke()
    {
      runMaintenance();
      return null;
    }
  }

////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////

  /** Type. */
  public static final Type TYPE = Sys.loadType(BHistoryDbMaintenance.class);

  /** @see #doUpdateCommands */
  public static final Action updateCommands = newAction(0, null);

  @Override
  public Type getType() { return TYPE; }

  /** Lexicon */
  private static Lexicon lex = Lexicon.make("history");

  /** Array size for batch operations */
  private static int BATCH_SIZE = 5;

  /** Components */
  private BHistoryChooser chooser;

  /** Command instances */
  private ToggleCommand clearAllRecords;

  private ToggleCommand clearOldRecords;

  private ToggleCommand deleteHistories;

  private Command runMaintenance;

  /** BWbEditor for doing the date selection */
  private BWbEditor dateEditor;

}
