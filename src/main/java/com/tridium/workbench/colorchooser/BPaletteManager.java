/*
 * Lets the user remove and reorder a palette of brushes in a dialog. The constructor copies the
 * given array into a list that the table model, the swatch renderer and the three commands all
 * read and change in place. Once the dialog is accepted, openInDialog returns that list as a new
 * array. The remove, move-up and move-down buttons are enabled or disabled after each mouse press
 * and each command run, depending on whether any row is selected.
 */
package com.tridium.workbench.colorchooser;

import com.tridium.ui.theme.Theme;

import java.util.ArrayList;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;

public class BPaletteManager
  extends BEdgePane
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPaletteManager.class);

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public static BBrush[] openInDialog(BWidget owner, BBrush[] blist)
  {
    BPaletteManager manager = new BPaletteManager(blist);
    // A dialog result of 1 returns the edited list, possibly shorter or reordered; any other
    // result returns null.
    if (1 == BDialog.open(owner, lex.getText("colorChooser.managePalette"), manager, 3))
      return manager.list.toArray(new BBrush[manager.list.size()]);
    else
      return null;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BPaletteManager()
  {
    // Construction without a brush list is refused; only the array constructor builds a usable
    // manager.
    throw new IllegalStateException();
  }

  public BPaletteManager(BBrush[] blist)
  {
    // Elements are copied into list, so edits never change the caller's array.
    for (int i=0; i<blist.length; ++i)
      list.add(blist[i]);

    // table
    BTable table = new BTable(model = new Model());
    table.setHeaderVisible(false);
    // Multiple selection lets each command act on several rows at once.
    table.setMultipleSelection(true);
    table.setCellRenderer(new Renderer());
    table.setController(new Controller());
    BConstrainedPane pane = new BConstrainedPane(new BBorderPane(table, BBorder.inset, BInsets.make(0,0,0,0)));
    pane.setMinHeight(200);
    pane.setMaxHeight(400);
    pane.setMinWidth(200);

    // buttons
    BGridPane buttons = new BGridPane(1);
    buttons.setValign(BValign.top);
    buttons.setColumnAlign(BHalign.fill);
    buttons.add(null, new BButton(remove=new Remove(this)));
    buttons.add(null, new BButton(moveUp=new MoveUp(this)));
    buttons.add(null, new BButton(moveDown=new MoveDown(this)));

    BEdgePane edge = new BEdgePane();
    edge.setCenter(pane);
    edge.setRight(new BBorderPane(buttons, 0, 0, 0, 5));
    setCenter(new BBorderPane(edge, 10, 10, 10, 10));


    // Buttons start disabled, as nothing is selected yet; the commands index rows[0], so running
    // one with no selection would fail.
    remove.setEnabled(false);
    moveUp.setEnabled(false);
    moveDown.setEnabled(false);

  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  class Controller
    extends TableController
  {
    public void mousePressed(BMouseEvent event)
    {
      // The default handling runs first, so the selection already reflects this press when the
      // buttons are updated.
      super.mousePressed(event);
      boolean selected = model.getSelection().getRows().length > 0;
      remove.setEnabled(selected);
      moveUp.setEnabled(selected);
      moveDown.setEnabled(selected);
    }
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  class Model
    extends TableModel
  {
    public int getColumnCount() { return 1; }
    public String getColumnName(int c) { return ""; }
    /**
     * One row per brush, read directly from list.
     */
    public int getRowCount()    { return list.size(); }
    public Object getValueAt(int row, int col) { return list.get(row); }
    public Object getSubject(int row) { return list.get(row); }
  }

////////////////////////////////////////////////////////////////
// Renderer
////////////////////////////////////////////////////////////////

  class Renderer
    extends TableCellRenderer
  {
    /**
     * The fixed height of 21 leaves room for the 15 by 15 swatch drawn at offset 2, plus its
     * outline.
     */
    public double getCellHeight() { return 21.0; }

    public void paintCell(Graphics g, Cell cell)
    {
      paintCellBackground(g, cell);

      BBrush b = (BBrush)list.get(cell.row);
      g.setBrush(b);
      // Fills the swatch with the row's own brush, then outlines it in black.
      g.fillRect(2, 2, 15, 15);
      g.setBrush(BColor.black);
      g.strokeRect(2, 2, 15, 15);

      String s = getCellText(cell);
      BFont font = Theme.table().getCellFont();
      g.setFont(font);
      g.setBrush(cell.selected ? getSelectionForeground(cell) : getForeground(cell));
      // Text starts at x 22, just right of the swatch, which ends at 17, with its baseline 4 below
      // the font ascent.
      g.drawString(s, 22, font.getAscent()+4);
    }
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  class Remove
    extends Command
  {
    public Remove(BWidget owner)
    {
      super(owner, module, "colorChooser.managePalette.remove");
    }
    public CommandArtifact doInvoke()
    {
      int[] rows = model.getSelection().getRows();
      model.getSelection().deselectAll();
      for (int i=0; i<rows.length; ++i)
        list.remove(rows[i]-i);
      model.getTable().relayout();
      boolean selected = model.getSelection().getRows().length > 0;
      remove.setEnabled(selected);
      moveUp.setEnabled(selected);
      moveDown.setEnabled(selected);

      return null;
    }
  }

  class MoveUp
    extends Command
  {
    public MoveUp(BWidget owner)
    {
      super(owner, module, "colorChooser.managePalette.moveUp");
    }
    public CommandArtifact doInvoke()
    {
      int[] rows = model.getSelection().getRows();
      // If the top row is selected the block cannot move up, so nothing changes.
      if (rows[0] == 0) return null;
      model.getSelection().deselectAll();
      // Working from the first selected row onward, each row swaps with the one above it; e.g.
      // rows {2, 3} move to {1, 2} and the row that was at 1 ends at 3.
      for (int i=0; i<rows.length; ++i)
      {
        BBrush obj = list.remove(rows[i]);
        list.add(rows[i]-1, obj);
        model.getSelection().select(rows[i]-1);
      }
      boolean selected = model.getSelection().getRows().length > 0;
      remove.setEnabled(selected);
      moveUp.setEnabled(selected);
      moveDown.setEnabled(selected);
      return null;
    }
  }

  class MoveDown
    extends Command
  {
    public MoveDown(BWidget owner)
    {
      super(owner, module, "colorChooser.managePalette.moveDown");
    }
    public CommandArtifact doInvoke()
    {
      int[] rows = model.getSelection().getRows();
      // If the last row is selected the block cannot move down, so nothing changes.
      if (rows[rows.length-1] == list.size()-1) return null;
      model.getSelection().deselectAll();
      // Works from the last selected row so each moves into a slot no other selected row still
      // needs; e.g. rows {1, 2} among five brushes move to {2, 3} and the row that was at 3 ends
      // at 1.
      for (int i=rows.length-1; i>=0; --i)
      {
        BBrush obj = list.remove(rows[i]);
        list.add(rows[i]+1, obj);
        model.getSelection().select(rows[i]+1);
      }
      boolean selected = model.getSelection().getRows().length > 0;
      remove.setEnabled(selected);
      moveUp.setEnabled(selected);
      moveDown.setEnabled(selected);
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static BModule module = Sys.getModuleForClass(BPaletteManager.class);
  private static Lexicon lex = Lexicon.make("wbutil");
  /**
   * Working copy of the palette, shared by the model, the renderer and the commands; openInDialog
   * returns it.
   */
  private ArrayList<BBrush> list = new ArrayList<>();
  private Model model;
  private Remove remove;
  private MoveUp moveUp;
  private MoveDown moveDown;

}
