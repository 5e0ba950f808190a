package com.tridium.history.util;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BIHistory;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * HistoryUtil provides common static utility methods for history classes.
 *
 */
public final class HistoryUtil
{
  private HistoryUtil() {}

  ///////////////////////////////////////////////////////////////////////////
  // History Source component
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Given an instance of history return the source component
   * resolved from the last ord of its configured source.
   */
  public static BComponent getSourceComponent(BIHistory h, Context cx)
  {
    // Stays null when there is no config, no source ord, an unreadable target, a non-component
    // target, or any exception.
    BComponent newSourceComponent = null;

    try
    {
      BHistoryConfig config = h.getConfig();
      if (config != null)
      {
        BOrdList sourceOrds = config.getSource();
        int len = sourceOrds.size();

        // Only the last ord of the source list is resolved; an empty list yields -1 and skips
        // resolution.
        int i = len-1;
        if (i > -1)
        {
          BOrd o = sourceOrds.get(i);

          // The history itself is the base object for resolving relative ords.
          OrdTarget target = o.resolve((BObject)h, cx);
          if (target.canRead())
          {
            BObject obj = target.get();
            if (obj instanceof BComponent)
              newSourceComponent = (BComponent)obj;
          }
        }
      }
    }
    catch (Exception e)
    {
      // Failures are logged at FINE only and reported to the caller as a null result.
      logger.log(Level.FINE, "Cannot obtain source for BIHistory:" + h, e);
    }

    return newSourceComponent;
  }

  /**
   * Apply a change to the subscription count kept for the given
   * source, removing the entry once the count drops to zero or below.
   */
  public static void updateSubscriptionCounter(BInterface src,
    BComponent historySource, int change, Map<BInterface, HistorySourceSubscriptionCount> subscriptionCounter)
  {
    // All reads and writes of the map happen under its own lock so concurrent count changes are
    // not lost.
    synchronized(subscriptionCounter)
    {
      HistorySourceSubscriptionCount info = subscriptionCounter.get(src);

      int newCount = change;
      if (info != null)
      {
        newCount += info.count;

        // An existing entry falling to zero or below is removed rather than stored with a
        // non-positive count.
        if (newCount <= 0)
        {
          subscriptionCounter.remove(src);
          return;
        }
      }

      // A negative change for an absent source is dropped; a zero change still stores an entry
      // with count 0.
      if (newCount < 0)
        return;

      // A new entry is stored each time, replacing the previous source component with the one
      // passed in.
      subscriptionCounter.put(src, new HistorySourceSubscriptionCount(historySource, newCount));
    }
  }

  /**
   * Keeps track of the subscription count for a given history source.
   */
  public static class HistorySourceSubscriptionCount
  {
    HistorySourceSubscriptionCount(BComponent historySource, int count)
    {
      this.historySource = historySource;
      this.count = count;
    }

    public BComponent getHistorySource() { return historySource; }
    public int getCount()                { return count;         }

    BComponent historySource;
    int count;
  }

  private static final Logger logger = Logger.getLogger("history");
}
