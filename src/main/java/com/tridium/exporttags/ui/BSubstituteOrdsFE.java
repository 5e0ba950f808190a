package com.tridium.exporttags.ui;

import com.tridium.exporttags.tags.px.BPxViewTag;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.nd.ui.px.BAbstractSubstitutePxView;
import com.tridium.nd.util.BSimpleMap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.gx.BSize;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Field editor for a map of old ords to their substitute ords. A button
 * opens a dialog with a table of the ord pairs.
 *
 */
public final class BSubstituteOrdsFE
  extends BWbFieldEditor
{
    @Override
    public Type getType()                                               { return TYPE; }
    public static final Type TYPE                                       = Sys.loadType(BSubstituteOrdsFE.class);

  /**
   * The constructor
   */
  public BSubstituteOrdsFE()
  {
    super();
    setContent(viewButton);
  }

  /**
   * Load the map of old/new ords into the table data
   *
   */
  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    // The context is kept so the view command can later read its "handleOrd" facet; without that
    // facet the Choose button is never offered.
    this.cx = cx;
    BSimpleMap ordMap = (BSimpleMap)value;

    // save off the ords map of old/new
    BSimple[] keys = ordMap.list();
    // Clearing first makes a reload replace the rows rather than append to them.
    ordDataArray.clear();

    // Rows follow the order returned by the map's list, and each key's value becomes its
    // replacement ord.
    for (int i = 0; i < keys.length; i++)
      ordDataArray.add(new OrdData((BOrd)(Object)keys[i], (BOrd)(Object)ordMap.get(keys[i])));
  }

  //-------------------------------------------------------------------------
  // Save support
  //-------------------------------------------------------------------------

  /**
   *  Save the value
   */
  protected BObject doSaveValue(BObject currentValue, Context cx)
    throws CannotSaveException, Exception
  {
    // A LinkedHashMap keeps the table's row order in the saved map; New and Edit refuse a repeated
    // old ord, so no row overwrites another here.
    Map<BOrd, BOrd> map = new LinkedHashMap<BOrd, BOrd>();

    // trim yields an array of exactly the current rows, so an empty table saves an empty map.
    OrdData[] datas = (OrdData[])ordDataArray.trim();
    for (int i = 0; i < datas.length; i++)
      map.put(datas[i].oldOrd, datas[i].newOrd);

    return BSimpleMap.make(map);
  }

//////////////////////////////////////////////////////////////////////////
// Private Classes
//////////////////////////////////////////////////////////////////////////

  /**
   * This inner class handles the command for viewing the table UI
   * versus the field button
   */
  private class ViewSubOrds extends Command
  {
    public ViewSubOrds()
    {
      super(BSubstituteOrdsFE.this,
            BSubstituteOrdsFE.this.getType().getModule(),
            "commands.viewSubstituteOrds");
    }

    /**
     * Handle the actual pane display for viewing the table
     */
    public CommandArtifact doInvoke(CommandEvent event)
      throws Exception
    {
      BEdgePane edgePane = new BEdgePane();

      // configure the layout and toolbar
      tableModel = new Model();
      // The model is rebuilt on every open and stored in a field, because the New, Edit, Delete
      // and Choose commands all act on the table through it.
      BTable table = new BTable(tableModel, new Controller());
      table.setSelection(new Selection());
      edgePane.setCenter(table);

      BGridPane buttonPane = new BGridPane();
      // add the OK command
      Ok okCmd = new Ok(buttonPane, uilex.getText("dialog.ok"));
      BButton okButton = new BButton(okCmd);
      buttonPane.add(null, okButton);

      // In read-only mode only OK is added and editButton and deleteButton stay null, which is why
      // the controller and selection check them for null.
      if (!isReadonly())
      {
        BButton newButton = new BButton(new New());
        buttonPane.add(null, newButton);

        if (cx != null && cx.getFacet("handleOrd") != null)
        {
          BButton chooseButton = new BButton(new Choose());
          buttonPane.add(null, chooseButton);
        }

        editButton = new BButton(new Edit());
        // Edit and Delete start disabled; Selection.updateTable enables them once a row is
        // selected.
        editButton.setEnabled(false);
        buttonPane.add(null, editButton);

        deleteButton = new BButton(new Delete());
        deleteButton.setEnabled(false);
        buttonPane.add(null, deleteButton);
      }

      // One column per button lays them out in a single row, whatever mix of buttons was added.
      buttonPane.setColumnCount(((BButton[])buttonPane.getChildren(BButton.class)).length);
      edgePane.setBottom(new BBorderPane(buttonPane, 5, 5, 0, 5));

      // put in a BConstrained pane to force a minimum size on the pane display
      BConstrainedPane pane = new BConstrainedPane();
      // The pane is bounded between 640x480 and 1024x768.
      pane.setMinSize(BSize.make(640, 480));
      pane.setMaxSize(BSize.make(1024, 768));
      pane.setContent(edgePane);

      BDialog.open(
        BSubstituteOrdsFE.this,
        lex.getText("commands.viewSubstituteOrds.label"),
        pane,
        0);
      return null;
    }
  }

  /**
   * This class is the inner class handling command invocations for an OK
   * button on the dialog pane.
   */
  private class Ok extends Command
  {
    public Ok(BWidget owner, String text)
    {
      super(owner, text);
    }

    /**
     * Handle the OK invokation
     */
    public CommandArtifact doInvoke()
      throws Exception
    {
      // This walks up the widget parents from the button pane to find the enclosing dialog to
      // close.
      BDialog dlg = findDialog(getOwner());
      dlg.close();

      return null;
    }
  }

  /**
   * New Command. This invokes our field editor and allows us to add
   * new ords and their replacement ords.
   */
  private class New extends Command
  {
    public New()
    {
      super(BSubstituteOrdsFE.this, lex.getText("commands.newSubstituteOrds.label"));
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // bring up the ord field editors
      BWbFieldEditor ed1 = BWbFieldEditor.makeFor(BOrd.NULL);
      ed1.loadValue(BOrd.NULL);
      BWbFieldEditor ed2 = BWbFieldEditor.makeFor(BOrd.NULL);
      ed2.loadValue(BOrd.NULL);

      // add them to the grid pane
      BGridPane gridPane = new BGridPane(2);
      gridPane.add(null, new BLabel(lex.getText("substituteOrdsFe.oldOrd")));
      gridPane.add(null, ed1);
      gridPane.add(null, new BLabel(lex.getText("substituteOrdsFe.newOrd")));
      gridPane.add(null, ed2);

      // 3 = ok/cancel buttons, 1 = ok pressed
      int returnValue = BDialog.open(getOwner(),
                            lex.getText("commands.newSubstituteOrds.label"),
                            gridPane,
                            3);
      // Opened with 3 (OK and Cancel), the dialog returns 1 only when OK was pressed; any other
      // result discards the input.
      if (returnValue == 1)
      {
        OrdData data = new OrdData((BOrd)ed1.saveValue(),
                                   (BOrd)ed2.saveValue());

        // An old ord may appear only once, since it becomes a key of the saved map.
        if (!isOrdOldPresent(data))
        {
          // add it to our array
          ordDataArray.add(data);

          // reload and set the dirty bit
          tableModel.updateTable(true);
          setModified();
        }
        else
          BDialog.error(getOwner(),
                        lex.getText("substituteOrdsFe.oldOrdAlreadyPresent",
                                    new Object[] { data.oldOrd.toString()}));
      }
      return null;
    }
  }

  /**
   * This is the edit command invokes a dialog field editing a table
   * row.  Both old ord and the replacement ord can be editied
   * directly.
   */
  private class Edit extends Command
  {
    public Edit()
    {
      super(BSubstituteOrdsFE.this, lex.getText("commands.editSubstituteOrds.label"));
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // bring up field editor and edit that row's ords
      TableSelection sel = tableModel.getSelection();
      Object[] vals = tableModel.getRowValues(sel.getRow());
      BOrd oldOrd = (BOrd)vals[0];
      BOrd newOrd = (BOrd)vals[1];

      // bring up the ord field editors
      BWbFieldEditor ed1 = BWbFieldEditor.makeFor(BOrd.NULL);
      ed1.loadValue(oldOrd);
      BWbFieldEditor ed2 = BWbFieldEditor.makeFor(BOrd.NULL);
      ed2.loadValue(newOrd);

      // add them to the grid pane
      BGridPane gridPane = new BGridPane(2);
      gridPane.add(null, new BLabel(lex.getText("substituteOrdsFe.oldOrd")));
      gridPane.add(null, ed1);
      gridPane.add(null, new BLabel(lex.getText("substituteOrdsFe.newOrd")));
      gridPane.add(null, ed2);

      // bring up the dialog
      int returnValue = BDialog.open(getOwner(),
                            lex.getText("commands.editSubstituteOrds.label"),
                            gridPane,
                            3);
      if (returnValue == 1)
      {
        OrdData data = new OrdData((BOrd)ed1.saveValue(),
                                   (BOrd)ed2.saveValue());

        // Keeping the same old ord is allowed even though that row is itself already present; a
        // changed old ord must not clash with any other row.
        if (oldOrd.equals(data.oldOrd) || !isOrdOldPresent(data))
        {
          // The row index is read again from the selection, so it must still point at the row
          // whose values were loaded above.
          ordDataArray.set(sel.getRow(), data);

          // reload and set the dirty bit
          tableModel.updateTable();
          setModified();
        }
        else
          BDialog.error(getOwner(),
                        lex.getText("substituteOrdsFe.oldOrdAlreadyPresent",
                                    new Object[] { data.oldOrd.toString()}));
      }
      return null;
    }
  }

  /**
   * This is the delete command.  It removes all the selected rows.
   */
  private class Delete extends Command
  {
    public Delete()
    {
      super(BSubstituteOrdsFE.this, lex.getText("commands.deleteSubstituteOrds.label"));
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      TableSelection sel = tableModel.getSelection();
      // can't just remove lines as you go since they manipulate indexes
      int[] rows = sel.getRows();
      if (rows.length == 0)
        return null;

      // build up an array of all the rows
      Array<OrdData> removeOrdDataArray = new Array<OrdData>(OrdData.class);
      for (int i = 0; i < rows.length; i++)
        removeOrdDataArray.add(ordDataArray.get(rows[i]));

      // remove those rows
      ordDataArray = ordDataArray.removeAll(removeOrdDataArray.trim());

      // reload and set the dirty bit
      sel.deselectAll();
      tableModel.updateTable(true);
      setModified();
      return null;
    }
  }

  /**
   * This choose the ord from the PX page.  It launches a searching
   * for all the ords and will add them to this table after the
   * replacement ord is configured.
   */
  private class Choose extends Command
  {
    public Choose()
    {
      super(BSubstituteOrdsFE.this, lex.getText("commands.chooseSubstituteOrds.label"));
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      BOrd[] ords = null;
      try
      {
        // show the busy cursor while we find all the ords
        enterBusy();

        // resolve the selected PX ord
        BWbShell shell = getWbShell();
        // The facet value is resolved relative to the shell's active ord to reach the Px view tag;
        // this command is only offered when that facet exists.
        BOrd ord = BOrd.make(shell.getActiveOrd(),
                             cx.getFacet("handleOrd").toString());

        BPxViewTag tag = (BPxViewTag)ord.get();
        tag.lease();

        // gather all the non-used ords
        Visitor v = new Visitor();
        tag.startProcessPx(v);
        // Ords that already have a row are filtered out, so only ords without a substitute yet are
        // offered.
        ords = (BOrd[])v.ordArray.filter(new IFilter()
        {
          public boolean accept(Object obj)
          {
            BOrd ord = (BOrd)obj;
            Iterator<OrdData> it = ordDataArray.iterator();
            while (it.hasNext())
            {
              if (it.next().oldOrd.equals(ord))
                return false;
            }
            return true;
          }
        }).trim();
      }
      catch (ExportTagException e)
      {
        // Export tag failures are rethrown as BajaException, with the message formatted against
        // this command.
        throw new BajaException(BFormat.format(e.getMessage(), this));
      }
      finally { exitBusy(); }

      // An empty result shows a message instead of an empty list.
      if ((ords == null) || (ords.length <= 0))
        BDialog.error(BSubstituteOrdsFE.this,
                      lex.getText("commands.chooseSubstituteOrds.noMoreOrds"));
      else
      {
        // launch a dialog with the ords
        BCheckList list = new BCheckList();
        list.setMultipleSelection(false);
        for (int i = 0; i < ords.length; i++)
          list.addItem(ords[i]);

        // add it to a constrained pane so it keeps a nice size!
        BConstrainedPane pane = new BConstrainedPane();
        pane.setMinSize(BSize.make(400, 300));
        pane.setContent(list);

        // launch the dialog
        int returnValue = BDialog.open(BSubstituteOrdsFE.this,
                              lex.getText("commands.chooseSubstituteOrds.label"),
                              pane,
                              3);
        if (returnValue == 1)
        {
          Object[] selection = list.getSelectedItems();
          if (selection.length > 0)
          {
            // add them all to the table
            for (int i = 0; i < selection.length; i++)
              ordDataArray.add(new OrdData((BOrd)selection[i], BOrd.NULL));

            setModified();
            tableModel.updateTable(true);
          }

          // if only one was selected, just edit it
          if (selection.length == 1)
          {
            tableModel.getSelection().select(ordDataArray.size()-1, true);
            // editButton is non-null here because Choose exists only when the dialog is not
            // read-only.
            editButton.invokeAction();
          }
        }
      }
      return null;
    }
  }


  /**
   * This inner class visits all the ords from the px page....
   */
  private static class Visitor
    implements BAbstractSubstitutePxView.IPxOrdVisitor
  {
    public boolean handlePreprocessOrd(BComplex complex, Property property, BOrd ord)
      throws Exception
    {
      // Each ord is recorded once, in the order first met.
      if (ordArray.indexOf(ord) == -1)
        ordArray.add(ord);
      // Returning true lets processing of the Px continue.
      return true;
    }

    public void handleFileOrd(BComplex complex, Property property, BOrd ord, OrdQuery[] segments, int nAt)
      throws Exception {}

    public void handleHistoryOrd(BComplex complex, Property property, BOrd historyName, OrdQuery[] queries, int nAt)
      throws Exception {}

    public void handleModuleOrd(BComplex complex, Property property, BOrd ord, OrdQuery[] segments, int nAt)
      throws Exception {}

    public void handleVirtualOrd(BComplex complex, Property property, BOrd ord) throws Exception {}
    public void handleHyperlinkOrd(BComplex complex, Property property, BOrd ord) throws Exception {}
    public void handleUnknownOrd(BComplex complex, Property property, BOrd ord) throws Exception {}
    public void handleOverrideOrd(BComplex complex, Property property, BOrd ord, BOrd orig) throws Exception {}

    Array<BOrd> ordArray = new Array<BOrd>(BOrd.class);
  }

  /**
   * This is our internal table model. It paints our map into
   * a table.
   */
  private class Model extends TableModel
  {
    public int getColumnCount() { return 2; }
    public String getColumnName(int col)
    {
      return col == 0 ? lex.getText("substituteOrdsFe.oldOrds") :
                        lex.getText("substituteOrdsFe.newOrds");
    }
    public int getRowCount() { return ordDataArray.size(); }
    public Object getValueAt(int row, int col)
    {
      if (col == 0)
        return(ordDataArray.get(row)).oldOrd;
      else
        return(ordDataArray.get(row)).newOrd;
    }
  }

  /**
   * This is our internal TableController. For this one, we pass through.
   */
  private class Controller
    extends TableController
  {
    /**
     * The following overrides are to catch keypress events to map
     * delete to the delete button, enter to the edit button, and
     * escape to closing the dialog.
     *
     * Keypress handler (table method)
     */
    public void keyReleased(BKeyEvent event)
    {
      super.keyReleased(event);

      // Only a bare key acts, so Delete pressed with a modifier does nothing here.
      if (event.getModifiers() != 0)
         return;

      switch (event.getKeyCode())
      {
        // Key code 127 is mapped to the delete command.
        case 127: handleDelete(event); break; // delete key
        default:
      }
    }

    // handle escape to mean close the dialog
    protected void handleEscape(BKeyEvent event)
    {
      BDialog dlg = findDialog(getTable());
      dlg.close();
      super.handleEscape(event);
    }

    // handle enter/drilldown
    protected void handleEnter(BKeyEvent event)
    {
      // Enter and double-click edit only when a row is selected and the dialog is editable, which
      // is when the edit button is enabled.
      if (editButton != null && editButton.isEnabled() && !isReadonly())
        editButton.invokeAction();
      super.handleEnter(event);
    }

    // handle the selection of double-click as invoking edit
    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      if (editButton != null && editButton.isEnabled() && !isReadonly())
        editButton.invokeAction();
    }

    // handle delete
    private void handleDelete(BKeyEvent event)
    {
      if (deleteButton != null && deleteButton.isEnabled() && !isReadonly())
        deleteButton.invokeAction();
    }
  }

  /**
   * I need to extend out from default behavior of the table selection in order
   * to gain access to the selection changes and the configuration of the dialog
   * buttons "active" setting.
   */
  private class Selection
    extends TableSelection
  {
    public void updateTable()
    {
      TableSelection sel = tableModel.getSelection();
      if (editButton != null && deleteButton != null)
      {
        // Both buttons follow whether any row is selected; a negative row means nothing is
        // selected.
        if (!isReadonly() && sel != null && sel.getRow() > -1)
        {
          editButton.setEnabled(true);
          deleteButton.setEnabled(true);
        }
        else
        {
          editButton.setEnabled(false);
          deleteButton.setEnabled(false);
        }
      }
      super.updateTable();
    }
  }

  /**
   * This inner class simply holds an old ord and its replacement.
   */
  private static class OrdData
  {
    OrdData(BOrd oldOrd, BOrd newOrd)
    {
      this.oldOrd = oldOrd;
      this.newOrd = newOrd;
    }

    public String toString() { return oldOrd.toString()+newOrd.toString(); }

    BOrd oldOrd = BOrd.NULL;
    BOrd newOrd = BOrd.NULL;
  }

  // find the dialog with the view command
  private static BDialog findDialog(BWidget w)
  {
    if (w == null)
      return null;

    // The cast through Object lets the instanceof test compile between these widget types.
    if ((Object)w instanceof BDialog)
      return (BDialog)(Object)w;

    // Recursion ends at the root, where a null parent gives null, so callers that close the result
    // need a dialog above the widget.
    return findDialog((BWidget)w.getParent());
  }

  private boolean isOrdOldPresent(OrdData newData)
  {
    Iterator<OrdData> ret = ordDataArray.iterator();
    while(ret.hasNext())
    {
      OrdData data = ret.next();
      // Old ords are compared with equals, the same way duplicates are refused on add and edit.
      if (data.oldOrd.equals(newData.oldOrd))
        return true;
    }
    return false;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  // the button that opens the table dialog
  private BButton viewButton = new BButton(new ViewSubOrds());
  private BButton editButton;
  private BButton deleteButton;

  // our table model
  private Model tableModel;
  private Array<OrdData> ordDataArray = new Array<OrdData>(OrdData.class);
  private Context cx;

  private static final Lexicon lex = Lexicon.make(BSubstituteOrdsFE.class);
  private static final UiLexicon uilex = UiLexicon.bajaui();
}
