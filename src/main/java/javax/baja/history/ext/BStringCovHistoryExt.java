/*
 * Records a string point's value and status into a history as string trend records on change of
 * value, using one record object that is refilled for each write.
 */
package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.control.BStringPoint;
import javax.baja.history.BStringTrendRecord;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStringCovHistoryExt
  extends BCovHistoryExt
{

////////////////////////////////////////////////////////////////
// String TrendRecord history option  
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringCovHistoryExt.class);  

  /**
   * Only a string point is accepted as parent, which fits the cast to BStatusString in
   * writeRecord.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BStringPoint;
  } 

  public Type getRecordType() { return BStringTrendRecord.TYPE; }

  public void started() throws Exception
  {
    super.started();
    // rec is created only here, so writeRecord needs started to have run first.
    rec = new BStringTrendRecord();           
  }   
  
  protected void writeRecord(BAbsTime timestamp, BStatusValue out) throws IOException
  {
    // Fills the shared record with timestamp, string value and status, then appends it.
    append(rec.set(timestamp, ((BStatusString)out).getValue(), out.getStatus()));    
  }                            
  
  private BStringTrendRecord rec;
}
