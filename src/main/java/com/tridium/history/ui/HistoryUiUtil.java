package com.tridium.history.ui;

import com.tridium.history.fox.BFoxHistory;
import com.tridium.ui.BPxCacheShell;

import javax.baja.history.BIHistory;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;

/**
 *  HistoryUiUtil contains shared functionality for several History UIs.
 */
public final class HistoryUiUtil
{
  // private constructor
  private HistoryUiUtil()
  {
  }

  /**
   *  Determines whether or not the client-side load of the history
   *  requires synchronous processing
   */
  public static boolean requiresSyncLoad(BIHistory history, BWidget owner, Context cx)
  {
    // An explicit boolean facet in the context overrides the type and shell checks below.
    if (cx != null)
    {
      BObject obj = cx.getFacet(SYNC_LOAD_KEY);
      if (obj instanceof BBoolean)
      {
        return ((BBoolean) obj).getBoolean();
      }
    }

    // Only a fox history loaded outside a Px cache shell may load asynchronously; any other
    // history always loads synchronously.
    return !(history instanceof BFoxHistory) ||
      (owner != null && owner.getShell() instanceof BPxCacheShell);
  }

  /**
   *  Makes a facet context for specifying synchronous history viewing
   */
  public static Context makeSyncLoadFacets(Context cx)
  {
    // Layers the sync facet over the given context, so callers of requiresSyncLoad with this
    // context get true.
    return new BasicContext(cx, BFacets.make(SYNC_LOAD_KEY, true));
  }

  /**
   *  Key for facet indicating Sync Load. "syncHistoryLoad"
   */
  public final static String SYNC_LOAD_KEY = "syncHistoryLoad";
}
