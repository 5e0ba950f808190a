package com.tridium.history.file.fixed;

import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;

/**
 * Used by the cursors to traverse the pages and records. Each RecordSpec 
 * keeps a reference to the PageManager.  Once the set method, or the 
 * copyFrom method is called, the cursor holds the Page object for its reads 
 * until a different Page is retrieved.
 * 
 */
public class RecordSpec
{
  /**
   * Constructor that takes a page manager.
   * 
   * @param pageman the PageManager.
   */
  public RecordSpec(PageManager pageman)
  {
    this.pageman = pageman;
  }

  /**
   * Constructor that takes a page manager and the page and record index.
   * 
   * @param pageman the PageManager.
   * @param pageIndex the page index.
   * @param recIndex the record index.
   * @exception IOException if encounter a problem.
   */
    public RecordSpec(PageManager pageman, int pageIndex, int recIndex)
    throws IOException
    {
      this.pageman = pageman;
      set(pageIndex, recIndex);
    }

  public String toString()
  {
    return "rec:" + pageIndex + "," + recIndex;
  }

  public boolean equals(Object o)
  {
    if (o instanceof RecordSpec)
    {
      RecordSpec other = (RecordSpec)o;
      // Only the indexes are compared; two specs on different page managers with equal indexes are
      // equal.
      return other.pageIndex == pageIndex && other.recIndex == recIndex;
    }
    else return false;
  }

  /**
   * Set this RecordSpec to a different page and record index.  If the page index 
   * hasn't changed then its the same page.
   *
   * @param pageIndex the page index.
   * @param recIndex the record index.
   * @exception IOException if encouner a problem reading the page.
   */
  public void set(int pageIndex, int recIndex)
  throws IOException
  {
    this.pageIndex = pageIndex;
    this.recIndex = recIndex;

    // The page is fetched only when none is held or the index differs, so repeated sets within one
    // page reuse the loaded Page and its cached record count.
    if (this.page == null || this.page.index != pageIndex)
    {
      this.page = pageman.getPage(pageIndex);
      recCount = page.getRecordCount();
    }
  }

  /**
   * Initialize this object from another RecordSpec.
   *
   * @param other the other RecordSpec to copy.
   */
  public void copyFrom(RecordSpec other)
  {
    // The Page reference is shared with the other spec, not reloaded, so both read from the same
    // Page object.
    this.pageman = other.pageman;
    this.pageIndex = other.pageIndex;
    this.recIndex = other.recIndex;
    this.recCount = other.recCount;
    this.page = other.page;
  }

  /**
   * Retrieves the BHistoryRecord at the record spec.
   * 
   * @param rec the passed in BHistoryRecord
   * @return the read BHistoryRecord
   * @exception IOException if encounter a problem.
   */
  public BHistoryRecord getRecord(BHistoryRecord rec)
  throws IOException
  {
    page.read(recIndex, rec);
    return rec;
  }

  /**
   * Sets the BHistoryRecord.
   * 
   * @param rec the BHistoryRecord to set.
   * @exception IOException if encouner a problem.
   */
  public void setRecord(BHistoryRecord rec)
  throws IOException
  {
    page.set(recIndex, rec);
  }

  /**
   * Get the timestamp by using the record's page and page position.
   *
   * @return the BAbsTime timestamp.
   * @exception IOException if encouner a problem.
   */
  public BAbsTime getTimestamp()
  throws IOException
  {
    return page.readTimestamp(recIndex);
  }

  /**
   * Move to the next record spec or next page.  If successful, the 
   * page and record index is moved to the next record.
   * 
   * @return true if successfully moved to the next record or page.
   * @exception IOException if encouner a problem getting the next page.
   */
  public boolean next()
  throws IOException
  {
    recIndex++;
    // Advancing past getMaxRecords crosses to the next page; a -1 from nextPage means no further
    // page, so the index is stepped back and the spec stays on the last record.
    if (recIndex == page.getMaxRecords())
    {
      int newPageIndex = pageman.nextPage(pageIndex);
      if (newPageIndex == -1) { recIndex--; return false; }
      pageIndex = newPageIndex;
      try
      {
        // The new page's records start at index 0; an empty page still moves the spec but reports
        // false so callers stop there.
        page = pageman.getPage(pageIndex);          
        recIndex = 0;
        if (page.getRecordCount() != 0) return true;
        return false;
      }
      catch(Exception e)
      {
        // it should be the current record, we shouldn't be moving, its corrupt.
        e.printStackTrace();
        // On a failed page load both indexes are stepped back by one, but the page field still
        // refers to the page that was held before.
        recIndex--;
        pageIndex--;
        return false;
      }
    }
    else return true;
  }

  /**
   * Move to the previous record spec or last page. If successful, sets 
   * the page and record index to the previous record or page.
   * 
   * @return true if successfully moved to the next record spec.
   * @exception IOException if encounter a problem when reading the page.
   */
  public boolean prev()
  throws IOException
  {
    recIndex--;
    if (recIndex == -1)
    {
      // With no previous page the spec wraps to the manager's last page rather than stopping.
      int newPageIndex = pageman.previousPage(pageIndex);
      if (newPageIndex == -1)
      {
        pageIndex = pageman.lastPage();
      }
      else
      {
        pageIndex = newPageIndex;
      }

      try
      {
        page = pageman.getPage(pageIndex);          
        // The last record index is offset by the page's first index, so a page whose records do
        // not start at 0 still lands on its final record.
        recIndex = page.getRecordCount() - 1 + page.getFirstIndex();
        if (page.getRecordCount() != 0) return true;
        return false;
      }
      catch(Exception e)
      {
        // it should be the current record, we shouldn't be moving, its corrupt.
        e.printStackTrace();
        // The rollback adds one to each index to undo the decrement, while the held page is left
        // unchanged.
        recIndex++;
        pageIndex++;
        return false;
      } 
    }
    else return true;  
  }

  private PageManager pageman;  // page manager
  int pageIndex = -1;           // current page index
  int recIndex = -1;            // current record index
  private int recCount;            // current page record count
  private Page page;            // current page
}

////////////////////////////////////////////////////////////////
// End RecordSpec
////////////////////////////////////////////////////////////////
