/*
 * Records an Enum point's value and status each time it changes, using the change-of-value base to
 * decide when to write. isParentLegal limits the extension to Enum points, and getRecordType names
 * BEnumTrendRecord as the stored record type. started creates one record object, which writeRecord
 * refills and appends for every change.
 */
package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.control.BEnumPoint;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Change of value trend for Enum points collects data anytime
 * an enumerated point changes values. This trend is considered
 * a continuous logger.
 *
 */
public class BEnumCovHistoryExt
   extends BCovHistoryExt
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

   public Type getType() { return TYPE; }

   /** Type for BEnumCovHistoryExt */
   public static final Type TYPE = Sys.loadType(BEnumCovHistoryExt.class);

   public boolean isParentLegal(BComponent parent)
   {
      return parent instanceof BEnumPoint;
   }

   public Type getRecordType()
   {
      return BEnumTrendRecord.TYPE;
   }

   public void started() throws Exception
   {
      super.started();
      // writeRecord uses this record, so started must run before any change is written.
      rec = new BEnumTrendRecord();
   }

   protected void writeRecord(BAbsTime timestamp, BStatusValue out)
      throws IOException
   {
      // The cast requires a BStatusEnum output; any other value type throws ClassCastException.
      append(rec.set(timestamp, ((BStatusEnum)out).getValue(), out.getStatus()));
   }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

   private BEnumTrendRecord rec;
}
