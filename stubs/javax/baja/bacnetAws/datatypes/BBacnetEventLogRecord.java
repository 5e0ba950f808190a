// Stand-in for the BACnet driver's event log record: one entry of an event log's buffer (time, event state, text) (javax.baja.bacnetAws.datatypes).
package javax.baja.bacnetAws.datatypes;

import javax.baja.bacnet.datatypes.BBacnetDateTime;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bacnet.asn.AsnInputStream;

public class BBacnetEventLogRecord extends BStruct
{
  public static final Property timestamp = newProperty(0, new BBacnetDateTime(), null);
  public BBacnetDateTime getTimestamp() { return (BBacnetDateTime)get(timestamp); }

  public static final Property eventState = newProperty(0, 0, null);
  public static final Property text = newProperty(0, "", null);

  /** Reads one entry: an unsigned time (seconds), an enumerated event state, a character string. */
  public void readAsn(AsnInputStream in)
  {
    long secs = com.tridium.bacnet.asn.AsnUtil.fromAsnUnsignedInteger(tagged(in));
    getTimestamp().setMillis(secs * 1000);
    setInt(eventState, com.tridium.bacnet.asn.AsnUtil.fromAsnEnumerated(tagged(in)), null);
    setString(text, com.tridium.bacnet.asn.AsnUtil.fromAsnCharacterString(tagged(in)), null);
  }

  private static byte[] tagged(AsnInputStream in)
  {
    int tag = in.peekTag();
    byte[] c = in.readContent();
    byte[] b = new byte[c.length + 2];
    b[0] = (byte)((tag << 4) | 5);
    b[1] = (byte)c.length;
    System.arraycopy(c, 0, b, 2, c.length);
    return b;
  }

  /** The record of the local history for this entry. */
  public BHistoryRecord initializeNiagaraRecord(BHistoryRecord rec, long sequenceNumber)
  {
    rec.setTimestamp(getTimestamp().toAbsTime());
    if (rec.getProperty("sequenceNumber") != null) rec.set("sequenceNumber", javax.baja.sys.BLong.make(sequenceNumber));
    if (rec.getProperty("messageText") != null) rec.set("messageText", javax.baja.sys.BString.make(getString(text)));
    return rec;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetEventLogRecord.class);
}

