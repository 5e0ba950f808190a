/*
 * Walks every history id in a history database, going device by device, each device's histories in
 * listed order. The device list is fetched lazily on the first advance, and each device's history
 * list when the walk reaches it. Devices with no histories are skipped, and once the walk passes
 * the last device the cursor stays finished.
 */
package com.tridium.history.db;

import javax.baja.collection.AbstractCursor;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.Context;

/**
 * LocalDbCursor cursors over all the HistoryId's in the local db.
 *
 */
public class LocalDbCursor
  extends AbstractCursor<BHistoryId>
{
  public LocalDbCursor(BHistoryDatabase db, Context context)
  {
    this.db = db;
    this.context = context;
  }

  public Context getContext()
  {
    return context;
  }

////////////////////////////////////////////////////////////////
// AbstractCursor
////////////////////////////////////////////////////////////////

  protected boolean advanceCursor()
  {
    if (done) return false;

    // The device list is read on the first advance only; an empty list ends the cursor before any
    // history is listed.
    if (devices == null)
    {
      // init for first advance
      devices = db.listDevices();
      deviceIndex = 0;
      if (deviceIndex == devices.length)
      {
        done = true;
        return false;
      }

      histories = db.listHistories(devices[deviceIndex]);
      // Starting at -1 lets the shared increment below land on index 0 for the first history.
      historyIndex = -1;
    }

    historyIndex++;
    // Empty devices are skipped: with devices A holding 2 histories, B holding none and C holding
    // 1, the ids come out as A0, A1, C0, and then deviceIndex reaches 3 and the walk ends.
    while (deviceIndex < devices.length && historyIndex == histories.length)
    {
      deviceIndex++;
      if (deviceIndex != devices.length)
      {
        histories = db.listHistories(devices[deviceIndex]);
        historyIndex = 0;
      }
    }

    if (deviceIndex == devices.length)
    {
      // we have completed the iteration through all devices and history's
      done = true;
      current = null;
      return false;
    }

    current = histories[historyIndex].getId();
    return true;
  }

  protected BHistoryId doGet()
  {
    return current;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final BHistoryDatabase db;
  private final Context context;
  private BHistoryDevice[] devices;
  private int deviceIndex;
  private BIHistory[] histories;
  private int historyIndex;
  private BHistoryId current;
  /**
   * Set once the walk passes the last device; later advances return false at once without querying
   * the database again.
   */
  private boolean done;
}
