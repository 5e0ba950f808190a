package com.tridium.history.audit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.ITruncatable;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.security.SecurityAuditEvent;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
@NiagaraProperty(
  name = "userName",
  type = "String",
  defaultValue = ""
),
@NiagaraProperty(
  name = "message",
  type = "String",
  defaultValue = ""
)
})
public class BSecurityAuditRecord extends BAbstractAuditRecord implements ITruncatable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "userName"

  /**
   * Slot for the {@code userName} property.
   * @see #getUserName
   * @see #setUserName
   */
  public static final Property userName = newProperty(0, "", null);

  /**
   * Get the {@code userName} property.
   * @see #userName
   */
  public String getUserName() { return getString(userName); }

  /**
   * Set the {@code userName} property.
   * @see #userName
   */
  public void setUserName(String v) { setString(userName, v, null); }

  //endregion Property "userName"

  //region Property "message"

  /**
   * Slot for the {@code message} property.
   * @see #getMessage
   * @see #setMessage
   */
  public static final Property message = newProperty(0, "", null);

  /**
   * Get the {@code message} property.
   * @see #message
   */
  public String getMessage() { return getString(message); }

  /**
   * Set the {@code message} property.
   * @see #message
   */
  public void setMessage(String v) { setString(message, v, null); }

  //endregion Property "message"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  /** The type for this object of class BSecurityAuditRecord. */
  public static final Type TYPE = Sys.loadType(BSecurityAuditRecord.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BSecurityAuditRecord()
  {

  }

  // The arguments are stored as given, with no null handling.
  public BSecurityAuditRecord(BAbsTime timestamp, String operation, String userName, String message)
  {
    super(timestamp);
    this.setOperation(operation);
    this.setUserName(userName);
    this.setMessage(message);
  }

  public static BSecurityAuditRecord fromEvent(SecurityAuditEvent evt)
  {
    return new BSecurityAuditRecord(evt.getTimestamp(), evt.getOperation(), evt.getUserName(), evt.getMessage());
  }

  ////////////////////////////////////////////////////////////////
  // ByteSize implementation
  ////////////////////////////////////////////////////////////////

  @Override
  public boolean isFixedSize() { return false; }

  ////////////////////////////////////////////////////////////////
  // ByteSerializable implementation
  ////////////////////////////////////////////////////////////////

  @Override
  protected void doRead(DataInput in) throws IOException
  {
    // Must read in the same order doWrite writes: operation, userName, message.
    this.setOperation(in.readUTF());
    this.setUserName(in.readUTF());
    this.setMessage(in.readUTF());
  }

  @Override
  protected void doWrite(DataOutput out) throws IOException
  {
    // The on-disk layout is three length-prefixed strings. The order must stay in step with
    // doRead.
    out.writeUTF(this.getOperation());
    out.writeUTF(this.getUserName());
    out.writeUTF(this.getMessage());
  }

  // Only message is shortened. Returns false if the timestamp cannot be encoded or the other
  // fields leave less than 2 bytes for the message's prefix. Otherwise the message is cut to fit
  // and the method returns true.
  @Override
  public boolean truncate(int maxBytes)
  {
    ByteBuffer timestampBytes = new ByteBuffer(16);
    try
    {
      this.getTimestamp().encode(timestampBytes);
    }
    catch (IOException ioe)
    {
      return false;
    }

    int fixedBytes = timestampBytes.getLength()
      + ByteBuffer.utfEncodedSize(this.getOperation())
      + ByteBuffer.utfEncodedSize(this.getUserName());

    // See if it's even possible to fit this record -- need at least 2 bytes
    // for the one truncatable item
    if (fixedBytes > maxBytes - 2)
    {
      return false;
    }

    // Returns early without modifying the record when everything already fits.
    String messageString = this.getMessage();
    int messageBytes = ByteBuffer.utfEncodedSize(messageString);

    if (fixedBytes + messageBytes <= maxBytes)
    {
      return true;  // Fits as-is
    }

    // This is a first guess, since each char takes at least one byte. Example: with maxBytes 100
    // and fixedBytes 30, at most 68 chars are kept before the loop trims any multi-byte overflow.
    int messageLen = Math.min(maxBytes - fixedBytes - 2, messageString.length());
    messageBytes = ByteBuffer.utfEncodedSize(messageString.substring(0, messageLen));
    // Removes chars one by one from the end, subtracting each char's encoded size. It stops at the
    // first length whose encoding fits.
    while (fixedBytes + messageBytes > maxBytes)
    {
      messageLen--;
      messageBytes -= ByteBuffer.utfEncodedSize(messageString.charAt(messageLen));
    }

    this.setMessage(messageString.substring(0, messageLen));

    return true;
  }
}
