/*
 * Collects the settings for a new metadata job in a dialog and hands the finished job to the
 * browser. open refuses to start while another job is in progress, then shows the dialog. If the
 * user confirms, it checks the slot name and reads the value editor, the two checkboxes, the flags
 * and the facets. From these it builds a BMetadataJob for the selected nav nodes. Changing the
 * type spec fires typeChanged through a link, and doTypeChanged swaps in a value editor for the
 * new type, so the editor field is state shared between that listener and open.
 */
package com.tridium.workbench.metadata;

import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.fieldeditors.BTypeSpecFE;
import com.tridium.workbench.util.BFlagConfig;

import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BAddDialog shows a dialog used to input the various
 * job specifc parameters to create a new metadata job.
 */
public class BAddDialog
  extends BOptionDialog
{
  /**
   * Target of the link from the type spec editor's pluginModified topic; invoking it runs
   * doTypeChanged.
   */
  public static final Action typeChanged = newAction(0, null, null);
  public void typeChanged() { invoke(typeChanged, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAddDialog.class);
  
  public static void open(BMetadataBrowser editor)
  {
    if (editor.findJobInProgress() != null)
    {
      BDialog.error(editor, lex.getText("metadataBrowser.commandFail"),lex.getText("metadataBrowser.jobAlreadyRunning"));
      return;
    }
    BAddDialog dlg = new BAddDialog(editor);
    dlg.setBoundsCenteredOnOwner();
    dlg.open();
    // only proceed when the dialog was confirmed
    if (dlg.getResult() != 1) return;
    try
    {
      // An invalid name only shows an error; the dialog is not reopened, so nothing is created and
      // the entered values are lost.
      if (!SlotPath.isValidName(dlg.name.getText()))
        BDialog.error(editor,lex.getText("metadataBrowser.commands.slotAdd.label"),lex.getText("metadataBrowser.invalidName"));
      else
      {
        String name = dlg.name.getText();
        // After a failed type change, editor is null, so this line throws and the catch below
        // reports addFail.
        BValue value = (BValue)dlg.editor.saveValue();
        boolean set = dlg.setIfExists.isSelected();
        boolean applyDescendants = dlg.applyDescendants.isSelected();      
        int flags = dlg.flagEditor.save();

        BFacets facets = (BFacets)dlg.facetsEditor.saveValue();

        BINavNode[] nodes = editor.getSelectedNodes();
        BMetadataJob job = new BMetadataJob(
          0, nodes, name, value,
          set, applyDescendants, flags,
          facets,
          editor.getCurrentContext());
        editor.setJob(job);
      }
    }
    catch (Exception e)
    {
      BDialog.error(editor, lex.getText("metadataBrowser.commandFail"), lex.getText("metadataBrowser.addFail"), e);
    }
  }

  private BAddDialog(BMetadataBrowser parent)
  {
    // The content starts as an empty widget and is replaced by setContent at the end of the
    // constructor.
    super(parent, lex.getText("metadataBrowser.commands.slotAdd.label"),new BNullWidget(),3, null,null);

    // Null types and abstract types are kept out of the chooser, since doTypeChanged calls
    // getInstance on the chosen type.
    BFacets facets = BFacets.make("allowNull", BBoolean.FALSE);
    facets = BFacets.make(facets, "showAbstract", BBoolean.FALSE);
    type = new BTypeSpecFE();
    linkTo("link", type, BTypeSpecFE.pluginModified, typeChanged);
    type.loadValue(BString.TYPE.getTypeSpec(), facets);

    setIfExists.setSelected(true);
    applyDescendants.setSelected(false);
    // Matches the string type spec loaded into the type editor above, so the value editor and the
    // type agree from the start.
    editor = make(BString.TYPE); // default to string
    flagEditor = new BFlagConfig(null,null);
    flagEditor.load(16384);

    facetsEditor = BWbFieldEditor.makeFor(BFacets.NULL);
    facetsEditor.loadValue(BFacets.NULL);

    BGridPane flagInner = new BGridPane(2);
    flagInner.setHalign(BHalign.left);
    flagInner.add(null,new BLabel(lex.getText("metadataBrowser.flags")));
    flagInner.add(null,flagEditor);
    flagInner.add(null,new BLabel(lex.getText("metadataBrowser.facets")));
    flagInner.add(null,facetsEditor);

    BGridPane edGrid = new BGridPane(1);
    edGrid.setValign(BValign.top);
    edGrid.setHalign(BHalign.left);
    // The border pane keeps a fixed slot in the layout, so doTypeChanged can swap the value editor
    // without rebuilding the other panes.
    edGrid.add(null, content = new BBorderPane(editor, 0, 0, 0, 0));

    BGridPane grid = new BGridPane(2);
    grid.add(null,new BLabel(lex.getText("metadataBrowser.newName")));
    grid.add(null,name);
    grid.add(null,new BLabel(lex.getText("metadataBrowser.newType")));
    grid.add(null,type);

    BGridPane grid2 = new BGridPane(1);
    grid2.setHalign(BHalign.left);
    grid2.add(null,grid);
    grid2.add(null,setIfExists);
    grid2.add(null,applyDescendants);

    BEdgePane edge = new BEdgePane();
    edge.setTop(new BBorderPane(grid2, 0, 0, 10, 0));
    edge.setCenter(new BBorderPane(edGrid, lex.getText("metadataBrowser.newValue")));
    edge.setBottom(flagInner);

    setContent(new BBorderPane(edge, 10, 10, 10, 10));
  }

  /**
   * Creates a default instance of the type, picks a field editor for that instance and loads it,
   * so the editor starts with the type's default value.
   */
  private BWbFieldEditor make(Type type)
  {
    BObject prop = type.getInstance();
    BWbFieldEditor fe = BWbFieldEditor.makeFor(prop);
    fe.loadValue(prop);
    return fe;
  }

  public void computePreferredSize()
  {
    super.computePreferredSize();
    // Enforces a floor of 500 by 300; for example, a natural size of 420 by 350 becomes 500 by
    // 350.
    double pw = Math.max(500, getPreferredWidth());
    double ph = Math.max(300, getPreferredHeight());
    setPreferredSize(pw, ph);
  }

  public void doTypeChanged()
  {
    try
    {
      // A failure here prints a trace and removes the previous value editor, so no job is created.
      BTypeSpec typeSpec = (BTypeSpec)type.saveValue();
      BObject obj = typeSpec.getInstance();
      editor = make(obj.getType());
      content.setContent(editor);
      // A new editor can change the preferred size, so the dialog is resized and centred again.
      computePreferredSize();
      setSize(getPreferredWidth(), getPreferredHeight());
      setBoundsCenteredOnOwner();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      editor = null;
      // content is assigned only partway through the constructor, so the null check covers a call
      // made before that point.
      if (content != null) content.setContent(new BNullWidget());
    }
  }

////////////////////////////////////////////
// Attribute
////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make(BMetadataBrowser.class);

  private BTextField name = new BTextField("", 30);
  private BTypeSpecFE type;
  /**
   * Replaced on each type change, and null after a failed one.
   */
  private BWbFieldEditor editor;
  private BCheckBox setIfExists = new BCheckBox(lex.getText("metadataBrowser.setIfExists"));
  private BCheckBox applyDescendants = new BCheckBox(lex.getText("metadataBrowser.applyDescendants"));
  private BFlagConfig flagEditor;
  private BWbFieldEditor facetsEditor;
  private BBorderPane content;
}
