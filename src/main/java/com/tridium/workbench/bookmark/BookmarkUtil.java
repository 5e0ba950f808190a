/*
 * Lets the user pick a destination bookmark folder from a tree of folders in a modal dialog, then
 * adds, copies or moves bookmarks into it; it also opens bookmarks in the workbench shell and
 * builds bookmarks from the active view or a tab. Each static dialog entry point creates a fresh
 * instance and calls makeAdd or makeMove, which store rootFolder, the tree and the name field in
 * fields that the inner Model, Node, Controller and NewFolder classes read. rootFolder must be set
 * before a Model is created, because the Model constructor reads it. When BDialog.open returns 1,
 * the caller takes the folder of the selected Node as the destination.
 */
package com.tridium.workbench.bookmark;

import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.BViewTab;
import com.tridium.workbench.shell.BViewTabbedPane;
import com.tridium.workbench.shell.WbHistory;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.bookmark.BBookmark;
import javax.baja.ui.bookmark.BBookmarkFolder;
import javax.baja.ui.bookmark.BBookmarkItem;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSubject;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

public class BookmarkUtil
{
////////////////////////////////////////////////////////////////////
// Add
////////////////////////////////////////////////////////////////////

  public static void add(BWidget owner, BBookmarkFolder rootFolder, BBookmark bookmark)
  {
    // Passing no initial folder leaves the root node selected when the dialog opens.
    add(owner, rootFolder, null, bookmark);
  }

  public static void add(BWidget owner, BBookmarkFolder rootFolder, BBookmarkFolder init, BBookmark bookmark)
  {
    // A new instance per call keeps this dialog's tree, text field and bookmark apart from any
    // other open dialog.
    BookmarkUtil dialog = new BookmarkUtil(owner);
    BWidget content = dialog.makeAdd(rootFolder, init, bookmark);
    // 3 = ok/cancel buttons, 1 = ok pressed
    int response = BDialog.open(owner, lex().getText("bookmark.add.label"), new BBorderPane(content), 3);
    // Any response other than 1, such as cancel, closes the dialog with no changes made.
    if (1 == response)
    {
      // The name typed by the user replaces the bookmark's text just before the same bookmark
      // object is put into the chosen folder.
      dialog.bookmark.setText(dialog.name.getText());
      Node node = (Node)dialog.tree.getSelection().getNode();
      BBookmarkFolder folder = node.folder;
      folder.add(null, dialog.bookmark);
    }
  }

  public static void add(BWidget owner, BBookmarkFolder rootFolder, BBookmark[] keepers)
  {
    BookmarkUtil dialog = new BookmarkUtil(owner);
    // This bookmark only seeds the name field with "New Folder" and is never stored; the typed
    // name becomes a new folder that holds the keepers.
    BBookmark bookmark = new BBookmark("New Folder");
    BWidget content = dialog.makeAdd(rootFolder, null, bookmark);
    int response = BDialog.open(owner, lex().getText("bookmark.addAll.label"), new BBorderPane(content), 3);
    if (1 == response)
    {
      Node node = (Node)dialog.tree.getSelection().getNode();
      BBookmarkFolder folder = node.folder;
      BBookmarkFolder target = new BBookmarkFolder(dialog.name.getText());
      // The keepers go into the new folder in array order, before that folder is attached to the
      // chosen parent.
      for (int i=0; i<keepers.length; i++)
        target.add(null, keepers[i]);
      folder.add(null, target);
    }
  }

////////////////////////////////////////////////////////////////////
// Copy / Move
////////////////////////////////////////////////////////////////////

  public static BBookmarkFolder copy(BWidget owner, BBookmarkFolder rootFolder, BComponent[] clipboard)
  {
    BookmarkUtil dialog = new BookmarkUtil(owner);
    // The same lexicon text serves as both the label above the tree and the dialog title.
    BWidget content = dialog.makeMove(rootFolder, lex().getText("bookmark.copyTo"));
    int response = BDialog.open(owner, lex().getText("bookmark.copyTo"), new BBorderPane(content), 3);
    if (1 == response)
    {
      Node node = (Node)dialog.tree.getSelection().getNode();
      BBookmarkFolder target = node.folder;
      // Copies are added, so the original items stay where they were; on cancel the method returns
      // null instead of a folder.
      for (int i=0; i<clipboard.length; i++)
        target.add(null, clipboard[i].newCopy());
      return target;
    }
    return null;
  }

  public static BBookmarkFolder move(BWidget owner, BBookmarkFolder rootFolder, BComponent[] clipboard)
  {
    BookmarkUtil dialog = new BookmarkUtil(owner);
    BWidget content = dialog.makeMove(rootFolder, lex().getText("bookmark.moveTo"));
    int response = BDialog.open(owner, lex().getText("bookmark.moveTo"), new BBorderPane(content), 3);
    if (1 == response)
    {
      Node node = (Node)dialog.tree.getSelection().getNode();
      BBookmarkFolder target = node.folder;

      // refuse to move an item into itself or one of its descendants
      for (int i=0; i<clipboard.length; i++)
      {
        // The walk climbs from the target through its parents and stops at the first ancestor that
        // is not a bookmark item.
        for (BComponent c = target; c instanceof BBookmarkItem; c = c.getParent().asComponent())
        {
          if (c == clipboard[i])
          {
            BDialog.error(owner, lex().getText("bookmark.manage.cannotMove"));
            return null;
          }
        }
      }

      for (int i=0; i<clipboard.length; i++)
      {
        // Each item is detached from its current parent first, so it ends up only under the
        // target.
        clipboard[i].getParent().asComponent().remove(clipboard[i]);
        target.add(null, clipboard[i]);
      }
      return target;
    }
    return null;
  }

  private BookmarkUtil(BWidget owner)
  {
    this.owner = owner;
  }

  /**
   * rootFolder is assigned before the BTree is built, because new Model() reads it.
   */
  private BWidget makeAdd(BBookmarkFolder rootFolder, BBookmarkFolder init, BBookmark bookmark)
  {
    this.rootFolder = rootFolder;
    this.bookmark   = bookmark;

    name = new BTextField(bookmark.getText());
    tree = new BTree(new Model());
    tree.setController(new Controller());

    // Selecting the root and recording it in last gives the Controller a node to fall back on
    // before the user has clicked.
    tree.getSelection().select(last = tree.getModel().getRoot(0));

    // tool bar
    BToolBar toolBar = new BToolBar();
    toolBar.add(null, new NewFolder(owner));

    BEdgePane nameRow = new BEdgePane();
    nameRow.setLeft(new BBorderPane(new BLabel(lex().getText("bookmark.name")),
                                    0.0, 0.0, 0.0, 5.0));
    nameRow.setCenter(name);

    BEdgePane treeRow = new BEdgePane();
    treeRow.setLeft(new BLabel(lex().getText("bookmark.createIn")));
    treeRow.setRight(toolBar);

    BEdgePane top = new BEdgePane();
    top.setTop(nameRow);
    top.setBottom(new BBorderPane(treeRow, 5.0, 0.0, 0.0, 0.0));

    BEdgePane content = new BEdgePane();
    content.setTop(top);
    content.setCenter(new BBorderPane(new BTreePane(tree), BBorder.inset, BInsets.make(0,0,0,0)));

    // The built tree is searched for init's node, which is scrolled into view and selected in
    // place of the root.
    if (init != null)
    {
      TreeNode node = findNode(init);
      tree.scrollNodeToVisible(node);
      tree.getSelection().select(node);
    }

    // The pane is fixed at 400 by 300 pixels because its minimum and maximum sizes are equal.
    return makeConstrainedPane(content, 400, 300);
  }

  /**
   * Same layout as makeAdd but without a name field or bookmark; only a destination folder is
   * chosen.
   */
  private BWidget makeMove(BBookmarkFolder rootFolder, String label)
  {
    this.rootFolder = rootFolder;

    tree = new BTree(new Model());
    tree.setController(new Controller());

    tree.getSelection().select(last = tree.getModel().getRoot(0));

    // tool bar
    BToolBar toolBar = new BToolBar();
    toolBar.add(null, new NewFolder(owner));

    BEdgePane top = new BEdgePane();
    top.setLeft(new BLabel(label));
    top.setRight(toolBar);

    BEdgePane content = new BEdgePane();
    content.setTop(top);
    content.setCenter(new BBorderPane(new BTreePane(tree), BBorder.inset, BInsets.make(0,0,0,0)));

    return makeConstrainedPane(content, 400, 300);
  }

  private BWidget makeConstrainedPane(BWidget content, int wid, int hei)
  {
    BConstrainedPane pane = new BConstrainedPane(content);
    pane.setMinWidth(wid);
    pane.setMaxWidth(wid);
    pane.setMinHeight(hei);
    pane.setMaxHeight(hei);
    return pane;
  }

  /**
   * Shows one bookmark folder in the tree. Constructing a Node loads its whole folder subtree at
   * once, and only subfolders become children, so plain bookmarks never appear.
   */
  class Node extends TreeNode
  {
    public Node(TreeModel model, BBookmarkFolder folder)
    {
      super(model);
      this.folder = folder;
      load();
    }
    public Node(TreeNode parent, BBookmarkFolder folder)
    {
      super(parent);
      this.folder = folder;
      load();
    }

    public void load()
    {
      // getChildren filtered by class returns only the folder children, which are cast to a folder
      // array.
      BBookmarkFolder[] folders = (BBookmarkFolder[])folder.getChildren(BBookmarkFolder.class);
      kids = new Node[folders.length];
      for (int i=0; i<folders.length; i++)
        kids[i] = new Node(this, folders[i]);
    }

    /////////////////////////////////////////////////////////////////
    // TreeNode overrides
    /////////////////////////////////////////////////////////////////

    public Object getSubject() { return folder; }
    public String getText() { return folder.getText(); }
    public BImage getIcon() { return folderIcon; }
    /**
     * Counts only the subfolder nodes built by load.
     */
    public int getChildCount() { return kids.length; }
    public TreeNode getChild(int i) { return kids[i]; }

    /////////////////////////////////////////////////////////////////
    // Node Attributes
    /////////////////////////////////////////////////////////////////

    BBookmarkFolder folder;
    Node[] kids;
  }

  class Model extends TreeModel
  {
    public Model()
    {
      // The Node constructor already loads the root's children; the next lines rebuild that array
      // from the same folders.
      root = new Node(this, rootFolder);
      BBookmarkFolder[] folders = (BBookmarkFolder[])rootFolder.getChildren(BBookmarkFolder.class);
      root.kids = new Node[folders.length];
      for (int i=0; i<folders.length; i++)
        root.kids[i] = new Node(root, folders[i]);
      // Expanding the root makes the first level of folders visible when the dialog opens.
      root.setExpanded(true);
    }

    /////////////////////////////////////////////////////////////////
    // TreeModel overrides
    /////////////////////////////////////////////////////////////////

    public int getRootCount() { return 1; }
    /**
     * The index is ignored because there is exactly one root.
     */
    public TreeNode getRoot(int i) { return root; }

    /////////////////////////////////////////////////////////////////
    // Model Attributes
    /////////////////////////////////////////////////////////////////

    Node root;
  }

  class Controller extends TreeController
  {
    /**
     * Keep exactly one node selected.  If a click clears the
     * selection, fall back to the previous selection, or to the
     * topmost collapsed ancestor of the last selected node.
     */
    protected void mouseSelection(TreeNode node, BMouseEvent event)
    {
      TreeNode prev = getSelection().getNode();
      super.mouseSelection(node, event);
      // If the click left nothing selected, the node that was selected before the click is
      // restored when there was one.
      if (getSelection().getNode() == null)
      {
        if (prev == null)
        {
          // Example: last is F2 under collapsed F1 under the expanded root. The loop sets node to
          // F2, then to F1, and keeps F1 at the root, so F1, a visible row, is selected.
          node = prev = last;
          while(prev != null)
          {
            if (!prev.isExpanded()) node = prev;
            prev = prev.getParent();
          }
          prev = node;
        }
        getSelection().select(prev);
      }
      // last always holds the node that is selected once this click has been handled.
      last = getSelection().getNode();
    }

    /**
     * When location selected, activate the default button which
     * is the OK button for this dialog.
     */
    protected void doSelectAction(TreeNode node, double x, double y)
    {
      // Double-clicking or otherwise activating a folder acts like pressing OK, which makes that
      // folder the destination.
      getOptionDialog().getOkButton().invokeAction();
    }

    protected BMenu makePopup(TreeSubject subject)
    {
      // super may return null, so a fresh menu makes sure the New Folder entry is still offered.
      BMenu popup = super.makePopup(subject);
      if (popup == null)
        popup = new BMenu();
      popup.add(null, new NewFolder(tree));
      return popup;
    }
  }

  /**
   * Walk up widget tree until we find enclosing option dialog.
   */
  private BOptionDialog getOptionDialog()
  {
    // This must only run while the tree is inside an option dialog, because the loop has no other
    // way out.
    BWidget widget = tree.getParentWidget();
    while(!((Object)widget instanceof BOptionDialog))
      widget = widget.getParentWidget();
    return (BOptionDialog)(Object)widget;
  }

  /**
   * Searches each root depth-first and returns the first node whose folder is the same object as
   * c, or null if none matches.
   */
  TreeNode findNode(BComponent c)
  {
    TreeModel model = tree.getModel();
    for (int i=0; i<model.getRootCount(); ++i)
    {
      TreeNode result = findNode(model.getRoot(i), c);
      if (result != null) return result;
    }
    return null;
  }

  TreeNode findNode(TreeNode node, BComponent c)
  {
    // Objects are compared by identity, not by name or equality.
    if (c == ((Node)node).folder) return node;
    for (int i=0; i<node.getChildCount(); ++i)
    {
      TreeNode result = findNode(node.getChild(i), c);
      if (result != null) return result;
    }
    return null;
  }

  class NewFolder extends Command
  {
    NewFolder(BWidget owner)
    {
      // Label and icon come from the module's lexicon under this key; it is used both in the
      // toolbar and in the tree's popup menu.
      super(owner, module, "bookmark.manage.newFolder");
    }

    /**
     * Provided so new folders can be created from dialog.
     */
    public CommandArtifact doInvoke()
    {
    // prompt name
      String name = BDialog.prompt(getOwner(), "New Folder", "New Folder", 20);
      // A cancelled prompt returns null, so no folder is created.
      if (name == null) return null;

    // get selected node
      TreeNode node = tree.getSelection().getNode();

    // update folder
      Node folderNode = (Node)node;
      BBookmarkFolder folder = new BBookmarkFolder(name);
      // The new folder goes into the real bookmark tree at once and stays there even if the dialog
      // is later cancelled.
      folderNode.folder.add(null, folder);

    // update dialog model
      Node[] temp = new Node[folderNode.kids.length+1];
      System.arraycopy(folderNode.kids, 0, temp, 0, folderNode.kids.length);
      temp[temp.length-1] = new Node(folderNode, folder);
      folderNode.kids = temp;
      // Expanding the parent and selecting the new node makes it the destination if OK is pressed
      // next.
      folderNode.setExpanded(true);

    // select new node
      tree.getSelection().select(folderNode.kids[folderNode.kids.length-1]);

    // relayout
      tree.relayout();
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  public static void open(BWbShell root, BBookmark bookmark)
  {
    open(root, bookmark, false);
  }

  public static void open(BWbShell root, BBookmark bookmark, boolean newTab)
  {
    // When newTab is true the bookmark's ord is opened with the newTab hyperlink mode; otherwise
    // it is opened in the current view.
    if (newTab)
      root.hyperlink(new HyperlinkInfo(bookmark.getBookmarkOrd(), BHyperlinkMode.newTab));
    else root.hyperlink(bookmark.getBookmarkOrd());

    // After navigation, a Niagara shell whose active ord resolved to a target resyncs its tree.
    if (root instanceof BNiagaraWbShell)
    {
      BNiagaraWbShell niagaraRoot = (BNiagaraWbShell)root;
      if (niagaraRoot.getActiveOrdTarget() != null)
        niagaraRoot.syncTree(true);
    }

  }

  /**
   * The bookmark's name comes from WbHistory.toName of the active ord, and its icon from the
   * object that ord resolves to.
   */
  public static BBookmark makeForCurrentContext(BWbShell root)
  {
    BOrd ord = root.getActiveOrd();
    String text = WbHistory.toName(ord);
    BObject obj = root.getActiveOrdTarget().get();
    return new BBookmark(text, ord, obj.getIcon());
  }

  public static BBookmark makeForTab(BViewTab viewTab)
  {
    BOrd ord = viewTab.getOrd();
    String text = WbHistory.toName(ord);
    BObject obj = viewTab.getTarget().get();
    return new BBookmark(text, ord, obj.getIcon());
  }

  public static BViewTab[] tabs(BWbShell root)
  {
    // Only a Niagara shell has view tabs; any other shell gets an empty array.
    if (!(root instanceof BNiagaraWbShell)) return new BViewTab[0];
    BNiagaraWbShell niagaraRoot = (BNiagaraWbShell)root;
    // The active tab's parent widget is cast to the tabbed pane, which supplies every open tab.
    return ((BViewTabbedPane) niagaraRoot.tab().getParentWidget()).getTabs();
  }

  /**
   * Return lexicon for bookmarks module.
   */
  static Lexicon lex()
  {
    // Uses the lexicon of the module that contains BBookmarkMenu, the same module that module
    // holds.
    return BBookmarkMenu.TYPE.getModule().getLexicon();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static BModule module = Sys.getModuleForClass(BBookmarkMenu.class);
  /**
   * Loaded once and shared as the icon of every folder Node.
   */
  private static BImage folderIcon = BImage.make("module://icons/x16/bookmarkFolder.png");

  private BWidget owner;
  private BBookmarkFolder rootFolder;
  private BBookmark bookmark;
  /**
   * Holds the name entered in the add dialogs; it stays unset for copy and move.
   */
  private BTextField name;
  private BTree tree;
  /**
   * The Controller's fallback selection, updated after each mouse selection.
   */
  private TreeNode last = null;
}
