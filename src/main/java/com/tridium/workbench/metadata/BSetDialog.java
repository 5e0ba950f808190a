/*
 * Presents a dialog for picking one column of the metadata browser's model, entering a new value
 * with a field editor that matches that column's type, and choosing whether the change also
 * reaches descendants. open refuses to start while another job is in progress; otherwise it shows
 * the dialog and, on acceptance, packs the column name, edited value, checkbox state and the
 * browser's selected nodes into a BMetadataJob handed to the browser. Choosing another column
 * fires propertyChanged, whose doPropertyChanged swaps in a fresh editor and then resizes and
 * recenters the dialog.
 */
package com.tridium.workbench.metadata;

import com.tridium.ui.BOptionDialog;

import javax.baja.nav.BINavNode;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BSetDialog
  extends BOptionDialog
{
  private BSetDialog(BMetadataBrowser parent)
  {
    // The body starts as a BNullWidget and is replaced by setContent below; open treats a result
    // of 1 as acceptance.
    super(parent, lex.getText("metadataBrowser.commands.slotEdit.label"), new BNullWidget(), 3, null, null);

    this.parent = parent;
    // A plain string editor is built first so the border pane has a widget; doPropertyChanged at
    // the end replaces it with one for the selected column's type.
    editor = make(BString.TYPE);

    applyDescendants = new BCheckBox(lex.getText("metadataBrowser.applyDescendants"));
    applyDescendants.setSelected(false);

    dropDown = new BListDropDown();
    String[] cols = parent.model.getAllColumns();
    for (int i = 0; i < cols.length; i++)
      dropDown.getList().addItem(cols[i]);
    // Each list action on the drop-down invokes propertyChanged, which runs doPropertyChanged to
    // rebuild the editor.
    linkTo(dropDown, BListDropDown.listActionPerformed, propertyChanged);

    BGridPane grid = new BGridPane(2);
    grid.setHalign(BHalign.left);
    grid.add(null, new BLabel(lex.getText("metadataBrowser.property")));
    grid.add(null, dropDown);

    BGridPane edGrid = new BGridPane(1);
    edGrid.setValign(BValign.top);
    edGrid.setHalign(BHalign.left);
    edGrid.add(null, content = new BBorderPane(editor, 0, 0, 0, 0));

    BGridPane grid2 = new BGridPane(1);
    grid2.setHalign(BHalign.left);
    grid2.add(null, grid);
    grid2.add(null, applyDescendants);

    BEdgePane edge = new BEdgePane();
    edge.setTop(new BBorderPane(grid2, 0, 0, 10, 0));
    edge.setCenter(new BBorderPane(edGrid, lex.getText("metadataBrowser.newValue")));

    setContent(new BBorderPane(edge, 10, 10, 10, 10));

    // The first column is selected and its editor built explicitly, so the dialog opens with a
    // typed editor already in place.
    dropDown.getList().setSelectedIndex(0);
    doPropertyChanged();
  }

  private BWbFieldEditor make(Type type)
  {
    // The editor is loaded with the type's default instance, so it starts at that type's default
    // value.
    BObject prop = type.getInstance();
    BWbFieldEditor fe = BWbFieldEditor.makeFor(prop);
    fe.loadValue(prop);

    return fe;
  }

  public static void open(BMetadataBrowser editor)
  {
    // Only one metadata job runs at a time, so an error is shown instead of the dialog while one
    // is in progress.
    if (editor.findJobInProgress() != null)
    {
      BDialog.error(editor, lex.getText("metadataBrowser.commandFail"), lex.getText("metadataBrowser.jobAlreadyRunning"));
      return;
    }

    BSetDialog dlg = new BSetDialog(editor);
    dlg.setBoundsCenteredOnOwner();
    dlg.open();

    // if they hit cancel or closed their dialog, then get outta here
    if (dlg.getResult() != 1)
      return;

    // try to apply the new value
    try
    {
      // If doPropertyChanged failed and left editor null, or saveValue rejects the input, the
      // exception lands in the catch below and is shown as an error dialog.
      String name = (String)dlg.dropDown.getList().getSelectedItem();
      BValue value = (BValue)dlg.editor.saveValue();
      boolean add = false;
      boolean applyDescendants = dlg.applyDescendants.isSelected(); 
      BINavNode[] nodes = editor.getSelectedNodes();
      BMetadataJob metaJob = new BMetadataJob(1, nodes, name, value, add, applyDescendants, editor.getCurrentContext());
      editor.setJob(metaJob);
    }
    catch (Exception e)
    {
      BDialog.error(editor, lex.getText("metadataBrowser.commandFail"), lex.getText("metadataBrowser.editFail"), e);
    }
  }

  public void computePreferredSize()
  {
    super.computePreferredSize();
    // Minimums of 500 by 300 keep a small editor from shrinking the dialog: a preferred width of
    // 420 becomes 500, while 640 stays 640.
    double pw = Math.max(500, getPreferredWidth());
    double ph = Math.max(300, getPreferredHeight());
    setPreferredSize(pw, ph);
  }

  public void doPropertyChanged()
  {
    try
    {
      String col = (String)dropDown.getList().getSelectedItem();
      Type t = parent.model.getColumnType(col);
      // The old editor is discarded, so any value typed for the previous column is lost when the
      // column changes.
      editor = make(t);
      content.setContent(editor);
      computePreferredSize();
      setSize(getPreferredWidth(), getPreferredHeight());
      setBoundsCenteredOnOwner();
    }
    catch(Exception e)
    {
      // Errors print a stack trace and clear the editor, so no value is applied to this column.
      e.printStackTrace();
      editor = null;
      content.setContent(new BNullWidget());
    }
  }

  /**
   * Invoking this action runs doPropertyChanged through the framework's action dispatch.
   */
  public static final Action propertyChanged = newAction(0, null, null);
  public void propertyChanged() { invoke(propertyChanged, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetDialog.class);

//////////////////////////////////////////////////////////////////////////
// Translatable
//////////////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make(BMetadataBrowser.class);

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private BMetadataBrowser parent;
  private BListDropDown dropDown;
  private BWbFieldEditor editor;
  private BCheckBox applyDescendants;
  private BBorderPane content;
}
