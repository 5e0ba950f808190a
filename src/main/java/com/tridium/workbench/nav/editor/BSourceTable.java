/*
 * Lists Px sources for a nav file editor in a three-column table of display name, type and
 * session-relative ord, which can be sorted on any column and dragged out. The rows are the
 * Model's kids list. showComponents and showFiles each add or strip one kind of row and then
 * refresh the table: components come from a BQL query, and .px files come from a walk of the file
 * space. A drag turns the selected rows into a Mark holding the same objects.
 */
package com.tridium.workbench.nav.editor;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.util.WbUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.util.Lexicon;

/**
 * GUI Table for the NavFileEditor
 */
public class BSourceTable
  extends BTable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSourceTable.class);
  
  /**
   * The no-argument constructor is unusable, because every table needs its owning editor: the
   * queries and the labels depend on its current value, session and context.
   */
  public BSourceTable()
  {
    throw new IllegalStateException();
  }
  
  public BSourceTable(BNavFileEditor editor)
  {
    this.editor = editor;
    setModel(model = new Model());
  }
  
  /**
   * Every cell is read live from the nav node at that row. Row order is simply the order of kids,
   * and sorting rearranges that list in place.
   */
  class Model 
    extends TableModel
  {
    public int getColumnCount() { return 3; }
    public String getColumnName(int col)
    {
      switch(col)
      {
        case 0: return lexName;
        case 1: return lexType;
        case 2: return lexPath;
        default: return null;
      }
    }
    public int getRowCount() { return kids.size(); }
    public Object getValueAt(int row, int col)
    {
      switch(col)
      {
        case 0: return child(row).getNavDisplayName(editor.getCurrentContext());
        case 1: return child(row).getType();
        // The path cell shows the session-relative ord, the same text that a sort on column 2
        // compares.
        case 2: return child(row).getNavOrd().relativizeToSession();
        default: return null;
      }
    }
    public Object getSubject(int row)
    {        
      return child(row);
    }
    public BImage getRowIcon(int row)
    { 
      return BImage.make(child(row).getNavIcon());
    }

    public boolean isColumnSortable(int col) { return true; }
    public void sortByColumn(int col, boolean ascending)
    { 
      // Sorting reorders kids itself, so getSubject, the drag code and the transfer data all see
      // the new row order afterwards.
      Collections.sort(kids, new Compare(col, ascending));
    }

    BINavNode child(int index) {return kids.get(index); }
    ArrayList<BINavNode> kids = new ArrayList<>();
  }

  class Compare
    implements Comparator<BINavNode>
  {
    public Compare(int col, boolean ascending)
    {
      this.col = col;
      this.ascending = ascending;
    }
    /**
     * Every column is compared as plain text. Types compare by their toString, so the order is
     * alphabetical, not by hierarchy. Descending negates compareTo: for "a" against "b" the result
     * is -1 ascending and 1 descending. An unknown column leaves both strings empty, so all rows
     * compare as equal.
     */
    public int compare(BINavNode oa, BINavNode ob)
    {
      BINavNode a = oa;
      BINavNode b = ob;

      String sa = "";
      String sb = "";
      
      switch(col)
      {
        case 0:
          sa = a.getNavDisplayName(editor.getCurrentContext());
          sb = b.getNavDisplayName(editor.getCurrentContext());
          break;
          
        case 1:
          sa = a.getType().toString();
          sb = b.getType().toString();
          break;
        // Case 2 falls into default, which only breaks, so the strings set here are kept.
        case 2:
          sa = a.getNavOrd().relativizeToSession().toString();
          sb = b.getNavOrd().relativizeToSession().toString();
        default: break;
      }

      int result = sa.compareTo(sb);
      return ascending ? result : -result;
    }

    int col = 0;
    boolean ascending = true;
  }
  
  /**
   * Showing appends rows for the views it finds and does not clear the list first. Hiding removes
   * only the BComponent rows, so file rows stay.
   */
  public void showComponents(boolean show)
  {
    if (show)
    {
      discoverComponents("baja:PxView");
      // The exportTags view type is queried only when WbUtil reports that module available on the
      // current session.
      if (WbUtil.isRemoteModuleAvailable("exportTags", editor.getCurrentValueSession())) discoverComponents("exportTags:SubstitutePxView");
      model.updateTable(true);
    }
    else
    {
      for(int i=0; i<model.kids.size(); i++)
      {
        if (model.child(i) instanceof BComponent)
        {
          // The i-- steps back after a removal, so the element that slid into slot i is tested
          // next. Without it, two adjacent components would leave the second one in the table.
          model.kids.remove( model.child(i--) );
        }
      }
      model.updateTable();
    }
  }
  
  private void discoverComponents(String strCompType)
  {
    // The query selects each match's parent path, so the rows are the components holding the
    // views, not the view objects themselves.
    String queryStr = "station:|slot:/|bql:select parent.toPathString from "+strCompType;
    BOrd query = BOrd.make(queryStr);
    BITable<BIObject> table = (BITable<BIObject>)query.resolve(editor.getCurrentValue()).get(); 
    Column col = table.getColumns().get(0);
    
    BObject base = editor.getCurrentValue();
    BOrd baseOrd = ((BINavNode)base).getNavOrd();
    try(TableCursor<BIObject> cursor = table.cursor())
    {
      while (cursor.next())
      {
        BString temp = (BString) cursor.cell(col).as(BString.class);
        // Each returned slot path becomes a station slot ord, which is built on the editor's
        // current ord and resolved against the current value.
        String ord = "station:|slot:"+temp.getString();
        BINavNode nav = (BINavNode)BOrd.make(baseOrd,ord).resolve(base).get();
        model.kids.add(nav);
      }
    }
  }

  public void showFiles(boolean show)
  {
    if (show)
    {
      // The file-space root is resolved against the editor's current value and walked in full.
      BIFile root = (BIFile)BOrd.make("file:^").resolve(editor.getCurrentValue()).get();
      findFiles(root);
      model.updateTable(true);
    }
    else
    {
      for(int i=0; i<model.kids.size(); i++)
      {
        if (model.child(i) instanceof BIFile)
        {
          model.kids.remove( model.child(i--) );
        }
      }
      model.updateTable();
    }
  }
  
  /**
   * Recurses depth first through directories and adds each plain file whose extension equals "px"
   * exactly. The match is case-sensitive, so "PX" is skipped.
   */
  private void findFiles(BIFile file)
  {
    if ( file instanceof BIDirectory )
    {
      BIFile[] kids = ((BIDirectory)file).listFiles();
      for(int i=0; i<kids.length; i++)
        findFiles( kids[i]);
    }
    else
    {
      if ( file.getExtension().equals( "px" ) )
        model.kids.add(file);
    }
  }
  
  public void mouseDragStarted(BMouseEvent event)
  {
    // With an empty selection nothing is dragged. Otherwise the renderer shows one icon and one
    // display name for each selected row.
    int[] rows = getSelection().getRows();
    if (rows.length == 0) return;

    BImage icons[] = new BImage[rows.length];
    String names[] = new String[rows.length];
    for(int i=0; i<rows.length; i++)
    {
      BINavNode nav = model.child(rows[i]);
      icons[i] = BImage.make( nav.getNavIcon() );
      names[i] = nav.getNavDisplayName( editor.getCurrentContext() );
    }
    DragRenderer dr = new SimpleDragRenderer(icons, names);
    ((SimpleDragRenderer)dr).font = Theme.table().getCellFont();
    ((SimpleDragRenderer)dr).xCursorOffset = 0;
    ((SimpleDragRenderer)dr).yCursorOffset = 0;

    // The payload comes from getTransferData, which reads the same selection again.
    startDrag(event, getTransferData(), dr);
  }
  
  public TransferEnvelope getTransferData()
  {
    int[] rows = getSelection().getRows();
    if (rows.length == 0) return null;

    BObject[] values = new BObject[rows.length];
    for(int i=0; i<rows.length; i++)
    {
      // Each row's node is cast to BObject so it can go into the Mark, in selection order.
      values[i] = (BObject)model.child(rows[i]);
    }

    return TransferEnvelope.make(new Mark(values));
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  static Lexicon lex = Lexicon.make("workbench");
  static String lexName = lex.getText("navFileEditor.source.name"); 
  static String lexType = lex.getText("navFileEditor.source.type"); 
  static String lexPath = lex.getText("navFileEditor.source.path"); 
  BNavFileEditor editor;
  Model model;
}
