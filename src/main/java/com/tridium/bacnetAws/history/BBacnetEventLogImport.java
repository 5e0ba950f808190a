/*
 * Imports a remote BACnet event log into a local Niagara history by repeatedly issuing ReadRange
 * requests against the device's log-buffer property. doExecute checks that the device supports
 * ReadRange, opens a history connection, and finds the starting index with determineNextIndex. It
 * then loops: it decodes each response into event log records and advances the stored reference
 * time and last processed sequence number. It appends each record to the history. The loop
 * continues from the next sequence number until the device reports that no items remain.
 */
package com.tridium.bacnetAws.history;

import com.tridium.bacnet.history.BAbstractBacnetHistory;
import com.tridium.bacnet.history.BacnetTrendLogUtil;
import com.tridium.bacnet.services.confirmed.ReadRangeAck;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BacnetConst;
import javax.baja.bacnet.datatypes.BBacnetDateTime;
import javax.baja.bacnet.io.RangeData;
import javax.baja.bacnetAws.datatypes.BBacnetEventLogRecord;
import javax.baja.driver.history.ArchiveException;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.nre.util.Array;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

public class BBacnetEventLogImport
  extends BAbstractBacnetHistory
  implements BacnetConst
{
  
   /**
    * Holds the local history names as a single string, empty by default; the accessors below read
    * and write it through the component's property store.
    */
   public static final Property localHistoryNames = newProperty(1, "", null);
   public String getLocalHistoryNames() { return getString(localHistoryNames); }
   public void setLocalHistoryNames(String v) { setString(localHistoryNames, v, null); }

////////////////////////////////////////////////////////////////
// Niagara Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetEventLogImport.class);
  
  ////////////////////////////////////////////////////////////////
  // Abstract object implementations
  ////////////////////////////////////////////////////////////////

  public void doExecute()
    throws ArchiveException
  {
    // This early return happens before the try block, so it reports neither success nor failure
    // and does not reset the state to idle.
    if (!isRunning())
    {
      return;
    }

    BBacnetDevice device = device();

    // Fails the execution with a lexicon message without sending any request when the device does
    // not advertise ReadRange.
    if (!device.isServiceSupported("readRange"))
    {
      executeFail(lex.getText("serviceNotSupported.readRange"));
      return;
    }

    BHistoryDatabase db = getHistoryDb();
    verifyLocalNameFormat();

    // The try-with-resources closes the history connection on every exit from the loop, including
    // a thrown ArchiveException.
    try(HistorySpaceConnection conn = db.getConnection(null))
    {
      BIHistory history = getOrCreateHistory(conn);
      // Returning here skips the inner finally, so the state is not reset to idle and no ok or
      // fail result is reported.
      if (history == null)
      {
        return;
      }

      int rangeType = 6;
      BBacnetDateTime referenceTime = getReferenceTime();
      int count = getMaxRecordsPerRequest();

      // default to 10 records per request if not specified
      if(count == 0) count = 10;

      // Starts at -1 so that the failure log shows -1 when determineNextIndex itself throws.
      long referenceIndex = -1;

      try                                              
      {
        referenceIndex = determineNextIndex();
        
        // A negative index means there is nothing to read; the finally block still sets the state
        // to idle, but executeOk is not called.
        if (referenceIndex < 0)
        { 
          return;
        }

        ReadRangeAck ack = null;
        boolean moreItems = true;
        while (moreItems)
        {
          ReadRangeAck ack1 = client().readRange(device.getAddress(),
                                                 getObjectId(),
                                                131,         //hard coded property identifier for log-buffer
                                                -1,                    //no property array index
                                                rangeType, referenceIndex, referenceTime, count);

          if (ack1 == null)
          {
            if (logger.isLoggable(Level.INFO))
            {
              logger.info("Error importing history data for " + this + ": null response from device!");
            }
            break;
          }
          // Comparing with the previous acknowledgement stops the loop when the device returns the
          // same response again, which would otherwise repeat forever.
          if (ack1.equals(ack))
          {
            if (logger.isLoggable(Level.INFO))
            {
              logger.info("Error importing history data for " + this +
                          ": duplicate response (loop?):\nResponse:" + ack1);
            }
            break;
          }
          ack = ack1;

          byte[] encodedValue = ack.getItemData();
          if (encodedValue == null || encodedValue.length == 0)
          {
            break;
          }
          // Another request is needed if the device flags more items or the response lacks the
          // last item; the loop can stop normally only when both say the log is finished.
          moreItems = ack.isMoreItems() ||  !ack.includesLastItem();

          asnIn.setBuffer(encodedValue);
          long currentSeqNum = ack.getFirstSequenceNumber();
          // When the response carries no first sequence number (-1), numbering continues from the
          // last processed number via incrementSequenceNumber.
          if(currentSeqNum == -1)
              currentSeqNum = BacnetTrendLogUtil.incrementSequenceNumber(getLastSequenceNumberProcessed());

          // decode all log records contained in the response
          Array<BBacnetEventLogRecord> records = new Array<>(BBacnetEventLogRecord.class);
          // A peekTag result of -1 means the response buffer is exhausted.
          while (asnIn.peekTag() != -1)
          {
            BBacnetEventLogRecord entry = new BBacnetEventLogRecord();
            entry.readAsn(asnIn);
            records.add(entry);
          }
          BBacnetEventLogRecord[] recs = records.trim();

          BBacnetEventLogRecord lstRec = recs[recs.length-1];
          // The last record's timestamp becomes the reference time sent with the next request.
          getReferenceTime().copyFrom(lstRec.getTimestamp());
          // Progress is recorded from this response's first sequence number before any append, so a
          // record that fails to append is still counted as processed.
          setLastSequenceNumberProcessed(currentSeqNum + recs.length -1);
            
          // Worked example: when currentSeqNum is 41 and 10 records arrive, the last processed
          // number was set to 50 and the records are appended as 41 through 50.
          for (int i = 0; i < recs.length; i++)
          {
            BBacnetEventLogRecord entry = recs[i];
           
            try
            {
              // Each record is built from the history's config, stamped with its sequence number,
              // and passed through correctTimestamp before it is appended.
              BHistoryRecord rec = entry.initializeNiagaraRecord(history.getConfig().makeRecord(),currentSeqNum);
              conn.append(history, correctTimestamp(rec));    
            }
            catch (Exception e)
            {
              // log the exception and stop processing this response
              if (logger.isLoggable(Level.INFO))
              {
                logger.info("Ignore trend record " + currentSeqNum + ":" + e.toString());
              }
              // Breaking here leaves the rest of this response unappended, and the next request
              // starts after them.
              break;
            }
            currentSeqNum = BacnetTrendLogUtil.incrementSequenceNumber(currentSeqNum);
          }

          if (moreItems)
          {
            // The next request starts one past the last processed number, for example 51 after 50.
            referenceIndex = BacnetTrendLogUtil.incrementSequenceNumber(getLastSequenceNumberProcessed());
            referenceTime = getReferenceTime();
          }
        }
        executeOk();
        return;
      }
      
      catch (Exception e)
        {
        // Reports the failure first, then logs the request parameters and rethrows as
        // ArchiveException so the caller also sees the error.
        executeFail(e);
        if (logger.isLoggable(Level.INFO))
        {
          logger.log(Level.INFO, "Asn Exception reading range (device " + device.getAddress() +
                                 ", id " + this.getObjectId() +
                                 ", rangeType " + rangeType +
                                 ", referenceIndex " + referenceIndex +
                                 ", referenceTime " + referenceTime +
                                 ", count " + count + ")", e);
        }
        throw new ArchiveException(e);
      }
      finally
      {
        // Runs on every exit from the inner try, including the negative-index return and the
        // rethrow.
        setState(BDescriptorState.idle);
      }
    }
  }
  
  // record type used for the imported event log entries
  protected BTypeSpec getTypeSpec()
  {
    return BTypeSpec.make("bacnetAws", "BacnetEventRecord");
  }
  
  /**
   * Shared by all instances; messages are built only when INFO logging is enabled.
   */
  public static final Logger logger = Logger.getLogger("bacnet.history");
  public static final Lexicon lex = Lexicon.make("bacnet");
  
  byte[] prev = null;
  
  String [] prevNams= null;
  boolean oprChange = true;

}
