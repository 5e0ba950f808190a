/*
 * Lists the lexicon directories on a remote platform and lets the user add or remove them. The
 * constructor builds a single-selection BLexiconList over a LexiconDirListModel. It links the
 * list's events to the checkEnabledStates action so that the delete button and the list's own
 * delete handling follow the selection. When a session loads, the header shows the remote address
 * and the model reloads from that session. Adding copies the .lexicon files of chosen local
 * directories into same-named subdirectories under the remote lexicon home, all in one transfer
 * message; deleting asks for confirmation and then removes the selected entry through the model.
 */
package com.tridium.platDaemon.ui.lexiconinstall;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.platform.ui.util.CommandUtil;

import java.io.IOException;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Action;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.util.BTitlePane;

public class BLexiconInstaller extends BDaemonSessionView
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  /**
   * Constructor
   */
  public BLexiconInstaller()
  {
    // The model is also kept in a field so that doLoadSession can reload it without going through
    // the list.
    list = new BLexiconList(listModel = new LexiconDirListModel());
    // Both delete paths act on a single item (getSelectedIndex here, getSelection().getItem() in
    // BLexiconList), so multiple selection is turned off.
    list.setMultipleSelection(false);
    deleteCommand = new DeleteFileCommand(list);
        
    // create button pane and commands
    BButtonPane buttons = new BButtonPane();
    buttons.add(new AddFileCommand(list));
    buttons.add(deleteCommand);
    
    // add listeners
    linkTo(null, list, BList.actionPerformed, checkEnabledStates);
    linkTo(null, list, BList.listModified, checkEnabledStates);
    linkTo(null, list, BList.selectionModified, checkEnabledStates);
    // Sets the initial state; at this point the list is empty, so delete starts disabled.
    doCheckEnabledStates();
        
    // create view layout
    setContent(new BTitlePane(getTypeDisplayName(null),
      new BBorderPane(
      new BEdgePane(
      new BBorderPane(headerLabel = new BLabel(), 0, 0, 5, 0), 
      new BBorderPane(buttons, 10, 0, 0, 0),
      null,
      null,
      new BBorderPane(list, BBorder.none, BInsets.DEFAULT)),
      0, 4, 0, 4)));

    headerLabel.setHalign(BHalign.left);

    setTransferWidget(list);
  }
  
  ///////////////////////////////////////////////////////////////
  // BLexiconInstaller Actions
  ///////////////////////////////////////////////////////////////

  public static final Action checkEnabledStates = newAction(0, null);
  /**
   * Going through the action, rather than calling doCheckEnabledStates directly, is what lets the
   * constructor link list topics to it.
   */
  public void checkEnabledStates() { invoke(checkEnabledStates, null, null); }
  
  public void doCheckEnabledStates()
  {
    // Delete is enabled only when a non-empty selection exists with a valid anchor and selected
    // index and the list has at least one item; if any test fails, both the button and
    // BLexiconList.doDelete are disabled.
    if ((list.getSelection() == null) || (list.getSelection().isEmpty()) ||
        (list.getSelection().getAnchor() < 0) || (list.getSelectedIndex() < 0) ||
      (list.getItemCount() == 0))
    {
      deleteCommand.setEnabled(false);
      list.setDeleteEnabled(false);
    }
    else
    {
      deleteCommand.setEnabled(true);
      list.setDeleteEnabled(true);
    }
  }
  
  ///////////////////////////////////////////////////////////////
  // BView
  ///////////////////////////////////////////////////////////////

  @Override
  protected final void doLoadSession(BDaemonSession session, Context cx) throws AuthenticationException
  {
    headerLabel.setText(getLexicon().getText("LexiconInstaller.list.header", new Object[] { session.getRemoteAddressString() }));
    // The header is set before the model loads, so the address shows even if loading the list
    // fails.
    listModel.loadValue(session, this);
  }
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  
  private DeleteFileCommand  deleteCommand;
  private BLexiconList list;
  private BLabel headerLabel;
  
  private LexiconDirListModel listModel;
  
  /**
   * Runs the delete off the UI thread and stays disabled until doCheckEnabledStates finds a valid
   * selection.
   */
  private class DeleteFileCommand extends AsyncCommand
  {
    public DeleteFileCommand(BLexiconList list)
    {
      super(list, TYPE.getModule(), "LexiconInstaller.delete");
      this.list = list;
      setEnabled(false);
    }
    
    public void doInvokeAsync() 
    {
      try
      {
        LexiconDirListModel model = list.getLexiconDirListModel();
        // The index is read once and used for both dialog texts and the delete, so the file named
        // in the confirmation is the one removed.
        int ix = list.getSelectedIndex();
        if (BDialog.YES == BDialog.confirm(list, 
          getLexicon().getText("LexiconInstaller.delete.confirmTitle", new Object[] { model.getFileName(ix) }),
          getLexicon().getText("LexiconInstaller.delete.confirmMessage", new Object[] { model.getFileName(ix) })))
        {
          model.deleteFile(ix);
        }
      }
      catch (Throwable t)
      {
        // Failures from the dialog or the model are reported to the user here rather than
        // propagated.
        CommandUtil.error(this, t);
      }
      
      // Runs after both success and failure, so the button is disabled again when the deletion
      // leaves nothing selected.
      doCheckEnabledStates();
    }
    
    private BLexiconList list;
  }
  
  private class AddFileCommand extends AsyncCommand
  {
    public AddFileCommand(BList list)
    {
      super(list, TYPE.getModule(), "LexiconInstaller.add");
    }
    
    public void doInvokeAsync() 
    {
      try
      {
        // The chooser starts at the lexicon home path of the session's file space, looked up in
        // the local file system, and falls back to the local sys home when that path does not
        // exist locally.
        BIFile currentSelection = BFileSystem.INSTANCE.findFile(
          SystemFilePaths.getLexiconHomePath(getDaemonSession().getFileSpace()));
        if (currentSelection == null)
          currentSelection = BFileSystem.INSTANCE.getSysHome();
        
        // Only directories are shown, and LexSelectionFilter further restricts the choice to
        // directories that directly hold a .lexicon file.
        BIFile[] lexDirs = 
          BFileChooserDialog.chooseFiles(
            getOwner(),
            BImage.make(getLexicon().getText("LexiconInstaller.addDialog.icon")),
            getLexicon().getText("LexiconInstaller.addDialog.title"),
            getLexicon().getText("LexiconInstaller.addDialog.message", new Object[] { getDaemonSession().getRemoteAddressString() }),
            currentSelection,
            IFileFilter.directory,
            new LexSelectionFilter());
        
        // An empty result skips the install entirely, with no reload and no finished message.
        if (lexDirs.length > 0)
        {

          FileTransferMessage message = new FileTransferMessage(getDaemonSession().getFileSpace());
          boolean sendMessage = false;
          
          try
          {
            // Check if it is the remote Niagara locally. If so, user can't install a
            // Lexicon file to itself. This is really only possible if the user is trying
            // to do this on the local system for some reason.
            if (lexDirs[0].getFilePath().getParent().getBody().equals(
              SystemFilePaths.getLexiconHomePath(getDaemonSession().getFileSpace()).getBody()))
            {
              if (getDaemonSession().usesLocalNiagaraHome())
              {
                BDialog.error(getOwner(), getLexicon().getText("LexiconInstaller.title.sourceTargetSame"), 
                  getLexicon().getText("LexiconInstaller.message.sourceTargetSame"));
                return;
              }
            }
          }
          catch (Exception e)
          {
            // Any failure in this check is wrapped in a localizable exception and reported by the
            // outer handler.
            throw new LocalizableRuntimeException("platDaemon", "LexiconInstaller.addLexException", e);
          }
          
          for (int ixDir = 0; ixDir < lexDirs.length; ixDir++)
          {
            // Each chosen directory keeps its name under the remote lexicon home; for example, a
            // local directory fr holding baja.lexicon is queued as lexiconHome/fr/baja.lexicon.
            FilePath lexDirPath = 
              SystemFilePaths.getLexiconHomePath(getDaemonSession().getFileSpace()).merge(lexDirs[ixDir].getFileName());
            BIFile[] lexFiles = ((BIDirectory)lexDirs[ixDir]).listFiles();

            for (int ixFile = 0; ixFile < lexFiles.length; ixFile++)
            {
              // The extension match is exact and case-sensitive, and only direct children are
              // examined.
              if ((lexFiles[ixFile].getExtension() != null) && 
                  lexFiles[ixFile].getExtension().equals("lexicon"))
              {
                // Records that at least one file was queued; if none were, the transfer is
                // skipped.
                sendMessage = true;
                try
                {
                  message.addFile(lexFiles[ixFile],
                                  lexDirPath.merge(lexFiles[ixFile].getFileName()));
                }
                catch (IOException ioe)
                {
                  // One failed addFile aborts the whole install, because the message is only sent
                  // after every directory has been scanned.
                  BDialog.error(
                    BLexiconInstaller.this,
                    getLexicon().getText("LexiconInstaller.labels.finished.title"),
                    ioe);
                  return;
                }
              }
            }
          }
          if (sendMessage)
            DaemonFileUtil.transfer(getDaemonSession(), message, null, BLexiconInstaller.this);
          // The list is reloaded and the finished message is shown even when nothing was sent.
          loadValue(getCurrentValue());
          BDialog.message(
            BLexiconInstaller.this,
            getLexicon().getText("LexiconInstaller.labels.finished.message"),
            new BBorderPane(
              new BLabel(
                getLexicon().getText("LexiconInstaller.labels.finished.title")),
                10, 30, 10, 30));
        }
      }
      catch (Throwable t)
      {
        CommandUtil.error(this, t);
      }
    }
  }

  /**
   * Accepts a directory only if at least one direct child is a non-directory with the exact
   * extension lexicon; plain files are always rejected, and nested subdirectories are not
   * searched.
   */
  private class LexSelectionFilter implements IFileFilter
  {
    public boolean accept(BIFile file)
    {
      if (file.isDirectory())
      {
        BIFile[] kids = ((BIDirectory)file).listFiles();
        for (int i = 0; i < kids.length; i++)
        {
          if (!kids[i].isDirectory() && 
            (kids[i].getExtension() != null) &&
            kids[i].getExtension().equals("lexicon"))
            return true;
        }
      }
      return false;
    }
    
    public String getDescription(Context cx)
    {
      return "TODO";
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLexiconInstaller.class);
  
}
