/*
 * Reads record streams whose header holds table facets, a flag and optional column specs, as
 * `RecordOutput` writes them. Records are decoded into one shared instance of the header's type
 * unless unique records are requested.
 */
package com.tridium.history.io;

import com.tridium.history.collection.ColumnSpec;

import java.io.DataInput;
import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;

public class RecordInput extends HistoryInput
{

  public RecordInput(DataInput in)
  {  
    super(in);  
  }

/////////////////////////////////////////////////////////////
// Header
/////////////////////////////////////////////////////////////

  public void setUniqueRecords(boolean unique)
  {
    // When false, each `read` overwrites and returns the same record object, so callers must copy
    // any record they keep.
    uniqueRecs = unique;
  }

  public void setHistoryVersion(int version)
  {
    // Applied to every record before it decodes itself; the default is 2.
    historyVersion = version;
  }

  public BFacets getTableFacets()     { return tableFacets; }
  public ColumnSpec[] getColumnSpecs()  { return specs; }

  public void doReadHeader(DataInput in) throws IOException
  {
    tableFacets       = (BFacets)BFacets.DEFAULT.decode(in);
    boolean hasSpecs           = in.readBoolean();
    // With no specs flagged, `getColumnSpecs` keeps returning null.
    if (!hasSpecs)            return;

    int columnCount    = in.readInt();
    specs          = new ColumnSpec[columnCount];
    for(int i=0; i<columnCount; ++i)
      specs[i] = ColumnSpec.read(in);
  }

/////////////////////////////////////////////////////////////
// Reading
/////////////////////////////////////////////////////////////

  public BObject doRead(DataInput in)
    throws IOException
  {
    return newRecord().read(in);
  }

  private BHistoryRecord newRecord()
    throws IOException
  {
    if (rec == null)
    {
      // Reaching this calls `getObjectType`, and `doRead` only runs after the header has been
      // read.
      Type recType = getObjectType();
      
      rec = (BHistoryRecord)recType.getInstance();
    }
    if (uniqueRecs)
    {
      // Copies the template so each returned record is a separate object.
      rec = (BHistoryRecord)rec.newCopy(true);
    }
    rec.setHistoryVersion( historyVersion);
    
    return rec;
    
  }

/////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////

  private boolean uniqueRecs        = false;
  private BFacets    tableFacets;
  private ColumnSpec[] specs;
  private BHistoryRecord rec;
  private int historyVersion = 2;

}
