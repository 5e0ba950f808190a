package com.tridium.workbench.fieldeditors.ord;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListRenderer;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BOrdSelectFE is an Ord field editor allowing the user to select an
 * Ord from a drop down list.
 * <p>
 * The appropriate choices must be specified via the 'queryOrd' facet and
 * will determine the choices available in the drop down.  'queryOrd' must
 * be provided in the context facets, and the input deciding which items
 * to display should already be populated in the query Ord:
 * <pre>
 * file:^This
 * station:slot:/Drivers/NdioNetwork|slot:/Drivers/NdioNetwork/.../networkTypeIds
 * station:|slot:/Drivers/NdioNetwork/.../networkTypeIds
 * history:^This
 * </pre>
 * For the Ord to display correctly in the list, the actual Ords must be
 * provided as column results in the table.  Supported column names are
 * ordInHost, ordInSpace, absoluteOrd
 *
 */
public final class BOrdSelectFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdSelectFE.class);

/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////

  public BOrdSelectFE()
  {
    linkTo(null, dropDown, BListDropDown.listActionPerformed, setModified);
    setContent(new BBorderPane(dropDown, 2, 0, 2, 0));
    dropDown.getList().setRenderer(new Renderer());
  }

/////////////////////////////////////////////////////////////////
// Wb
/////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean readonly)
  {
    dropDown.setDropDownEnabled(!readonly);
  }
  
  protected void doLoadValue(BObject value, Context context)
  {
    BOrd queryOrd = BOrd.NULL;
    
    try 
    { 
      dropDown.getList().removeAllItems();
    
      // get the base for the query ord
      BComponent base = null;
      BWbShell shell = BWbShell.getWbShell(this);
      // With no shell or no active component there is nothing to resolve the query against, so the
      // list is left empty and the current value is not selected.
      if (shell != null) base = shell.getActiveOrdTarget().getComponent();
      if (base == null) return;
      
      // get the queryOrd facet value
      if ((context == null) || (context.getFacets() == null))
        throw new Exception("queryOrd not specified in facets");
      // The facet default is the text of BOrd.NULL, so a missing queryOrd facet yields a null ord
      // rather than an exception here.
      queryOrd = BOrd.make(context.getFacets().gets(QUERY_ORD_FACET, queryOrd.toString()));

      // get the result object
      BObject res = (BObject)queryOrd.get(base);
        
      // check if it's a file
      if (res instanceof BIDirectory)
      { 
        BIDirectory dir = (BIDirectory)res;        
        BIFile[] files = dir.listFiles();
        for (int i=0; i<files.length; i++)
          dropDown.getList().addItem(BImage.make(files[i].asObject().getIcon()), 
            new ListItem(files[i].getFileName(), files[i].getOrdInSession(), null));
      }
      
      // otherwise handle a BITable result
      else if (res instanceof BITable)
      { 
        // The ord is resolved a second time rather than reusing res, so the query runs twice for
        // table results.
        BITable<BIObject> result = (BITable<BIObject>)queryOrd.get(base);
    
        // find the icon, ord, status, id and name columns
        Column[] columns = result.getColumns().list();
        Column iconCol = null;
        Column ordCol  = null;
        Column statusCol = null;
        Column nameCol = null;
        Column idCol = null;
        for(int i = 0; i < columns.length; i++)
        {
          String colName = columns[i].getName();
          // Matching is by substring and the first matching branch wins, so a column whose name
          // contains both "icon" and "ord" is taken as the icon column; a later column of the same
          // kind replaces an earlier one.
          if ((colName.indexOf("icon") > -1) || (colName.indexOf("icon.encodeToString") > -1)) iconCol = columns[i];
          else if ((colName.indexOf("absoluteOrd") > -1) || (colName.indexOf("ordInHost") > -1) ||
                   (colName.indexOf("ordInSession") > -1) || (colName.indexOf("ordInSpace") > -1) ||
                   (colName.indexOf("handleOrd") > -1) || (colName.indexOf("slotPathOrd") > -1) || 
                   (colName.indexOf("navOrd") > -1)) ordCol = columns[i];
          else if (colName.indexOf("status.encodeToString") > -1) statusCol = columns[i];
          else if (colName.indexOf("id") > -1) idCol = columns[i];
          else if (colName.indexOf("displayName") > -1) nameCol = columns[i];
          else if ((colName.indexOf("name") > -1) && (nameCol == null)) nameCol = columns[i]; 
        }
      
        // iterate through the items and add to dropdown
        TableCursor<BIObject> cursor = result.cursor();
        while(cursor.next())
        {  
          BImage image = null;
          if (iconCol != null)
            image = BImage.make(cursor.cell(iconCol).toString());
          
          // use a history Ord if an id column was provided
          if (idCol != null)
          {
            // The history icon replaces any icon taken from the icon column.
            image = BImage.make(BIcon.std("history.png"));
            dropDown.getList().addItem(image, new ListItem(cursor.cell(idCol).toString(), 
              BOrd.make("history:"+cursor.cell(idCol).toString()), null));
          }
          
          else
          {
            // append status to displayName if provided
            if (nameCol == null)
              throw new Exception("displayName or name not specified in queryOrd");
            String name = cursor.cell(nameCol).toString();
            BStatus status = null;
            if (statusCol != null)
            {
              status = (BStatus)BStatus.DEFAULT.decodeFromString(cursor.cell(statusCol).toString());
              // For example a row named "Pump" with a status text decoding to disabled shows as
              // "Pump {disabled}", the exact flag text coming from flagsToString.
              name = name + " {" + status.flagsToString(context) + "}";
              if ((status.isDisabled()) && (image != null)) image = image.getDisabledImage();
            }
      
            // get the ord column
            if (ordCol == null)
              throw new Exception("ORD not specified in queryOrd");
            BOrd ord = BOrd.make(cursor.cell(ordCol).toString());
      
            dropDown.getList().addItem(image, new ListItem(name, ord, status));
          }
        }
      }
      // Reached only after the list is filled, since selection searches the items by ord; a null
      // value here would throw and be caught below.
      selectOrd((BOrd)value);
    } 
    
    catch(Exception e) 
    {
       // All failures, including the missing-facet and missing-column cases above, end here and
       // leave whatever items were already added.
       System.out.println("Error in OrdSelectFE -> " + queryOrd + "...");
      e.printStackTrace();
    }
  }
  
  protected BObject doSaveValue(BObject value, Context cx) 
  {
    ListItem item = (ListItem)dropDown.getList().getSelectedItem();
    BOrd o = BOrd.NULL;
    // An empty selection saves as BOrd.NULL, never as null.
    if ((item != null) && (item.ord != null)) o = item.ord;  
    return o;
  }

  /**
   * Find and select the first instance of ord
   */
  private boolean selectOrd(BOrd ord)
  {
    // A null ord never matches, so loading a null value leaves nothing selected.
    if (ord.isNull()) return false;
    BList list = dropDown.getList();
    int newIndex = -1;
    for (int i=0; i<list.getItemCount(); i++)
    {
      ListItem itemObj = (ListItem)list.getItem(i);
      // Directory and history items always carry a non-null ord, and table items use BOrd.make on
      // the cell text.
      if ((itemObj != null) && itemObj.ord.equals(ord))
      {
        newIndex = i;
        break;
      }
    }
    // Returns true only when a match was found, letting callers mark the editor modified only on
    // an actual change.
    if (newIndex > -1) { list.setSelectedIndex(newIndex); return true; }
    return false;
  }
  
/////////////////////////////////////////////////////////////////
// Private
/////////////////////////////////////////////////////////////////

  private static final class ListItem
  {
    ListItem(String label, BOrd ord, BStatus status)
    {
      this.label = label;
      this.ord = ord;
      this.status = status;
    }
    
    public String toString() { return label; }
    
    private String label = null;
    private BOrd ord = null;
    private BStatus status = null;
  }
  
  private static class Renderer extends ListRenderer
  {
    @Override
    public BBrush getBackground(Item item)
    {
      if ((item != null) && (item.value != null))
      {
        ListItem lItem = (ListItem)item.value;
        if (lItem.status != null)
        { 
          BColor c = (BColor) lItem.status.getBackgroundColor(BColor.black);
          // Black is passed as the fallback, so getting black back is treated as no status colour
          // and the default background is kept.
          if (c == BColor.black) return null;
          return c.toBrush();
        }
      }
      return null;
    }
  }
  
/////////////////////////////////////////////////////////////////
// Convenience
/////////////////////////////////////////////////////////////////

  public BOrd[] getOrdsFromList()
  {
    BOrd[] ords = new BOrd[dropDown.getList().getItemCount()];
    for (int i=0; i<ords.length; i++)
      ords[i] = ((ListItem)dropDown.getList().getItem(i)).ord;
    return ords;
  }
  
  public void selectFirstItem()
  {
    if (dropDown.getList().getItemCount() > 0)
    {
      dropDown.getList().setSelectedItem(dropDown.getList().getItem(0));
      setModified();
    }
  }
  
  public BOrd getSelectedOrd()
  {
    BOrd ord = BOrd.NULL;
    ListItem item = (ListItem)dropDown.getList().getSelectedItem();
    if (item != null)
      ord = item.ord;
    return ord;
  }
  
  public void setSelectedOrd(BOrd ord)
  {
    if (selectOrd(ord))
      setModified(); 
  }
  
/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  
  protected BListDropDown dropDown = new BListDropDown();
  public static final String QUERY_ORD_FACET = "queryOrd";
}
