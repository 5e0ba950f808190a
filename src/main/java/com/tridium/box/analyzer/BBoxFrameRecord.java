package com.tridium.box.analyzer;

import com.tridium.box.BBoxRecordType;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One box frame stored as a history record, holding user, type, host, port and the raw frame text.
 */
public final class BBoxFrameRecord
extends BHistoryRecord
{ 

  //region Property "user"

  /**
   * Slot for the {@code user} property.
   * @see #getUser
   * @see #setUser
   */
  public static final Property user = newProperty(0, "", null);
  
  /**
   * Get the {@code user} property.
   * @see #user
   */
  public String getUser() { return getString(user); }
  
  /**
   * Set the {@code user} property.
   * @see #user
   */
  public void setUser(String v) { setString(user, v, null); }
  
  //endregion Property "user"

  //region Property "recordType"

  /**
   * Slot for the {@code recordType} property.
   * @see #getRecordType
   * @see #setRecordType
   */
  public static final Property recordType = newProperty(0, BBoxRecordType.request, null);
  
  /**
   * Get the {@code recordType} property.
   * @see #recordType
   */
  public BBoxRecordType getRecordType() { return (BBoxRecordType)get(recordType); }
  
  /**
   * Set the {@code recordType} property.
   * @see #recordType
   */
  public void setRecordType(BBoxRecordType v) { set(recordType, v, null); }
  
  //endregion Property "recordType"

  //region Property "host"

  /**
   * Slot for the {@code host} property.
   * @see #getHost
   * @see #setHost
   */
  public static final Property host = newProperty(0, "", null);
  
  /**
   * Get the {@code host} property.
   * @see #host
   */
  public String getHost() { return getString(host); }
  
  /**
   * Set the {@code host} property.
   * @see #host
   */
  public void setHost(String v) { setString(host, v, null); }
  
  //endregion Property "host"

  //region Property "port"

  /**
   * Slot for the {@code port} property.
   * @see #getPort
   * @see #setPort
   */
  public static final Property port = newProperty(0, -1, null);
  
  /**
   * Get the {@code port} property.
   * @see #port
   */
  public int getPort() { return getInt(port); }
  
  /**
   * Set the {@code port} property.
   * @see #port
   */
  public void setPort(int v) { setInt(port, v, null); }
  
  //endregion Property "port"

  //region Property "data"

  /**
   * Slot for the {@code data} property.
   * @see #getData
   * @see #setData
   */
  public static final Property data = newProperty(0, "", null);
  
  /**
   * Get the {@code data} property.
   * @see #data
   */
  public String getData() { return getString(data); }
  
  /**
   * Set the {@code data} property.
   * @see #data
   */
  public void setData(String v) { setString(data, v, null); }
  
  //endregion Property "data"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxFrameRecord.class);

  //endregion Type

  
  @Override
  public BString propToString(Property prop, Context cx, boolean ui)
  {
    try
    {
      BasicContext context = new BasicContext(cx, getSlotFacets(prop));

      // Format the data
      if(prop == data)
      {
        // Only for non-UI output, and only for frames that are neither error nor status, the data
        // is parsed as JSON and indented by two spaces; UI output and error or status frames show
        // the raw text.
        return BString.make(getRecordType() != BBoxRecordType.error && getRecordType() != BBoxRecordType.status&& !ui? new JSONObject(getData()).toString(2): getData());
      }
      else
      {
        return BString.make(get(prop).toString(context));
      }
    }
    catch(JSONException e)
    {
      e.printStackTrace();
      return BString.make(getData());
    }
  }
  
  // Records of this class do not have a fixed size
  @Override
  public boolean isFixedSize()
  { 
    // The size varies because the user, host and data strings have varying length.
    return false; 
  }

  /**
   * Deserialize from a data stream
   */
  protected void doRead(DataInput in) throws IOException
  {
    // Fields are read in exactly the order doWrite writes them; changing either order or type
    // breaks records already stored.
    setUser(in.readUTF());
    // The record type is stored as its ordinal, so reordering the BBoxRecordType ordinals changes
    // the meaning of stored records.
    setRecordType(BBoxRecordType.make(in.readInt()));
    setHost(in.readUTF());
    setPort(in.readInt());
    // readUTF and writeUTF carry at most 65535 encoded bytes, so a longer data string cannot be
    // written.
    setData(in.readUTF());
  }

  /**
   * Serialize to a data stream
   */
  protected void doWrite(DataOutput out) throws IOException
  {
    out.writeUTF(getUser());
    out.writeInt(getRecordType().getOrdinal());
    out.writeUTF(getHost());
    out.writeInt(getPort());
    out.writeUTF(getData());
  }
}
