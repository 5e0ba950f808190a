package com.tridium.smartTableHx;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BImage;
import javax.baja.nre.util.Array;

/**
 * Defines the header of the table as well as zero or more rows.
 *
 */
public class TableContents
{
  ///////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////
  
  public TableContents(String tableId)
  {
    // Defines the table's column header row and its row list. Page copies share columns and the
    // onload buffer with the source table.
    this.tr = new ArrayList<Tr>();
    this.tableId = tableId;
    this.addOnload = new StringBuffer();
    this.columns = new Tr();
  }
  
  public Tr columns;
  public List<Tr> tr;
  public String tableId;
  public String className;
  
  /**
   * -1 means no icon height was set.
   */
  public int iconHeight = -1;
  public boolean writeSafe = true;
  public String warning = null;
  
///////////////////////////////////////////////////////////////
// Definitions
///////////////////////////////////////////////////////////////
  
  public static class Tr
  {
    public Tr() {td = new ArrayList<Td>(); }
    
    public Tr(Array<Td> td)
    { this.td = td.list(); }
    
    public boolean hidden = false;
    public String id;
    public String onclick;
    public BImage[] icons;
    public String className;
    public List<Td> td;
    
    /**
     * The icons are summed, so their order does not change the hash, but the order of cells does.
     */
    public int hashCode()
    {
      int idHash = (id != null)? id.hashCode() : 0;
      int oHash = (onclick != null)? onclick.hashCode() : 0;
      int cHash = (className != null)? className.hashCode() : 0;
      
      int iconHash = 0;
      if(icons != null)
      {
        for(int i = 0; i < icons.length; i++)
        {
          if(icons[i] != null)
          {
            iconHash += icons[i].hashCode();
          }
        }
      }
      
      int hash = 851 + (hidden ? 1 : 0);
      hash = hash*37 + idHash;
      hash = hash*37 + oHash;
      hash = hash*37 + cHash;
      hash = hash*37 + iconHash;
      int len = td != null ? td.size() : 0;
      for(int i = 0; i < len; i++)
      {
        hash = hash*37 + td.get(i).hashCode();
      }
      return hash;
    }
  }
  
  public static class Td
  {
    public Td()        {text = "";  }
    public Td(String text) { this.text = text; }
    
    public String text;
    public String width;
    public String className;
    public String additionalClassName;
    
    public int hashCode()
    {
      int tHash = (text != null)? text.hashCode() : 0;
      int wHash = (width != null)? width.hashCode() : 0;
      int cHash = (className != null)? className.hashCode() : 0;
      int aHash = (additionalClassName != null)? additionalClassName.hashCode() : 0;
      
      int hash = 851 + tHash;
      hash = hash*37 + wHash;
      hash = hash*37 + cHash;
      hash = hash*37 + aHash;
      return hash;
    }
  }
  
///////////////////////////////////////////////////////////////
// Operations
///////////////////////////////////////////////////////////////
  
  public void addOnload(String addOnload)
  {
    this.addOnload.append(addOnload);
  }
  
  public String getOnload()
  {
    return addOnload.toString();
  }
  
  public int hashCode()
  {
    // Computed once and cached. Changing rows or fields after the first call leaves the hash
    // stale. The -1 sentinel means a real hash of -1 is recomputed on every call.
    if(hash == -1)
    {
      int idHash = (tableId != null)? tableId.hashCode() : 0;
      int cHash = (className != null)? className.hashCode() : 0;
      String onload = getOnload();
      int oHash = (onload != null)? onload.hashCode() : 0;
      int wHash = (warning != null)? warning.hashCode() : 0;

      hash = 851 + (writeSafe ? 1 : 0);
      hash = hash*37 + idHash;
      hash = hash*37 + cHash;
      hash = hash*37 + oHash;
      hash = hash*37 + wHash;
      int len = tr != null ? tr.size() : 0;
      for(int i = 0; i < len; i++)
      {
        hash = hash*37 + tr.get(i).hashCode();
      }
    }
    
    return hash;
  }
  
  private int hash = -1;

  private StringBuffer addOnload;
  
  private int lastPage = -1;
  private int lastPageSize = -1;
  private TableContents lastPageContents = null;  
  
  /**
   * Keeps one cached page, keyed by page and pageSize. Rows added afterwards are not seen for the
   * same key. A pageSize of 0 throws ArithmeticException.
   */
  public synchronized TableContents getPage(int page, int pageSize)
  {
    if(page == lastPage && pageSize == lastPageSize && lastPageContents != null)
    {
      return lastPageContents;
    }
    
    TableContents result = getBasicCopy();

    int size = tr.size();
    
    // calculate number of pages
    int numPages = size / pageSize;
    if(size % pageSize > 0)
    {
      numPages++;
    }

    // A page at or beyond the page count returns a copy with no rows.
    if(page < numPages)
    {
      int startIdx = page*pageSize;
      int endIdx = startIdx+pageSize;
      
      if(endIdx > size)
      {
        endIdx = size;
      }
      
      for(int i = startIdx; i < endIdx; i++)
      {
        result.tr.add(tr.get(i));
      }
    }
    
    lastPageContents = result;
    lastPage = page;
    lastPageSize = pageSize;
    return result;
  }
  
  public TableContents getBasicCopy()
  {
    TableContents result = new TableContents(tableId);
    result.columns = columns;
    // The onload buffer is shared, not copied, so addOnload on a copy also changes this table.
    result.addOnload = addOnload;
    result.className = className;
    result.writeSafe = writeSafe;
    result.iconHeight = iconHeight;
    result.warning = warning;
    return result;
  }
  
  public int getPageCount(int pageSize)
  {
    // calculate number of pages
    int size = tr.size();
    int numPages = size / pageSize;
    if(size % pageSize > 0)
    {
      numPages++;
    }
    
    return numPages;
  }
  
  public int getRecordCount()
  {
    return tr.size();
  }
}
