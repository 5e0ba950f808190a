package com.tridium.platform.ui.license;

import com.tridium.platform.license.BLicenseArchiveFile;
import com.tridium.platform.ui.util.BButtonPane;

import javax.baja.gx.BInsets;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.workbench.view.BWbView;

/*
Workbench view showing licenses in a tree with a details pane.
If the loaded value is a license archive file, its contents are imported
into the tree; otherwise the tree loads its licenses normally.
 */
public class BWorkbenchLicenseManager
  extends BWbView
{

  /**
   * Fired through the link to the tree's valueUpdated topic so the details pane is refreshed from
   * the tree.
   */
  public static final Action handleTreeValueUpdated = newAction(0, null);

  /**
   * Invoke action handleTreeValueUpdated.
   */
  public void handleTreeValueUpdated() { invoke(handleTreeValueUpdated, null, null); }

  public BWorkbenchLicenseManager()
  {
    tree = new BWorkbenchLicenseTree();

    // update the details pane whenever the tree value changes
    linkTo(null, tree, BWorkbenchLicenseTree.valueUpdated, handleTreeValueUpdated);

    details = new BTextEditor("",false);
    BScrollPane detailsScroll = new BScrollPane(details);

    BSplitPane split = new BSplitPane(new BBorderPane(new BScrollPane(tree), BBorder.inset, BInsets.DEFAULT),
      new BBorderPane(detailsScroll, BBorder.inset, BInsets.DEFAULT));

    // Gives the tree about a third of the width and the details pane the rest.
    split.setDividerPosition(33d);

    setContent(new BEdgePane(null, new BButtonPane(tree.getCommands(), true, false),
      null, null, new BBorderPane(new BBorderPane(split, 10, 0, 4, 0), 4, 10, 4, 10)));

    // Drag and drop on the view goes to the tree.
    setTransferWidget(tree);
  }

  /**
   * A license archive file is imported into the tree; any other value makes the tree load its
   * licenses.
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    if (value instanceof BLicenseArchiveFile)
      tree.importLicenseArchive((BLicenseArchiveFile)value, cx);
    else
      tree.load(cx);
  }

  public void doHandleTreeValueUpdated(Context cx)
    throws Exception
  {
    details.setText(tree.getDetailsText());
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWorkbenchLicenseManager.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BTextEditor details;
  private BWorkbenchLicenseTree tree;
}
