/*
 * Shows the children of a FileChooserModel's current directory as a table and keeps the table's
 * row selection in step with the model's file selection. populateChildren copies the model's
 * children into the current table model, optionally dropping directories or files and moving
 * directories first. It must run again after each directory change or model swap. The Controller
 * turns Enter or double-click on a directory into navigation and Alt+Up into moving up. The
 * Selection subclass forwards row selects and deselects to the model as BIFile objects, and
 * ListModel or DetailsModel render the rows.
 */
package com.tridium.platform.ui.util;

import com.tridium.sys.module.BModuleNavNode;
import com.tridium.ui.file.FileChooserModel;

import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;

//*********************************************************
//
//  BFileChooserListView
//
//*********************************************************

public class BFileChooserListView
   extends BTable
{
  /**
   * The no-argument constructor throws, so every instance needs a FileChooserModel.
   */
  public BFileChooserListView() { throw new UnsupportedOperationException(); }  
  /**
   * Both show flags are set before populateChildren because filter and sort read them; the rows
   * are filled into the initial ListModel before it is installed.
   */
  public BFileChooserListView(FileChooserModel fileModel)
  {
    this.model     = new ListModel();
    this.fileModel = fileModel;
    
    setShowDirectories(true);
    setShowFiles(true);
    
    populateChildren();
    
    setModel(model);
    setController(new Controller());
    setSelection( new Selection() );
    setHeaderVisible(false);
    setHgridVisible(false);
    setVgridVisible(false);
  }
  
  public boolean getShowDirectories() { return showDirs; }
  public void setShowDirectories(boolean v) { showDirs = v; }

  public boolean getShowFiles() { return showFiles; }
  public void setShowFiles(boolean v) { showFiles = v; }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Populate the child nodes from the current directory.
   */
  public void populateChildren()
  {
    // Callers such as the dialog's pathModified must rerun this after the directory changes, since
    // the rows are a snapshot.
    BINavNode[] kids = fileModel.getChildren();
    model.kids = sort( filter(kids) );
  }
  
  private BINavNode[] filter(BINavNode[] files)
  {
    // Outside a BFileSpace every child is kept regardless of the show flags.
    if (!(fileModel.getSpace() instanceof BFileSpace))
      return files;
    
    List<BINavNode> list = new ArrayList<BINavNode>();
    for(BINavNode file: files)
    {
      if ((showDirs && file instanceof BIDirectory) ||
          (showFiles && !(file instanceof BIDirectory)))
      {
        list.add(file);
      }
    }
    
    // The result array is a BIFile[], so every kept node must be a BIFile or toArray throws
    // ArrayStoreException.
    BINavNode[] result = new BIFile[list.size()];
    return list.toArray(result);
  }
  
  private BINavNode[] sort(BINavNode[] files)
  {  
    // When either kind is hidden, only one kind remains, so the order is left as the model gave
    // it.
    if (!showDirs || !showFiles)
      return files;

    // Move directories ahead of the other files with a simple insertion sort.
    for(int i = 1; i < files.length; ++i)
    {
      // Each directory is swapped left past non-directories only, so relative order is kept.
      // Example: [f1, d1, f2, d2] becomes [d1, f1, f2, d2] at i=1, and d2 then passes f2 and f1 at
      // i=3, giving [d1, d2, f1, f2].
      if (files[i] instanceof BIDirectory)
      {
        for(int j = i; j > 0 && !(files[j - 1] instanceof BIDirectory); --j)
        {
          BINavNode temp = files[j - 1];
          files[j - 1] = files[j];
          files[j] = temp;
        }
      }
    }

    return files;
  }

  /**
   * Set an explicit selection from the current model.
   */  
  public void select(BIFile file)
  {
    // Matches by nav name, not identity, and selects the first match only if it isn't already
    // selected. A name absent from the current rows does nothing.
    for(int i = 0; i<model.kids.length; i++)
    {
      if (file.getNavName().equals(model.kids[i].getNavName()))
      {
        if (!getSelection().isSelected(i))
          getSelection().select(i);
        break;
      }
    }
  }

  /**
   * Change view to list of file icons only.
   */
  public void setListView()
  {
    // Each view switch installs a fresh model with no rows, so populateChildren must follow before
    // the table is queried.
    setModel(model = new ListModel());
    setHeaderVisible(false);
    populateChildren();
  }
  
  /**
   * Details is the default view for this widget.
   */      
  public void setDetailsView()
  {
    setModel(model = new DetailsModel());
    setHeaderVisible(true);
    populateChildren();
  }
  
  /**
   * Force the type and header visibility.
   */  
  public void setView(ListModel pModel, boolean pHeaderVisible)
  {
    // The caller's model instance is kept and refilled, replacing whatever rows it held.
    this.model = pModel;
    setModel(pModel);
    setHeaderVisible(pHeaderVisible);
    populateChildren();
  }

  public class Controller
    extends TableController
  {
    public void handleEnter(BKeyEvent event)
    {
      // A negative row means nothing is selected, so Enter is ignored.
      int row = getTable().getSelection().getRow();
      if (row >= 0)
        handleSelection(model.kids[row]);
    }
    
    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      handleSelection(model.kids[row]);
    }

    /**
     * Directories and nav containers are navigated into; any other node asks the model to choose
     * the selected files.
     */
    void handleSelection(BINavNode file)
    {
      if ( file instanceof BIDirectory || file instanceof BNavContainer )
      {
        fileModel.setDirectory(file);
      }
      else
      {
        fileModel.chooseSelectedFiles();
      }
    }
    
    public void keyPressed(BKeyEvent event)
    {
      super.keyPressed(event);
      
      // Handle up navigation with alt-up (38 = up arrow key code).
      if (event.getKeyCode() == 38 && event.isAltDown())
        fileModel.moveUpDirectory();
    }
    
    /**
     * Type-ahead search matches against column 0, the display name in both models.
     */
    public int getTextSearchColumn() { return 0; }
  }

  public class Selection
    extends TableSelection
  {
    /**
     * A signalled select replaces the model's selection, and the row guard skips indices past the
     * row count.
     */
    public void select(int row, boolean signal)
    {
      super.select(row, signal);
      if (signal)
        fileModel.deselectAll();

      if (row < model.getRowCount())
        handleSelect(row);
    }
    
    public void select(int anchor, int lead, boolean signal)
    {
      super.select(anchor, lead, signal);
      if (signal)
        fileModel.deselectAll();
      
      // Anchor and lead may arrive in either order; anchor 5 and lead 2 forward rows 2 through 5
      // to the model.
      int start = anchor, end = lead;
      if (end < start)
      {
        int temp = start;
        start = end;
        end = temp;
      }
      
      for(int r = start; r <= end; ++r)
        handleSelect(r);
    }
    
    public void select(int[] rows)
    {
      // Unlike the other overloads this does not clear the model's selection first, so the rows
      // are added to it.
      super.select(rows);
      
      for(int i = 0; i < rows.length; ++i)
        handleSelect(rows[i]);
    }
    
    public void deselect(int row)
    {
      super.deselect(row);

      // Only BIFile rows ever enter the model's selection, so other nodes need no removal.
      BINavNode nav = model.get(row);
      if (nav instanceof BIFile)
        fileModel.deselect((BIFile)nav);
    }
    
    public void deselectAll()
    {
      super.deselectAll();
      fileModel.deselectAll();
    }
    
    private void handleSelect(int row)
    {
      BINavNode nav = model.get(row);
      // Non-file nav nodes can be highlighted in the table but are never added to the model's
      // selection.
      if (nav instanceof BIFile)
        fileModel.select((BIFile)nav);
    }
  }
  
////////////////////////////////////////////////////////////////
// Toplevel model
////////////////////////////////////////////////////////////////

  public static class ListModel
    extends TableModel
  {
    /**
     * kids is null until populateChildren runs, so the row count can't be queried before that.
     */
    public int getRowCount()    { return kids.length; }
    public int getColumnCount() { return 1; }
    public String getColumnName(int col) { return ""; }
    public Object getValueAt(int row, int col) { return kids[row].getNavDisplayName(null); }

    public BImage getRowIcon(int row)
    { 
      return BImage.make(kids[row].getNavIcon());
    }
    
    public BINavNode get(int row) { return kids[row]; }
    
    protected BINavNode[] kids;
  }

////////////////////////////////////////////////////////////////

  public static class DetailsModel
    extends ListModel
  {
    public int getColumnCount() 
    {
      // The layout follows the first row only: an empty list or a file first gives name, size and
      // modified columns, and anything else gives one name column.
      if (kids.length == 0 || kids[0] instanceof BIFile)
        return 3;
      else if (kids[0] instanceof BModuleNavNode)
        return 1;
      else
        return 1; // any other nav node
    }
      
    public String getColumnName(int col) 
    {
      if (kids.length == 0 || kids[0] instanceof BIFile)
      {
        switch(col)
        {
          case 0: return UiLexicon.bajaui().getText("fileChooser.name");
          case 1: return UiLexicon.bajaui().getText("fileChooser.size");
          case 2: return UiLexicon.bajaui().getText("fileChooser.lastModified");
          default: return "";
        }
      }
      else if (kids[0] instanceof BModuleNavNode)
      {
        switch(col)
        {
          case 0: return "Name";
          default: return "";
        }
      }
      else // any other nav node
        return UiLexicon.bajaui().getText("fileChooser.name");
    }
      
    public Object getValueAt(int row, int col) 
    { 
      // Each row is rendered by its own type, so a mixed list shows file details for files and
      // plain names for other nodes.
      if (kids[row] instanceof BIFile)
        return getFileDetail( row, col );
      else if (kids[row] instanceof BModuleNavNode)
        return getModuleDetail( row, col );
      else
        return super.getValueAt(row, col); // any other nav node
    }

  //////////////////////////////////////////////////////////////////////////
  // Support
  //////////////////////////////////////////////////////////////////////////

    private Object getFileDetail( int row, int col )
    {
      BIFile f = (BIFile)kids[row];

      switch(col)
      {
        case 0: 
          return super.getValueAt(row, col);
        case 1:
        {      
          // Directories show a blank size.
          if (f instanceof BIDirectory)
            return "";
          
          String size;
          long   sz = f.getSize();
          // Sizes are whole kilobytes rounded down, and anything under 1024 bytes shows as 1 KB.
          // For example, 3000 bytes gives 3000 / 1024 = 2, shown as 2 KB.
          if (sz < 1024)
            size = "1 KB";
          else
            size = "" + (sz / 1024) + " KB";
            
          return size;
        }
        case 2: 
          // Directories and files whose timestamp is zero milliseconds show a blank date;
          // otherwise the timestamp's string form is shown.
          if (f instanceof BDirectory || f.getLastModified().getMillis() == 0)
            return "";
          return "" + f.getLastModified();
      }
      
      // Columns beyond 2 yield null.
      return null;
    }

    private Object getModuleDetail( int row, int col )
    {
      switch(col)
      {
        case 0: 
          return super.getValueAt(row, col);
      }
      
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileChooserListView.class);  
  
  /**
   * Shared with the dialog; navigation and selection changes go straight to it.
   */
  protected FileChooserModel fileModel;
  /**
   * The model currently installed in the table; populateChildren fills its kids.
   */
  protected ListModel model;
  protected boolean showDirs;
  protected boolean showFiles;
}
