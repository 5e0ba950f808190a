// Stand-in for the BACnet driver's history import of a BACnet log object: what it last read, and the history it appends to (com.tridium.bacnet.history).
package com.tridium.bacnet.history;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetDateTime;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

import com.tridium.bacnet.asn.AsnInputStream;
import com.tridium.bacnet.stack.client.BacnetClient;

public abstract class BAbstractBacnetHistory extends BHistoryImport
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.make(20, 0), null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }

  public static final Property lastSequenceNumberProcessed = newProperty(0, -1L, null);
  public long getLastSequenceNumberProcessed() { return getLong(lastSequenceNumberProcessed); }
  public void setLastSequenceNumberProcessed(long v) { setLong(lastSequenceNumberProcessed, v, null); }

  public static final Property referenceTime = newProperty(0, new BBacnetDateTime(), null);
  public BBacnetDateTime getReferenceTime() { return (BBacnetDateTime)get(referenceTime); }

  public static final Property localHistoryName = newProperty(0, "", null);
  public static final Property localHistoryNameFormat = newProperty(0, javax.baja.util.BFormat.make("%parent.name%"), null);
  public static final Property discoveryHistoryType = newProperty(javax.baja.sys.Flags.READONLY, "", null);
  public static final Property alwaysRequestByReferenceTime = newProperty(0, false, null);

  public static final Property maxRecordsPerRequest = newProperty(0, 10, null);
  public int getMaxRecordsPerRequest() { return getInt(maxRecordsPerRequest); }

  public BBacnetDevice device() { return (BBacnetDevice)getDevice(); }

  public BacnetClient client() { return device().bacnetNetwork().getClient(); }

  /** The type of the records of the local history. */
  protected abstract BTypeSpec getTypeSpec();

  public BHistoryDatabase getHistoryDb()
  {
    return ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
  }

  /** The next log index to read: the one after the last processed. */
  protected long determineNextIndex() { return getLastSequenceNumberProcessed() < 0 ? 1 : getLastSequenceNumberProcessed() + 1; }

  /** The local history (the import's history id), created when missing; null (and a fault) when it can not be. */
  protected BIHistory getOrCreateHistory(HistorySpaceConnection conn)
  {
    try
    {
      BHistoryId id = getHistoryId();
      if (id == null || id.isNull()) id = BHistoryId.make(device().getName(), getName());
      BIHistory h = conn.getHistory(id);
      if (h != null) return h;
      ((javax.baja.history.db.HistoryDatabaseConnection)conn).createHistory(new BHistoryConfig(id, getTypeSpec()));
      return conn.getHistory(id);
    }
    catch (Exception e)
    {
      executeFail(e);
      return null;
    }
  }

  /** The record, its timestamp kept (device clocks are taken as they are). */
  protected BHistoryRecord correctTimestamp(BHistoryRecord rec) { return rec; }

  /** Checks the local history name of the import; any name is taken here. */
  protected void verifyLocalNameFormat() {}

  /** The reader of the ASN.1 items a ReadRange answered. */
  protected final AsnInputStream asnIn = new AsnInputStream();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractBacnetHistory.class);
}

