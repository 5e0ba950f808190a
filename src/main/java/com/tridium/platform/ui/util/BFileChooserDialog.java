/*
 * Builds a dialog body for browsing a file space and picking one or more files, a directory, or a
 * typed file path. A directory tree and a file list share one FileChooserModel. The static choose
 * methods build the pane with the right selection mode and filters and open it in a command dialog
 * with OK and Cancel. They read the result from the model or the name field only when OK is
 * returned. FileBrowserSupport, installed on the model, refreshes the views and directory label on
 * path changes and copies accepted selections into the name field. Every such change ends in
 * checkDialogButtonState, so the name field, shown or hidden, is what gates the OK button.
 */
package com.tridium.platform.ui.util;

import com.tridium.ui.file.BTreeView;
import com.tridium.ui.file.FileChooserModel;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComplex;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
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
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

//*********************************************************
//
//  BFileChooserDialog
//
//*********************************************************

/**
 * BFileChooserDialog is the content pane for a dialog to choose
 * one or more {@link javax.baja.file::BIFile BIFile} objects
 * through a file navigation UI.
 */
public class BFileChooserDialog
   extends BEdgePane
{
  /**
   * Wires one model into the list and tree views and replaces null selection filters with
   * accept-all ones. It then lays out the panes and applies the starting directory and default
   * name. selectMulti sets the list's selection mode. showTextField only decides whether the name
   * field is placed in the layout; the field itself is always created and always takes part in
   * enabling OK.
   */
  private BFileChooserDialog(BImage dlgIcon, String dlgTitle, String dlgMessage,
                             BIFile initialDir, IFileFilter dialogFilter,
                             IFileFilter selectionFileFilter,
                             IFilePathFilter selectionPathFilter,
                             BFileChooserListView.ListModel detailsOrList,
                             boolean selectMulti, boolean showTextField, final String defCustomFileName)
  {
    // A null initialDir browses BFileSystem.INSTANCE; otherwise the model uses the file space that
    // owns initialDir, even when initialDir is a plain file, in which case the starting-directory
    // block further down is skipped.
    if (initialDir == null)
      this.model = new FileChooserModel(BFileSystem.INSTANCE);
    else
      this.model = new FileChooserModel(initialDir.getFileSpace());
    
    // The dialog filter decides what the model lists, while the two selection filters stored below
    // decide only what may be picked.
    model.setFilter(dialogFilter);
    // Installs the inner support object whose pathModified and selectionModified handlers keep the
    // views, label and name field in step with the model.
    model.setSupport(new FileBrowserSupport());

    listView = new BFileChooserListView(model);
    // A null view mode falls back to the details view.
    if (detailsOrList == null)
      listView.setDetailsView();
    else
      listView.setView(detailsOrList, true);
    listView.setMultipleSelection(selectMulti);
    
    treeView = new BTreeView(model);
    // The custom controller clears the list selection on tree clicks and turns a tree select
    // action into a directory change.
    treeView.setController(new Controller());

    // Wrap a nil selection path filter.
    this.selectionPathFilter = selectionPathFilter == null ?  new IFilePathFilter()
                                                              {
                                                                // With every path accepted, OK depends only on a
                                                                // non-empty name and a BDirectory as the current
                                                                // directory.
                                                                public boolean accept(FilePath p)
                                                                {
                                                                  return true;
                                                                }
                                                              }
                                                           : selectionPathFilter;
    
    // Wrap a nil selection file filter.
    this.selectionFileFilter = selectionFileFilter == null ?  new IFileFilter()
                                                              {
                                                                // With every file accepted, selectionModified never
                                                                // rejects a pick on file grounds.
                                                                public boolean accept(BIFile f)
                                                                {
                                                                  return true;
                                                                }

                                                                public String getDescription(Context c)
                                                                {
                                                                  return "";
                                                                }
                                                              }
                                                           : selectionFileFilter;

    BSplitPane split = new BSplitPane();
    split.setDividerPosition(33.0);
    split.setWidget1( new BBorderPane(new BScrollPane(treeView), 
                                      BBorder.inset,
                                      BInsets.make(0, 0, 0, 0)) );

    BFlowPane toolFlow = new BFlowPane(BHalign.left);
    // The label shows the icon and display name of the current directory; it is set here at
    // startup and again in pathModified.
    toolFlow.add(null, currentDirectoryLabel = new BLabel());
    
    BToolBar tools = new BToolBar();
    tools.add(null, new BSeparator());
    // Home and Up act directly on the shared model, and the resulting directory change reaches the
    // views through FileBrowserSupport.
    tools.add(null, new HomeCommand());
    tools.add(null, new UpLevelCommand());
    toolFlow.add(null, tools);

    // Stays null when the name field is hidden, so the edge pane is given no pane for it.
    BEdgePane fileNamePane = null;
    // Created even when hidden, because checkDialogButtonState reads its text to enable OK and
    // selectionModified writes the picked file name into it.
    fileNameTextField = new BTextField("", 32);
    fileNameTextField.setModel( new TextModel()
    {
      // Rechecks the OK button each time the text model reports a change.
      protected void textModified()
      {
        checkDialogButtonState();
      }
    } );

    this.showTextField = showTextField;
    if (showTextField)
      fileNamePane = new BEdgePane(null, null, new BBorderPane(new BLabel(getLexicon().getText("FileChooserDialog.fileName")), BInsets.make(4d, 4d, 0d, 0d)), null,
                               new BBorderPane(fileNameTextField, BInsets.make(4d, 0d, 0d, 0d)));

    split.setWidget2( new BEdgePane(toolFlow, fileNamePane, null, null,
                                    new BBorderPane(listView, 
                                                    BBorder.inset,
                                                    BInsets.make(0, 0, 0, 0))) );

    // A null message is passed to the header as an empty string.
    setTop(new BWizardHeader(dlgIcon, dlgTitle, dlgMessage == null ? "" : dlgMessage) );
    
    // Fixes the body size at 550 by 330 regardless of how much the tree and list hold.
    BConstrainedPane pane = new BConstrainedPane( new BBorderPane(split, 6, 4, 4, 4) );
    pane.setFixedSize(550.0, 330.0);
    setCenter(pane);

    // Set initial dir.
    if (initialDir != null && initialDir.isDirectory())
    {
      // Runs only for a directory and after the tree exists, so the tree can scroll to it and the
      // label can show its icon and name.
      model.setDirectory(initialDir);
      treeView.scrollToVisible(initialDir);
      currentDirectoryLabel.setImage( BImage.make(initialDir.getNavIcon()) );
      currentDirectoryLabel.setText(initialDir.getNavDisplayName(null));
    }
    
    // A default name pre-fills the field; even when the field is hidden, that text counts toward
    // enabling OK.
    if (defCustomFileName != null)
      fileNameTextField.setText(defCustomFileName);
  }

////////////////////////////////////////////////////////////////
// Static utilities
////////////////////////////////////////////////////////////////

  /**
   * Convenience for BFileChooserDialog.chooseFiles(owner, dlgIcon, dlgTitle, dlgMessage, initialDir, displayFileFilter, selectionFileFilter, null).
   */
  public static BIFile[] chooseFiles(BWidget owner,
                                     BImage dlgIcon, String dlgTitle, String dlgMessage,
                                     BIFile initialDir, 
                                     IFileFilter displayFileFilter,
                                     IFileFilter selectionFileFilter)
  {
    // Passes a null view mode, which makes the constructor choose the details view.
    return chooseFiles(owner, 
                       dlgIcon, dlgTitle, dlgMessage,
                       initialDir, displayFileFilter, selectionFileFilter,
                       null);
  }
  
  /**
   * Show a dialog to the user with this file chooser installed.
   * Result is the array of file objects, or an empty array if the
   * dialog was cancelled.
   */
  public static BIFile[] chooseFiles(BWidget owner,
                                     BImage dlgIcon, String dlgTitle, String dlgMessage, 
                                     BIFile initialDir, 
                                     IFileFilter displayFilter,
                                     IFileFilter selectionFileFilter,
                                     BFileChooserListView.ListModel detailsOrList)
  {
    // Multiple selection is on, the name field is hidden and there is no path filter. OK still
    // needs the hidden field to hold a name, which selectionModified fills only when every
    // selected file passes both filters.
    BFileChooserDialog content = new BFileChooserDialog(dlgIcon, dlgTitle, dlgMessage, initialDir, displayFilter, selectionFileFilter, null, detailsOrList, true, false, null);
    // 1 = OK button, 3 = OK/Cancel buttons
    if (1 == BCommandDialog.open(owner, dlgTitle, content, 3))
      return content.getSelectedFiles();
    else
      return new BIFile[0];
  }
  
  /**
   * Convenience for BFileChooserDialog.chooseFile(owner, dlgIcon, dlgTitle, dlgMessage, initialDir, displayFileFilter, selectionFileFilter, null).
   */
  public static BIFile chooseFile(BWidget owner,
                                  BImage dlgIcon, String dlgTitle, String dlgMessage,
                                  BIFile initialDir,
                                  IFileFilter displayFileFilter,
                                  IFileFilter selectionFileFilter)
  {
    return chooseFile(owner, 
                      dlgIcon, dlgTitle, dlgMessage,
                      initialDir, displayFileFilter, selectionFileFilter,
                      null); 
  }

  /**
   * Show a dialog to the user with this file chooser installed.
   * Result is a single file object, or null if the dialog
   * was cancelled.
   */
  public static BIFile chooseFile(BWidget owner, 
                                  BImage dlgIcon, String dlgTitle, String dlgMessage,
                                  BIFile initialDir,
                                  IFileFilter displayFilter,
                                  IFileFilter selectionFileFilter,
                                  BFileChooserListView.ListModel detailsOrList)
  {
    // Same setup as the multi-file form but with single selection, so getSelectedFile returns the
    // one pick.
    BFileChooserDialog content = new BFileChooserDialog(dlgIcon, dlgTitle, dlgMessage, initialDir, displayFilter, selectionFileFilter, null, detailsOrList, false, false, null);
    if (1 == BCommandDialog.open(owner, dlgTitle, content, 3))
      return content.getSelectedFile();
    else
      return null;
  }

  /**
   * Show a dialog to the user with this file chooser installed.
   * Result is a single file path, or null if the dialog
   * was cancelled.
   */
  public static FilePath chooseFilePath(BWidget owner,
                                        BImage dlgIcon, String dlgTitle, String dlgMessage,
                                        BIFile initialDir,
                                        IFileFilter displayFilter,
                                        IFilePathFilter selectionPathFilter,
                                        BFileChooserListView.ListModel detailsOrList,
                                        String defCustomFileName)
  {
    // The name field is shown and no file filter is set, so the result can name a file that does
    // not exist yet. It is the current directory's path merged with whatever text the field holds.
    BFileChooserDialog content = new BFileChooserDialog(dlgIcon, dlgTitle, dlgMessage, initialDir, displayFilter, null, selectionPathFilter, detailsOrList, false, true, defCustomFileName);
    if (1 == BCommandDialog.open(owner, dlgTitle, content, 3))
      return content.getSelectedFilePath();
    else
      return null;
  }

////////////////////////////////////////////////////////////////
// Static conveniences
////////////////////////////////////////////////////////////////

  /**
   * Muliple file chooser with default browsing 
   */
  public static BIFile[] chooseFiles(BWidget owner, String dlgMessage)
  {
    // Lists everything but accepts only non-directories as picks, so selecting a folder leaves the
    // hidden name field empty and OK disabled.
    return chooseFiles(owner, 
                       BImage.make(lex().getText("FileChooserDialog.file.icon")), 
                       lex().getText("FileChooserDialog.files.title"),
                       dlgMessage,
                       null, IFileFilter.all,
			new IFileFilter()
                        {
                          public boolean accept(BIFile file)
                          {
                            // Rejects a pick by type alone: any BIDirectory fails, anything else
                            // passes.
                            return !(file instanceof BIDirectory);
                          }
                          public String getDescription(Context cx)
                          {
                            return "TODO";
                          }
                        },
                       null
                       );
  }
  
  /**
   * Single file chooser with default browsing
   */
  public static BIFile chooseFile(BWidget owner, String dlgMessage)
  {
    // Single-pick counterpart of the multi-file convenience, with the same rule that directories
    // cannot be chosen.
    return chooseFile(owner, 
                      BImage.make(lex().getText("FileChooserDialog.file.icon")), 
                      lex().getText("FileChooserDialog.file.title"),
                      dlgMessage,
                      null, IFileFilter.all,
			new IFileFilter()
                        {
                          public boolean accept(BIFile file)
                          {
                            return !(file instanceof BIDirectory);
                          }
                          public String getDescription(Context cx)
                          {
                            return "TODO";
                          }
                        },
                      null
                      );
  }
  
  /**
   * File path (could exist or non existing) chooser with default browsing
   */
  public static FilePath chooseFilePath(BWidget owner, String dlgMessage)
  {
    // All filters and the view mode are null, so OK needs only a non-empty name and a BDirectory
    // as the current directory.
    return chooseFilePath(owner, 
                          BImage.make(lex().getText("FileChooserDialog.file.icon")), 
                          lex().getText("FileChooserDialog.file.title"),
                          dlgMessage,
                          null, IFileFilter.all, null, null, null);
  }

  /**
   * Muliple directory chooser with default browsing 
   */
  public static BIFile[] chooseDirectories(BWidget owner, String dlgMessage)
  {
    // Lists only directories. The null selection filters become accept-all, so any selected
    // directory can be returned.
    return chooseFiles(owner, 
                       BImage.make(lex().getText("FileChooserDialog.dir.icon")), 
                       lex().getText("FileChooserDialog.dirs.title"),
                       dlgMessage,
                       null, IFileFilter.directory, 
                       null, null);
  }
  
  /**
   * Single directory chooser with default browsing
   */
  public static BIFile chooseDirectory(BWidget owner, String dlgMessage)
  {
    // Single-pick form of the directory chooser, with the same directory-only listing and
    // accept-all selection.
    return chooseFile(owner, 
                      BImage.make(lex().getText("FileChooserDialog.dir.icon")), 
                      lex().getText("FileChooserDialog.dir.title"),
                      dlgMessage,
                      null, IFileFilter.directory, 
                      null, null);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  public void setDialog(BCommandDialog dlg)
  {
    // Storing the dialog saves getDialog its parent walk, and the immediate check brings the OK
    // button in line with the current state.
    dialog = dlg;
    checkDialogButtonState();
  }
  
  public BCommandDialog getDialog()
  {
    // Walks up the parent chain to the first BCommandDialog and caches it. While the pane has no
    // such ancestor it returns null, which turns checkDialogButtonState into a no-op.
    if (dialog == null)
    {
      BComplex c = getParent();
      for(; c != null; c = c.getParent())
        if (c instanceof BCommandDialog)
        {
          dialog = (BCommandDialog)c;
          break;
        }
    }
    return dialog;
  }

  /**
   * Get the list of all selected files.
   */
  public BIFile[] getSelectedFiles()
  {
    return model.getSelectedFiles();
  }
  
  /**
   * Get the custom selected file path for single selection models
   */
  public FilePath getSelectedFilePath()
  {
    // Built from the model's current directory and the raw field text, not the list selection. If
    // the user picks a file and then types another name, the typed name is what gets returned.
    return ((BIFile)model.getDirectory()).getFilePath().merge( fileNameTextField.getText() );
  }
  
  /**
   * Get the first selected file or null if no selection exits.
   */
  public BIFile getSelectedFile()
  {
    BIFile[] selection = getSelectedFiles();
    // Takes the first entry of the model's selection; an empty selection gives null.
    return selection.length == 0 ? null : selection[0];
  }

////////////////////////////////////////////////////////////////
// Events, layout and positioning
////////////////////////////////////////////////////////////////
    
  public void started()
  {
    // Once the widget starts, the OK button is made to match the initial directory and any default
    // name.
    checkDialogButtonState();
  }
  
  protected void checkDialogButtonState()
  {
    // Without an enclosing dialog there is no OK button to update.
    if (getDialog() == null)
      return;
    
    // 1 = OK button
    Command c = getDialog().getButtonCommand(1);
    if (c != null)
    {
      // All four conditions must hold. Example: the directory is a BDirectory and the field holds
      // " notes.txt ", which trims to "notes.txt". That name is merged onto the directory path and
      // passed to the path filter, and an accept enables OK. A blank field, a null or
      // non-BDirectory directory, or a rejected path disables it. Because && stops at the first
      // false, the instanceof test also guards the cast in the last operand.
      c.setEnabled(fileNameTextField.getText().trim().length() > 0 &&
                   model.getDirectory() != null &&
                   model.getDirectory() instanceof BDirectory &&
                   selectionPathFilter.accept( ((BDirectory)model.getDirectory()).getFilePath().merge( fileNameTextField.getText().trim() ) ) );
    }
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  class FileBrowserSupport
    extends FileChooserModel.Support
  {
    /**
     * Repopulates the list for the new directory and syncs the tree and label to it. It then
     * rechecks OK, because the merged path has changed.
     */
    public void pathModified()
    {
      listView.populateChildren();
      listView.relayout();
      
      // With a null directory, the tree and label keep whatever they showed before.
      BIFile dir = (BIFile)model.getDirectory();
      if (dir != null)
      {
        treeView.scrollToVisible(dir);
        currentDirectoryLabel.setImage( BImage.make(dir.getNavIcon()) );
        currentDirectoryLabel.setText(dir.getNavDisplayName(null));
        currentDirectoryLabel.relayout();
      }
      checkDialogButtonState();
    }
    
    /**
     * Mirrors the model's selection into the name field and clears the tree selection. Example: if
     * a.txt and b.txt are selected and both pass, the field becomes "a.txt". If b.txt fails a
     * filter, the field is not filled.
     */
    public void selectionModified()
    {
      // Update text field to reflect latest selection.
      BIFile[] selectedFiles = model.getSelectedFiles();
      // A hidden name field only holds the pick that enables OK, so it is emptied and filled again
      // below only when the new selection passes. An empty selection leaves a typed name unchanged.
      if (!showTextField)
        fileNameTextField.setText("");
      if (selectedFiles.length == 0)
        return;
      
      // Pairs with Controller.mouseSelection, which clears the list selection on tree clicks, so a
      // click in one view drops the selection held by the other.
      treeView.getSelection().deselectAll();
      
      // If any selected file fails either filter, a typed name is left as it was and a hidden one
      // stays empty.
      for(int i = 0; i < selectedFiles.length; ++i)
      {
        // Stop scanning for selection if any of the utility criteria fail.
        if (!selectionPathFilter.accept(selectedFiles[i].getFilePath()) ||
            !selectionFileFilter.accept(selectedFiles[i]))
           return;
      }
      
      // TODO: find clean way to support selecting multiple entries in text field.
      fileNameTextField.setText(selectedFiles[0].getFileName());
    }

    /**
     * Left empty, so the model's choose action does nothing here; the static choose methods read
     * the selection themselves after OK.
     */
    public void chooseSelectedFiles()
    {
      // disabled for now, if you hit OK we do the listing ourselves
    }
  }

////////////////////////////////////////////////////////////////
// Lexicon
////////////////////////////////////////////////////////////////

  private static Lexicon lex()
  {
    // Loaded on first use from this type's module and kept in the static field for later calls.
    if (lex == null)
      lex = TYPE.getModule().getLexicon();
    return lex;
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////
  
  class UpLevelCommand
    extends Command
  {
    public UpLevelCommand()
    {
      super(BFileChooserDialog.this, TYPE.getModule(), "FileChooserDialog.upLevel");
    }
    public CommandArtifact doInvoke()
    {
      try
      {
        // Moves the model to the parent directory; any failure is reported through CommandUtil
        // instead of escaping the command.
        model.moveUpDirectory();
      }
      catch(Throwable t)
      {
        CommandUtil.error(this, t);
      }
      return null;
    }
  }

  class HomeCommand
    extends Command
  {
    public HomeCommand()
    {
      super(BFileChooserDialog.this, TYPE.getModule(), "FileChooserDialog.home");
    }
    public CommandArtifact doInvoke()
    {
      try
      {
        // Always jumps to the system home in BFileSystem.INSTANCE, even when the dialog was opened
        // on another file space.
        BDirectory dir = BFileSystem.INSTANCE.getSysHome();
        model.setDirectory(dir);
      }
      catch(Throwable t)
      {
        // Errors from the lookup or the directory change are shown to the user, and the model
        // keeps its prior directory unless setDirectory changed it before failing.
        CommandUtil.error(this, t);
      }
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////
  class Controller
    extends TreeController
  {
    protected void mouseSelection(TreeNode target, BMouseEvent event)
    {
      // Applies the default tree selection first, then clears the list so it does not keep a stale
      // selection after a tree click.
      super.mouseSelection(target, event);
      
      // HACK: Notice when the selection changes in the tree
      // view and update the list view to reflect that selection.
      listView.getSelection().deselectAll();
    }
    
    protected void doSelectAction(TreeNode target, double x, double y)
    {
      // Opening a tree node makes its file the model's current directory; nodes that map to no
      // file are ignored.
      BINavNode f = treeView.getFileForNode(target);
      if (f != null)
        model.setDirectory(f);
    }
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Registered type for this class; it also supplies the module used for lexicon text and command
   * keys.
   */
  public static final Type TYPE = Sys.loadType(BFileChooserDialog.class);  
  
  /**
   * Cached enclosing dialog, set by setDialog or found lazily by getDialog.
   */
  private BCommandDialog dialog            = null;
  
  /**
   * Shared by the list and tree views; every result is read from its current directory and
   * selection.
   */
  private FileChooserModel model;
  private BFileChooserListView listView;
  private BTreeView        treeView;
  /**
   * Never null after construction, because null arguments are replaced with accept-all filters.
   */
  private IFilePathFilter  selectionPathFilter;
  private IFileFilter      selectionFileFilter;
  private BLabel           currentDirectoryLabel;
  /**
   * Holds the name that gates OK and forms the typed-path result, whether or not it is shown.
   */
  private BTextField       fileNameTextField;
  /**
   * Tells selectionModified whether to empty the field before filling it from a new selection.
   */
  private boolean          showTextField;
  
  /**
   * Shared by all instances and filled on the first call to lex().
   */
  private static Lexicon lex = null;
}
