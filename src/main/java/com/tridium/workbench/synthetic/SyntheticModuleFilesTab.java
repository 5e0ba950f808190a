/*
 * Shows the entries of a zip file in a tree table with Name, Size and Last Modified columns,
 * leaving out any root entry named meta-inf in any case. It also offers buttons and a popup menu
 * to add outside files, create folders, open files in a new Workbench tab and remove entries.
 * Edits only change the in-memory tree; added files are collected as AddEntry pairs and removed
 * zip files as BZipFileEntry stores, which callers read through getAdded and getDeleted. loadValue
 * supplies the zip that the model reads lazily on first access. Every selection change goes
 * through Selection, which keeps the Open and Remove buttons in step.
 */
package com.tridium.workbench.synthetic;

import java.util.ArrayList;
import java.util.zip.ZipEntry;

import javax.baja.file.BDirectory;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.zip.BZipFile;
import javax.baja.file.zip.BZipFileDirectory;
import javax.baja.file.zip.BZipFileEntry;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BLayout;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.treetable.BTreeTable;
import javax.baja.ui.treetable.TreeTableController;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;
import javax.baja.ui.treetable.TreeTableSelection;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.BWbShell;
import javax.baja.xml.XElem;

public class SyntheticModuleFilesTab
{
  /**
   * Lays out a padded edge pane with the table in the centre and a four-column button row below
   * it. The plugin widget owns every command, so dialogs, the file chooser and hyperlinks all open
   * against it.
   */
  public SyntheticModuleFilesTab(BWbPlugin parent)
  {
    this.parent = parent;

    BBorderPane borderPane = new BBorderPane();
    borderPane.setPadding(BInsets.make(10, 10, 10, 10));
    BEdgePane edgePane = new BEdgePane();
    borderPane.setContent(edgePane);

    table = new BTreeTable(new Model());
    table.setLayout(BLayout.FILL);
    table.setController(new Controller());
    table.setSelection(new Selection());
    edgePane.setCenter(table);

    BBorderPane buttonBorder = new BBorderPane();
    buttonBorder.setPadding(BInsets.make(10, 0, 0, 0));
    edgePane.setBottom(buttonBorder);
    BGridPane buttonGrid = new BGridPane(4);
    buttonGrid.setColumnGap(20F);
    buttonGrid.add(null, addButton = BButton.make(new AddCommand(parent)));
    buttonGrid.add(null, newFolderButton = BButton.make(new NewFolderCommand(parent)));
    buttonGrid.add(null, openButton = BButton.make(new OpenCommand(parent)));
    buttonGrid.add(null, removeButton = BButton.make(new RemoveCommand(parent)));
    buttonBorder.setContent(buttonGrid);

    // Nothing is selected yet, so Open and Remove start disabled; Add and New Folder stay enabled.
    openButton.setEnabled(false);
    removeButton.setEnabled(false);

    // This is a second OpenCommand, separate from the one behind openButton, and only the popup
    // menu uses it. Its enabled state comes from its own isEnabled override, not from the button's
    // setEnabled calls.
    openCommand = new OpenCommand(parent);

    this.content = borderPane;
  }

  /**
   * Stores the zip for Model.load to read, then refreshes the table and enables Open and Remove
   * only when rows are already selected.
   */
  public void loadValue(XElem elem, BZipFile zip, Context cx)
  {
    this.zip = zip;
    Model model = (Model)table.getModel();
    model.updateTable();
    removeButton.setEnabled(!table.getSelection().isEmpty());
    openButton.setEnabled(!table.getSelection().isEmpty());

  }

  public void saveValue(Context cx)
  {

  }

  public BWidget getContent()
  {
    return content;
  }

  /**
   * Opens the selected file in a new Workbench tab, using its absolute ord; a directory or an
   * empty selection does nothing.
   */
  private class OpenCommand extends Command
  {
    public OpenCommand(BWidget owner)
    {
      super(owner, "Open");
    }

    public BImage getIcon()
    {
      return BImage.make(BIcon.std("views/view.png"));
    }

    /**
     * This is true for any selection, directories included; doInvoke rejects directories itself.
     */
    public synchronized boolean isEnabled()
    {
      return !table.getSelection().isEmpty();
    }

    public CommandArtifact doInvoke() throws Exception
    {
      int row = table.getSelection().getRow();
      if (row == -1)
        return null;

      Model model = (Model)table.getModel();
      Model.NavTreeTableNode selectedRow = (Model.NavTreeTableNode)model.rowToNode(row);
      // A folder has nothing to open, so the command returns without a hyperlink.
      if (((BIFile)selectedRow.navNode).isDirectory())
        return null;
      BIFile file = (BIFile)model.getSubject(row);
      BWbShell.getWbShell(parent).hyperlink(new HyperlinkInfo(file.getAbsoluteOrd(), BHyperlinkMode.newTab));
      return null;
    }
  }


  private class AddCommand extends Command
  {
    public AddCommand(BWidget owner)
    {
      super(owner, "Add File");
    }

    public BImage getIcon()
    {
      return BImage.make(BIcon.std("add.png"));
    }

    public synchronized boolean isEnabled()
    {
      return true;
    }

    /**
     * Places the chosen file by selection. With no selection or an empty table it goes at the
     * root. A selected root file also puts it at the root, a nested file puts it in that file's
     * folder, and a selected folder puts it inside that folder. Each add records an AddEntry whose
     * ZipEntry name is the target path string with its first five characters removed.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      // The row is read before the chooser opens, so the insertion point is the selection at the
      // moment the command started.
      int row = table.getSelection().getRow();

      BOrd newFileOrd = BFileChooser.showOpen(parent);
      // Cancelling the chooser leaves the tree and the added list unchanged.
      if (newFileOrd == null || newFileOrd.isNull())
        return null;
      // The chosen ord must resolve to a file; a failed resolve throws out of doInvoke before
      // anything is changed.
      BIFile newFile = (BIFile)newFileOrd.resolve().get();
      Model model = (Model)table.getModel();
      if (row == -1 || model.getRowCount() <= 0)
      {
        // Nothing is selected or there are no rows so just add the file
        Model.NavTreeTableNode newNode = model.new NavTreeTableNode(newFile, null, model);
        model.addRoot(newNode);
        // At the root, the entry path is just the file's name.
        FilePath newEntryPath = new FilePath(newFile.getFileName());
        added.add(new AddEntry(newFile, new BZipFileEntry(null, newFile.getFilePath(), new ZipEntry(newEntryPath.toString().substring(5)))));
      }
      else
      {
        // Something is selected so figure out what
        BIFile file = (BIFile)model.getSubject(row);
        Model.NavTreeTableNode node = (Model.NavTreeTableNode)model.rowToNode(row);
        if (!file.isDirectory())
        {
          // A file is selected maybe add this at the root
          if (node.getParent() == null)
          {
            Model.NavTreeTableNode newNode = model.new NavTreeTableNode(newFile, null, model);
            model.addRoot(newNode);
            FilePath newEntryPath = new FilePath(newFile.getFileName());
            added.add(new AddEntry(newFile, new BZipFileEntry(null, newFile.getFilePath(), new ZipEntry(newEntryPath.toString().substring(5)))));
            // This early return repeats the refresh and modified flag from the end of the method,
            // because the root case skips the shared child path below.
            model.updateTreeTable(model.getRowCount() == 1);
            parent.setModified();
            return null;
          }
          // A file is selected that isn't at the root so add under the folder it is in
          node = (Model.NavTreeTableNode)node.getParent();
        }
        Model.NavTreeTableNode newNode = model.new NavTreeTableNode(newFile, node, model);
        node.addChild(newNode);
        // The folder is expanded so the new child row is visible at once.
        node.setExpanded(true);
        // The file name is appended to the folder's own path inside the zip, so the entry lands
        // under that folder.
        FilePath newEntryPath = ((BIFile)node.navNode).getFilePath().merge(newFile.getFileName());
        BZipFileEntry newEntry = new BZipFileEntry(null, newFile.getFilePath(), new ZipEntry(newEntryPath.toString().substring(5)));
        added.add(new AddEntry(newFile, newEntry));
      }

      model.updateTreeTable(model.getRowCount() == 1);
      parent.setModified();
      return null;
    }
  }

  /**
   * Pairs the outside file to copy with the zip entry it should become; RemoveCommand matches
   * entries by file identity to undo an add.
   */
  public static final class AddEntry
  {
    public AddEntry(BIFile file, BZipFileEntry entry)
    {
      this.entry = entry;
      this.file = file;
    }
    BZipFileEntry entry;
    BIFile file;
  }

  private class NewFolderCommand extends Command
  {
    public NewFolderCommand(BWidget owner)
    {
      super(owner, "New Folder");
    }

    public BImage getIcon()
    {
      return BImage.make(BIcon.std("newFolder.png"));
    }

    /**
     * This needs a selection, although doInvoke also handles the no-selection case by adding the
     * folder at the root.
     */
    public synchronized boolean isEnabled()
    {
      return !table.getSelection().isEmpty();
    }

    public CommandArtifact doInvoke() throws Exception
    {
      int row = table.getSelection().getRow();
      String folderName = BDialog.prompt(parent, "New Folder Name", "Folder", 32);
      // A null result means the prompt was cancelled.
      if (folderName == null)
        return null;
      // An empty or invalid name is reported and nothing is created.
      if (folderName.length() == 0 || !FilePath.isValidName(folderName))
      {
        BDialog.error(parent, "Illegal name.");
        return null;
      }
      Model model = (Model)table.getModel();
      if (row != -1)
      {
        BIFile file = (BIFile)model.getSubject(row);
        Model.NavTreeTableNode node = (Model.NavTreeTableNode)model.rowToNode(row);
        if (!file.isDirectory())
        {
          if (node.getParent() == null)
          {
            // The duplicate check is case-insensitive and compares against every root entry, files
            // included, so "Docs" clashes with an existing "docs".
            for (int i=0; i<model.getRootCount(); i++)
            {
              if (((Model.NavTreeTableNode)model.getRoot(i)).navNode.getNavName().equalsIgnoreCase(folderName))
              {
                BDialog.error(parent, "Duplicate folder already exists called \"" + folderName + "\"");
                return null;
              }
            }
            FilePath newEntryPath = new FilePath(folderName);
            // The folder wraps a zip directory at the new path in the zip's own space. It lives
            // only in the tree and is not recorded in added; its path only matters through files
            // later added under it.
            BDirectory directory = new BDirectory(new BZipFileDirectory(zip.getZipSpace(), newEntryPath));
            Model.NavTreeTableNode newNode = model.new NavTreeTableNode(directory, null, model);
            model.addRoot(newNode);
            model.updateTreeTable(false);
            parent.setModified();
            return null;
          }
          // A nested file was selected, so the new folder becomes that file's sibling.
          node = (Model.NavTreeTableNode)node.getParent();
        }

        // The duplicate check here covers only the direct children of the target folder.
        for (int i=0; i<node.getChildCount(); i++)
        {
          if (((Model.NavTreeTableNode)node.getChild(i)).navNode.getNavName().equalsIgnoreCase(folderName))
          {
            BDialog.error(parent, "Duplicate folder already exists called \"" + folderName + "\"");
            return null;
          }
        }

        FilePath newEntryPath = ((BIFile)node.navNode).getFilePath().merge(folderName);
        BDirectory directory = new BDirectory(new BZipFileDirectory(zip.getZipSpace(), newEntryPath));
        Model.NavTreeTableNode newNode = model.new NavTreeTableNode(directory, node, model);
        // The folder is expanded before the child is added, so the refresh inside addChild already
        // shows it.
        node.setExpanded(true);
        node.addChild(newNode);
      }
      else
      {
        for (int i=0; i<model.getRootCount(); i++)
        {
          if (((Model.NavTreeTableNode)model.getRoot(i)).navNode.getNavName().equalsIgnoreCase(folderName))
          {
            BDialog.error(parent, "Duplicate folder already exists called \"" + folderName + "\"");
            return null;
          }
        }

        FilePath newEntryPath = new FilePath(folderName);
        BDirectory directory = new BDirectory(new BZipFileDirectory(zip.getZipSpace(), newEntryPath));
        Model.NavTreeTableNode newNode = model.new NavTreeTableNode(directory, null, model);
        model.addRoot(newNode);
      }

      model.updateTreeTable(false);
      parent.setModified();
      return null;
    }
  }

  private class RemoveCommand extends Command
  {
    public RemoveCommand(BWidget owner)
    {
      super(owner, "Remove");
    }

    public BImage getIcon()
    {
      return BImage.make(BIcon.std("delete.png"));
    }

    public synchronized boolean isEnabled()
    {
      return !table.getSelection().isEmpty();
    }

    public CommandArtifact doInvoke() throws Exception
    {
      // Rows are read once up front and deleted from the last one back, as deleting a row (and a
      // folder's child rows) shifts only the rows after it.
      int[] rows = table.getSelection().getRows();
      if (rows.length == 0)
        return null;
      Model model = (Model)table.getModel();
      for (int i=rows.length-1; i>=0; i--)
      {
        // Each row's file and node are looked up right before that row is deleted. Because rows go
        // from last to first, the lower indices still point at their original rows.
        deleteRow((BIFile)model.getSubject(rows[i]), (Model.NavTreeTableNode)model.rowToNode(rows[i]));
      }

      model.updateTreeTable(false);
      parent.setModified();

      return null;
    }

    /**
     * A folder is emptied depth-first before it is detached. Only plain files update added and
     * deleted, so a folder's removal is recorded through the files it held.
     */
    private void deleteRow(BIFile file, Model.NavTreeTableNode node)
    {
      if (file.isDirectory())
      {
        // getChildCount loads a folder's children from its directory if they are not loaded yet,
        // so unopened folders lose their contents too. Index 0 is always taken because each
        // removeChild shrinks the array.
        while (node.getChildCount() > 0)
          deleteRow((BIFile)node.children[0].navNode, node.children[0]);

        if (node.getParent() != null)
          ((Model.NavTreeTableNode)node.getParent()).removeChild(node);
        else
          ((Model)table.getModel()).removeRoot(node);
      }
      else
      {
        if (node.getParent() != null)
          ((Model.NavTreeTableNode)node.getParent()).removeChild(node);
        else
          ((Model)table.getModel()).removeRoot(node);
        // Only files that already came from the zip have a BZipFileEntry store and are recorded as
        // deleted. Files added in this session leave the tree and are dropped from added.
        for (int i=added.size()-1; i>=0; i--)
          if (added.get(i).file == file)
            added.remove(i);
        if (file.getStore() instanceof BZipFileEntry)
        {
          BZipFileEntry entry = (BZipFileEntry)file.getStore();
          deleted.add(entry);
        }
        // Clearing the selection runs Selection.updateButtons, which disables Open and Remove
        // after each file is removed.
        table.getSelection().deselectAll();
      }
    }
  }

  /**
   * Each override calls the base method first and then updateButtons, so the buttons reflect the
   * new selection.
   */
  private class Selection extends TreeTableSelection
  {
    private void updateButtons()
    {
      boolean isEmpty = isEmpty();
      removeButton.setEnabled(!isEmpty);
      // With several rows selected, only the lead row from getRow decides Open. The && stops
      // rowToNode from being called when nothing is selected.
      openButton.setEnabled(!isEmpty && !((BIFile)((Model.NavTreeTableNode)getTreeTableModel().rowToNode(getRow())).navNode).isDirectory());
    }

    public void deselect(int row)
    {
      super.deselect(row);
      updateButtons();
    }

    public void deselectAll()
    {
      super.deselectAll();
      updateButtons();
    }

    public void select(int row, boolean clear)
    {
      super.select(row, clear);
      updateButtons();
    }

    public void select(int anchor, int lead, boolean clear)
    {
      super.select(anchor, lead, clear);
      updateButtons();
    }

    public void select(int anchor, int lead)
    {
      super.select(anchor, lead);
      updateButtons();
    }

    public void select(int row)
    {
      super.select(row);
      updateButtons();
    }

    public void select(int[] rows)
    {
      super.select(rows);
      updateButtons();
    }

    public void selectAll()
    {
      super.selectAll();
      updateButtons();
    }
  }

  protected class Controller extends TreeTableController
  {


    /**
     * Open appears only for a single selected row that is not a folder. Add and New Folder are
     * always listed, and Remove appears when at least one row is selected.
     */
    protected BMenu makePopup(TreeTableSubject subject)
    {
      BMenu menu = new BMenu();

      if (subject.getRows().length == 1)
      {
        Model model = (Model)table.getModel();
        Model.NavTreeTableNode selectedRow = (Model.NavTreeTableNode)model.rowToNode(subject.getRows()[0]);
        if (!((BIFile)selectedRow.navNode).isDirectory())
          menu.add("open", openCommand);
      }

      menu.add("add", addButton.getCommand());
      menu.add("newFolder", newFolderButton.getCommand());
      if (subject.getRows().length > 0)
        menu.add("remove", removeButton.getCommand());

      return menu;
    }

  }

  protected class Model extends TreeTableModel
  {
    public int getColumnCount()
    {
      return 3;
    }

    public String getColumnName(int col)
    {
      switch (col)
      {
        case 0: return "Name";
        case 1: return "Size";
        case 2: return "Last Modified";
      }
      return null;
    }

    public boolean isColumnSortable(int col)
    {
      return false;
    }

    public TreeTableNode getRoot(int index)
    {
      // Roots are built on first use from the zip stored by loadValue.
      if (roots == null)
        load();
      return roots[index];
    }

    public int getRootCount()
    {
      if (roots == null)
        load();
      return roots.length;
    }

    /**
     * load runs first so roots is not null when it is copied. The node is appended to a fresh
     * trimmed array and the table is refreshed.
     */
    public void addRoot(NavTreeTableNode node)
    {
      load();
      Array<NavTreeTableNode> array = new Array<NavTreeTableNode>(roots);
      array.add(node);
      roots = array.trim();
      ((Model)table.getModel()).updateTable();
    }

    public void removeRoot(NavTreeTableNode node)
    {
      load();
      Array<NavTreeTableNode> array = new Array<NavTreeTableNode>(roots);
      array.remove(node);
      roots = array.trim();
      ((Model)table.getModel()).updateTable();
    }

    private void load()
    {
      if (roots == null)
      {
        // Passing the element class lets trim return a typed NavTreeTableNode array.
        Array<NavTreeTableNode> rootsArray = new Array<NavTreeTableNode>(NavTreeTableNode.class);
        BINavNode[] navChildren = zip.getZipSpace().getNavChildren();
        // The skip is case-insensitive, so META-INF is hidden as well.
        for (int i = 0; i < navChildren.length; ++i)
          if (!navChildren[i].getNavName().equalsIgnoreCase("meta-inf"))
            rootsArray.add(new NavTreeTableNode(navChildren[i], (TreeTableModel)getModel()));

        roots = rootsArray.trim();
      }
    }

    NavTreeTableNode[] roots = null;

    /**
     * Wraps one nav node of the tree. Its parent and depth are fixed when it is built, and its
     * children load lazily on first use.
     */
    class NavTreeTableNode extends TreeTableNode
    {

      public NavTreeTableNode(BINavNode navNode, TreeTableModel model)
      {
        super(model);
        this.navNode = navNode;
        this.parent = null;
        depth = 0;
      }

      public NavTreeTableNode(BINavNode navNode, NavTreeTableNode parent, TreeTableModel model)
      {
        super(model);
        this.navNode  = navNode;
        this.parent   = parent;
        // A child sits one level below its parent, so a folder at depth 0 gives its children depth
        // 1.
        if (parent != null)
          depth = parent.getDepth()+1;
        else depth = 0;
      }

      /**
       * Directories report as groups, which makes them expandable rows.
       */
      public boolean isGroup() { return navNode instanceof BIDirectory; }

      public TreeTableNode getParent() { return parent; }

      public int getDepth() { return depth; }

      public Object getValueAt(int col)
      {
        switch (col)
        {
          case 0: return navNode.getNavDisplayName(null);
          // Integer division rounds down, so 1500 bytes shows "1 kb" and anything under 1024 bytes
          // shows "0 kb"; nodes that are not files leave the cell blank.
          case 1: return ((navNode instanceof BIFile) ? ((BIFile)navNode).getSize()/1024l + " kb" : "");
          case 2: return ((navNode instanceof BIFile) ? ((BIFile)navNode).getLastModified().toString(null) : "");
        }
        return null;
      }

      public Object getSubject() { return navNode;}

      public BImage getIcon() { return BImage.make(navNode.getNavIcon()); }

      public int getChildCount()
      {
        if (children == null)
          load();
        return children.length;
      }

      public TreeTableNode getChild(int index)
      {
        if (children == null)
          load();
        return children[index];
      }

      /**
       * A directory gets one child node per nav child, each with this node as parent. Any other
       * node gets an empty array, so getChildCount returns 0 instead of reloading.
       */
      private void load()
      {
        if (children == null)
        {
          if (navNode instanceof BIDirectory)
          {
            BINavNode[] navChildren = navNode.getNavChildren();
            children = new NavTreeTableNode[navChildren.length];
            for (int i = 0; i < navChildren.length; ++i)
            {
              children[i] = new NavTreeTableNode(navChildren[i], this, getModel());
            }
          }
          else children = new NavTreeTableNode[0];
        }
      }

      /**
       * load runs first so the directory's existing entries are kept in the copied array and the
       * array is not null.
       */
      public void addChild(NavTreeTableNode node)
      {
        load();
        Array<NavTreeTableNode> array = new Array<NavTreeTableNode>(children);
        array.add(node);
        children = array.trim();
        ((Model)table.getModel()).updateTable();
      }

      public void removeChild(NavTreeTableNode node)
      {
        load();
        Array<NavTreeTableNode> array = new Array<NavTreeTableNode>(children);
        array.remove(node);
        children = array.trim();
        ((Model)table.getModel()).updateTable();
      }

      /**
       * This holds a zip entry from the zip's space, a folder created in this tab, or an outside
       * file chosen through Add.
       */
      BINavNode navNode;
      NavTreeTableNode parent;
      NavTreeTableNode[] children = null;
      int depth;
    }
  }

  /**
   * The plugin is used as the command owner, the dialog parent and the target of setModified.
   */
  BWbPlugin parent;
  BTreeTable table;
  BWidget content;
  BZipFile zip;
  BAbstractButton openButton;
  BAbstractButton newFolderButton;
  BAbstractButton addButton;
  BAbstractButton removeButton;
  OpenCommand openCommand;

  /**
   * These are the stores of removed files that came from the zip; files added in this session
   * never appear here.
   */
  ArrayList<BZipFileEntry> deleted = new ArrayList<BZipFileEntry>();
  private ArrayList<AddEntry> added = new ArrayList<AddEntry>();

  /**
   * Copies into a new array, so later removals do not change an array a caller already holds.
   */
  public BZipFileEntry[] getDeleted()
  {
    BZipFileEntry[] entryArray = new BZipFileEntry[deleted.size()];
    for (int i=0; i<deleted.size(); i++)
      entryArray[i] = deleted.get(i);
    return entryArray;
  }

  /**
   * Copies into a new array, so later adds and removals do not change an array a caller already
   * holds.
   */
  public AddEntry[] getAdded()
  {
    AddEntry[] entryArray = new AddEntry[added.size()];
    for (int i=0; i<added.size(); i++)
      entryArray[i] = added.get(i);
    return entryArray;
  }
}
