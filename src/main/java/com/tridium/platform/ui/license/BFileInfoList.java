/*
 * List widget over a FileInfoListModel that shows file names and lets users drop, paste, view and
 * delete files. A dragged mark is accepted only when its first value is a BIFile that passes the
 * drag-over filter. The drop or paste must also pass the drop filter, and the accepted file is
 * then handed to the ListTransfer callback. Delete and view are commands that act on the current
 * selection through the model.
 */
package com.tridium.platform.ui.license;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.file.IFileFilter;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;

/**
 * BFileInfoList is a specialized BList which displays IFileInfo objects. It supports delete,
 * view and drag-and-drop of files.
 */
public class BFileInfoList
  extends BList
{
  public BFileInfoList()
  {
    // The no-argument constructor always throws, because a list needs a model, filters and a
    // transfer callback.
    throw new UnsupportedOperationException();
  }

  public BFileInfoList(FileInfoListModel model, IFileFilter dragOverFilter, ListTransfer listTransfer)
  {
    // One filter serves for both the drag-over check and the drop check.
    this(model, dragOverFilter, dragOverFilter, listTransfer);
  }

  public BFileInfoList(FileInfoListModel model, IFileFilter dragOverFilter, IFileFilter dropFilter, ListTransfer listTransfer)
  {
    super(model);
    this.dragOverFilter = dragOverFilter;
    this.dropFilter = dropFilter;
    this.listTransfer = listTransfer;

    setPasteEnabled(true);

    deleteCommand = new DeleteFileCommand();
    viewCommand   = new ViewFileCommand();

  }

  public FileInfoListModel getFileInfoListModel()
  {
    // The cast holds because every working constructor passes a FileInfoListModel to super.
    return (FileInfoListModel)getModel();
  }

  public CommandArtifact doDelete()
    throws Exception
  {
    // Runs the same confirm-then-delete command as the delete button, then returns null.
    deleteCommand.invoke();
    return null;
  }

  public CommandArtifact insertTransferData(TransferContext cx)
    throws Exception
  {
    // Paste reads the current mark, not the TransferContext; with no mark nothing happens. Only
    // the first marked value is checked, and any others are ignored.
    Mark mark = Mark.getCurrent();

    if (mark!=null)
    {
      BObject[] vals = mark.getValues();

      if ((vals[0] instanceof BIFile) && dragOverFilter.accept((BIFile)vals[0]) && dropFilter.accept((BIFile)vals[0]))
        listTransfer.processFile((BIFile)vals[0]);
    }
    return null;
  }

  public int dragOver(TransferContext cx)
  {
    // Only mark envelopes are considered; any other format falls through to 0.
    if (cx.getEnvelope().supports(TransferFormat.mark))
    {
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);

      // Returns 16 when the first marked value is a file passing the drag-over filter. The drop
      // filter is not consulted here, so a drag can show as accepted and still be ignored by drop.
      if ((mark.getValues()[0] instanceof BIFile) && dragOverFilter.accept((BIFile)mark.getValues()[0]))
        return 16;
    }

    return 0;
  }

  public CommandArtifact drop(TransferContext cx)
    throws Exception
  {
    // Assumes a mark envelope, as checked by dragOver, and applies both filters to its first value
    // before handing it on.
    Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);

    if ((mark.getValues()[0] instanceof BIFile) && dragOverFilter.accept((BIFile)mark.getValues()[0]) && dropFilter.accept((BIFile)mark.getValues()[0]))
      listTransfer.processFile((BIFile)mark.getValues()[0]);
    return null;
  }

  public Command getDeleteCommand()
  {
    return deleteCommand;
  }

  public Command getViewCommand()
  {
    return viewCommand;
  }

////////////////////////////////////////////////////////////////
// Interfaces
////////////////////////////////////////////////////////////////

  public static interface ListTransfer
  {
    /**
     * Receives the single file accepted by paste or drop; any exception it throws propagates out
     * of insertTransferData or drop.
     */
    void processFile(BIFile file)
      throws Exception;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileInfoList.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private IFileFilter dragOverFilter;
  /**
   * Checked in addition to dragOverFilter on paste and drop, but not during drag-over.
   */
  private IFileFilter dropFilter;
  private Command deleteCommand;
  private Command viewCommand;
  private ListTransfer listTransfer;
  /**
   * Used only by the view command to record read failures.
   */
  private static Logger log = Logger.getLogger("platform");

////////////////////////////////////////////////////////////////
// Nested classes
///////////////////////////////////////////////////////////////

  private class DeleteFileCommand
    extends Command
  {
    public DeleteFileCommand()
    {
      super(BFileInfoList.this, TYPE.getModule(), "FileList.delete");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      FileInfoListModel model = (FileInfoListModel)BFileInfoList.this.getModel();
      // The selection is captured before the confirm dialog, so the rows deleted are the ones
      // selected when the command started.
      int[] ix = BFileInfoList.this.getSelectedIndices();

      // 4 is the "yes" result of the confirm dialog
      if (4==BDialog.confirm(BFileInfoList.this,
                                   BFileInfoList.this.getLexicon().getText("FileList.delete.confirmTitle"),
                                   BFileInfoList.this.getLexicon().getText("FileList.delete.confirmMessage")))
        model.deleteFiles(ix);

      // The selection is cleared whether or not the deletion was confirmed.
      BFileInfoList.this.getSelection().deselectAll();

      return null;
    }
  }

  private class ViewFileCommand
    extends Command
  {
    public ViewFileCommand()
    {
      super(BFileInfoList.this, TYPE.getModule(), "FileList.view");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        FileInfoListModel model = (FileInfoListModel)BFileInfoList.this.getModel();
        int ix=BFileInfoList.this.getSelectedIndex();

        // The dialog title is the file name and the body is the file text, read through the
        // model's channel-first fallback.
        BDialog.message(BFileInfoList.this, model.getFileName(ix), new BTextEditorPane(model.getFileContents(ix), 20, 80, false));
      }
      catch(Exception e)
      {
        // Any failure while reading or building the dialog is logged at SEVERE and no dialog
        // appears; the command still returns null.
        log.log(Level.SEVERE, "error reading contents of file", e);
      }

      return null;
    }
  }
}
