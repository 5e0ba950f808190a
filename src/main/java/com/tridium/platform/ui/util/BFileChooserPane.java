package com.tridium.platform.ui.util;

import com.tridium.ui.file.BTreeView;
import com.tridium.ui.file.FileChooserModel;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.text.TextModel;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeNode;
import javax.baja.util.Lexicon;

/**
 * A file chooser widget with a directory tree, a file list and an optional
 * text field for a file name.  Listeners are told whether the name in the
 * text field, merged with the current directory, is an acceptable selection.
 */
public class BFileChooserPane extends BEdgePane
{
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BFileChooserPane.class);

////////////////////////////////////////////////////////////////
// constructors
////////////////////////////////////////////////////////////////

/**
 * Not supported; use one of the other constructors.
 */
public BFileChooserPane()
{
  // Always throws, so the pane can only be built through a constructor that supplies a directory,
  // filters and flags.
  throw new UnsupportedOperationException();
}

/**
 * Creates the pane without an initial file selection.
 */
public BFileChooserPane(
  BIFile initialDir, IFileFilter displayFilter, IFileFilter selectionFileFilter,
  IFilePathFilter selectionPathFilter, BFileChooserListView.ListModel listModel, boolean selectMulti,
  boolean showTextField, String defTextFieldContents)
{
  this(initialDir, null, displayFilter, selectionFileFilter, selectionPathFilter, listModel, selectMulti,
       showTextField, defTextFieldContents);
}

/**
 * Initial directory for the chooser and initial selected file
 * can be different.  The selectionPathFilter will restrict the selectable
 * file paths (directories or files) to the set that are acceptable
 * when making a decision; if this is null, any file or path can
 * be chosen.  The selectionFileFilter will work like the file
 * filter in the BFileChooser, by helping the pane determine whether
 * the item picked is a valid item, based on the type, name, or any
 * other property of the file.
 *
 * @param initialDir The initial directory for the directory tree
 * @param initialSelection The initial file selection
 * @param displayFilter The filter used to describe what files to display
 * @param selectionFileFilter The filter used to determine whether a selection is of the correct type
 * @param selectionPathFilter The filter used to describe which paths should be selectable
 * @param listModel The view for the listView, or null for the details view.
 * @param selectMulti True if the list view should allow multiple selection
 * @param showTextField True to show the text field for a file name
 * @param defTextFieldContents The initial text of the file name field, or null
 */
public BFileChooserPane(
  BIFile initialDir, BIFile initialSelection, IFileFilter displayFilter,
  IFileFilter selectionFileFilter, IFilePathFilter selectionPathFilter, BFileChooserListView.ListModel listModel, boolean selectMulti, boolean showTextField, String defTextFieldContents)
{
  // With no initial directory the model browses BFileSystem.INSTANCE; otherwise it browses the
  // file space that initialDir belongs to.
  if (initialDir == null)
    model = new FileChooserModel(BFileSystem.INSTANCE);
  else
    model = new FileChooserModel(initialDir.getFileSpace());
  // The selection is made before FileBrowserSupport is installed, because its handlers use
  // listView and fileNameTextField, which are not yet assigned here.
  if (initialSelection != null)
    model.select(initialSelection);
  model.setFilter(displayFilter);
  model.setSupport(new FileBrowserSupport());

  listView = new BFileChooserListView(model);
  if (listModel == null)
    listView.setDetailsView();
  else
    listView.setView(listModel, true);
  listView.setMultipleSelection(selectMulti);
  treeView = new BTreeView(model);
  treeView.setController(new Controller());

  // Null filters are replaced by accept-all filters, so the selection and notify code never has to
  // test them for null.
  this.selectionPathFilter = selectionPathFilter == null ?
    path -> true : selectionPathFilter;
  this.selectionFileFilter = selectionFileFilter == null ?
    new IFileFilter()
    {
      @Override
      public boolean accept(BIFile f) { return true; }
      public String getDescription(Context c) { return ""; }
    } : selectionFileFilter;

  BSplitPane sp = new BSplitPane();
  sp.setDividerPosition(33);
  sp.setWidget1(new BBorderPane(new BScrollPane(treeView), BBorder.inset, BInsets.make(0, 0, 0, 0)));
  BFlowPane toolFlow = new BFlowPane(BHalign.left);

  toolFlow.add(null, currentDirectoryLabel = new BLabel());
  BToolBar tb = new BToolBar();
  tb.add(null, new BSeparator());
  tb.add(null, new HomeCommand());
  tb.add(null, new UpLevelCommand());
  toolFlow.add(null, tb);

  BEdgePane fileNamePane = null;
  // The field is created even when it is hidden, because notifyFileSelected and
  // getSelectedFilePath always read its text.
  fileNameTextField = new BTextField("", 32);
  fileNameTextField.setModel(new TextModel()
  {
    protected void textModified()
    {
      // Every edit of the name, including setText calls from this class, re-evaluates validity and
      // notifies listeners.
      notifyFileSelected();
    }
  });
  if (showTextField)
  {
    fileNamePane = new BEdgePane(null, null,
                                 new BBorderPane(new BLabel(LEX.getText("FileChooserPane.fileName")), BInsets.make(4, 4, 0, 0)),
                                 null,
                                 new BBorderPane(fileNameTextField, BInsets.make(4, 0, 0, 0)));
  }
  sp.setWidget2(new BEdgePane(toolFlow, fileNamePane, null, null,
                              new BBorderPane(listView, BBorder.inset, BInsets.make(0, 0, 0, 0))));

  BConstrainedPane pane = new BConstrainedPane(new BBorderPane(sp, 6, 4, 4, 4));
  pane.setFixedSize(550, 330);
  setCenter(pane);

  // Only a directory moves the model; a non-directory initialDir just picks the file space.
  if (initialDir != null && initialDir.isDirectory())
  {
    model.setDirectory(initialDir);
    if (initialSelection != null)
      model.select(initialSelection);
    treeView.scrollToVisible(initialDir);
    currentDirectoryLabel.setImage(BImage.make(initialDir.getNavIcon()));
    currentDirectoryLabel.setText(initialDir.getNavDisplayName(null));
  }

  if (defTextFieldContents != null)
  {
    fileNameTextField.setText(defTextFieldContents);
  }

}

/**
 * Get the selected files.
 */
public BIFile[] getSelectedFiles()
{
  return model.getSelectedFiles();
}

/**
 * Returns the path of the text field currently, which may be different from 
 * the selected file.
 */
public FilePath getSelectedFilePath()
{
  // Merges the typed name onto the current directory, so directory "a" with text "b.txt" gives
  // "a/b.txt". This throws if the directory is null or is not a BIFile.
  return ((BIFile)model.getDirectory()).getFilePath().merge(fileNameTextField.getText().trim());
}

/**
 * Returns the first selected file, or null if nothing is selected.
 */
public BIFile getSelectedFile()
{
  BIFile[] selection = getSelectedFiles();
  return selection.length == 0 ? null : selection[0];
}

/**
 * Get the current directory, or null if it is not a BDirectory.
 */
public BDirectory getDirectory()
{
  Object d = model.getDirectory();
  return d instanceof BDirectory ? (BDirectory)d : null;
}

public void started()
{
  // Sends the current validity again, since notifications raised while constructing reach no
  // listener.
  notifyFileSelected();
}


/**
 * Keeps the list, tree, directory label and name field in step with model changes.
 */
class FileBrowserSupport extends FileChooserModel.Support
{
  public void pathModified()
  {
    // On a directory change the list is refilled. Both the model selection and the list selection
    // are cleared, so no file from the old directory stays selected.
    listView.populateChildren();
    listView.relayout();
    BIFile dir = (BIFile)model.getDirectory();
    if (dir != null)
    {
      treeView.scrollToVisible(dir);
      currentDirectoryLabel.setImage(BImage.make(dir.getNavIcon()));
      currentDirectoryLabel.setText(dir.getNavDisplayName(null));
      currentDirectoryLabel.relayout();
    }
    model.deselectAll();
    listView.getSelection().deselectAll();
    notifyFileSelected();
  }
  
  public void selectionModified()
  {
    BIFile[] selectedFiles = model.getSelectedFiles();
    // An empty selection leaves the name field as it is.
    if (selectedFiles.length == 0)
    {
      notifyFileSelected();
      return;
    }
    // A list selection clears the tree selection; Controller does the reverse for tree clicks.
    treeView.getSelection().deselectAll();
    for (BIFile file : selectedFiles)
    {
      // The name field is filled only when every selected file passes both filters. Otherwise it
      // keeps its old text.
      if (!selectionPathFilter.accept(file.getFilePath()) ||
        !selectionFileFilter.accept(file))
      {
        notifyFileSelected();
        return;
      }
    }
    // Only the first file's name is used. The setText call notifies through textModified, so
    // listeners hear twice.
    fileNameTextField.setText(selectedFiles[0].getFileName());
    notifyFileSelected();
  }

  public void chooseSelectedFiles()
  {
  }
}

/**
 * Told true when the trimmed name is non-empty, the directory is a BDirectory, and the merged path
 * passes selectionPathFilter.
 */
public static interface Listener
{
  public void fileSelected(boolean isValidFileSelected);
}

public void addListener(Listener value)
{
  listeners.add(value);
}

public void removeListener(Listener value)
{
  listeners.remove(value);
}

public void notifyFileSelected()
{
  // selectionFileFilter plays no part here, and whitespace-only text counts as empty.
  boolean validFileSelected = fileNameTextField.getText().trim().length() > 0 && model.getDirectory() != null &&
    model.getDirectory() instanceof BDirectory &&
    selectionPathFilter.accept(
      ((BDirectory)model.getDirectory()).getFilePath().merge(fileNameTextField.getText().trim()));
  listeners.forEach(l -> l.fileSelected(validFileSelected));
}

private Array<Listener> listeners = new Array(Listener.class);

////////////////////////////////////////////////////////////////
// inner classes
////////////////////////////////////////////////////////////////

public class UpLevelCommand extends Command
{
  public UpLevelCommand()
  {
    super(BFileChooserPane.this, BFileChooserPane.TYPE.getModule(), "FileChooserPane.upLevel");
  }

  public CommandArtifact doInvoke()
  {
    try
    {
      model.moveUpDirectory();
    }
    catch (Throwable t)
    {
      // Failures are reported through CommandUtil rather than thrown to the toolbar.
      CommandUtil.error(this, t);
    }
    return null;
  }
}

public class HomeCommand extends Command
{
  public HomeCommand()
  {
    super(BFileChooserPane.this, BFileChooserPane.TYPE.getModule(), "FileChooserPane.home");
  }

  public CommandArtifact doInvoke()
  {
    try
    {
      // Always goes to the sys home of BFileSystem.INSTANCE, even when the model browses another
      // file space.
      BDirectory dir = BFileSystem.INSTANCE.getSysHome();
      model.setDirectory(dir);
    }
    catch (Throwable t)
    {
      CommandUtil.error(this, t);
    }
    return null;
  }
}

public class Controller extends TreeController
{
  @Override
  protected void mouseSelection(TreeNode target, BMouseEvent e)
  {
    super.mouseSelection(target, e);
    // A tree click clears the list selection so only the tree shows a selection.
    listView.getSelection().deselectAll();
  }

  @Override
  protected void doSelectAction(TreeNode target, double x, double y)
  {
    BINavNode navNode = treeView.getFileForNode(target);
    // Nodes that map to no file are ignored.
    if (navNode != null)
      model.setDirectory(navNode);
  }
}


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

private FileChooserModel model;
private BFileChooserListView listView;
private BTreeView treeView;
private IFilePathFilter selectionPathFilter;
private IFileFilter selectionFileFilter;
private BLabel currentDirectoryLabel;
private BTextField fileNameTextField;

private static final Lexicon LEX = Lexicon.make("platform");
}
