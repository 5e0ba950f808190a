/*
 * Reads records forward from a RecordSpec, through the rest of its page and then each following
 * page. It stops at the first record whose timestamp is after the optional end time, so end is
 * inclusive. The ReadBlock is created on the first doNext call, and later calls step block by
 * block, moving to block 0 of the next page when the current page runs out.
 */
package com.tridium.history.file.recstore;

import java.io.EOFException;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;

/**
 * RecordStoreCursor iterates sequentially from a start point
 * in the order of page index to the point in which an endTime
 * is found.
 */
public class RecordStoreCursor
  extends HistoryCursor
{
  
  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  public RecordStoreCursor(RecordStore store, BHistoryConfig config, RecordSpec start, BAbsTime end, Context cx)
  {
    // The record template uses the store's record version, so reads match the stored layout.
    super(config, config.makeRecord(store.getVersion()), cx);
    this.store = store;
    this.page = start.page;
    this.startBlock = start.block;
    this.end = end;
  }

  ///////////////////////////////////////////////////////////////
  // HistoryCursor
  ///////////////////////////////////////////////////////////////

  protected boolean doNext(BHistoryRecord iteratorRec)
  {
    try
    {
      // On the first call the reader is placed at the start record; zero blocks there means no
      // record, and clearing readBlock makes the next call try the start again.
      if (readBlock == null)
      {
        readBlock = new ReadBlock(store.getHeader().getBlockSize());
        readBlock.init(page, startBlock);
        if (readBlock.getBlocksInRec() == 0)
        {
          readBlock = null;
          return false;
        }
      }
      else
      {
        // A failed step or an empty block moves to block 0 of the next page, and a null next page
        // ends iteration.
        if (!readBlock.nextBlock() || readBlock.getBlocksInRec() == 0)
        {
          page = page.nextPage();
          if (page == null) return false;
          readBlock.init(page, 0);
        }
      }
      iteratorRec.read(readBlock);
      if (end == null || end.isNull()) return true;
      // A record after end ends iteration; e.g. end 10:00 accepts a 10:00 record and stops at
      // 10:01.
      boolean afterEnd = iteratorRec.getTimestamp().isAfter(end);
      return !afterEnd;
    }
    catch (EOFException e) {
      e.printStackTrace(); return false;
    }
    catch (Exception e) {
      e.printStackTrace(); throw new RuntimeException(e);
    }
  }

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  private RecordStore store;
  private Page page;
  private int startBlock;
  private BAbsTime end;
  private ReadBlock readBlock;

}
