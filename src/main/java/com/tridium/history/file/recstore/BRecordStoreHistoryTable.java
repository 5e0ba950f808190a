package com.tridium.history.file.recstore;

import com.tridium.history.file.BFileHistoryTable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryException;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

//////////////////////////////////////////////////////////////////////////////////////////
// BRecordStoreHistoryTable
//////////////////////////////////////////////////////////////////////////////////////////

/**
 * BRecordStoreHistoryTable is a history implementation using the
 * primary storage location for a history, a series of files with group of
 * records inside. 
 *
 */
public class BRecordStoreHistoryTable extends BFileHistoryTable
{
///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////  

  /**
   * Default constructor.
   */
  public BRecordStoreHistoryTable()
  {
  }

  public BRecordStoreHistoryTable(BHistoryConfig config)
  {
    super(config);
  }

///////////////////////////////////////////////////////////////
// FileHistoryPlugin
///////////////////////////////////////////////////////////////

  /**
   * Create the RecordStore
   */
  protected void createDataSection()
  throws IOException
  {
    BHistoryConfig config = getConfig();
    BHistoryRecord rec = config.makeRecord(getVersion());
    // Every record is stored in fixed blocks sized from an empty record of this config's version,
    // with a 64-byte floor.
    int blockSize = computeBlockSize(rec);

    // 4K pages
    int pageBlocks = 4096 / blockSize;

    // A 4096-byte page holds 4096 / blockSize blocks; for example 64-byte blocks give 64 blocks
    // per page, plus the 12-byte page header.
    new RecordStore(config, this, blockSize, pageBlocks, getVersion());
  }

  /**
   * Serialized size of the record, at least 64 bytes.
   */
  private int computeBlockSize(BHistoryRecord rec)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
      DataOutputStream out = new DataOutputStream(bytes);
      rec.write(out);
      int len = bytes.size();
      // Short records are padded to 64 bytes so each block keeps room for data beyond its 8-byte
      // header.
      if (len <= 64) return 64;
      else           return len;
    }
    catch(Exception e)
    { 
      e.printStackTrace(); 
      // If serialization fails the 64-byte minimum is used so the store can still be created.
      return 64;
    }
  }

  /**
   * Initialize the file table
   */
  protected void openDataSection()
  throws IOException
  {
    // Opening reads the existing layout, so no block size or page count is passed here.
    store = new RecordStore(getConfig(), this, getVersion());
  }

  protected boolean flushData()
  throws IOException
  {
    return store.flush();
  }

  /**
   * Close the file table.
   */
  protected void closeData()
  {
  }

  /**
   * Called to delete the file.
   *
   * @return false if error occurred.
   */
  protected boolean deleteData()
  {
    return true;
  }

  /**
   * Return the number of records in the table.
   *
   * @return the number of records in the table.
   * @exception HistoryException if there is a problem reading.
   */
  protected int doGetRecordCount()
  throws IOException, HistoryException
  {
    return store.getRecordCount();
  }

  /**
   * Return the first record's timestamp.
   *
   * @return the first record timestamp.
   * @exception HistoryException if there is a problem reading.
   */
  protected BAbsTime doGetFirstTimestamp()
  throws IOException, HistoryException
  {
    return store.getFirstTimestamp();
  }

  /**
   * Return the last record's timestamp.
   *
   * @return the last record timestamp.
   * @exception IOException if there is a problem reading.
   */
  protected BAbsTime doGetLastTimestamp()
  throws IOException
  {
    return store.getLastTimestamp();
  }

  /**
   * Return the last record in the table
   *
   * @return the last record.
   * @exception IOException if there is a problem reading.
   */
  protected BHistoryRecord doGetLastRecord()
  throws IOException
  {
    return store.getLastRecord();
  }

  /**
   * Append a record to the file.
   *
   * @param newRecord the new record to append
   * @return true if record was append, otherwise false.
   */
  protected boolean doAppend(BHistoryRecord newRecord)
  throws IOException
  {
    try
    {
      int recordCount = store.getRecordCount();
      
      // check if full
      BCapacity capacity = getConfig().getCapacity();
      if (capacity.isByRecordCount()) 
      {
        int maxRecords = capacity.getMaxRecords();
        // Only an exact match with the maximum counts as full; with any policy other than stop the
        // append goes ahead and the store decides what to drop.
        if(recordCount == maxRecords)
        {
          BFullPolicy fullPolicy = getConfig().getFullPolicy();
          if(fullPolicy == BFullPolicy.stop) return false;
        }
      }

      // going to append
      store.append(newRecord);            
      // IOExceptions from the count or the append are printed and reported as false rather than
      // thrown.
      return true;
    }
    catch(IOException e) { e.printStackTrace(); return false; }
  }

  /**
   * Overwrite the oldRecord.
   *
   * @param oldRecord the old record.
   * @param newRecord the new record.
   * @exception IOException if there is a problem.
   */
  protected void doUpdate(BHistoryRecord oldRecord, BHistoryRecord newRecord)
  throws IOException
  {
    store.update(oldRecord, newRecord);
  }

  /**
   * Return a cursor of records in the table between start 
   * time and end time.
   *
   * @param start the start time.
   * @param end the end time.
   * @param descending whether the cursor should move in descending order.
   * @return      the cursor of records in the table.
   * @exception IOException if there is a problem reading or creating the cursor.
   */
  protected Cursor<BHistoryRecord> doTimeQuery(BAbsTime start, BAbsTime end, boolean descending)
  throws IOException
  {
    if (!descending)
    {
      return store.query(start, end);      
    }
    else
    {
      return store.queryDesc(start, end);      
    }
  }

  /**
   *
   * @return record store spy
   */
   public Spy getTableSpy()
   {
     return new RecordStoreHistoryTableSpy(this);
   }

   public class RecordStoreHistoryTableSpy 
   extends Spy
   {
     public RecordStoreHistoryTableSpy(BRecordStoreHistoryTable table)
     {
       this.table = table;
     }
     public void write(SpyWriter out)
     throws Exception
     {
       // The spy reads the enclosing table's store field, not the table passed to its constructor.
       store.spy(out);
     }
     BRecordStoreHistoryTable table;
   }


  private RecordStore store;

///////////////////////////////////////////////////////////////
// Metrics
///////////////////////////////////////////////////////////////

  /**
   *
   * @return the number of page writes after startup.
   */ 
  public int getPageWriteCount()
  {
    return store.getPageWriteCount();
  }

  /**
   *
   * @return the number of header writes after startup.
   */ 
  public int getHeaderWriteCount()
  {
    return store.getHeaderWriteCount();
  }

  /**
   * 
   * @return the total appends after startup.
   */
  public int getTotalRecordAppends()
  {
    return store.getTotalRecordAppends();
  }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BRecordStoreHistoryTable.class);
}

//////////////////////////////////////////////////////////////////////////////////////////
// End BRecordStoreHistoryTable
//////////////////////////////////////////////////////////////////////////////////////////
