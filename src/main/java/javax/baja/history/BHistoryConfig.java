package javax.baja.history;

import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BNameList;
import javax.baja.util.BTypeSpec;

/**
 * The BHistoryConfig contains information that can be used to configure
 * a history database.
 */
public class BHistoryConfig
  extends BComponent
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  /** Slot for the {@code id} property.
   * Unique identifier for this history
   * @see javax.baja.history.BHistoryConfig#getId
   * @see javax.baja.history.BHistoryConfig#setId
   */
  public static final Property id = newProperty(329, BHistoryId.NULL, null);
  
  /** Get the {@code id} property.
   * Unique identifier for this history
   * @see javax.baja.history.BHistoryConfig#id
   */
  public BHistoryId getId() { return (BHistoryId)get(id); }
  
  /** Set the {@code id} property.
   * Unique identifier for this history
   * @see javax.baja.history.BHistoryConfig#id
   */
  public void setId(BHistoryId v) { set(id, v, null); }

  /** Slot for the {@code historyName} property.
   * History name.
   * @see javax.baja.history.BHistoryConfig#getHistoryName
   * @see javax.baja.history.BHistoryConfig#setHistoryName
   */
  public static final Property historyName = newProperty(6, "", null);
  
  /** Get the {@code historyName} property.
   * History name.
   * @see javax.baja.history.BHistoryConfig#historyName
   */
  public String getHistoryName() { return getString(historyName); }
  
  /** Set the {@code historyName} property.
   * History name.
   * @see javax.baja.history.BHistoryConfig#historyName
   */
  public void setHistoryName(String v) { setString(historyName, v, null); }

  /** Slot for the {@code source} property.
   * Defines the source component of this history record.
   * @see javax.baja.history.BHistoryConfig#getSource
   * @see javax.baja.history.BHistoryConfig#setSource
   */
  public static final Property source = newProperty(265, BOrdList.NULL, null);
  
  /** Get the {@code source} property.
   * Defines the source component of this history record.
   * @see javax.baja.history.BHistoryConfig#source
   */
  public BOrdList getSource() { return (BOrdList)get(source); }
  
  /** Set the {@code source} property.
   * Defines the source component of this history record.
   * @see javax.baja.history.BHistoryConfig#source
   */
  public void setSource(BOrdList v) { set(source, v, null); }

  /** Slot for the {@code sourceHandle} property.
   * Handle-based ORD to source
   * @see javax.baja.history.BHistoryConfig#getSourceHandle
   * @see javax.baja.history.BHistoryConfig#setSourceHandle
   */
  public static final Property sourceHandle = newProperty(4, BOrd.NULL, null);
  
  /** Get the {@code sourceHandle} property.
   * Handle-based ORD to source
   * @see javax.baja.history.BHistoryConfig#sourceHandle
   */
  public BOrd getSourceHandle() { return (BOrd)get(sourceHandle); }
  
  /** Set the {@code sourceHandle} property.
   * Handle-based ORD to source
   * @see javax.baja.history.BHistoryConfig#sourceHandle
   */
  public void setSourceHandle(BOrd v) { set(sourceHandle, v, null); }

  /** Slot for the {@code timeZone} property.
   * The timezone in which the the time stamps are stored.
   * @see javax.baja.history.BHistoryConfig#getTimeZone
   * @see javax.baja.history.BHistoryConfig#setTimeZone
   */
  public static final Property timeZone = newProperty(65, BTimeZone.NULL, null);
  
  /** Get the {@code timeZone} property.
   * The timezone in which the the time stamps are stored.
   * @see javax.baja.history.BHistoryConfig#timeZone
   */
  public BTimeZone getTimeZone() { return (BTimeZone)get(timeZone); }
  
  /** Set the {@code timeZone} property.
   * The timezone in which the the time stamps are stored.
   * @see javax.baja.history.BHistoryConfig#timeZone
   */
  public void setTimeZone(BTimeZone v) { set(timeZone, v, null); }

  /** Slot for the {@code recordType} property.
   * Specifies the record type to use for this record.
   * @see javax.baja.history.BHistoryConfig#getRecordType
   * @see javax.baja.history.BHistoryConfig#setRecordType
   */
  public static final Property recordType = newProperty(1, BTypeSpec.NULL, null);
  
  /** Get the {@code recordType} property.
   * Specifies the record type to use for this record.
   * @see javax.baja.history.BHistoryConfig#recordType
   */
  public BTypeSpec getRecordType() { return (BTypeSpec)get(recordType); }
  
  /** Set the {@code recordType} property.
   * Specifies the record type to use for this record.
   * @see javax.baja.history.BHistoryConfig#recordType
   */
  public void setRecordType(BTypeSpec v) { set(recordType, v, null); }

  /** Slot for the {@code schema} property.
   * Specifies the schema to use for this record.
   * @see javax.baja.history.BHistoryConfig#getSchema
   * @see javax.baja.history.BHistoryConfig#setSchema
   */
  public static final Property schema = newProperty(5, BHistorySchema.DEFAULT, null);
  
  /** Get the {@code schema} property.
   * Specifies the schema to use for this record.
   * @see javax.baja.history.BHistoryConfig#schema
   */
  public BHistorySchema getSchema() { return (BHistorySchema)get(schema); }
  
  /** Set the {@code schema} property.
   * Specifies the schema to use for this record.
   * @see javax.baja.history.BHistoryConfig#schema
   */
  public void setSchema(BHistorySchema v) { set(schema, v, null); }

  /** Slot for the {@code capacity} property.
   * Determines the maximum history capacity.
   * @see javax.baja.history.BHistoryConfig#getCapacity
   * @see javax.baja.history.BHistoryConfig#setCapacity
   */
  public static final Property capacity = newProperty(0, BCapacity.makeByRecordCount(500), null);
  
  /** Get the {@code capacity} property.
   * Determines the maximum history capacity.
   * @see javax.baja.history.BHistoryConfig#capacity
   */
  public BCapacity getCapacity() { return (BCapacity)get(capacity); }
  
  /** Set the {@code capacity} property.
   * Determines the maximum history capacity.
   * @see javax.baja.history.BHistoryConfig#capacity
   */
  public void setCapacity(BCapacity v) { set(capacity, v, null); }

  /** Slot for the {@code fullPolicy} property.
   * When a history database is full, the full policy determines the action to take when a new record is added to the history database.
   * @see javax.baja.history.BHistoryConfig#getFullPolicy
   * @see javax.baja.history.BHistoryConfig#setFullPolicy
   */
  public static final Property fullPolicy = newProperty(0, BFullPolicy.roll, null);
  
  /** Get the {@code fullPolicy} property.
   * When a history database is full, the full policy determines the action to take when a new record is added to the history database.
   * @see javax.baja.history.BHistoryConfig#fullPolicy
   */
  public BFullPolicy getFullPolicy() { return (BFullPolicy)get(fullPolicy); }
  
  /** Set the {@code fullPolicy} property.
   * When a history database is full, the full policy determines the action to take when a new record is added to the history database.
   * @see javax.baja.history.BHistoryConfig#fullPolicy
   */
  public void setFullPolicy(BFullPolicy v) { set(fullPolicy, v, null); }

  /** Slot for the {@code storageType} property.
   * Storage type of this history.
   * @see javax.baja.history.BHistoryConfig#getStorageType
   * @see javax.baja.history.BHistoryConfig#setStorageType
   */
  public static final Property storageType = newProperty(4, BStorageType.file, null);
  
  /** Get the {@code storageType} property.
   * Storage type of this history.
   * @see javax.baja.history.BHistoryConfig#storageType
   */
  public BStorageType getStorageType() { return (BStorageType)get(storageType); }
  
  /** Set the {@code storageType} property.
   * Storage type of this history.
   * @see javax.baja.history.BHistoryConfig#storageType
   */
  public void setStorageType(BStorageType v) { set(storageType, v, null); }

  /** Slot for the {@code interval} property.
   * Interval of the collection
   * @see javax.baja.history.BHistoryConfig#getInterval
   * @see javax.baja.history.BHistoryConfig#setInterval
   */
  public static final Property interval = newProperty(257, BCollectionInterval.IRREGULAR, null);
  
  /** Get the {@code interval} property.
   * Interval of the collection
   * @see javax.baja.history.BHistoryConfig#interval
   */
  public BCollectionInterval getInterval() { return (BCollectionInterval)get(interval); }
  
  /** Set the {@code interval} property.
   * Interval of the collection
   * @see javax.baja.history.BHistoryConfig#interval
   */
  public void setInterval(BCollectionInterval v) { set(interval, v, null); }

  /** Slot for the {@code systemTags} property.
   * Tags generated by system components that identify this history
   * @see javax.baja.history.BHistoryConfig#getSystemTags
   * @see javax.baja.history.BHistoryConfig#setSystemTags
   */
  public static final Property systemTags = newProperty(0, BNameList.NULL, null);
  
  /** Get the {@code systemTags} property.
   * Tags generated by system components that identify this history
   * @see javax.baja.history.BHistoryConfig#systemTags
   */
  public BNameList getSystemTags() { return (BNameList)get(systemTags); }
  
  /** Set the {@code systemTags} property.
   * Tags generated by system components that identify this history
   * @see javax.baja.history.BHistoryConfig#systemTags
   */
  public void setSystemTags(BNameList v) { set(systemTags, v, null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  /** This static constant is the type instance of BHistoryConfig */
  public static final Type TYPE = Sys.loadType(BHistoryConfig.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BHistoryConfig() {}

  /**
   * Record type is resolved here, so an unresolvable type makes this constructor throw. The schema
   * is taken from a version-2 record of that type.
   */
  public BHistoryConfig(BHistoryId id, BTypeSpec recType)
  {
    setId(id);
    setRecordType(recType);
    // Schema is set explicitly after the record type, so it always matches the given type,
    // whatever schema was there before.
    setSchema(makeRecord(recType, 2).getSchema());
  }

  /**
   * Only the size settings are given here. id, recordType and schema keep their defaults: NULL id,
   * NULL type spec, DEFAULT schema.
   */
  public BHistoryConfig(BCapacity capacity, BFullPolicy fullPolicy)
  {
    setCapacity(capacity);
    setFullPolicy(fullPolicy);
  }

  public BHistoryConfig(BHistoryId id, BTypeSpec recordType, BCapacity capacity)
  {
    setId(id);
    setRecordType(recordType);
    // Same order as the two-argument constructor: the type is set first, then the schema is taken
    // from a record of that type, then the capacity.
    setSchema(makeRecord(recordType, 2).getSchema());
    setCapacity(capacity);
  }
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Return the Type of a column in a record, or null if the record is
   * invalid or the column is not present.
   */
  public Type getColumnType(String colName)
  {
    // Any failure maps to null, including an unresolvable or NULL record type, or a type that is
    // not a history record.
    try
    {
      BHistoryRecord rec = makeRecord();
      Property prop = rec.getProperty(colName);
      if (prop==null) return null;
      // A column's type is the type of its property's default value on a freshly made record.
      return prop.getDefaultValue().getType();
    }
    catch(Exception e) { return null; }
  }

  /**
   * Create and return an instance of the configured history record type.
   */
  public BHistoryRecord makeRecord()
    throws HistoryException
  {
    // Version 2 is the record version this class uses whenever none is given.
    return makeRecord(2);
  }

  /**
   * Create and return an instance of the configured history record type.
   * @param   version the version of the record
   */
  public BHistoryRecord makeRecord(int version)
    throws HistoryException
  {
    BTypeSpec recordType = getRecordType();
    try
    {
      return makeRecord(recordType, version);
    }
    catch (TypeNotFoundException ex)
    {
      // an unresolvable "FloatTrendRecord" type falls back to BNumericTrendRecord
      if (recordType.getTypeName().equals("FloatTrendRecord"))
      {
        // Side effect: the recordType property is rewritten, so later calls resolve directly and
        // changed() fires for recordType.
        this.setRecordType(BNumericTrendRecord.TYPE.getTypeSpec());
        return new BNumericTrendRecord();
      }
      // Any other unresolvable type name is rethrown to the caller unchanged.
      throw ex;
    }
  }

  private static BHistoryRecord makeRecord(BTypeSpec typeSpec, int version)
  {
    // Throws TypeNotFoundException if the spec cannot be resolved. The cast throws
    // ClassCastException if the type is not a BHistoryRecord.
    Type recordType = typeSpec.getResolvedType();
    BHistoryRecord record = (BHistoryRecord)recordType.getInstance();
    record.setHistoryVersion(version);
    return record;
  }

  /**
   * Factory to generate a prototype object.
   */
  public BObject makePrototype()
  {
    // HistoryException is checked and this factory cannot declare it, so it is wrapped as a
    // runtime exception.
    try
    {
      return makeRecord();
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

  /**
   * Return the size of this record in bytes.
   */
  public int getRecordSize()
    throws IOException, HistoryException
  {
    // -1 marks "not yet computed". The size is computed on first use, and later calls return the
    // cached value until the record type or schema changes.
    if (recordSize == -1)
    {
      try
      {
        BHistoryRecord rec = makeRecord();
        // Variable-length records throw this unchecked exception rather than HistoryException, and
        // the cache stays at -1.
        if (!rec.isFixedSize())
          throw new UnsupportedOperationException("A fixed record size cannot be determined for a history with variable length records.");
        recordSize = rec.getRecordSize();
      }
      catch(ModuleException e) { throw new HistoryException(e.getMessage(), e); }
      catch(TypeException e) { throw new HistoryException(e.getMessage(), e); }
    }
    return recordSize;
  }

  /**
   * Cached result of getRecordSize(); -1 until first computed.
   */
  private int recordSize = -1;

  public void changed(javax.baja.sys.Property p, javax.baja.sys.Context c)
  {
    if (p == recordType || p == schema)
    {
      recordSize = -1;
    }
    // Property changes made while decoding are ignored, so loading a saved config neither rewrites
    // the schema nor notifies the parent.
    if (c == Context.decoding)
    {
      return;
    }
    // Only a schema still at DEFAULT is replaced. A schema that was set explicitly survives a
    // record-type change.
    if (p == recordType && getSchema().equals(BHistorySchema.DEFAULT))
    {
      // This runs before the isRunning check, so it also applies to a config that is not yet
      // started.
      setSchema(makeRecord().getSchema());
    }

    // The parent is notified only while this component is running.
    if (!isRunning())
    {
      return;
    }
    BComplex parent = getParent();
    // Only a parent that implements BIHistorySource is told of the change; any other parent is
    // left alone.
    if (parent instanceof BIHistorySource)
    {
      ((BIHistorySource)parent).historyConfigChanged(this, p);
    }
  }

  public void added(Property prop, Context context)
  {
    // Same guards as changed(): decoding and non-running states are ignored. There is no schema
    // handling for added slots.
    if (context == Context.decoding)
    {
      return;
    }
    
    if (!isRunning())
    {
      return;
    }
    BComplex parent = getParent();
    if (parent instanceof BIHistorySource)
    {
      ((BIHistorySource)parent).historyConfigChanged(this, prop);
    }
  }

  public void removed(Property prop, BValue value, Context context)
  {
    if (context == Context.decoding)
    {
      return;
    }
    if (!isRunning())
    {
      return;
    }
    BComplex parent = getParent();
    if (parent instanceof BIHistorySource)
    {
      ((BIHistorySource)parent).historyConfigChanged(this, prop);
    }
  }

  public void renamed(Property prop, String old, Context context)
  {
    if (context == Context.decoding)
    {
      return;
    }
    if (!isRunning())
    {
      return;
    }
    BComplex parent = getParent();
    if (parent instanceof BIHistorySource)
    {
      ((BIHistorySource)parent).historyConfigChanged(this, prop);
    }
  }

  /**
   * Flag changes are forwarded like property changes, but only for property slots.
   */
  public void flagsChanged(Slot slot, Context context)
  {
    if (context == Context.decoding)
    {
      return;
    }
    if (!isRunning())
    {
      return;
    }
    // The parent callback takes a Property, so non-property slots are dropped here.
    if (!slot.isProperty())
    {
      return;
    }
    BComplex parent = getParent();
    if (parent instanceof BIHistorySource)
    {
      ((BIHistorySource)parent).historyConfigChanged(this, slot.asProperty());
    }
  }

  public void facetsChanged(Slot slot, Context context)
  {
    if (context == Context.decoding)
    {
      return;
    }
    if (!isRunning())
    {
      return;
    }
    // As in flagsChanged, only property slots can be passed to the parent callback.
    if (!slot.isProperty())
    {
      return;
    }
    BComplex parent = getParent();
    if (parent instanceof BIHistorySource)
    {
      ((BIHistorySource)parent).historyConfigChanged(this, slot.asProperty());
    }
  }



////////////////////////////////////////////////////////////////
// Attribute Overrides
////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    StringBuffer out = new StringBuffer();
    
    // Output order is interval, record type, capacity, full policy, separated by ", ".
    out.append(interval.getDefaultDisplayName(cx) + ": "
               + getInterval())
      .append(", ");
    out.append(recordType.getDefaultDisplayName(cx) + ": ");
    // A NULL record type prints "null". Otherwise the type is resolved here, which throws if it
    // cannot be resolved.
    out.append(getRecordType().isNull()
               ? "null"
               : getRecordType().getResolvedType().getDisplayName(cx).toLowerCase())
      .append(", ");  
    out.append(capacity.getDefaultDisplayName(cx) + ": " 
               + getCapacity())
      .append(", "); 
    out.append(fullPolicy.getDefaultDisplayName(cx) + ": " 
               + getFullPolicy());

    return out.toString();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BHistoryRecord prototype;
}
