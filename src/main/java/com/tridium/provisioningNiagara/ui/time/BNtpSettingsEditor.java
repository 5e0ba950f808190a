/*
 * Workbench editor that turns a BNtpSettings value into a column of labelled field editors, a
 * toolbar and a table of NTP servers, and builds a new BNtpSettings back from them. doLoadValue
 * pushes each setting into its field editor and splits the semicolon-separated server string into
 * the table model's list; doSaveValue reads the editors and joins that list back into the same
 * form. The toolbar commands change the shared list, then call updateTable and
 * setArrowCommandEnabledStates; most of them also reset the selection. A table mouse release also
 * triggers setArrowCommandEnabledStates. Add and edit go through a modal dialog that works on a
 * copy of a server and yields null when cancelled or rejected.
 */
package com.tridium.provisioningNiagara.ui.time;

import com.tridium.platform.posix.BNtpHostMode;
import com.tridium.platform.qnx.BNtpServerQnx;
import com.tridium.platform.ui.ntp.BNtpServerQnxFE;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.BCoordinatedGridPane;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.provisioningNiagara.time.BNtpSettings;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbEditor;

/**
 * Editor / FieldEditor for NTP Settings.
 */
@NiagaraType
public class BNtpSettingsEditor extends BWbEditor
{
////////////////////////////////////////////////////////////////
//region ServerTableModel
////////////////////////////////////////////////////////////////

  class ServerTableModel
    extends TableModel
  {
    /**
     * The row count is read live from the shared list, so every list change needs an updateTable
     * call before the view shows it.
     */
    @Override
    public int getRowCount() { return servers.size(); }

    /**
     * The six columns must stay in step with the cases in getColumnName and getValueAt and with
     * the six labels built by makeHeader.
     */
    public int getColumnCount() { return 6; }

    public String getColumnName(int col)
    {
      // The column names come from the same "platform" lexicon keys that makeHeader uses for the
      // dialog header.
      Lexicon lex = Lexicon.make("platform");
      switch (col)
      {
        case 0:
          return lex.getText("NtpPlatformService.address.label");
        case 1:
          return lex.getText("NtpPlatformServicePosix.peerMode.label");
        case 2:
          return lex.getText("NtpPlatformServicePosix.burst.label");
        case 3:
          return lex.getText("NtpPlatformServicePosix.prefer.label");
        case 4:
          return lex.getText("NtpPlatformServicePosix.minPollInterval.label");
        case 5:
          return lex.getText("NtpPlatformServicePosix.maxPollInterval.label");
        default:
          // Any column outside 0 to 5 throws instead of returning a blank name.
          throw new ArrayIndexOutOfBoundsException();
      }
    }

    @Override
    public Object getValueAt(int row, int col)
    {
      // The row goes straight to the list, so a row outside the list throws from ArrayList.
      BNtpServerQnx server = getValueAt(row);
      switch (col)
      {
        case 0:
          return server.getAddress();
        case 1:
          return server.getPeerMode();
        case 2:
          return server.getUseBurst();
        case 3:
          return server.getServerPreferred();
        case 4:
          return server.getMinPollInterval();
        case 5:
          return server.getMaxPollInterval();
        default:
          throw new ArrayIndexOutOfBoundsException();
      }
    }

    /**
     * This overload returns the whole server object, which EditCommand hands to the dialog.
     */
    public BNtpServerQnx getValueAt(int row)
    {
      return servers.get(row);
    }

    public void setValueAt(int row, BNtpServerQnx server)
    {
      // Replaces the entry in place, so the row must already exist.
      servers.set(row, server);
    }

    public void removeValueAt(int row)
    {
      // ArrayList.remove(int) shifts every later server up one row.
      servers.remove(row);
    }

    public void moveDown(int rowA)
    {
      // With 3 rows the last index is 2, so moveDown(1) swaps rows 1 and 2, while moveDown(2)
      // leaves the list unchanged.
      int maxServerIndex = serverTable.getModel().getRowCount() - 1;
      if (rowA < maxServerIndex)
      {
        swap(rowA, rowA + 1);
      }
    }

    public void moveUp(int rowA)
    {
      // Row 0 cannot move higher, so the list is left unchanged for it.
      if (rowA > 0)
      {
        swap(rowA, rowA - 1);
      }
    }

    private void swap(int rowA, int rowB)
    {
      BNtpServerQnx server = servers.get(rowA);
      // set returns the element it replaced. With [x, y], swap(0, 1) puts x at 1, gets y back, and
      // then stores y at 0, giving [y, x].
      server = servers.set(rowB, server);
      servers.set(rowA, server);
    }

    public void addServer(BNtpServerQnx server)
    {
      servers.add(server);
    }

    /**
     * Replaces whatever is already in the list. An empty string still yields one element from
     * split, but empty pieces are skipped, so no server is added for it.
     */
    public void loadServers(String serverString)
    {
      // Clearing first keeps a reload from appending to the servers of an earlier load. The field
      // has to be named through this because the local array on the next line shadows it.
      this.servers.clear();
      String[] servers = serverString.split(";");
      for (String server : servers)
      {
        // Empty pieces come from doubled separators. For example, "a;;b" splits into "a", "" and
        // "b", and only "a" and "b" become servers.
        if (server.isEmpty())
        {
          continue;
        }
        // Each non-empty piece is parsed by the BNtpServerQnx string constructor, in list order.
        addServer(new BNtpServerQnx(server));
      }
    }

    /**
     * Writes every server followed by ';', for example "a;b;". No servers gives "", and
     * loadServers reads that back as an empty list.
     */
    public String saveServers()
    {
      StringBuilder builder = new StringBuilder();
      for (BNtpServerQnx server : servers)
      {
        // The text written for each server is what loadServers later passes to the string
        // constructor.
        builder.append(server.getServerString());
        builder.append(';');
      }
      return builder.toString();
    }

    /**
     * This one list is shared by the table, the commands, the load and the save; its order is the
     * order that is saved.
     */
    private final ArrayList<BNtpServerQnx> servers = new ArrayList<>();
  }
  ////////////////////////////////////////////////////////////////
//endregion ServerTableModel
////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
//region ServerTableController
////////////////////////////////////////////////////////////////

  class ServerTableController
    extends TableController
  {
    /**
     * Handle mouse up event.
     */
    @Override
    public void mouseReleased(BMouseEvent event)
    {
      // The default selection handling runs first, so the enable check below sees the row that was
      // just clicked.
      super.mouseReleased(event);
      setArrowCommandEnabledStates();
    }
  }
  ////////////////////////////////////////////////////////////////
//endregion ServerTableController
////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
//region Construction
////////////////////////////////////////////////////////////////

  public BNtpSettingsEditor()
  {
    // These defaults show until doLoadValue runs: NTP enabled, host mode server, sync local on,
    // and the other flags off.
    ntpEnabledFE.loadValue(BBoolean.make(true));
    hostModeFE = new BFrozenEnumFE();
    hostModeFE.loadValue(BNtpHostMode.server);
    syncLocalFE = new BBooleanFE();
    syncLocalFE.loadValue(BBoolean.make(true));
    syncAtBootFE = new BBooleanFE();
    syncAtBootFE.loadValue(BBoolean.make(false));
    localAsBackupFE = new BBooleanFE();
    localAsBackupFE.loadValue(BBoolean.make(false));
    ntpStatsFE = new BBooleanFE();
    ntpStatsFE.loadValue(BBoolean.make(false));

    // Two columns, so each LabelUtil call fills one row with a label and its editor.
    BGridPane booleanPane = new BGridPane(2);
    Lexicon lex = Lexicon.make("platform");
    LabelUtil.addLabelWidgetPair(booleanPane, lex.getText("NtpPlatformService.enabled.label"), ntpEnabledFE);
    LabelUtil.addLabelWidgetPair(booleanPane, lex.getText("NtpPlatformServicePosix.hostMode.label"), hostModeFE);
    LabelUtil.addLabelWidgetPair(booleanPane, lex.getText("NtpPlatformServicePosix.ntp.label"), syncLocalFE);
    LabelUtil.addLabelWidgetPair(booleanPane, lex.getText("NtpPlatformService.syncAtBoot.label"), syncAtBootFE);
    LabelUtil.addLabelWidgetPair(booleanPane, lex.getText("NtpPlatformServicePosix.localBackup.label"), localAsBackupFE);
    LabelUtil.addLabelWidgetPair(booleanPane, lex.getText("NtpPlatformServicePosix.stats.label"), ntpStatsFE);

    serverTable = new BTable();
    // Single selection matters because every command acts on the one row from
    // getSelection().getRow().
    serverTable.setMultipleSelection(false);
    serverTable.setModel(new ServerTableModel());
    serverTable.setController(new ServerTableController());
    serverTable.setMultipleSelection(false);
    serverTable.setOptionsButtonVisible(false);
    BGridPane ntpButtons = makeNtpButtons();
    // The edge pane arranges the settings grid, the toolbar, a fixed-size spacer box and the
    // server table, with one slot left null.
    setContent(new BEdgePane(booleanPane, ntpButtons, new BBox(0.0, 100.0), null, serverTable));
  }

  /**
   * Delete, edit, up and down are kept in fields because setArrowCommandEnabledStates toggles
   * them. The add command is not kept, since it stays enabled.
   */
  private BGridPane makeNtpButtons()
  {
    BToolBar toolbar = new BToolBar();
    BFlowPane toolbarPane = new BFlowPane(BHalign.center);
    // The toolbar sits in a centred flow pane inside a one-column grid, which keeps the buttons
    // centred.
    toolbarPane.add(null, toolbar, null);
    BButton addButton = new BButton(new AddCommand());
    addButton.setButtonStyle(BButtonStyle.toolBar);
    toolbar.add("add", addButton, null);

    deleteCommand = new DeleteCommand();
    BButton deleteButton = new BButton(deleteCommand);
    deleteButton.setButtonStyle(BButtonStyle.toolBar);
    toolbar.add("delete", deleteButton, null);

    editCommand = new EditCommand();
    BButton editButton = new BButton(editCommand);
    editButton.setButtonStyle(BButtonStyle.toolBar);
    toolbar.add("edit", editButton, null);

    upCommand = new UpCommand();
    BButton upButton = new BButton(upCommand);
    upButton.setButtonStyle(BButtonStyle.toolBar);
    toolbar.add("up", upButton, null);

    downCommand = new DownCommand();
    BButton downButton = new BButton(downCommand);
    downButton.setButtonStyle(BButtonStyle.toolBar);
    toolbar.add("down", downButton, null);

    BGridPane outerGrid = new BGridPane(1);
    outerGrid.add(null, toolbarPane);
    outerGrid.setHalign(BHalign.center);
    outerGrid.setColumnAlign(BHalign.center);
    return outerGrid;
  }

  //endregion Construction
  ////////////////////////////////////////////////////////////////

  private void setArrowCommandEnabledStates()
  {
    // A negative selected row disables up, down, edit and delete. With 3 rows and row 2 selected,
    // up, edit and delete are enabled, but down is not, since 2 < 2 is false.
    int selectedRow = serverTable.getModel().getSelection().getRow();
    int maxServerIndex = serverTable.getModel().getRowCount() - 1;
    upCommand.setEnabled(selectedRow > 0);
    downCommand.setEnabled(selectedRow < maxServerIndex && selectedRow >= 0);
    editCommand.setEnabled(selectedRow >= 0);
    deleteCommand.setEnabled(selectedRow >= 0);
  }

  private BCoordinatedGridPane makeHeader()
  {
    // The six header labels line up with the table columns. showEditDialog hands this header to
    // the server field editor.
    BCoordinatedGridPane header = new BCoordinatedGridPane(6);
    header.setHalign(BHalign.left);
    header.setColumnAlign(BHalign.center);
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformService.address.label"), true));
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServicePosix.peerMode.label"), true));
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServicePosix.burst.label"), true));
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServicePosix.prefer.label"), true));
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServicePosix.minPollInterval.label"), true));
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServicePosix.maxPollInterval.label"), true));
    return header;
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    // The cast means any value other than a BNtpSettings throws. After the flags are loaded, the
    // server string replaces all current table rows.
    BNtpSettings settings = (BNtpSettings) value;
    ntpEnabledFE.loadValue(BBoolean.make(settings.getNtpEnabled()));
    hostModeFE.loadValue(settings.getHostMode());
    syncLocalFE.loadValue(BBoolean.make(settings.getSyncLocal()));
    localAsBackupFE.loadValue(BBoolean.make(settings.getLocalAsBackup()));
    ntpStatsFE.loadValue(BBoolean.make(settings.getNtpStats()));
    syncAtBootFE.loadValue(BBoolean.make(settings.getSyncAtBoot()));
    ((ServerTableModel) serverTable.getModel()).loadServers(settings.getServers());
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // The arguments follow the BNtpSettings constructor order, where sync-at-boot comes after
    // stats, unlike its place in the on-screen grid. The incoming value is not used; a new
    // settings object is built from the editors.
    return new BNtpSettings(((BIBoolean) ntpEnabledFE.saveValue()).getBoolean(),
      (BNtpHostMode) hostModeFE.saveValue(),
      ((BIBoolean) syncLocalFE.saveValue()).getBoolean(),
      ((BIBoolean) localAsBackupFE.saveValue()).getBoolean(),
      ((BIBoolean) ntpStatsFE.saveValue()).getBoolean(),
      ((BIBoolean) syncAtBootFE.saveValue()).getBoolean(),
      ((ServerTableModel) serverTable.getModel()).saveServers());

  }

  //region Fields
  private final BBooleanFE ntpEnabledFE = new BBooleanFE();
  /**
   * These editors are assigned once in the constructor before the layout uses them.
   */
  private final BFrozenEnumFE hostModeFE;
  private final BBooleanFE syncLocalFE;
  private final BBooleanFE syncAtBootFE;
  private final BBooleanFE localAsBackupFE;
  private final BBooleanFE ntpStatsFE;
  private final BTable serverTable;
  /**
   * These are not final because makeNtpButtons assigns them rather than the constructor body.
   */
  private Command deleteCommand;
  private Command editCommand;
  private Command upCommand;
  private Command downCommand;
  /**
   * The dialog title and error texts come from this lexicon, while the column and field labels use
   * the "platform" lexicon.
   */
  private static final Lexicon LEX = Lexicon.make("provisioningNiagara");
  //endregion

  ////////////////////////////////////////////////////////////////
//region Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNtpSettingsEditor.class);
  //endregion Type

  private class AddCommand extends Command
  {
    public AddCommand()
    {
      // The text arguments are empty, so the button shows only its icon.
      super(BNtpSettingsEditor.this, "", BImage.make(BIcon.std("add.png")), null, "");
      setEnabled(true);
    }

    public CommandArtifact doInvoke()
    {
      BNtpServerQnx server = new BNtpServerQnx();
      // A null result means the dialog was cancelled or rejected, and the list is left unchanged.
      server = showEditDialog(server);
      if (server != null)
      {
        ((ServerTableModel) serverTable.getModel()).addServer(server);
        serverTable.getSelection().deselectAll();
        // The new server is appended at the end, so the last row is selected to follow it.
        serverTable.getSelection().select(serverTable.getModel().getRowCount() - 1);
        setArrowCommandEnabledStates();
        serverTable.getModel().updateTable();
      }
      return null;
    }
  }

  private class DeleteCommand extends Command
  {
    public DeleteCommand()
    {
      super(BNtpSettingsEditor.this, "", BImage.make(BIcon.std("delete.png")), null, "");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      // With no rows there is nothing to remove, so the command returns at once.
      if (serverTable.getModel().getRowCount() == 0)
      {
        return null;
      }
      // This command is enabled only while a row is selected, so the row read here is expected to
      // be non-negative.
      int row = serverTable.getSelection().getRow();
      ((ServerTableModel) serverTable.getModel()).removeValueAt(row);
      int count = serverTable.getModel().getRowCount();
      serverTable.getSelection().deselectAll();
      if (count > 0)
      {
        // The new selection works out to the smaller of the old row and the new last index.
        // Deleting row 0 of 3 selects row 0, deleting row 1 of 3 selects row 1, and deleting row 2
        // of 3 selects row 1.
        if (count - 1 > row)
        {
          serverTable.getSelection().select(row);
        }
        else
        {
          serverTable.getSelection().select(count - 1);
        }
      }
      // Refreshing the view and then the enable states means an emptied table leaves delete, edit,
      // up and down disabled.
      serverTable.getModel().updateTable();
      setArrowCommandEnabledStates();
      return null;
    }
  }

  private class EditCommand extends Command
  {
    public EditCommand()
    {
      super(BNtpSettingsEditor.this, "", BImage.make(BIcon.std("edit.png")), null, "");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      ServerTableModel model = (ServerTableModel) serverTable.getModel();
      // The selected row is both read and written back, so the edited server keeps its position.
      int row = serverTable.getSelection().getRow();
      BNtpServerQnx server = model.getValueAt(row);
      server = showEditDialog(server);
      if (server != null)
      {
        // The dialog returns a new object, and it replaces the list entry only after OK with a
        // non-empty address.
        model.setValueAt(row, server);
        setArrowCommandEnabledStates();
        serverTable.getModel().updateTable();
      }
      return null;
    }
  }

  @SuppressWarnings("JavaAbbreviationUsage")
  private BNtpServerQnx showEditDialog(BNtpServerQnx server)
  {
    BNtpServerQnxFE serverFE = new BNtpServerQnxFE();
    BCoordinatedGridPane headerPane = makeHeader();
    serverFE.useHeader(headerPane);
    // The field editor gets a copy, so cancelling or rejecting the dialog leaves the stored server
    // unchanged.
    serverFE.loadValue(server.newCopy());
    DialogCommand ok = DialogCommand.makeOk(serverTable);
    DialogCommand cancel = DialogCommand.makeCancel(serverTable);
    CommandBindings bindings = new CommandBindings();
    bindings.addCommand(ok, BCommandEnablePolicy.always);
    bindings.addCommand(cancel, BCommandEnablePolicy.always);
    // Only a dialog result of 1 goes on to read the editor; any other result returns null.
    if (1 == BCommandDialog.open(serverTable, LEX.getText("SetTimeStepDialog.editor.editServer"), new BGridPane(1, new BWidget[]{headerPane, serverFE}), new DialogCommand[]{ok, cancel}))
    {
      try
      {
        BNtpServerQnx tempServer = (BNtpServerQnx) serverFE.saveValue();
        // Any result with an empty address is rejected, including an edit that clears an
        // existing address.
        if (tempServer.getAddress().isEmpty())
        {
          BDialog.error(this, LEX.getText("SetTimeStepDialog.editor.serverEmpty"));
          return null;
        }
        else
        {
          return (BNtpServerQnx) serverFE.saveValue();
        }
      }
      catch (Exception e)
      {
        // Any exception while saving the editor is reported with a generic message, and null keeps
        // the list unchanged.
        BDialog.error(this, LEX.getText("SetTimeStepDialog.editor.error"));
        return null;
      }
    }
    return null;
  }

  private class UpCommand extends Command
  {
    public UpCommand()
    {
      super(BNtpSettingsEditor.this, "", BImage.make(BIcon.std("arrowUp.png")), null, "");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      // Up is enabled only for rows above 0, so selectedIndex - 1 is a valid row.
      int selectedIndex = serverTable.getSelection().getRow();
      ((ServerTableModel) serverTable.getModel()).moveUp(selectedIndex);
      serverTable.getSelection().deselectAll();
      // The selection moves with the server, so pressing up again keeps moving the same entry.
      serverTable.getSelection().select(selectedIndex - 1);
      setArrowCommandEnabledStates();
      serverTable.getModel().updateTable();
      return null;
    }
  }

  private class DownCommand extends Command
  {
    public DownCommand()
    {
      super(BNtpSettingsEditor.this, "", BImage.make(BIcon.std("arrowDown.png")), null, "");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      // Down is enabled only when the row is above the last one, so selectedIndex + 1 is a valid
      // row.
      int selectedIndex = serverTable.getSelection().getRow();
      ((ServerTableModel) serverTable.getModel()).moveDown(selectedIndex);
      serverTable.getSelection().deselectAll();
      serverTable.getSelection().select(selectedIndex + 1);
      // The table is refreshed before the enable states are recomputed, which is the reverse of
      // UpCommand; both finish before the command returns.
      serverTable.getModel().updateTable();
      setArrowCommandEnabledStates();
      return null;
    }
  }
}
