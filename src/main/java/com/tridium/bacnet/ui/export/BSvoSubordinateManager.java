/*
 * Shows and edits the subordinate list of a BACnet export folder as two tables side by side. The
 * left table shows the entries of the folder's subordinate array, and the right table shows the
 * local subordinates the folder reports. doLoadValue subscribes to component events on every
 * export child, on the folder and on its subordinate array, and each event calls updateTable,
 * which rebuilds both models and resets the command states. New, Edit and Delete change the array
 * through the folder's add, modify and remove methods, and EditAuto writes a local subordinate's
 * description; the tables are only redrawn when updateTable runs.
 */
package com.tridium.bacnet.ui.export;

import com.tridium.bacnet.datatypes.BSvoSubordinate;
import com.tridium.bacnet.stack.server.BBacnetExportFolder;
import com.tridium.bacnet.ui.fe.BBacnetObjectIdentifierFE;
import com.tridium.platform.ui.util.BIBeamPane;

import javax.baja.bacnet.datatypes.BBacnetArray;
import javax.baja.bacnet.datatypes.BBacnetDeviceObjectReference;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.enums.BBacnetObjectType;
import javax.baja.bacnet.export.BIBacnetExportObject;
import javax.baja.bacnet.export.BLocalBacnetDevice;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Bacnet SubordinateViewManager
 *
 */
public class BSvoSubordinateManager extends BWbComponentView
{
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSvoSubordinateManager.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BSvoSubordinateManager()
  {
    // manConfigModel is created by its field initializer, which runs before this body, so it is
    // ready for the table here.
    manConfigTable = new BTable(manConfigModel);
    // The custom Selection subclass makes every selection change re-run updateCommands, so the
    // buttons follow the selection.
    manConfigTable.setSelection(new Selection());

    autoModel = new DefaultTableModel(colNames);
    autoTable = new BTable(autoModel);
    autoTable.setSelection(new Selection());

    BIBeamPane content = new BIBeamPane();

    // Each half of the beam pane holds a bold title, its button row, and its table in a scroll
    // pane with a 5-pixel border.
    content.setLeft(
      new BEdgePane(
        makeTitle(lex.getText("svoSubMgr.table.manual")),
        makeManButtonPane(),
        null,
        null,
        new BBorderPane(
          new BScrollPane(manConfigTable),
          5,5,5,5)));

    content.setRight(
      new BEdgePane(
        makeTitle(lex.getText("svoSubMgr.table.automatic")),
        makeAutoButtonPane(),
        null,
        null,
        new BBorderPane(
          new BScrollPane(autoTable),
          5,5,5,5)));

    setContent(content);
  }

////////////////////////////////////////////////////////////////
// BWbComponentView / BWbSavableView
////////////////////////////////////////////////////////////////

  public BMenu[] getViewMenus() { return null; }

  /**
   * View toolbar.
   */
  public BToolBar getViewToolBar()
  {
    // A new, empty toolbar is built on every call.
    return new BToolBar();
  }

  /**
   * value must be a BBacnetExportFolder, or the cast throws.
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BBacnetExportFolder svo = (BBacnetExportFolder)value;
    BIBacnetExportObject[] exports =
      (BIBacnetExportObject[])svo.getChildren(BIBacnetExportObject.class);

    // Two extra slots hold the folder itself and its subordinate array, so changes to either also
    // trigger a refresh.
    BComponent[] comps = new BComponent[exports.length+2];
    for(int i=0; i<exports.length; ++i)
      comps[i] = (BComponent)exports[i];

    comps[exports.length] = svo;
    comps[exports.length+1] = svo.getSubordinates();

    // Export children are watched as well because the automatic table shows their description
    // property.
    registerForComponentEvents(comps, 0);
    updateTable((BBacnetExportFolder)value);
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    // Every event rebuilds both tables in full, whichever component fired it.
    updateTable(getSvo());
  }

////////////////////////////////////////////////////////////////
// Command layout
////////////////////////////////////////////////////////////////

  private BGridPane makeAutoButtonPane()
  {
    BInsets insets = BInsets.make(5, 5, 5, 5);
    // A one-column grid holds the single EditAuto button.
    BGridPane buttonPane = new BGridPane(1);

    editAutoCmd = new EditAuto(this);
    BAbstractButton bEditAuto = BAbstractButton.make(editAutoCmd);
    bEditAuto.setPadding(insets);
    buttonPane.add("bEditAuto", bEditAuto);

    return buttonPane;
  }

  private BGridPane makeManButtonPane()
  {
    BInsets insets = BInsets.make(5, 5, 5, 5);
    BGridPane buttonPane = new BGridPane();

    newCmd    = new New(this);
    editCmd   = new Edit(this);
    deleteCmd = new Delete(this);

    BAbstractButton bNew    = BAbstractButton.make(newCmd);
    BAbstractButton bEdit   = BAbstractButton.make(editCmd);
    BAbstractButton bDelete = BAbstractButton.make(deleteCmd);
    bNew.setPadding(insets);
    bEdit.setPadding(insets);
    bDelete.setPadding(insets);

    buttonPane.add("bNew", bNew);
    buttonPane.add("bEdit", bEdit);
    buttonPane.add("bDelete", bDelete);

    // Three columns put New, Edit and Delete on one row.
    buttonPane.setColumnCount(3);

    return buttonPane;
  }

  private BLabel makeTitle(String text)
  {
    BLabel title = new BLabel(text);
    title.setFont(BFont.make("bold 12pt arial"));
    title.setPreferredSize(300, 20);
    title.setHalign(BHalign.center);
    return title;
  }

  private void updateCommands()
  {
    // Delete is enabled for any non-empty manual selection; Edit needs exactly one row whose
    // device cell is not the AUTO text.
    int sel = manConfigTable.getSelection().getRowCount();
    deleteCmd.setEnabled(sel > 0);

    if(sel == 1)
    {
      String dev = (String)manConfigModel.getValueAt(manConfigTable.getSelection().getRow(), 0);
      editCmd.setEnabled(!dev.equals(AUTO));
    }
    else
      editCmd.setEnabled(false);

    // EditAuto needs exactly one selected row in the automatic table.
    editAutoCmd.setEnabled(autoTable.getSelection().getRowCount() == 1);
  }

////////////////////////////////////////////////////////////////
// Table construction
////////////////////////////////////////////////////////////////

  private BBacnetExportFolder getSvo()
  {
    return (BBacnetExportFolder)getCurrentValue();
  }

  private void updateTable(BBacnetExportFolder svo)
  {
    // Each automatic row holds AUTO, the object id and the description value; doEditAuto later
    // reads that third cell back as a BString.
    autoModel.removeAllRows();

    BIBacnetExportObject[] localSubs = svo.getLocalSubordinates();
    for(int i=0; i<localSubs.length; ++i)
    {
      ((BComplex)localSubs[i]).loadSlots();
      autoModel.addRow(
        new Object[]
        {
          AUTO,
          localSubs[i].getObjectId(),
          ((BComplex)localSubs[i]).get("description")
        });
    }

    // localInst is the instance number of the device that owns the exports; prompt uses it to
    // build the device id when LOCAL is chosen.
    localInst = ((BLocalBacnetDevice)getSvo().getExports().getParent()).getObjectId().getInstanceNumber();

    manConfigModel.removeAllRows();

    BBacnetArray subs = svo.getSubordinates();
    int len = subs.getSize();
    // The subordinate array is indexed from 1, so elements 1 through len are read, and null
    // elements add no row.
    for(int i=1; i<=len; ++i)
    {
      BSvoSubordinate sub = (BSvoSubordinate)subs.getElement(i);
      if(sub != null)
      {
        BBacnetDeviceObjectReference ref = sub.getReference();
        BBacnetObjectIdentifier devId = ref.getDeviceId();
        int devInst = devId.getInstanceNumber();
        String devStr = LOCAL;
        // For example, with localInst 1001, a reference to device 1001 shows LOCAL and a reference
        // to device 2002 shows "2002".
        if(devInst != localInst)
          devStr = "" + devInst;

        manConfigModel.addRow(
          new Object[]
          {
            devStr,
            ref.getObjectId(),
            sub.getAnnotation()
          });
      }
    }

    // updateCommands runs after the rebuild because the selected rows may now hold different
    // entries.
    manConfigTable.setModel(manConfigModel);
    manConfigTable.relayout();
    updateCommands();
  }

  /**
   * Returns null when the dialog is cancelled; otherwise it builds a subordinate from the dialog
   * fields.
   */
  private BSvoSubordinate prompt(String title, String devInst, BBacnetObjectIdentifier objId, String annotation, boolean auto)
    throws Exception
  {
    BTextDropDown dev = new BTextDropDown();
    dev.getList().addItem(LOCAL);
    dev.getList().setSelectedItem(LOCAL);
    // The drop-down offers LOCAL but also accepts typed text, and it starts with the caller's
    // device string.
    dev.setText(devInst);

    BBacnetObjectIdentifierFE obj = new BBacnetObjectIdentifierFE();
    // A null objId falls back to the default identifier, and the enum facets give the editor the
    // full BACnet object type range.
    obj.loadValue(objId != null ? objId : BBacnetObjectIdentifier.DEFAULT,
      BFacets.makeEnum(BEnumRange.make(BBacnetObjectType.TYPE)));

    // String concatenation turns a null annotation into the text "null".
    BTextField ann = new BTextField("" + annotation, 25);

    BGridPane grid = new BGridPane(2);
    grid.add(null, new BLabel(DEV_INST_LABEL));
    grid.add(null, dev);
    grid.add(null, new BLabel(OBJ_ID_LABEL));
    grid.add(null, obj);
    grid.add(null, new BLabel(ANNOTATION_LABEL));
    grid.add(null, ann);

    // In auto mode only the annotation stays editable.
    if(auto)
    {
      obj.setReadonly(true);
      dev.setEnabled(false);
    }

    // 3 = ok/cancel buttons, 2 = cancel result
    int ok = BDialog.open(this, title, grid, 3);
    if(ok == 2)
      return null;

    objId = (BBacnetObjectIdentifier)obj.saveValue();
    String anno = ann.getText();
    String txt  = dev.getText();

    // The text AUTO gives a reference with no device id.
    if(txt.equals(AUTO))
      return new BSvoSubordinate(new BBacnetDeviceObjectReference(objId), anno);

    BBacnetObjectIdentifier devId;

    // LOCAL maps to type code 8 with localInst; other text must parse as an integer, so "2002"
    // gives make(8, 2002), and non-numeric text throws NumberFormatException out of the command.
    if(txt.equals(LOCAL))
      devId = BBacnetObjectIdentifier.make(8, localInst);
    else
      devId = BBacnetObjectIdentifier.make(8, Integer.parseInt(txt));

    return new BSvoSubordinate(new BBacnetDeviceObjectReference(devId, objId), anno);
  }

////////////////////////////////////////////////////////////////
// Selection Handler
////////////////////////////////////////////////////////////////

  class Selection
    extends TableSelection
  {
    /**
     * The table selection is updated first, then the command states are recomputed from the new
     * selection.
     */
    public void updateTable()
    {
      super.updateTable();
      updateCommands();
    }
  }

////////////////////////////////////////////////////////////////
// Command new
////////////////////////////////////////////////////////////////

  class New extends Command
  {
    New(BWidget owner) { super(owner, lex, "svoSubMgr.new"); }

    public CommandArtifact doInvoke() throws Exception
    {
      return doNew();
    }
  }

  public CommandArtifact doNew() throws Exception
  {
    // A new entry starts as LOCAL with the default object id and an empty annotation.
    BSvoSubordinate sub = prompt(lex.getText("svoSubMgr.new.label"), LOCAL, null, "", false);
    if(sub != null)
      getSvo().addSubordinate(sub);

    return null;
  }

////////////////////////////////////////////////////////////////
// Command edit
////////////////////////////////////////////////////////////////

  class Edit extends Command
  {
    Edit(BWidget owner) { super(owner, lex, "svoSubMgr.edit"); }

    public CommandArtifact doInvoke() throws Exception
    {
      return doEdit();
    }
  }

  public CommandArtifact doEdit()
    throws Exception
  {
    // Only a single-row selection is edited; anything else returns without a dialog.
    int[] rows = manConfigTable.getSelection().getRows();
    if(rows.length != 1)
      return null;

    int row = rows[0];
    String devStr = (String)manConfigModel.getValueAt(row, 0);
    if(devStr.equals(AUTO))
      return null;

    // The dialog is seeded from the table cells, not from the subordinate array.
    BBacnetObjectIdentifier objId = (BBacnetObjectIdentifier)manConfigModel.getValueAt(row, 1);
    String anno = (String)manConfigModel.getValueAt(row, 2);

    BSvoSubordinate sub = prompt(lex.getText("svoSubMgr.edit.label"), devStr, objId, anno, false);
    if(sub == null)
      return null;

    // The table row is 0-based and the array is 1-based, so row 0 is written to element 1.
    getSvo().modifySubordinate(row+1, sub);

    return null;
  }

////////////////////////////////////////////////////////////////
// Command delete
////////////////////////////////////////////////////////////////

  class Delete extends Command
  {
    Delete(BWidget owner) { super(owner, lex, "svoSubMgr.delete"); }

    public CommandArtifact doInvoke() throws Exception
    {
      return doDelete();
    }
  }

  public CommandArtifact doDelete()
    throws Exception
  {
    // Rows are removed from the last to the first so that, if removal compacts the array, indices
    // still to be processed keep pointing at the same entries.
    int[] rows = manConfigTable.getSelection().getRows();

    for(int i=rows.length-1; i>=0; --i)
    {
      int row = rows[i];
      String devStr = (String)manConfigModel.getValueAt(row, 0);
      if(!devStr.equals(AUTO))
        getSvo().removeSubordinate(row);
    }

    return null;
  }

////////////////////////////////////////////////////////////////
// Command editAuto
////////////////////////////////////////////////////////////////

  class EditAuto extends Command
  {
    EditAuto(BWidget owner) { super(owner, lex, "svoSubMgr.editAuto"); }

    public CommandArtifact doInvoke() throws Exception
    {
      return doEditAuto();
    }
  }

  public CommandArtifact doEditAuto()
    throws Exception
  {
    // The selected row index is later used directly in getLocalSubordinates(), so it relies on
    // that list keeping the order it had when the table was built.
    int[] rows = autoTable.getSelection().getRows();
    if(rows.length != 1)
      return null;

    int row = rows[0];
    String devStr = (String)autoModel.getValueAt(row, 0);
    BBacnetObjectIdentifier objId = (BBacnetObjectIdentifier)autoModel.getValueAt(row, 1);
    // The third cell holds the description as a BString and is unwrapped to plain text for the
    // dialog.
    String anno = ((BString)autoModel.getValueAt(row, 2)).getString();

    BSvoSubordinate sub = prompt(lex.getText("svoSubMgr.editAuto.label"), devStr, objId, anno, true);
    if(sub == null)
      return null;

    BIBacnetExportObject[] localSubs = getSvo().getLocalSubordinates();
    BComplex localSub = (BComplex)localSubs[row];
    // Only the annotation is applied, as the description property; the device and object id from
    // the dialog are ignored.
    Property p = localSub.getProperty("description");
    localSub.set(p, BString.make(sub.getAnnotation()));

    return null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static Lexicon lex = UiLexicon.makeUiLexicon(BSvoSubordinateManager.class);

  /**
   * These lexicon texts are cell values and are also compared as sentinels in updateCommands,
   * doEdit, doDelete and prompt.
   */
  static String LOCAL = lex.getText("svoSubMgr.cell.local");
  static String AUTO  = lex.getText("svoSubMgr.cell.automatic");

  static String DEV_INST_LABEL  = lex.getText("svoSubMgr.col.deviceInst");
  static String OBJ_ID_LABEL    = lex.getText("svoSubMgr.col.objectId");
  static String ANNOTATION_LABEL  = lex.getText("svoSubMgr.col.annotation");

  private BTable      manConfigTable;
  /**
   * Created here rather than in the constructor, so it exists before the constructor builds
   * manConfigTable.
   */
  private DefaultTableModel manConfigModel = new DefaultTableModel(colNames);

  private BTable      autoTable;
  private DefaultTableModel autoModel;

  /**
   * Set by each updateTable and read by prompt.
   */
  private int      localInst;

  private Command      newCmd;
  private Command      editCmd;
  private Command      deleteCmd;

  private Command      editAutoCmd;

  /**
   * Static initializers run in textual order, so the three label fields above must be declared
   * before this array or its entries would be null.
   */
  private static String[] colNames = { DEV_INST_LABEL, OBJ_ID_LABEL, ANNOTATION_LABEL };
}
