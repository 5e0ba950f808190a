package javax.baja.history;

import com.tridium.history.BHistoryRecordGroup;
import com.tridium.history.audit.BAuditRecord;
import com.tridium.history.log.BLogRecord;
import com.tridium.util.ValueByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;

import javax.baja.io.BIEncodable;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * A BHistoryEvent describes an event that has occurred on a history database.
 */
public final class BHistoryEvent
  extends BStruct
  implements BIEncodable
{
  /** Identifier indicating that a history was created. */
  public static final int CREATED = 0;

  /** Identifier indicating that a history was deleted. */
  public static final int DELETED = 1;

  /** Identifier indicating that history records were appended. */
  public static final int APPENDED = 2;

  /** Identifier indicating that a history record was updated. */
  public static final int UPDATED = 3;

  /** Identifier indicating that all records in a history database were cleared. */
  public static final int CLEARED_ALL_RECORDS = 4;

  /** Identifier indicating that old records in a history database were cleared. */
  public static final int CLEARED_OLD_RECORDS = 5;

  /** Identifier indicating that a history was renamed. */
  public static final int RENAMED = 6;

  /** Identifier indicating that a history database was resized. */
  public static final int RESIZED = 7;

  /** Identifier indicating that a history database was opened. */
  public static final int DB_OPENED = 8;

  /** Identifier indicating that a history database was closed. */
  public static final int DB_CLOSED = 9;

  /** Identifier indicating that a history database was flushed to disk. */
  public static final int DB_FLUSHED = 10;

  /** Identifier indicating that a history database was saved. */
  public static final int DB_SAVED = 11;

  /** Identifier indicating that the HistoryConfig was changed. */
  public static final int CONFIG_CHANGED = 12;

  /**
   * Indexed by event id, so the order must match the constants 0 to 12. toString throws
   * ArrayIndexOutOfBoundsException for any id outside that range.
   */
  private static String[] ID_STRINGS =
  {
    "created",
    "deleted",
    "appended",
    "updated",
    "clearedAllRecords",
    "clearedOldRecords",
    "renamed",
    "resized",
    "dbOpened",
    "dbClosed",
    "dbFlushed",
    "dbSaved",
    "configChanged",
  };


  /**
   * Create a new history event for a created event with the specified history id.
   */
  @Deprecated
  public static BHistoryEvent makeCreated(BHistoryId historyId)
  {
    return new BHistoryEvent(CREATED, historyId);
  }

  /**
   * Create a new history event for a created event with the specified history id and config.
   */
  public static BHistoryEvent makeCreated(BHistoryId historyId, BHistoryConfig config)
  {
    BHistoryEvent event = new BHistoryEvent(CREATED, historyId);
    event.config = config;
    return event;
  }
  
  /**
   * Create a new history event for a deleted event with the specified history id.
   */
  public static BHistoryEvent makeDeleted(BHistoryId historyId)
  {
    return new BHistoryEvent(DELETED, historyId);
  }

  /**
   * Create a new history event for a appended event with the specified history id.
   */
  public static BHistoryEvent makeAppended(BHistoryId historyId, BIHistoryRecordSet records)
  {
    BHistoryEvent event = new BHistoryEvent(APPENDED, historyId);
    event.records = records;
    return event;
  }

  /**
   * Create a new history event for a updated event with the specified history id.
   */
  public static BHistoryEvent makeUpdated(BHistoryId historyId, BIHistoryRecordSet record)
  {
    BHistoryEvent event = new BHistoryEvent(UPDATED, historyId);
    event.records = record;
    return event;
  }

  /**
   * Create a new history event for a clearedAll event with the specified history id.
   */
  public static BHistoryEvent makeClearedAll(BHistoryId historyId)
  {
    return new BHistoryEvent(CLEARED_ALL_RECORDS, historyId);
  }

  /**
   * Create a new history event for a clearedOld event with the specified history id.
   */
  public static BHistoryEvent makeClearedOld(BHistoryId historyId, BAbsTime clearOldTime)
  {
    BHistoryEvent event = new BHistoryEvent(CLEARED_OLD_RECORDS, historyId);
    event.clearOldTime = clearOldTime;
    return event;
  }

  /**
   * Create a new history event for a renamed event with the specified history id.
   */
  public static BHistoryEvent makeRenamed(BHistoryId historyId, String newHistoryName)
  {
    BHistoryEvent event = new BHistoryEvent(RENAMED, historyId);
    event.newHistoryName = newHistoryName;
    return event;
  }

  /**
   * Create a new history event for a resized event with the specified history id.
   */
  public static BHistoryEvent makeResized(BHistoryId historyId, BCapacity capacity, BFullPolicy fullPolicy)
  {
    BHistoryEvent event = new BHistoryEvent(RESIZED, historyId);
    event.capacity = capacity;
    event.fullPolicy = fullPolicy;
    return event;
  }

  /**
   * Return the shared history event for a database opened event.
   */
  public static BHistoryEvent makeDbOpened()
  {
    // These events are shared singletons. decode returns the same instances, so they should not be
    // mutated.
    return dbOpenedEvent;
  }

  /**
   * Return the shared history event for a database closed event.
   */
  public static BHistoryEvent makeDbClosed()
  {
    return dbClosedEvent;
  }

  /**
   * Return the shared history event for a database flushed event.
   */
  public static BHistoryEvent makeDbFlushed()
  {
    return dbFlushedEvent;
  }

  /**
   * Return the shared history event for a database saved event.
   */
  public static BHistoryEvent makeDbSaved()
  {
    return dbSavedEvent;
  }


  public static BHistoryEvent makeConfigChanged(BHistoryId historyId, BHistoryConfig config)
  {
    BHistoryEvent event = new BHistoryEvent(CONFIG_CHANGED, historyId);
    event.config = config;
    return event;
  }


  /**
   * Make a copy of a history event with the given shorthand ord encoding flag.
   */
  public static BHistoryEvent makeShorthand(BHistoryEvent event, boolean useShorthand)
  {
    // Shallow copy: records and config are shared with the source event. Only the shorthand flag
    // differs.
    BHistoryEvent result = new BHistoryEvent();
    result.eventId = event.eventId;
    result.historyId = event.historyId;
    result.records = event.records;
    result.clearOldTime = event.clearOldTime;
    result.newHistoryName = event.newHistoryName;
    result.capacity = event.capacity;
    result.fullPolicy = event.fullPolicy;
    result.config = event.config;
    result.useShorthand = useShorthand;
    return result;
  }

  /**
   * Create a history event instance of the given id.
   */
  public BHistoryEvent(int eventId)
  {
    this.eventId = eventId;
  }

  /**
   * Create a history event instance of the given id.
   */
  public BHistoryEvent(int eventId, BHistoryId historyId)
  {
    this.eventId = eventId;
    this.historyId = historyId;
  }

  /**
   * Create an empty history event instance.
   */
  public BHistoryEvent()
  {
  }

  /**
   * Get the eventId.
   */
  public int getId() { return eventId; }

  /**
   * Get the historyId.
   */
  public BHistoryId getHistoryId() { return historyId; }

  /**
   * Get the RecordSet that contains the result of an appended or updated event.
   */
  public BIHistoryRecordSet getRecordSet() { return records; }
  
  /**
   * Get the date from which old records were cleared.
   */
  public BAbsTime getClearOldTime() { return clearOldTime; }
  
  /**
   * Get the name a history was renamed to.
   */
  public String getNewHistoryName() { return newHistoryName; }
  
  /**
   * Get the new capacity.
   * @return - the resized capacity or null, if this is not a resized event.
   */
  public BCapacity getCapacity() { return capacity; }
  
  /**
   * Get the new full policy.
   * @return - the resized full policy or null, if this is not a resized event.
   */
  public BFullPolicy getFullPolicy() { return fullPolicy; }
  
  /**
   * Get the history config.
   * @return - the history config.
   */
  public BHistoryConfig getConfig() { return config; }

  /**
   * Return true if the event's historyId should be encoded in a shorthand format.
   */
  public boolean getUseShorthandEncoding() { return useShorthand; }

  @Override
  public String toString(Context context)
  {
    StringBuffer sb = new StringBuffer();
    // The event name is followed by each non-null payload field, in a fixed order, each prefixed
    // by ": ".
    sb.append(ID_STRINGS[eventId]).append(" ");
    if (historyId!=null)
      sb.append(historyId.toString());
    if (records!=null)
      sb.append(": ").append(records.toString());
    if (clearOldTime!=null)
      sb.append(": ").append(clearOldTime.toString());
    if (newHistoryName!=null)
      sb.append(": ").append(newHistoryName);
    if (capacity!=null)
      sb.append(": ").append(capacity.toString());
    if (fullPolicy!=null)
      sb.append(": ").append(fullPolicy.toString());
    return sb.toString();
  }

////////////////////////////////////////////////////////////////
// BIEncodable
////////////////////////////////////////////////////////////////

  /**
   * Encode the history event to a data output.
   */
  public void encode(DataOutput out)
    throws IOException
  {
    // The event id is written as a single byte; every defined id fits.
    out.writeByte(eventId);
    switch(eventId)
    {
      case CREATED:
      case CONFIG_CHANGED:
      {
        // The history id is written in shorthand or full form according to useShorthand.
        idToShorthand().encode(out);
        boolean hasConfig = (config != null);
        if(hasConfig)
        {
          byte[] bytes = ValueByteBuffer.marshal(config);
          // The config is length-prefixed. A length of 0 means no config, and the decoder then
          // leaves config null.
          int size = bytes.length;
          out.writeInt(size);
          if(size > 0)
            out.write(bytes);
        }
        else
        {
          out.writeInt(0);
        }
        // Every event ends with a sequence number. decode reads it and discards it.
        out.writeInt(nextSeqNum());
        break;
      }

      case DELETED:
      case CLEARED_ALL_RECORDS:
        idToShorthand().encode(out);
        out.writeInt(nextSeqNum());
        break;

      case APPENDED:
      case UPDATED:
      {
        idToShorthand().encode(out);
        int size = records.getRecordCount();
        // The record count takes a flag byte plus either one byte (counts up to 127) or a 4-byte
        // int. For example, 100 records costs 2 bytes and 200 records costs 5 bytes.
        if (size<=0x7F)
        {
          out.writeBoolean(true);
          out.writeByte(size);
        }
        else
        {
          out.writeBoolean(false);
          out.writeInt(size);
        }

        if (size > 0)
        {
          // The type is taken from the first record only. Every record in the set must share that
          // type, because the decoder instantiates all of them from it.
          BHistoryRecord rec = records.getRecord(0);
          Type t = rec.getType();
          Integer tByte = typeToByte.get(t);
          boolean knownType = (tByte != null);
          out.writeBoolean(knownType);
          // Known types are sent as a one-byte index into byteToType; any other type is sent as a
          // full type spec.
          if (knownType)
            out.writeByte(tByte.intValue());
          else
            t.getTypeSpec().encode(out);
        }

        // Each record writes its own body. The decoder reads the bodies back in the same order
        // through read().
        for(int i = 0; i < size; i++)
          records.getRecord(i).write(out);

        break;
      }

      case CLEARED_OLD_RECORDS:
        idToShorthand().encode(out);
        clearOldTime.encode(out);
        out.writeInt(nextSeqNum());
        break;

      case RENAMED:
        idToShorthand().encode(out);
        out.writeUTF(newHistoryName);
        out.writeInt(nextSeqNum());
        break;

      case RESIZED:
        idToShorthand().encode(out);
        capacity.encode(out);
        fullPolicy.encode(out);
        out.writeInt(nextSeqNum());
        break;

      // The DB_* events carry no payload, only the sequence number.
      default:
        out.writeInt(nextSeqNum());
        break;
    }
  }

  /**
   * Decode the datainput as a history event.
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    int eId = in.readByte();
    switch (eId)
    {
      // The DB_* events decode to the shared singletons, not new instances.
      case DB_OPENED:
        in.readInt();
        return dbOpenedEvent;
      case DB_CLOSED:
        in.readInt();
        return dbClosedEvent;
      case DB_FLUSHED:
        in.readInt();
        return dbFlushedEvent;
      case DB_SAVED:
        in.readInt();
        return dbSavedEvent;
    }

    BHistoryEvent event = new BHistoryEvent(eId);
    switch(eId)
    {
      case CREATED:
      case CONFIG_CHANGED:
      {
        event.historyId = idFromShorthand((BHistoryId)BHistoryId.DEFAULT.decode(in));
        int size = in.readInt();
        if(size > 0)
        {
          // The config is read in chunks, so a large declared size allocates only as data actually
          // arrives. Input that ends early fails with EOFException.
          byte[] bytes = readBytes(in, size);
          try
          {
            event.config = (BHistoryConfig)ValueByteBuffer.unmarshal(bytes);
          }
          catch(IOException io)
          {
            throw io;
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
        in.readInt(); // seqNum - ignored
        break;
      }

      case DELETED:
      case CLEARED_ALL_RECORDS:
        event.historyId = idFromShorthand((BHistoryId)BHistoryId.DEFAULT.decode(in));
        in.readInt(); // seqNum - ignored
        break;

      case APPENDED:
      case UPDATED:
      {
        event.historyId = idFromShorthand((BHistoryId)BHistoryId.DEFAULT.decode(in));

        int size = 0;
        if (in.readBoolean())
          size = in.readByte();
        else
          size = in.readInt();

        // The list is only needed for more than one record. Its initial capacity is capped at 128,
        // so a large declared count does not allocate up front.
        ArrayList<BHistoryRecord> recs = (size > 1) ? new ArrayList<>(Math.min(size, 128)) : null;
        Type t = null;

        if (size > 0)
        {
          if (in.readBoolean())
          {
            int index = in.readByte();
            // The index comes from the stream, so it is range-checked before being used on the
            // array.
            if (index < 0 || index >= byteToType.length)
              throw new IOException("Invalid record type index: " + index);
            t = byteToType[index];
          }
          else
            t = ((BTypeSpec)BTypeSpec.DEFAULT.decode(in)).getResolvedType();
        }

        BHistoryRecord rec = null;
        for (int i = 0; i < size; i++)
        {
          // A new instance is made for each record, and the object returned by read() is the one
          // kept.
          rec = (BHistoryRecord)t.getInstance();
          rec = rec.read(in);
          if (recs != null)
            recs.add(rec);
        }

        // With a count of 0, records stays null. With a count of 1, the single record itself
        // serves as the record set.
        if(recs == null)
          event.records = rec;
        else
          event.records = new BHistoryRecordGroup(recs.toArray(new BHistoryRecord[recs.size()]));

        break;
      }

      case CLEARED_OLD_RECORDS:
        event.historyId = idFromShorthand((BHistoryId)BHistoryId.DEFAULT.decode(in));
        event.clearOldTime = (BAbsTime)BAbsTime.DEFAULT.decode(in);
        in.readInt(); // seqNum - ignored
        break;

      case RENAMED:
        event.historyId = idFromShorthand((BHistoryId)BHistoryId.DEFAULT.decode(in));
        event.newHistoryName = in.readUTF();
        in.readInt(); // seqNum - ignored
        break;

      case RESIZED:
        event.historyId = idFromShorthand((BHistoryId)BHistoryId.DEFAULT.decode(in));
        event.capacity = (BCapacity)BCapacity.DEFAULT.decode(in);
        event.fullPolicy = (BFullPolicy)BFullPolicy.roll.decode(in);
        in.readInt(); // seqNum - ignored
        break;
    }

    return event;
  }

  /**
   * Encode the history event to a string.
   */
  public String encodeToString()
    throws IOException
  {
    ByteBuffer buf = new ByteBuffer();
    encode(buf);
    // The string is the Base64 form of exactly the bytes encode() writes.
    return Base64.getEncoder().encodeToString(buf.toByteArray());
  }

  /**
   * Decode the history event from a string.
   */
  public BObject decodeFromString(String s)
    throws IOException
  {
    // The input must be Base64 of encode() output; anything else fails in the decoder or in
    // decode().
    ByteBuffer buf = new ByteBuffer(Base64.getDecoder().decode(s));
    return decode(buf);
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////
  
  private static Object seqLock = new Object();
  private static int seqNum = 0;

  private static byte[] readBytes(DataInput in, int size)
    throws IOException
  {
    // Chunks are at most 8192 bytes. For example, a size of 20000 is read as 8192 + 8192 + 3616.
    int chunkSize = Math.min(size, 8192);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = size;
    while (remaining > 0)
    {
      int n = Math.min(remaining, chunk.length);
      in.readFully(chunk, 0, n);
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }
  
  private static int nextSeqNum()
  {
    int i;
    synchronized (seqLock)
    {
      // The counter is shared by all events and guarded by seqLock. It overflows to negative after
      // Integer.MAX_VALUE.
      i = seqNum++;
    }
    return i;
  }
  
  /**
   * Return the historyId in shorthand notation if the flag useShorthand
   * is true, otherwise in full notation.
   */
  private BHistoryId idToShorthand()
  {
    BHistoryId id = historyId;
    try
    {
      // If either conversion fails, for example when no station is available, the id is written
      // unchanged.
      if(getUseShorthandEncoding())
      {
        id = id.toShorthand(Sys.getStation().getStationName());
      }
      else
      {
        id = id.fromShorthand(Sys.getStation().getStationName());
      }
    }
    catch(Throwable t)
    {
    }

    return id;
  }

  /**
   * Decoded ids are always expanded to full form. If expansion fails, the id is kept as read.
   */
  private static BHistoryId idFromShorthand(BHistoryId id)
  {
    try
    {
      // always store full ord internally.
      id = id.fromShorthand(Sys.getStation().getStationName());
    }
    catch(Throwable t)
    {
    }

    return id;
  }

  /**
   * Like makeShorthand's copy, this is shallow. useShorthand is not copied, so the clone encodes
   * full ids.
   */
  public Object clone()
  {
    BHistoryEvent event = new BHistoryEvent();
    event.eventId = eventId;
    event.historyId = historyId;
    event.records = records;
    event.clearOldTime = clearOldTime;
    event.newHistoryName = newHistoryName;
    event.capacity = capacity;
    event.fullPolicy = fullPolicy;
    event.config = config;
    return event;
  }

///////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryEvent.class);

///////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////

  private static Hashtable<Type, Integer> typeToByte = new Hashtable<>(6);
  private static Type[] byteToType;

  static
  {
    // These byte codes go on the wire. They must match the byteToType order and must not be
    // renumbered.
    typeToByte.put(BBooleanTrendRecord.TYPE, new Integer(0));
    typeToByte.put(BEnumTrendRecord.TYPE, new Integer(1));
    typeToByte.put(BNumericTrendRecord.TYPE, new Integer(2));
    typeToByte.put(BStringTrendRecord.TYPE, new Integer(3));
    typeToByte.put(BAuditRecord.TYPE, new Integer(4));
    typeToByte.put(BLogRecord.TYPE, new Integer(5));

    // The position in this array is the byte code from typeToByte, and decode uses it to map the
    // code back to a type.
    byteToType = new Type[]
      {
        BBooleanTrendRecord.TYPE,
        BEnumTrendRecord.TYPE,
        BNumericTrendRecord.TYPE,
        BStringTrendRecord.TYPE,
        BAuditRecord.TYPE,
        BLogRecord.TYPE
      };
  }

  /**
   * Shared instances, returned by the makeDb* factories and by decode.
   */
  static BHistoryEvent dbOpenedEvent = new BHistoryEvent(DB_OPENED);
  static BHistoryEvent dbClosedEvent = new BHistoryEvent(DB_CLOSED);
  static BHistoryEvent dbFlushedEvent = new BHistoryEvent(DB_FLUSHED);
  static BHistoryEvent dbSavedEvent = new BHistoryEvent(DB_SAVED);

  /** The identifier for this event. */
  private int eventId;

  /** The history database this event took place on. */
  private BHistoryId historyId = null;

  /** The recordset involved in a append / update event. */
  private BIHistoryRecordSet records = null;

  /** When old records were cleared. */
  private BAbsTime clearOldTime = null;

  /** The new history name. */
  private String newHistoryName = null;
  
  /** Resized capacity. */
  private BCapacity capacity = null;
  
  /** Resized full policy. */
  private BFullPolicy fullPolicy = null;

  /**
   * Set only for CREATED and CONFIG_CHANGED events; null otherwise.
   */
  private BHistoryConfig config = null;

  /** Indicate whether stationName may be truncated when encoding this event. */
  private boolean useShorthand = false;
}
