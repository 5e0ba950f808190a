package javax.baja.history;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * HistoryCursor steps through the records of a history.  One record
 * instance is reused for reading (each step reads the next record into it,
 * doNext); get hands out a copy, which the caller may keep.
 */
public abstract class HistoryCursor
  implements Cursor<BHistoryRecord>
{
  /** Facet keys of the records just outside a queried range. */
  public static final String BEFORE_START = "beforeStartRecord";
  public static final String AFTER_END = "afterEndRecord";

  protected HistoryCursor(BHistoryConfig config, BHistoryRecord iteratorRec, Context context)
  {
    this.config = config;
    this.rec = iteratorRec;
    this.context = context;
  }

  /** Facets holding the records before the start and after the end of a query (either may be null). */
  public static BFacets makeBoundaryRecordFacets(BHistoryRecord beforeStart, BHistoryRecord afterEnd)
  {
    BFacets f = BFacets.NULL;
    if (beforeStart != null) f = BFacets.make(f, BEFORE_START, beforeStart.newCopy());
    if (afterEnd != null) f = BFacets.make(f, AFTER_END, afterEnd.newCopy());
    return f;
  }

  /** Read the next record into rec; false at the end. */
  protected abstract boolean doNext(BHistoryRecord rec);

  public boolean next()
  {
    if (done) return false;
    current = null;
    valid = doNext(rec);
    if (!valid) done = true;
    return valid;
  }

  public BHistoryRecord get()
  {
    if (!valid) throw new IllegalStateException(done ? "No more records" : "get() before next()");
    if (current == null) current = (BHistoryRecord)rec.newCopy();
    return current;
  }

  public BHistoryConfig getConfig() { return config; }

  public Context getContext() { return context; }

  public void close() { done = true; valid = false; }

  private final BHistoryConfig config;
  private final BHistoryRecord rec;
  private final Context context;
  private boolean done;
  private boolean valid;
  private BHistoryRecord current;
}
