// Stand-in for the UI toolkit's transfer widget (javax.baja.ui.transfer.BTransferWidget): a widget with
// clipboard commands (cut, copy, paste, duplicate, delete, rename) and drag and drop hooks. No gesture
// reaches it from a renderer; the code calls the hooks.
package javax.baja.ui.transfer;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.UndoManager;
import javax.baja.ui.event.BMouseEvent;

/**
 * Nothing reaches the screen in this stub: startDrag starts no drag and setMouseCursor only keeps
 * the cursor, unlike the toolkit, where the first begins a drag of the envelope and the second
 * changes the pointer shown over the widget.
 */
public class BTransferWidget extends BWidget
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransferWidget.class);

  public void setCopyEnabled(boolean b) { copyEnabled = b; }
  public void setCutEnabled(boolean b) { cutEnabled = b; }
  public void setPasteEnabled(boolean b) { pasteEnabled = b; }
  public void setDuplicateEnabled(boolean b) { duplicateEnabled = b; }
  public void setDeleteEnabled(boolean b) { deleteEnabled = b; }
  public void setRenameEnabled(boolean b) { renameEnabled = b; }
  public boolean isDeleteEnabled() { return deleteEnabled; }
  public boolean isCutEnabled() { return cutEnabled; }
  public boolean isCopyEnabled() { return copyEnabled; }
  public boolean isPasteEnabled() { return pasteEnabled; }
  public boolean isDuplicateEnabled() { return duplicateEnabled; }
  public boolean isRenameEnabled() { return renameEnabled; }

  public boolean isPasteSpecialEnabled() { return pasteEnabled; }
  /** The context of a paste of the envelope into this widget. */
  public TransferContext makeTransferContext(TransferEnvelope env) { return new TransferContext(this, env, TransferConst.ACTION_COPY, 0, 0); }

  public TransferEnvelope getTransferData() throws Exception { return null; }
  public CommandArtifact insertTransferData(TransferContext cx) throws Exception { return null; }
  public CommandArtifact removeTransferData(TransferContext cx) throws Exception { return null; }
  public CommandArtifact doDuplicate() throws Exception { return null; }
  public CommandArtifact doDelete() throws Exception { return null; }
  public CommandArtifact doRename() throws Exception { return null; }

  public void mouseDragStarted(BMouseEvent e) {}
  public void startDrag(BMouseEvent e, TransferEnvelope env, DragRenderer r) {}
  public int dragOver(TransferContext cx) { return 0; }
  public void dragExit(TransferContext cx) {}
  public CommandArtifact drop(TransferContext cx) throws Exception { return null; }

  public UndoManager getUndoManager() { return getShell() == null ? new UndoManager() : getShell().getUndoManager(); }
  public void setMouseCursor(MouseCursor c) { cursor = c; }
  public boolean contains(double x, double y) { return x >= 0 && y >= 0 && x < getWidth() && y < getHeight(); }

  private boolean copyEnabled, cutEnabled, pasteEnabled, duplicateEnabled, deleteEnabled, renameEnabled;
  private MouseCursor cursor;
}
