/*
 * Walks records backward from a RecordSpec. It reads the current page's records forward into a
 * cache, up to the start block, hands them out from newest to oldest, and then moves to the
 * previous page. Iteration stops at the first record older than the optional end time, so end acts
 * as an inclusive lower bound.
 */
package com.tridium.history.file.recstore;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;

public class RecordStoreDescendingCursor
        extends HistoryCursor {

  public RecordStoreDescendingCursor(RecordStore store, BHistoryConfig config, RecordSpec start, BAbsTime end, Context cx) {
    super(config, config.makeRecord(), cx);
    this.page = start.page;
    this.startBlock = start.block;
    this.end = end;
    readBlock = new ReadBlock(store.getHeader().getBlockSize());
    // The cache holds one page's records and is sized as the page size divided by the block size.
    recordCache = new BHistoryRecord[(int) Math.ceil(store.getPageSize() / store.getBlockSize())];
  }

  protected boolean doNext(BHistoryRecord iteratorRec) {
    try {
      // load the records of the current page, then hand them out in reverse
      if (recordIndex == -1) {
        if (page == null)
          return false;
        recordIndex = page.getRecordCount() - 1;
        readBlock.init(page, page.getFirst());
        for (int i = 0; i < page.getRecordCount(); i++) {
          // iteratorRec serves as scratch for reading, and a copy of each record is cached.
          recordCache[i] = (BHistoryRecord) iteratorRec.read(readBlock).newCopy();
          readBlock.nextBlock();
          // Once the reader has moved past startBlock, the record just read is the newest one
          // handed out from this page.
          if (readBlock.getPageBlock() > startBlock) {
            recordIndex = i;
            break;
          }
        }
      }
      if (end != null && !end.isNull() && recordCache[recordIndex].getTimestamp().isBefore(end)) {
        return false;
      }

      if (recordCache[recordIndex] == null)
        return false;
      iteratorRec.copyFrom(recordCache[recordIndex]);
      recordIndex--;
      // When the page is used up, the previous page is loaded on the next call; startBlock becomes
      // the cache length, so the page size in blocks sets the cutoff rather than a start position.
      if (recordIndex == -1) {
        page = page.prevPage();
        startBlock = recordCache.length;
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    return true;
  }
  private Page page;
  private int startBlock;
  private BAbsTime end;
  private ReadBlock readBlock;
  private BHistoryRecord[] recordCache;
  private int recordIndex = -1;
}
