/*
 * Presents a RecordInput as a cursor of history records. Each advance reads one record; a null
 * read marks the end, and an IOException ends the cursor and is rethrown unchecked.
 * setHistoryVersion forwards the version straight to the input, and the context is only stored for
 * getContext.
 */
package com.tridium.history;

import com.tridium.history.io.RecordInput;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.baja.collection.AbstractCursor;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.Context;

/**
 * RecordInputCursor iterates over the records read from a RecordInput.
 *
 */
public class RecordInputCursor
    extends AbstractCursor<BHistoryRecord>
{

  ////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////

  public RecordInputCursor(RecordInput in, Context context)
   { this.in = in; this.context = context; }

  public void setHistoryVersion(int version)
    { in.setHistoryVersion(version); }

  ////////////////////////////////////////////////////////////
  // Cursor
  ////////////////////////////////////////////////////////////

  public Context getContext() { return context; }

  protected boolean advanceCursor()
  {
    if (done) return false;
    try
    {
      rec = (BHistoryRecord)in.read();
      // Sets done when the read returns null, so iteration stops and later advances return false
      // without reading the input again.
      return (done = rec == null) == false;
    }
    catch(IOException e)
    {
      // A read error ends the cursor and is passed on to the caller.
      done = true;
      throw new UncheckedIOException(e);
    }
  }

  protected BHistoryRecord doGet()
  {
    if (done)     throw new IllegalStateException("end of input");
    // rec is still null only before the first successful read, because a null read sets done,
    // which the check above catches first.
    if (rec == null)  throw new IllegalStateException("get() before first next()");
    return rec;
  }

  ////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////

  private BHistoryRecord rec;
  private RecordInput in;
  private Context context;
  private boolean done;
}
