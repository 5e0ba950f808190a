package com.tridium.history.audit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.ITruncatable;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.security.AuditEvent;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
@NiagaraProperty(
  name = "target",
  type = "String",
  defaultValue = ""
),
@NiagaraProperty(
  name = "slotName",
  type = "String",
  defaultValue = ""
),
@NiagaraProperty(
  name = "oldValue",
  type = "String",
  defaultValue = ""
),
@NiagaraProperty(
  name = "value",
  type = "String",
  defaultValue = ""
),
@NiagaraProperty(
  name = "userName",
  type = "String",
  defaultValue = ""
)
})
public class BAuditRecord extends BAbstractAuditRecord implements ITruncatable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "target"

  /**
   * Slot for the {@code target} property.
   * @see #getTarget
   * @see #setTarget
   */
  public static final Property target = newProperty(0, "", null);

  /**
   * Get the {@code target} property.
   * @see #target
   */
  public String getTarget() { return getString(target); }

  /**
   * Set the {@code target} property.
   * @see #target
   */
  public void setTarget(String v) { setString(target, v, null); }

  //endregion Property "target"

  //region Property "slotName"

  /**
   * Slot for the {@code slotName} property.
   * @see #getSlotName
   * @see #setSlotName
   */
  public static final Property slotName = newProperty(0, "", null);

  /**
   * Get the {@code slotName} property.
   * @see #slotName
   */
  public String getSlotName() { return getString(slotName); }

  /**
   * Set the {@code slotName} property.
   * @see #slotName
   */
  public void setSlotName(String v) { setString(slotName, v, null); }

  //endregion Property "slotName"

  //region Property "oldValue"

  /**
   * Slot for the {@code oldValue} property.
   * @see #getOldValue
   * @see #setOldValue
   */
  public static final Property oldValue = newProperty(0, "", null);

  /**
   * Get the {@code oldValue} property.
   * @see #oldValue
   */
  public String getOldValue() { return getString(oldValue); }

  /**
   * Set the {@code oldValue} property.
   * @see #oldValue
   */
  public void setOldValue(String v) { setString(oldValue, v, null); }

  //endregion Property "oldValue"

  //region Property "value"

  /**
   * Slot for the {@code value} property.
   * @see #getValue
   * @see #setValue
   */
  public static final Property value = newProperty(0, "", null);

  /**
   * Get the {@code value} property.
   * @see #value
   */
  public String getValue() { return getString(value); }

  /**
   * Set the {@code value} property.
   * @see #value
   */
  public void setValue(String v) { setString(value, v, null); }

  //endregion Property "value"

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

  //region Type

  @Override
  public Type getType() { return TYPE; }

  /** The type for this object of class BAuditRecord. */
  public static final Type TYPE = Sys.loadType(BAuditRecord.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BAuditRecord()
  {

  }

  // Only slotName, oldValue, value and userName are mapped through s(), so a null for those is
  // stored as an empty string. Operation and source are passed to the setters as given.
  public BAuditRecord(BAbsTime timestamp, String operation, String source, String slotName,
                      String oldValue, String newValue, String userName)
  {
    super(timestamp);
    this.setOperation(operation);
    this.setTarget(source);
    this.setSlotName(s(slotName));
    this.setOldValue(s(oldValue));
    this.setValue(s(newValue));
    this.setUserName(s(userName));
  }

  // Builds a new record from the event, with the same null handling as the full constructor.
  public static BAuditRecord fromEvent(AuditEvent evt)
  {
    return new BAuditRecord(evt.getTimestamp(), evt.getOperation(), evt.getTarget(), 
      evt.getSlotName(), evt.getOldValue(), evt.getValue(),
      evt.getUserName());
  }

  // Overwrites every field, including the timestamp, from the event and returns this record, so
  // one instance can be reused and calls can be chained.
  public BAuditRecord setFromEvent(AuditEvent evt)
  {
    this.setTimestamp(evt.getTimestamp());
    this.setOperation(evt.getOperation());
    this.setTarget(evt.getTarget());
    this.setSlotName(s(evt.getSlotName()));
    this.setOldValue(s(evt.getOldValue()));
    this.setValue(s(evt.getValue()));
    this.setUserName(s(evt.getUserName()));

    return this;
  }

  // Maps null to the empty string so the string properties and writeUTF in doWrite always get a
  // non-null value.
  private String s(String sIn)
  {
    return sIn == null ? "" : sIn;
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
    // The field order must match doWrite exactly. Each readUTF consumes one length-prefixed
    // string, so reordering or adding a field changes the stored format.
    this.setOperation(in.readUTF());
    this.setTarget(in.readUTF());
    this.setSlotName(in.readUTF());
    this.setOldValue(in.readUTF());
    this.setValue(in.readUTF());
    this.setUserName(in.readUTF());
  }

  @Override
  protected void doWrite(DataOutput out) throws IOException
  {
    // The order here defines the on-disk layout read back by doRead. Inserting a field anywhere
    // but the end breaks reading of previously written records.
    out.writeUTF(this.getOperation());
    out.writeUTF(this.getTarget());
    out.writeUTF(this.getSlotName());
    out.writeUTF(this.getOldValue());
    out.writeUTF(this.getValue());
    out.writeUTF(this.getUserName());
  }

  ////////////////////////////////////////////////////////////////
  // Tables
  ////////////////////////////////////////////////////////////////

  @Override
  public String toString(Context cx)
  {
    // Produces the base text, then "[user] operation". Slot name, old value and value are appended
    // only when non-empty, for example "...[admin] set;slotName=x;value=5".
    StringBuffer s = new StringBuffer(32);
    s.append(super.toString(cx));

    s.append('[').append(this.getUserName()).append("] ");
    s.append(this.getOperation());
    if (this.getSlotName().length() > 0)
    {
      s.append(";slotName=" + this.getSlotName());
    }

    if (this.getOldValue().length() > 0)
    {
      s.append(";oldValue=" + this.getOldValue());
    }

    if (this.getValue().length() > 0)
    {
      s.append(";value=" + this.getValue());
    }

    return s.toString();
  }

  // Shrinks value first, then oldValue, until the encoded record fits in maxBytes. Returns false
  // and leaves the record unchanged if the timestamp cannot be encoded or the other fields alone
  // leave no room.
  @Override
  public boolean truncate(int maxBytes)
  {
    boolean truncated = false;

    // The timestamp is encoded into a scratch buffer only to measure its size. That size counts
    // toward the budget even though doWrite does not write it.
    ByteBuffer timestampBytes = new ByteBuffer(16);
    try
    {
      this.getTimestamp().encode(timestampBytes);
    }
    catch (IOException ioe)
    {
      return false;
    }

    // These fields are never shortened, so their encoded sizes, each including its 2-byte length
    // prefix, are a fixed cost.
    int fixedBytes = timestampBytes.getLength()
      + ByteBuffer.utfEncodedSize(this.getOperation())
      + ByteBuffer.utfEncodedSize(this.getTarget())
      + ByteBuffer.utfEncodedSize(this.getSlotName())
      + ByteBuffer.utfEncodedSize(this.getUserName());

    // See if it's even possible to fit this record -- need at least 2 bytes
    // for each of the two items
    if (fixedBytes > maxBytes - 4)
    {
      return false;
    }

    // Sizes are tracked in bytes while lengths are tracked in chars. One char may encode to more
    // than one byte, so each step subtracts that char's own encoded size rather than 1.
    String valueString = this.getValue();
    String oldValueString = this.getOldValue();
    int oldValueBytes = ByteBuffer.utfEncodedSize(oldValueString);
    int valueBytes = ByteBuffer.utfEncodedSize(valueString);
    int oldValueLen = oldValueString.length();
    int valueLen = valueString.length();

    // The loop always ends. The earlier check guarantees that fixedBytes + 4 <= maxBytes, so once
    // both strings are empty (2 bytes each, just their prefixes) the total fits. Example: with
    // fixedBytes 40, maxBytes 50, value "abcdef" (8 bytes) and oldValue "xyz" (5 bytes), the total
    // is 53. The loop drops "f", "e" and "d" from value, giving 40 + 5 + 5 = 50.
    while (fixedBytes + oldValueBytes + valueBytes > maxBytes)
    {
      // Value loses characters until only its 2-byte prefix is left. Only then is oldValue cut.
      if (valueBytes > 2)
      {
        truncated = true;
        valueLen--;
        valueBytes -= ByteBuffer.utfEncodedSize(valueString.charAt(valueLen));
      }
      else
      {
        truncated = true;
        oldValueLen--;
        oldValueBytes -= ByteBuffer.utfEncodedSize(oldValueString.charAt(oldValueLen));
      }
    }

    // The setters are called only when something was removed, so a record that already fits is not
    // touched.
    if (truncated)
    {
      this.setOldValue(oldValueString.substring(0, oldValueLen));
      this.setValue(valueString.substring(0, valueLen));
    }

    return true;
  }
}
