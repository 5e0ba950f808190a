/*
 * Applies a BPage offset and limit to another OrionCursor while iterating it. The first advance
 * skips offset rows of the inner cursor, and later advances pass through at most limit rows.
 * Session, type, array, close and context calls go straight to the wrapped cursor.
 */
package com.tridium.orion.priv.db.sql;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.BPage;

import javax.baja.collection.AbstractCursor;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

class PaginatedCursor extends AbstractCursor<BObject> implements OrionCursor
{
  PaginatedCursor(OrionCursor cursor, BPage page)
  { 
    this.cursor = cursor;
    this.page = page;
  }  
///////////////////////////////////////////////////////////////////////////
// OrionCursor
///////////////////////////////////////////////////////////////////////////

  public OrionSession getSession() { return cursor.getSession(); }
  public OrionType getOrionType() { return cursor.getOrionType(); }
  public BIOrionObject[] toArray() { return cursor.toArray(); }
  /**
   * Closing this cursor closes the wrapped cursor.
   */
  public void closeCursor() { cursor.close(); }
  public Context getContext() { return cursor.getContext(); }
  
///////////////////////////////////////////////////////////////////////////
// AbstractCursor
///////////////////////////////////////////////////////////////////////////
  
  protected boolean advanceCursor()
  {
    if (!started)
    {
      started = true;
      
      // Example: offset 10 and limit 5 call the inner next() ten times here, then hand out rows 11
      // to 15. The return values of the skipped next() calls are ignored.
      for(int i=0; i<page.getOffset(); i++)
        cursor.next();        
            
      rowCount = 0;
    }
    
    // The post-increment compares before counting, so limit 5 admits rowCount 0 to 4. The sixth
    // advance returns false without touching the inner cursor.
    if (rowCount++ < page.getLimit())
      return cursor.next();
    
    return false;
  }  
////////////////////////////////////////////////////////////////  
  
  protected BObject doGet()
  {
    return (BObject)cursor.get();
  }  
///////////////////////////////////////////////////////////////////////////
// ComponentCursor
///////////////////////////////////////////////////////////////////////////    
  
  public boolean nextComponent() { return cursor.nextComponent(); }  
  /**
   * These go directly to the wrapped cursor, so they do not apply the page's offset or limit.
   */
  public boolean next(Class<?> c) { return cursor.next(c); }  
/////////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////////
  
  private final OrionCursor cursor;
  private final BPage page;
  
  /**
   * started and rowCount hold the page progress across advanceCursor calls.
   */
  boolean started;
  int rowCount;
}
