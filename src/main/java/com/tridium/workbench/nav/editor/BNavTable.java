/*
 * A tree table that shows the nav file editor's node tree and hands drag, drop, clipboard and
 * delete actions to that editor. While a drag is over the table, targetRow holds the row under the
 * pointer, and the two nested renderers read it to paint the drop highlight; dragExit and drop set
 * it back to -1. Drags that start here carry only the "navFileEditorNode" marker string, and
 * TransferSupport then reads the dragged nodes from editor.dragNodes. Insertion goes through
 * editor.insertTransferData, and removal goes through editor.txSupport.doDelete.
 */
package com.tridium.workbench.nav.editor;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableHeaderRenderer;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.treetable.BTreeTable;
import javax.baja.ui.treetable.TreeTableCellRenderer;
import javax.baja.ui.treetable.TreeTableHeaderRenderer;

public class BNavTable
  extends BTreeTable
{

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNavTable.class);

  public BNavTable()
  {
    // Always throws, so the table can only be built through the constructor that takes an editor.
    throw new IllegalStateException();
  }
  
  public BNavTable(BNavFileEditor editor)
  {
    this.editor = editor;

    setHeaderRenderer(new HeaderRenderer());
    setCellRenderer(new CellRenderer());
    
    setCopyEnabled(true);
    setCutEnabled(true);
    setPasteEnabled(true);
    setDuplicateEnabled(true);
  }

  public void mouseDragStarted(BMouseEvent event)
  {
    // When the editor returns no renderer, no drag starts at all.
    DragRenderer r = editor.makeDragRenderer();
    if (r != null)
    {
      // The envelope holds only the marker string, not the dragged nodes.
      startDrag(event, TransferEnvelope.make("navFileEditorNode"), r);
    }
  }
                  
  public int dragOver(TransferContext cx)
  {
    // getRowAt gives -1 below the last row; a non-empty table then targets row 0, so the header
    // and the first row light up.
    targetRow = getRowAt(cx.getY());
    if (targetRow == -1 && getModel().getRowCount()>0) targetRow = 0;
    // Repaints so the renderers pick up the new targetRow.
    repaint();

    // check for our own node flavor
    String s = (String)cx.getEnvelope().getData(TransferFormat.string);
    if (s.startsWith("navFileEditorNode")) return 16;

    // otherwise its external
    return 16;
  }
  
  public void dragExit(TransferContext cx)
  {
    targetRow = -1;
    repaint();
  }
  
  public CommandArtifact drop(TransferContext cx)
    throws Exception 
  {
    targetRow = -1;
    // A drop passes false to the editor; a clipboard paste (insertTransferData below) passes true.
    return editor.insertTransferData(cx, false);
  }

  public TransferEnvelope getTransferData()
    throws Exception
  {
    DragRenderer r = editor.makeDragRenderer();
    // A null envelope leaves nothing to copy or cut, using the same test as mouseDragStarted.
    return r != null ? TransferEnvelope.make("navFileEditorNode") : null;
  }
  
  public CommandArtifact insertTransferData(TransferContext cx)
    throws Exception 
  { 
    return editor.insertTransferData(cx, true);
  }

  public CommandArtifact removeTransferData(TransferContext cx)
    throws Exception 
  { 
    // true makes TransferSupport remove editor.dragNodes rather than the selected rows.
    return editor.txSupport.doDelete(true);
  }
  
  public CommandArtifact doDelete()
    throws Exception 
  { 
    // false makes TransferSupport remove the currently selected rows.
    return editor.txSupport.doDelete(false);
  }

////////////////////////////////////////////////////////////////
// Renderers
////////////////////////////////////////////////////////////////
  
  class HeaderRenderer extends TreeTableHeaderRenderer
  {
    public BBrush getForeground(TableHeaderRenderer.Header header)
    { 
      // The header is tinted whenever any row is targeted.
      return targetRow > -1 ? Theme.widget().getDropOkForeground() : super.getForeground(header);
    }
    public BBrush getBackground(TableHeaderRenderer.Header header)
    { 
      return targetRow > -1 ? Theme.widget().getDropOkBackground() : super.getBackground(header);
    }
  }
  
  class CellRenderer extends TreeTableCellRenderer
  {
    public BBrush getForeground(TableCellRenderer.Cell cell)
    { 
      // Only the cell row equal to targetRow gets the drop colours.
      return cell.row == targetRow ? Theme.widget().getDropOkForeground() : super.getForeground(cell);
    }

    public BBrush getBackground(TableCellRenderer.Cell cell)
    { 
      return cell.row == targetRow ? Theme.widget().getDropOkBackground() : super.getBackground(cell);
    }
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  int targetRow = -1;
  BNavFileEditor editor;
}
