/*
 * Builds a dialog widget that edits one permission set per category, shown as a table with a
 * category column and a column of six checkboxes: operator read, write and invoke, then admin
 * read, write and invoke. open loads the categories sized to the given map, builds the grid, shows
 * it with OK/cancel buttons and, on OK, turns each row's checks back into permission bitmasks
 * through save. Each Row keeps parallel checks, enabled and implied arrays; the controller toggles
 * checks on mouse presses, the row recomputes what is implied, and the cell renderer paints green,
 * grey or disabled blocks from that state. Slot 0 of rows is never filled, so the table model and
 * controller shift every table row index up by one.
 */
package com.tridium.workbench.user;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.category.Category;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableHeaderRenderer;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * BPermissionGrid allows user to edit permissions.
 */
public class BPermissionGrid 
  extends BWidget
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissionGrid.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /** 
   * Show a permission grid window.  The permission
   * array is indexed by category.  If a permission is
   * checked off, then it gets "or'ed" in to its
   * corresponding array index.  If null is returned
   * then the operation was cancelled.
   */
  public static BPermissionsMap open(BWbShell shell, BPermissionsMap map, BPermissionsMap max)
  {
    // Same as the four-argument open, using the localized permissions title from this class's
    // lexicon.
    return open(shell, map, max, lexTitle);
  }  
  
  /** 
   * Show a permission grid window.  The permission
   * array is indexed by category.  If a permission is
   * checked off, then it gets "or'ed" in to its
   * corresponding array index.  If null is returned
   * then the operation was cancelled.
   */
  public static BPermissionsMap open(BWbShell shell, BPermissionsMap map, BPermissionsMap max, String title)
  {
    // Any throwable, whether from loading categories, building the grid or saving, is shown in an
    // error dialog and answered with null, exactly like a cancel.
    try
    {                            
      // load categories
      Category[] categories = Category.load(shell, map.size()).categories; 
    
      // make permission grid      
      BPermissionGrid grid = new BPermissionGrid(categories, map, max);
      
      // show dialog with ok/cancel buttons, continue only on ok
      int r = BDialog.open(shell, title, grid, 3);
      // Any dialog result other than 1 counts as cancel, so the grid's edits are dropped and null
      // is returned.
      if (r != 1) return null;
          
      // save changes   
      return grid.save();    
    }
    catch(Throwable e)
    {
      BDialog.error(shell, BDialog.TITLE_ERROR, "Cannot config permissions", e);
      return null;
    }
  }  

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BPermissionGrid()
  {
    // The grid cannot be built without categories and maps, so the no-argument constructor always
    // fails.
    throw new IllegalStateException();
  }  
  
  /**
   * A null maxMap, or a missing entry for a category index, lets that row be raised to every
   * permission.
   */
  public BPermissionGrid(Category[] categories, BPermissionsMap map, BPermissionsMap maxMap)
  {                     
    this.map = map;
    model = new Model();
    table = new BTable(model);
    table.setHeaderRenderer(new HeaderRenderer());
    table.setCellRenderer(new CellRenderer());
    table.setController(new Controller());
    table.setOptionsButtonVisible(false);
    
    // The loop starts at 1, so rows[0] and categories[0] are never used; map must answer
    // getPermissions for every index below categories.length.
    rows = new Row[categories.length];      
    for (int i = 1; i<rows.length; ++i)
    {
      BPermissions categoryMax = BPermissions.all;
      if (maxMap != null && maxMap.getPermissions(i) != null)
        categoryMax = maxMap.getPermissions(i);
      rows[i] = new Row(categories[i], map.getPermissions(i), categoryMax);
    }
  
    add("table", table);
  }

////////////////////////////////////////////////////////////////
// BWidget
////////////////////////////////////////////////////////////////

  public BPermissionsMap save()
  {
    // The result has the same length as rows, with slot 0 left null and each other slot built from
    // only the explicit checks of its row.
    BPermissions[] p = new BPermissions[rows.length];
    for (int i=1; i<p.length;  ++i) p[i] = BPermissions.make(rows[i].toMask());
    return BPermissionsMap.make(p);
  }

////////////////////////////////////////////////////////////////
// Internals
////////////////////////////////////////////////////////////////

  public Row[] getSelectedRows()
  {
    // Selection indices are table rows, which start at 0, while rows starts at 1; selected table
    // row 0 maps to rows[1].
    int[] indices = table.getSelection().getRows();
    Row[] x = new Row[indices.length];
    for (int i=0; i<x.length; ++i)
      x[i] = rows[ indices[i]+1 ];
    return x;
  }
  
  @Override
  public void computePreferredSize()
  {
    // permission block width 
    blockWidth = CHECKW;
    BFont hf = Theme.table().getHeaderFont();
    double tw = Math.max( hf.width(lexOperator), hf.width(lexAdmin) ) + 10;
    blockWidth = Math.max(blockWidth, (int)(tw / 3));
    BFont cf = Theme.table().getCellFont();
    double cw = 0;
    for (int i=0; i<lexPermissions.length; ++i)
      cw = Math.max(cw, cf.width(lexPermissions[i]) + 10);
    blockWidth = Math.max(blockWidth, cw);
    
    // compute table preferred
    table.computePreferredSize();
    double pw = table.getPreferredWidth();
    // The preferred width is clamped to 300..800 and the height is fixed at 300; the table scrolls
    // inside that.
    if (pw > 800) pw = 800;
    if (pw < 300) pw = 300;

    // setPreferredSize
    setPreferredSize(pw, 300);
  }

  /**
   * The table fills the whole widget.
   */
  public void doLayout(BWidget[] kids)
  {
    double w = getWidth();
    double h = getHeight();
    table.setBounds(0, 0, w, h);
  }
  
////////////////////////////////////////////////////////////////
// Table Model
////////////////////////////////////////////////////////////////
  
  protected class Model extends TableModel 
  {           
    public int getRowCount() 
    { 
      // Slot 0 of rows is unused, so the table shows one row fewer than the array holds.
      return rows.length-1;   
    }

    public int getColumnCount() 
    { 
      return 2; 
    }
    
    public String getColumnName(int col) 
    { 
      // paintHeader draws its own labels, so this name is not what appears in either header.
      return "?";  
    }
       
    public Object getSubject(int row) 
    { 
      return rows[row+1]; 
    }
    
    public Object getValueAt(int row, int col) 
    {
      // Both columns get the whole Row; the renderers choose what to draw by column number.
      return rows[row+1];
    }                
  }
  
////////////////////////////////////////////////////////////////
// Header Renderer
////////////////////////////////////////////////////////////////

  protected class HeaderRenderer extends TableHeaderRenderer  
  {
    public double getHeaderHeight() 
    { 
      // 35 fits two text lines: the operator/admin labels at baseline 15 and the permission
      // letters at baseline 31.
      return 35; 
    }
    
    @Override
    public double getPreferredHeaderWidth(Header header)
    {
      // The permission column is exactly six blocks wide, matching the cell renderer so header
      // blocks line up with the check blocks.
      if (header.column == 1) return blockWidth * CHECK_COUNT;
      return super.getPreferredHeaderWidth(header) + 20;
    }
    
    public void paintHeader(Graphics g, Header header)
    {
      // paint background
      Theme.table().paintHeaderBackground(g, header, getBackground(header));
        
      // setup
      BFont font = Theme.table().getHeaderFont();
      g.setFont(font);
      BBrush fg = getForeground(header);
      g.setBrush(fg);

      // category header
      if (header.column == 0)
      {
        g.drawString(lexCategory, 5, 22);
        if (getTable().getSortColumn() == header.column)
        {
          boolean ascending = getTable().isSortAscending();
          Theme.table().paintSortIcon(g, header, ascending);
        }
      }
      
      // operator/admin header
      else
      {
        // Operator is centered over blocks 0..2 and Admin over blocks 3..5; with blockWidth 30 and
        // a label 50 wide, x is (90 - 50) / 2 = 20 and the admin label starts at 90 + 20 = 110.
        double tw = font.width(lexOperator);
        g.drawString(lexOperator, (blockWidth*3 - tw)/2, 15);
        tw = font.width(lexAdmin);
        g.drawString(lexAdmin, blockWidth*3 + (blockWidth*3 - tw)/2, 15);
        // Each letter is centered in its block, and a short separator from y 19 to 31 sits under
        // the group labels; the brush alternates, so it is reset to fg each pass.
        for(int i=0; i<CHECK_COUNT; ++i)
        {
          double x = blockWidth*i;
          String t = lexPermissions[i];
          tw = font.width(t);                    
          g.setBrush(fg);
          g.drawString(t, x + 2 + (blockWidth - tw)/2, 31);
          g.setBrush(headerGrid);
          g.strokeLine(x + blockWidth+1, 19, x + blockWidth+1, 31);
        }       
        g.setBrush(headerGrid);        
        // A taller separator from y 3 splits the operator group from the admin group.
        g.strokeLine(blockWidth*3 + 1, 3, blockWidth*3 + 1, 31);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Cell Renderer
////////////////////////////////////////////////////////////////

  protected class CellRenderer extends TableCellRenderer
  {     
    @Override
    public double getPreferredCellWidth(Cell cell)
    {
      Row row = (Row)cell.value;
      if (cell.column == 1) return blockWidth * CHECK_COUNT;
      return super.getPreferredCellWidth(cell);
    }
    
    @Override
    public void paintCell(Graphics g, Cell cell)
    {
      Row row = (Row)cell.value;
      
      // setup
      BTable table = getTable();
      BBrush fg = Theme.table().getTextBrush(table);
      BBrush bg = Theme.table().getControlBackground(table);
      // Selection colours are used only in the category column; the permission blocks keep the
      // normal background.
      if (cell.column == 0 && cell.selected)
      { 
        fg = Theme.table().getSelectionForeground(table);
        bg = Theme.table().getSelectionBackground(table);
      }
      
      // background
      g.setBrush(bg);
      g.fillRect(0, 0, cell.width, cell.height);
      
      // paint category name for first column
      g.setBrush(fg);
      g.setFont(Theme.table().getCellFont());
      if (cell.column == 0)
      {
        // The baseline sits 10 above the bottom of the cell.
        g.drawString(row.display, 3, cell.height-10);
      }
      
      // paint permissions for second cell
      else if (cell.column == 1)
      {
        paintPermission(g, cell, row);
      }      
    }
    
    public void paintPermission(Graphics g, Cell cell, Row row)
    {                 
      // Block i covers x from i*blockWidth to (i+1)*blockWidth, the same positions the controller
      // uses for hit tests.
      for (int i=0; i<row.checks.length; ++i)
      {
        double x = i*blockWidth;        
        boolean check = row.checks[i];
        boolean implied = row.implied[i];
        boolean enabled = row.enabled[i];
        
        // make sure grid line is drawn behind any disabled background
        if (!enabled)
        {
          // draw background
          BBrush grid = getTable().getGridBrush();
          // A null table grid brush falls back to the theme's grid brush; the fill starts at x+1
          // and is blockWidth-1 wide, so the separator drawn later on the right edge stays
          // visible.
          if (!grid.isNull()) {
            g.setBrush(grid);
          }
          else {
            g.setBrush(Theme.table().getGridBrush());
          }
          g.fillRect(x+1, 0, blockWidth-1, cell.height);
        }
        
        // draw check mark
        if (check || implied)
        {        
          // use color if implied
          if (implied)
            g.setBrush(impliedColor);
          else
            g.setBrush(BColor.make(0xff008000));
          
          // The mark is about 7 wide and 6 tall, from y 10 to 16, centered by (blockWidth-6)/2;
          // with blockWidth 20 it starts at x+7.
          double dx = x + (blockWidth-6)/2;
          double dy = 10;      
          g.strokeLine(dx, dy+4, dx+2, dy+6);
          g.strokeLine(dx+1, dy+4, dx+2, dy+5);
          g.strokeLine(dx+1, dy+3, dx+3, dy+5);
          g.strokeLine(dx+2, dy+4, dx+6, dy);
          g.strokeLine(dx+2, dy+5, dx+6, dy+1);
          g.strokeLine(dx+3, dy+5, dx+7, dy+1);
        }
        
        // draw grid
        g.setBrush(gridColor);
        g.strokeLine(x+blockWidth, 0, x+blockWidth, cell.height);             
      }
    }
    
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  /** 
   * Controller is used to manage the toggle state operations.
   */
  protected class Controller
    extends TableController
  {
 
    @Override
    protected void headerPressed(BMouseEvent event, int column)
    {
      // if not pressing operator or permission, pass off
      if (column != 1) 
      {
        super.headerPressed(event, column);
        return;
      }

      // map event coordinates to permission index      
      RectGeom r = table.getHeaderBounds(column);
      // Presses in the top band (y < 18) are on the operator/admin labels and are ignored; below
      // that, x / blockWidth picks the block, so x 95 with blockWidth 30 gives index 3, admin
      // read.
      double x = event.getX() - r.x;
      double y = event.getY() - r.y;
      if (y < 18) return;
      int index = (int)(x/blockWidth);
      if (index >= 6) return;
      // This local array shadows the rows field and holds only the selected rows.
      Row[] rows = getSelectedRows();
      if (rows.length <= 0) return;

      // negate based on first row
      boolean state = !rows[0].checks[index];
      for (int i=0; i<rows.length; ++i)
        rows[i].setCheck(index, state);
      
      // repaint
      repaint();
    }    
    
    @Override
    protected void cellPressed(BMouseEvent event, int row, int column)
    {
      // if not pressing operator or permission, pass off
      if (column != 1) 
      {
        super.cellPressed(event, row, column);
        return;
      }
            
      // map event coordinates to permission index      
      RectGeom r = table.getCellBounds(row, column);     
      // Only the x offset matters here; the pressed table row again maps to rows[row+1].
      double x = event.getX() - r.x;
      int index = (int)(x/blockWidth);
      if (index >= 6) return;
      Row active = rows[row+1];
      boolean state = !active.checks[index];
            
      // negate based on active row only
      active.setCheck(index, state);

      // reset table model repaint
      getTable().fireTableModified(event);
      repaint();
    }    
    
  }
  
////////////////////////////////////////////////////////////////
// Row
////////////////////////////////////////////////////////////////
  
  /**
   * Row represents one row in the table model.
   */
  public static class Row
  {
    /**
     * max is stored before setPermissions because the enabled flags are computed from it; cur must
     * not be null.
     */
    public Row(Category category, BPermissions cur, BPermissions max)
    {
      this.index = category.index;
      this.display = category.display;
      this.max = max;
      setPermissions(cur);
    }
    
    @Override
    public String toString() { return display; }
    /**
     * Operator bits are 0x01, 0x02 and 0x04, admin bits 0x10, 0x20 and 0x40; admin read plus
     * operator write gives 0x12. Implied permissions add no bits, since they are not in checks.
     */
    public int toMask()
    {
      int mask = 0;
      
      if (checks[OR]) mask |= 0x01;
      if (checks[OW]) mask |= 0x02;
      if (checks[OI]) mask |= 0x04;
      if (checks[AR]) mask |= 0x10;
      if (checks[AW]) mask |= 0x20;
      if (checks[AI]) mask |= 0x40;
      
      return mask;
    }
 
    public void setPermissions(BPermissions cur)
    {
      checks[OR] = cur.hasOperatorRead();
      checks[OW] = cur.hasOperatorWrite();
      checks[OI] = cur.hasOperatorInvoke();
      checks[AR] = cur.hasAdminRead();
      checks[AW] = cur.hasAdminWrite();
      checks[AI] = cur.hasAdminInvoke();         
      
      // enabled
      enabled[OR] = max.hasOperatorRead() || max.hasAdminRead() || cur.hasOperatorRead();
      enabled[OW] = max.hasOperatorWrite() || max.hasAdminWrite() || cur.hasOperatorWrite();
      enabled[OI] = max.hasOperatorInvoke() || max.hasAdminInvoke() || cur.hasOperatorInvoke();
      // Admin blocks depend only on the max's admin right or the current value.
      enabled[AR] = max.hasAdminRead() || cur.hasAdminRead();
      enabled[AW] = max.hasAdminWrite() || cur.hasAdminWrite();
      enabled[AI] = max.hasAdminInvoke() || cur.hasAdminInvoke();
   
      calculateImplied();
    }
    
    public void setCheck(int checkIndex, boolean state)
    {
      // A press on a disabled block changes nothing, but implied flags are still recomputed.
      if (enabled[checkIndex]) checks[checkIndex] = state;
      calculateImplied();
    }

    /**
     * After the implied flags are rebuilt, any explicit check they cover is dropped and is not
     * restored when the covering check is removed: with operator read and write checked, operator
     * read is cleared, and unchecking operator write then leaves both off.
     */
    public void calculateImplied()
    {
      // clear implied
      for (int i=0; i<implied.length; ++i) implied[i] = false;

      // OperatorWrite implies OperatorRead
      if (checks[OW]) implied[OR] = true;
      
      // AdminRead implies OperatorRead
      if (checks[AR]) implied[OR] = true;

      // AdminWrite implies AdminRead + OperatorWrite + OperatorRead
      if (checks[AW]) implied[AR] = implied[OW] = implied[OR] = true;
      
      // AdminInvoke implies OperatorInvoke
      if (checks[AI]) implied[OI] = true;
   
      // clear any checks which are implied from some other enabled check
      for (int i=0; i<implied.length; ++i)
      {
        if (implied[i]) checks[i] = false;
      }
    }
    
    /** Display text for the category. */
    public String display;
    
    /** Category index to which this row belongs. */
    public int index;

    /** Maximum that this can be set to. */
    public BPermissions max;
    
    /** Is check box enabled. */
    public boolean[] enabled = new boolean[6];

    /** Is checked. */
    public boolean[] checks = new boolean[6];
    
    /** Is implied by another checked field for this row. */
    public boolean[] implied = new boolean[6];
  }
  
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
    
  static final Lexicon lex = Lexicon.make(BPermissionGrid.class);
  static final String lexTitle = lex.getText("permission.permissions");
  static final String lexCategory = lex.getText("category.category");
  static final String lexOperator = UiLexicon.bajaui().getText("security.operator");
  static final String lexAdmin    = UiLexicon.bajaui().getText("security.admin");
  /**
   * The letters read, write and invoke appear twice, operator first and admin second, in the same
   * order as OR through AI.
   */
  static final String[] lexPermissions = { UiLexicon.bajaui().getText("security.r").trim(), UiLexicon.bajaui().getText("security.w").trim(), UiLexicon.bajaui().getText("security.i").trim(), UiLexicon.bajaui().getText("security.r").trim(), UiLexicon.bajaui().getText("security.w").trim(), UiLexicon.bajaui().getText("security.i").trim() };
  
  /**
   * Matches the length of the three Row arrays and the literal 6 used by the controller's hit
   * tests.
   */
  static final int CHECK_COUNT = 6;
  /**
   * The smallest width a checkbox block may have.
   */
  static final double CHECKW = 20;
  
  protected static final BBrush headerGrid   = BColor.make(50, 50, 50).toBrush();
  /**
   * Read from the theme once, when the class loads.
   */
  protected static final BBrush gridColor    = Theme.table().getGridBrush();
  protected static final BBrush impliedColor = BColor.make(0xff999999).toBrush();
    
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
    
  Model model;      
  protected BTable table;
  BPermissionsMap map;
  protected Row[] rows;
  /**
   * Stays 0 until computePreferredSize runs; header, cell painting and hit tests all place blocks
   * from it.
   */
  protected double blockWidth = 0;
  
  /**
   * Block indices: operator read, write and invoke are 0..2, admin read, write and invoke are
   * 3..5, in the order of the header layout and lexPermissions.
   */
  final static int OR = 0;
  final static int OW = 1;
  final static int OI = 2;
  final static int AR = 3;
  final static int AW = 4;
  final static int AI = 5;

}
