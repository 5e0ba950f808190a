/*
 * Opens a modal OK/Cancel dialog around a read-only nav tree and returns the nav ord of the
 * selected node, or null when the dialog is cancelled or nothing is selected. When the base is a
 * component, the tree root is the "history:" space resolved against that component's absolute ord;
 * otherwise a default nav tree is used. If a non-empty ord is supplied, the tree is first expanded
 * toward it. The inner controller ends the dialog with the same result code as OK.
 */
package com.tridium.history.ui;

import com.tridium.ui.BOptionDialog;

import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.tree.TreeNode;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.DefaultNavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeController;
import javax.baja.workbench.nav.tree.NavTreeNode;
import javax.baja.workbench.ord.BIOrdChooser;

/**
 * Nav tree based history ord chooser.  When the base is a component, the
 * tree is rooted at that station's history space.  A node may be selected
 * and confirmed with OK, or chosen directly by double-clicking it.
 */
public class BHistoryOrdChooser
  extends BObject
  implements BIOrdChooser
{

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryOrdChooser.class);

  public BOrd openChooser(BWidget owner, BObject base, BOrd ord, Context cx)
  {
    BNavTree tree;
    if( base instanceof BComponent)
    {
      // The history space is resolved immediately, and the result must be a BINavNode for the cast
      // to succeed.
      tree = new BNavTree((BINavNode)BOrd.make(((BComponent)base).getAbsoluteOrd(), "history:").get());
      ((DefaultNavTreeModel)tree.getModel()).setRootVisible(true);
    }
    else
      tree = new BNavTree();

    // Failures while configuring or expanding the tree are swallowed, so the dialog still opens
    // with the tree unexpanded.
    try
    {
      tree.setReadonly(true);
      tree.setController(new Controller());

      // Expansion needs a base and an ord that is neither null nor empty; an ord whose text is ""
      // skips it.
      if (base != null && ord != null && !ord.isNull() && ord.toString().length()>0)
      {
        tree.expandToOrd(base, ord);
      }
    }
    catch(Exception e)
    {
    }
    
    // Keeps the dialog at least 300 by 400 so the tree stays usable.
    BConstrainedPane pane = new BConstrainedPane(new BBorderPane(new BTreePane(tree),BBorder.inset,BInsets.make(0,0,0,0)));
    pane.setMinWidth(300);
    pane.setMinHeight(400);
    
    // 1 = OK result, 3 = OK/Cancel buttons
    if (1 == BDialog.open(owner, "History Chooser", pane, 3))
    {
      // The selection is read after the dialog has closed; an empty selection gives null.
      TreeNode selected = tree.getSelection().getNode();
      if (selected != null)
        return ((NavTreeNode)selected).getNavNode().getNavOrd();
    }
    return null;
  }

  private class Controller
    extends NavTreeController
  {
    @Override
    public void nodeDoubleClicked(BMouseEvent event, TreeNode node)
    {
      BWidget parent = getTree().getParentWidget();
      // Walks up the widget parents until it reaches the option dialog that hosts the tree.
      while(!(parent instanceof BOptionDialog))
        parent = parent.getParentWidget();
      ((BOptionDialog)parent).close(1);
    }
  }
}
