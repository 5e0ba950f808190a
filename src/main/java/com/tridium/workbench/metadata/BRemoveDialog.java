/*
 * A modal dialog for removing metadata. The user picks one property name from the browser model's
 * columns and chooses whether to include descendants. The dialog then starts a REMOVE_METADATA job
 * on the browser's currently selected nodes. open refuses to show while the browser reports a job
 * in progress, and any exception while building or starting the job is shown in an error dialog.
 */
package com.tridium.workbench.metadata;

import com.tridium.ui.BOptionDialog;

import javax.baja.nav.BINavNode;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

public class BRemoveDialog
  extends BOptionDialog
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoveDialog.class);

////////////////////////////////////////////////////////////////
// Open
////////////////////////////////////////////////////////////////

  public static void open(BMetadataBrowser editor)
  {
    // Only one metadata job may run at a time per browser, so a running job blocks this dialog
    // with an error.
    if(editor.findJobInProgress() != null)
    {
      BDialog.error(editor,lex.getText("metadataBrowser.commandFail"),lex.getText("metadataBrowser.jobAlreadyRunning"));
      return;
    }

    BRemoveDialog dlg = new BRemoveDialog(editor);
    dlg.setBoundsCenteredOnOwner();
    dlg.open();
    // Any result other than 1 ends here without creating a job.
    if (dlg.getResult() != 1) return;

    try {
      String propName = (String)dlg.dropDown.getSelectedItem();
      boolean applyDescendants = dlg.applyDescendants.isSelected();
      BINavNode[] nodes = editor.getSelectedNodes();
      // No value is passed and addOrSet is false, since deleteMeta reads neither. The browser's
      // current context supplies the user recorded on the job.
      BMetadataJob metaJob = new BMetadataJob(BMetadataJob.REMOVE_METADATA, nodes, propName, null, false, applyDescendants, editor.getCurrentContext());
      editor.setJob(metaJob);
    }
    catch(Exception e) {
      BDialog.error(editor,lex.getText("metadataBrowser.commandFail"),lex.getText("metadataBrowser.removeFail"),e);
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BRemoveDialog(BMetadataBrowser parent)
  {
    super(parent,lex.getText("metadataBrowser.commands.slotRemove.label"),new BNullWidget(),3,null,null);

    // The drop-down lists every column name from the browser model, so any listed column can be
    // picked for removal.
    String[] cols = parent.model.getAllColumns(false);
    for(int i=0; i < cols.length; i++)
    {
      dropDown.getList().addItem(cols[i]);
    }

    applyDescendants = new BCheckBox(lex.getText("metadataBrowser.applyDescendants"));
    // Descendants are off by default, so only the selected nodes are changed unless the user ticks
    // the box.
    applyDescendants.setSelected(false);

    BGridPane grid = new BGridPane(2);
    grid.add(null,new BLabel(lex.getText("metadataBrowser.property")));
    grid.add(null,dropDown);

    BGridPane grid2 = new BGridPane(1);
    grid2.setHalign(BHalign.left);
    grid2.add(null,grid);
    grid2.add(null,applyDescendants);

    setContent(new BBorderPane(grid2,10,10,10,10));
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make(BMetadataBrowser.class);
  /**
   * Initialized at declaration, so the list already exists when the constructor body fills it.
   */
  BListDropDown dropDown = new BListDropDown();
  private BCheckBox applyDescendants;
}
