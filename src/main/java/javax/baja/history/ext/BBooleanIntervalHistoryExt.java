/*
 * Stores samples of a Boolean point's value and status in a history, using the interval history
 * extension as its base. isParentLegal limits the extension to Boolean points and getRecordType
 * names BBooleanTrendRecord as the stored record type. started creates a single record object, and
 * writeRecord refills and appends that same object for each sample.
 */
package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.control.BBooleanPoint;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBooleanIntervalHistoryExt is a ValueExt which samples
 * a Boolean point based on a HistoryConfig.
 *
 * @see       BHistoryConfig
 */
public class BBooleanIntervalHistoryExt
  extends BIntervalHistoryExt
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  /** Type for BBooleanIntervalHistoryExt */
  public static final Type TYPE = Sys.loadType(BBooleanIntervalHistoryExt.class);
  
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BBooleanPoint;
  }
  
  public Type getRecordType()
  {
    return BBooleanTrendRecord.TYPE;
  }
  
  public void started() throws Exception
  {
    super.started();
    // The record is built only after the base start-up finishes, and writeRecord relies on it, so
    // it needs started to have run first.
    rec = new BBooleanTrendRecord();
  }
  
  protected void writeRecord(BAbsTime timestamp, BStatusValue out) 
    throws IOException
  {
    // The cast requires out to be a BStatusBoolean; any other value type throws
    // ClassCastException.
    append(rec.set(timestamp, ((BStatusBoolean)out).getValue(), out.getStatus()));
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private BBooleanTrendRecord rec;
}
