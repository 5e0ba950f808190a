/*
 * Shows categories as a one-column checked table, keeping a "selected" flag per row taken from one
 * mask and a "trump" flag taken from a second mask. load() fills the rows from Category.load and
 * leaves array slot 0 empty, so table row r is always rows[r+1]. In trump mode the trump flags are
 * painted in grey and clicks are ignored. Otherwise a click toggles "selected" and marks the
 * plugin modified. When a BCategoryViewSupport is supplied, load() fills its categories array and
 * its permission check decides which rows may change.
 */
package com.tridium.workbench.category;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.BWbShell;

/**
 * BCategoryCheckList is a table which renders a list of categories.
 *
 */
public class BCategoryCheckList
  extends BWbPlugin
{ 
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCategoryCheckList.class);

  public BCategoryCheckList() 
  { 
    // Model, Controller and Renderer are inner classes that read the enclosing rows and trump
    // fields directly, so a repaint or relayout is enough to show new state.
    table = new BTable(new Model(), new Controller());
    table.setCellRenderer(new Renderer());
    table.setOptionsButtonVisible(false);
    setContent(table); 
  }

  public BCategoryCheckList(BCategoryViewSupport viewSupport)
  {
    this();
    this.viewSupport = viewSupport;
  }

//////////////////////////////////////////////////////////////////////////
// BCategoryCheckList
//////////////////////////////////////////////////////////////////////////

  public boolean isTrump() { return trump; }
  
  /**
   * Only the displayed flag and the click handling change here; the selected flags are kept, so
   * leaving trump mode restores the earlier choices.
   */
  public void setTrump(boolean trump)
  { 
    this.trump = trump; 
    repaint();
  }
  
  public void selectAll()
  { 
    // Starts at 1 to skip the empty slot 0. Rows whose category the view support denies keep their
    // current state.
    for (int i=1; i<rows.length; i++) 
    {
      if( hasCategoryPermissions(rows[i].index) )
      {
        rows[i].selected = true;
      }
    }
    repaint();
  }
  
  public void deselectAll()
  { 
    for (int i=1; i<rows.length; i++) 
    {
      if( hasCategoryPermissions(rows[i].index) )
      {
        rows[i].selected = false;
      }
    }
    repaint();
  }

  /**
   * Load categories from the service and initialize the 
   * list with the specified master and trump masks.
   */
  public void load(BWbShell shell, BCategoryMask mask, BCategoryMask trumpMask)
  {
    // save
    this.mask = mask;
    this.trumpMask = trumpMask;

    // load categories
    Category.Result result = Category.load(shell, mask.size()+1);

    // copy the raw ones to the view support
    // (don't include index#0 which is empty)
    if (null != viewSupport)
    {
      // Slot 0 is dropped, so viewSupport.categories[k] holds result.categories[k+1];
      // hasCategoryPermissions subtracts 1 to match. For example, category index 3 maps to
      // viewSupport.categories[2].
      int len = result.categories.length-1;
      viewSupport.categories = new Category[len];
      System.arraycopy(result.categories, 1, viewSupport.categories, 0, len);
    }

    // prepare rows
    Row[] rows = new Row[result.categories.length];
    // Row's constructor reads this.mask and this.trumpMask, so both must be assigned before this
    // loop. The rows are built in a local array and published in one step.
    for (int i=1; i<rows.length; i++)
      rows[i] = new Row(this, result.categories[i]);
    this.rows = rows;
    this.service = result.service;

    // layout
    table.relayout();
  }

  /**
   * Save the current selected/unselected rows into
   * a BCategoryMask to return to the caller.
   */
  public BCategoryMask save()
  {
    // Callers must leave trump mode or check their toggle first; BCategoryMaskFE and
    // BCategorySheet both substitute a fixed mask instead of calling this.
    if (trump) throw new IllegalStateException("Cannot call save() in trump model");

    // Two passes are used, first counting and then filling, so the index array has the exact size.
    // For example, if rows 2 and 4 of rows 1..4 are selected, the result is {2, 4}. The indices
    // written are array positions.
    int numsel = 0;
    for (int i=1; i<rows.length; i++) if (rows[i].selected) numsel++;
    int pos = 0;
    int[] indices = new int[numsel];
    for (int i=1; i<rows.length; i++)
      if (rows[i].selected) indices[pos++] = i;

    // The list counts as unmodified once its state has been read back into a mask.
    clearModified();
    return BCategoryMask.make(indices);
  }
  
  private boolean hasCategoryPermissions( int categoryIndex )
  {
    // Returns false when there is no view support, which locks every row. categoryIndex-1 is the
    // offset into the copied categories array.
    return null != viewSupport && viewSupport.hasCategoryPermissions( viewSupport.categories[categoryIndex-1] );
  }
  
////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////  

  class Model extends TableModel
  {
    /**
     * The empty slot 0 is not counted, so a load that yields no categories, or the initial
     * one-slot array, gives an empty table.
     */
    public int getRowCount() { return rows.length-1; }
    
    public int getColumnCount() { return 1; }
    
    public String getColumnName(int col) { return lexCategories; }
    
    public Object getSubject(int row) { return rows[row+1]; }
    
    public Object getValueAt(int row, int col) { return rows[row+1].display; }
  }
  
  //////////////////////////////////////////////////////////////////////////
  //Controller
  //////////////////////////////////////////////////////////////////////////
    
  class Controller  extends TableController
  {
    /**
     * debugClickEnabled skips only the permission check; trump mode still blocks toggling. A
     * release that is a popup trigger does not toggle the row.
     */
    protected void cellReleased(BMouseEvent event, int r, int c)
    {
      // check category permissions
      if( BCategoryViewSupport.debugClickEnabled!=true && hasCategoryPermissions( rows[r+1].index )!=true )
      {
        return;
      }

      if (trump) return;  // inherited mode


      if (!event.isPopupTrigger())
      {
        Row row = rows[r+1];
        row.selected = !row.selected;
        setModified();
        repaint();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Renderer
////////////////////////////////////////////////////////////////  

  class Renderer extends TableCellRenderer
  {
    @Override
    public BBrush getForeground(Cell cell)
    {
      // Rows are greyed when they are locked by trump mode or by missing permission.
      if( trump || hasCategoryPermissions(rows[cell.row+1].index)!=true )
      {
        return trumpForeground;
      }
      else
      {
        return super.getForeground(cell);
      } 
    }
    
    @Override
    public BBrush getSelectionForeground(Cell cell) { return getForeground(cell); }
    
    /**
     * The selection colours reuse the normal ones, so table selection does not hide whether a row
     * is checked or greyed.
     */
    public BBrush getSelectionBackground(Cell cell) { return getBackground(cell); }
    
    @Override
    public double getPreferredCellWidth(Cell cell)
      { return inset + super.getPreferredCellWidth(cell); }

    /**
     * Text is shifted right by inset (20) to make room for the check image drawn at x=2.
     * getPreferredCellWidth adds the same inset so the text is not clipped.
     */
    @Override
    public void paintCell(Graphics g, Cell cell)
    {
      paintCellBackground(g, cell);
      g.translate(inset, 0);
      super.paintCell(g, cell);
      g.translate(-inset, 0);
      
      Row row = rows[cell.row+1];
      // The check mark shows the trump flag in trump mode and the selected flag otherwise.
      boolean sel = trump ? row.trump : row.selected;
      if (sel) g.drawImage(check, 2, 0);
    }
  }

////////////////////////////////////////////////////////////////
// Row
////////////////////////////////////////////////////////////////  

  static class Row
  {
    Row(BCategoryCheckList list, Category cat)
    {
      this.index   = cat.index;
      this.display = cat.display; 
      // A category with index 0 or below is never looked up in the masks, so both of its flags
      // stay false.
      if (index > 0)
      {
        selected = list.mask.get(index);
        trump    = list.trumpMask.get(index);
      }
    }
    
    int index;
    String display;
    boolean selected;
    boolean trump;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////  
  
  static final Lexicon lex = Lexicon.make(BCategoryCheckList.class);
  static final String lexCategories = lex.getText("Categories");

  static final BImage check = BImage.make("module://icons/x16/check.png");
  static final int inset = 20;
  static final BBrush trumpForeground = BColor.gray.toBrush();
  
  BTable table;
  boolean trump;
  BCategoryMask mask;
  BCategoryMask trumpMask;
  
  /**
   * A one-slot array lets the model report zero rows before load() runs.
   */
  Row[] rows = new Row[1];
  /**
   * Assigned by load(); BCategorySheet's go-to-service command reads it.
   */
  BCategoryService service;

  BCategoryViewSupport viewSupport;
}
