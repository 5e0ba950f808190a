package com.tridium.history.ui;

import com.tridium.history.BHistoryFolder;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistorySpace;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.BISpaceNode;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeNode;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.NavTreeNode;

/**
 * BHistoryChooser is used by the BHistoryDbMaintenance view to pick which
 * histories will be impacted by the maintenance operation.
 */
public class BHistoryChooser
  extends BWidget
{

  /**
   * Constructor without a history space; the tree stays empty until
   * setHistorySpace is called.
   */
  public BHistoryChooser()
  {
    this(null);
  }

  /**
   * Constructor.
   */
  public BHistoryChooser(BHistorySpace historySpace)
  {
    this.historySpace = historySpace;

    // With no space, tree stays null and an empty tree pane is shown.
    if (historySpace != null)
    {
      tree = makeTree(historySpace);
    }

    if (tree != null)
    {
      treePane = new BTreePane(tree);
    }
    else
    {
      treePane = new BTreePane();
    }
    add("tree", treePane);
    addCmd = new AddCommand();
    removeCmd = new RemoveCommand();
    clearCmd = new ClearCommand();
    BGridPane buttonGrid = new BGridPane(1);
    buttonGrid.setColumnAlign(BHalign.fill);
    buttonGrid.add("add", new BButton(addCmd));
    buttonGrid.add("remove", new BButton(removeCmd));
    buttonGrid.add("clear", new BButton(clearCmd));

    buttonPane = new BBorderPane(buttonGrid, 4, 4, 4, 4);
    add("buttons", buttonPane);

    list = new BList();
    add("list", list);

    // Failing to list devices counts as zero, so the root is still expanded.
    if (historySpace != null)
    {
      int deviceCount = 0;
      try
      {
        deviceCount = historySpace.listDevices().length;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // Zero or one device expands the first root; this assumes the model has at least one root.
      if (deviceCount < 2)
      {
        // auto expand top level node if only one device
        tree.setExpanded(tree.getModel().getRoot(0), true);
      }

      tree.relayout();
    }
  }

  /**
   * Change the history space.
   */
  public void setHistorySpace(BHistorySpace historySpace)
  {
    this.historySpace = historySpace;

    // Unlike the constructor, a null space or a listDevices failure propagates from here.
    tree = makeTree(historySpace);
    // The tree is replaced on each call, so any tree selection is lost while the list keeps its
    // items.
    treePane.setContent(tree);
    treePane.relayout();
    int deviceCount = 0;
    deviceCount = historySpace.listDevices().length;
    if (deviceCount < 2)
    {
      // auto expand top level node if only one device
      tree.setExpanded(tree.getModel().getRoot(0), true);
    }

    tree.relayout();
  }

  private BNavTree makeTree(BHistorySpace historySpace)
  {
    BNavTree tree = new BNavTree(historySpace);
    // Multiple selection lets add() take several nodes at once.
    tree.setMultipleSelection(true);
    tree.setController(new HistoryTreeController());

    return tree;
  }

  /**
   * Returns the number of elements in the result
   */
  public int getResultSize()
  {
    return list.getItemCount();
  }

  /**
   * Set the content of the list
   */
  public void setSelection(BOrd[] selection)
  {
    list.removeAllItems();
    for (int i = 0; i < selection.length; ++i)
    {
      // Each ord is resolved now, so one that no longer resolves makes this call fail after the
      // list was already cleared.
      BINavNode navNode = (BINavNode) selection[i].get();
      list.addItem(new Item(navNode));
    }
  }

  /**
   * Get the content of the list
   */
  public BOrd[] getResult()
  {
    // Order matches the list order, which is insertion order.
    int count = list.getItemCount();
    BOrd[] result = new BOrd[count];
    for (int i = 0; i < count; ++i)
    {
      result[i] = ((Item) list.getItem(i)).getOrd();
    }

    return result;
  }

//////////////////////////////////////////////////////////////
// Layout
//////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    treePane.computePreferredSize();
    buttonPane.computePreferredSize();
    list.computePreferredSize();

    double w = buttonPane.getPreferredWidth();
    double listPrefW = list.getPreferredWidth();
    // Room for the buttons plus two side panes, each at least 200 wide: a 60-wide button pane with
    // narrow lists gives 60 + 400 = 460.
    w += Math.max(listPrefW, 200) * 2;

    double h = Math.max(buttonPane.getPreferredHeight(), 200);

    setPreferredSize(w, h);
  }

  public void doLayout(BWidget[] kids)
  {
    // position the button pane in the center, and the other two panes
    // on the left and right sides
    buttonPane.computePreferredSize();
    // Centering the buttons gives the tree and the list equal widths on either side.
    double buttonPaneX = (getWidth() - buttonPane.getPreferredWidth()) / 2;
    treePane.setBounds(0, 0, buttonPaneX, getHeight());
    buttonPane.setBounds(buttonPaneX,
                         (getHeight() - buttonPane.getPreferredHeight()) / 2,
                         buttonPane.getPreferredWidth(),
                         buttonPane.getPreferredHeight());
    double listX = buttonPaneX + buttonPane.getPreferredWidth();
    list.setBounds(listX, 0, getWidth() - listX, getHeight());
  }

//////////////////////////////////////////////////////////////
// Operation
//////////////////////////////////////////////////////////////

  /**
   * Called when the Add button is pressed, add the currently selected node(s)
   * in the tree to the list of selected history nodes.
   */
  public void add()
  {
    // Selected nodes must be NavTreeNodes whose nav nodes are BISpaceNodes, as required by the
    // casts here and in Item.
    TreeNode[] nodes = tree.getSelection().getNodes();
    if ((nodes == null) || (nodes.length == 0)) return;

    boolean newSelection = false;
    for (int n = 0, len = nodes.length; n < len; ++n)
    {
      NavTreeNode selection = (NavTreeNode) nodes[n];
      BINavNode navNode = selection.getNavNode();
      // The space root itself is never added.
      if (navNode.getNavName().equalsIgnoreCase("history:///"))  {
        continue;
      }

      Item item = new Item(navNode);

      // check if this or any parent is already in list
      boolean alreadySelected = (list.indexOfItem(item) != -1);
      boolean parentAlreadySelected = false;
      BINavNode parent = navNode.getNavParent();
      // Walks up while still inside the space; a selected ancestor already covers this node.
      while (parent instanceof BISpaceNode)
      {
        Item parentItem = new Item(parent);
        if (list.indexOfItem(parentItem) != -1)
        {
          parentAlreadySelected = true;
          break;
        }
        parent = parent.getNavParent();
      }

      // remove all descendants
      if (navNode instanceof BHistoryDevice)
      {
        int count = list.getItemCount();
        for (int i = count - 1; i >= 0; --i)
        {
          BINavNode existingItem = ((Item) list.getItem(i)).node;
          if (existingItem.getNavParent().getNavOrd().equals(navNode.getNavOrd()))
          {
            list.removeItem(i);
          }
        }
      }
      else if (navNode instanceof BHistoryFolder)
      {
        int count = list.getItemCount();
        // The trailing slash keeps a sibling such as "/a/bc" from matching folder "/a/b".
        String myNavOrd = navNode.getNavOrd().toString() + "/";
        int myLen = myNavOrd.length();
        for (int i = count - 1; i >= 0; --i)
        {
          BINavNode existingItem = ((Item) list.getItem(i)).node;
          String existingNavOrd = existingItem.getNavOrd().toString();
          if (existingNavOrd.length() > myLen && existingNavOrd.startsWith(myNavOrd))
          {
            list.removeItem(i);
          }
        }

      }

      // Descendants were removed above even when this node itself is then skipped because an
      // ancestor is listed.
      if (!alreadySelected && !parentAlreadySelected)
      {
        list.addItem(item);
        newSelection = true;
      }
      // Fires inside the loop, so once any node is added an event fires for it and for each later
      // node.
      if (newSelection)
      {
        fireSelectionModified(new BWidgetEvent(1, this));
      }
    }

  }

  /**
   * Called when the Remove button is pressed, remove the currently selected
   * items in the list.
   */
  public void remove()
  {
    list.removeSelectedItems();
    list.getSelection().deselectAll();
    fireSelectionModified(new BWidgetEvent(1, this));
  }

  /**
   * Called when the Clear button is pressed. Remove all items in the list.
   */
  public void clear()
  {
    list.removeAllItems();
    list.getSelection().deselectAll();
    fireSelectionModified(new BWidgetEvent(1, this));
  }

  /**
   * Called to update the enable/disablement of the commands.
   */
  public void updateCommands()
  {
    // Goes through the action so the work runs via the component's invoke mechanism.
    invoke(updateCommands, null, null);
  }

  public void doUpdateCommands()
  {
  }

//////////////////////////////////////////////////////////////
// Events
//////////////////////////////////////////////////////////////

  /** Action to invoke doUpdateCommands. */
  public static final Action updateCommands = newAction(4, null);

  /**
   * Event topic fired when the list of selected histories is
   * added to, removed from, or cleared by the user.
   * The BWidgetEvent's widget field will be set to the BHistoryChooser.
   */
  public static final Topic selectionModified = newTopic(0, null);
  public void fireSelectionModified(BWidgetEvent event)
  {
    fire(selectionModified, event, null);
  }

//////////////////////////////////////////////////////////////
// Inner Classes
//////////////////////////////////////////////////////////////

  /**
   * The AddCommand adds the selected histories in the tree to the list.
   */
  public class AddCommand extends Command
  {
    public AddCommand()
    {
      super(BHistoryChooser.this, Sys.getModuleForClass(BHistoryChooser.class), "chooser.add");
    }

    public CommandArtifact doInvoke()
    {
      add();
      return null;
    }
  }

  /**
   * The RemoveCommand removes the currently selected histories from the list.
   */
  public class RemoveCommand extends Command
  {
    public RemoveCommand()
    {
      super(BHistoryChooser.this, Sys.getModuleForClass(BHistoryChooser.class), "chooser.remove");
    }

    public CommandArtifact doInvoke()
    {
      remove();
      return null;
    }
  }

  /**
   * The ClearCommand removes all selected histories from the list.
   */
  public class ClearCommand extends Command
  {
    public ClearCommand()
    {
      super(BHistoryChooser.this, Sys.getModuleForClass(BHistoryChooser.class), "chooser.clear");
    }

    public CommandArtifact doInvoke()
    {
      clear();
      return null;
    }
  }

  /**
   * A class used as elements in the list
   */
  private class Item
  {
    /**
     * The node must be a BISpaceNode; display is the body of the first ord in its in-space ord.
     */
    public Item(BINavNode node)
    {
      this.node = node;
      display = ((BISpaceNode) node).getOrdInSpace().parse()[0].getBody();
    }

    public BOrd getOrd()
    {
      return ((BISpaceNode) node).getOrdInSpace();
    }

    /**
     * Equality is by display text only; hashCode is not overridden, so Items must not be used as
     * hash keys.
     */
    public boolean equals(Object o)
    {
      if (o instanceof Item)
      {
        return ((Item) o).display.equals(display);
      }
      else
      {
        return false;
      }
    }

    public String toString()
    {
      return display;
    }

    BINavNode node;
    String display;
  }

  /**
   * A class used to respond to a selection by adding an item to the list
   * of selections
   */
  private class HistoryTreeController
    extends TreeController
  {
    /**
     * Double-click or enter on a tree node acts like pressing Add.
     */
    public void doSelectAction(TreeNode target, double x, double y)
    {
      add();
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHistoryChooser.class);

  @Override
  public Type getType() { return TYPE; }

  private BHistorySpace historySpace;

  private BNavTree tree;
  private BScrollPane treePane;
  private BPane buttonPane;
  private BList list;

  private Command addCmd;
  private Command removeCmd;
  private Command clearCmd;
}
