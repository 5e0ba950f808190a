/*
 * Records queued runnables and shows them as spy pages while the "schedule.scheduleManager" logger
 * is at FINE. enqueueSpy captures a stack trace into stacks, keyed by the runnable's text.
 * dequeueSpy moves that entry into closedStacks, which holds at most ten, and tracks the longest
 * time any entry waited. The constructor registers SummaryPage, which lists open entries and links
 * to ClosedSpy and StandardOutStarter. Acknowledge links add RemoveSpy children that delete one
 * entry when rendered. The stacks map is locked on itself, while the counters, greatest and
 * closedStacks are changed without a lock.
 */
package com.tridium.schedule;

import com.tridium.logging.LogSettings;
import com.tridium.sys.Nre;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.TextUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;

/**
 * Spy Manager for Schedule Manager.
 */
public class ScheduleSpyManager
{
  public ScheduleSpyManager()
  {
    // Registering under the name scheduleManager is what makes the
    // spy:/sysManagers/scheduleManager link built in SummaryPage.write resolve to this page.
    SummaryPage summaryPage = new SummaryPage();
    Nre.spySysManagers.add("scheduleManager", summaryPage);
  }
  
  /**
   * The key is the runnable's toString, so two runnables with the same text share one entry, and a
   * later enqueue replaces the earlier trace. A null item throws NullPointerException.
   */
  public static String getId(Runnable scheduleItem)
  {
    return scheduleItem.toString() + "";
  }
  
  public void enqueueSpy(Runnable scheduleItem)
  {
    // Nothing is recorded until FINE is enabled, so an item enqueued earlier has no entry when it
    // is dequeued.
    if (!logger.isLoggable(Level.FINE))
    {
      return;
    }
    
    // count is decremented in dequeueSpy only when a recorded entry is found. It counts enqueues,
    // not keys, so a replaced or acknowledged entry leaves count above the map size.
    count++;

    // totalCount stops growing at Long.MAX_VALUE and is then reset to count, so "Finished Queue
    // Count" (totalCount - count) starts again near zero.
    if (Long.MAX_VALUE > totalCount)
    {
      totalCount++;
    }
    else
    {
      totalCount = count;
    }

    // Throwing and catching here is only a way to capture the caller's stack at enqueue time; the
    // exception is stored, not reported.
    try
    {
      throw new Exception("EnqueueStackTrace");
    }
    catch (Exception e)
    {
      synchronized (stacks)
      {
        stacks.put(getId(scheduleItem), new TimedStackTrace(e, scheduleItem));
      }
    }
  }

  public void dequeueSpy(Runnable scheduleItem)
  {
    if (!logger.isLoggable(Level.FINE))
    {
      return;
    }
    
    TimedStackTrace timed;
    synchronized (stacks)
    {
      timed = stacks.remove(getId(scheduleItem));
    }

    // If the entry is missing (enqueued before FINE was on, or already acknowledged), a fresh
    // record is made with a null open trace and the current time, so its time in queue is close to
    // zero.
    if (timed != null)
    {
      count--;
    }
    else
    {
      timed = new TimedStackTrace(null, scheduleItem);
    }

    try
    {
      throw new Exception("DequeueStackTrace");
    }
    catch (Exception e)
    {
      // In closedStacks a repeated id replaces the value but keeps its old position in insertion
      // order, and an eleventh distinct id evicts the oldest.
      timed.setClose(e);
      closedStacks.put(getId(scheduleItem), timed);
      
      // The delta is fixed once the close time is set. For example, an item opened at 12:00:00.000
      // and closed at 12:00:02.500 gives 2.5 s and replaces a greatest of 1 s.
      if ((greatest == null) || (timed.delta().compareTo(greatest.delta()) > 0))
      {
        greatest = timed;
      }
    }
  }
  
  /**
   * Stores the time and text of the last daylight saving adjustment, which the summary page shows
   * once dstFixTime is set.
   */
  public void daylightSavingsTimeFix(String info)
  {
    if (!logger.isLoggable(Level.FINE))
    {
      return;
    }
    
    dstFixTime = BAbsTime.now();
    dstFixInfo = info;
  }

  /**
   * Page of recently dequeued entries, listed newest first. Each render adds an index-named
   * RemoveSpy child for every entry shown.
   */
  public class ClosedSpy extends SpyDir
  {
    public ClosedSpy()
    {
      add("removeAll", new RemoveAllSpy("removeAll", closedStacks));
    }

    /**
     * Links carry a CSRF token appended to the name. A key whose token verifies is looked up by
     * its bare name; any other key is looked up exactly as given.
     */
    public Spy find(String key)
    {
      if (SpyWriter.verifyNameAndCsrfToken(key, "removeAll"))
      {
        return super.find("removeAll");  
      }
      else
      {
        String nameWithoutCsrfToken = SpyWriter.getNameWithoutCsrfToken(key);
        if (SpyWriter.verifyNameAndCsrfToken(key, nameWithoutCsrfToken))
        {
          return super.find(nameWithoutCsrfToken);
        }
        else
        {
          return super.find(key);
        }
      }
    }

    public void write(SpyWriter out)
    {
      out.startProps();

      Collection<TimedStackTrace> collection = closedStacks.values();
      Set<String> keySet = closedStacks.keySet();
      // The values and keys arrays are built from the same map in the same order, so index i in
      // one pairs with index i in the other.
      Object[] runnables = collection.toArray();
      Object[] keys = keySet.toArray();
      
      out.prop("Recently Dequeued Stack Traces Count", "" + keys.length);
      // "Acknowledge All" appears only when more than one entry is listed.
      if (runnables.length > 1)
      {
        out.prop("", "<a href='" + out.href(SpyWriter.addCsrfToken("removeAll")) + "'>Acknowledge All</a>");
      }

      for (int i = runnables.length - 1; i >= 0; i--)
      {
        // The RemoveSpy holds the key itself, so its Acknowledge link removes the entry shown on
        // this render.
        RemoveSpy summary = new RemoveSpy(keys[i], i + "", closedStacks);
        add((i + ""), summary);

        out.prop("Dequeued Runnable" + i,
          "<a href='" + out.href(SpyWriter.addCsrfToken("" + i)) + "'>Acknowledge</a>");

        out.prop("Path", ("" + keys[i]));

        TimedStackTrace timeTrace = (TimedStackTrace)runnables[i];
        out.prop("Time In Queue ", timeTrace.delta());

        // A record made for an item that was never seen at enqueue has no open trace, so the
        // dequeue trace is printed instead.
        Exception lastStack = timeTrace.openTrace;
        if (lastStack == null)
        {
          lastStack = timeTrace.closeTrace;
        }

        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        lastStack.printStackTrace(printWriter);

        // Each line of the printed trace becomes its own unnamed property so the page shows the
        // trace line by line.
        String[] strings = TextUtil.split(result.toString(), '\n');
        for (int k = 0; k < strings.length; k++)
        {
          if (k == 0)
          {
            out.prop("", strings[k].toString());
          }
          else
          {
            out.prop("", strings[k].toString());
          }
        }

      }

      out.endProps();
    }

    public String getTitle()
    {
      return "closed";
    }
  }

  /**
   * A one-line result page with a message and a link back to the parent directory.
   */
  private static final class MessageSpy extends SpyDir
  {
    String message;
    
    private MessageSpy(String message)
    {
      this.message = message;
    }

    public void write(SpyWriter out) throws Exception
    {
      out.startProps();
      out.prop(message, "<a href='..'>Return to Schedule Manager</a>");
      out.endProps();
    }
  }
  
  public class SummaryPage extends SpyDir
  {
    public SummaryPage()
    {
      add("closed", new ClosedSpy());
      add("standardOutStarter", new StandardOutStarter());
    }
  
    /**
     * "closed" is matched without a token, but "standardOutStarter" and "fine" must carry a valid
     * CSRF token because rendering them changes state.
     */
    public Spy find(String key)
    {
      if (key.equals("closed"))
      {
        return super.find("closed");
      }
      
      if (SpyWriter.verifyNameAndCsrfToken(key, "standardOutStarter"))
      {
        return super.find("standardOutStarter");
      }
      
      if (SpyWriter.verifyNameAndCsrfToken(key, "fine"))
      {
        if (!logger.isLoggable(Level.FINE))
        {
          try
          {
            // Sets the logger to FINE in the log settings and reloads them. A failure is returned
            // as a message page instead of being thrown.
            LogSettings logSettings = new LogSettings();
            logSettings.setLogLevel("schedule.scheduleManager", Level.FINE);
            LogSettings.reload(logSettings.getRawProperties());
          }
          catch (Exception e)
          {
            e.printStackTrace();
            return new MessageSpy("Cannot set the log level:" + e.toString());
          }
        }
        
        return new MessageSpy("Schedule Manager is now active");
      }
      
      String nameWithoutCsrfToken = SpyWriter.getNameWithoutCsrfToken(key);
      if (SpyWriter.verifyNameAndCsrfToken(key, nameWithoutCsrfToken))
      {
        return super.find(nameWithoutCsrfToken);
      }
      else
      {
        return super.find(key);
      }
    }
  
    public void write(SpyWriter out) throws Exception
    {
      BFacets facets = BFacets.make("showMilliseconds", true);
      
      out.startProps();
      
      // While inactive, the page shows only the activation link, since no data is being recorded.
      if (!logger.isLoggable(Level.FINE))
      {
        out.prop("Schedule Manager Not Active", "<a href='spy:/sysManagers/scheduleManager/" + SpyWriter.addCsrfToken("fine") + 
            "'>Click here to save the schedule.scheduleManager Log Level as 'fine' </a>");
        out.endProps();
        return;
      }
      
      if (standardOutPrinter != null)
      {
        out.prop("Standard Out Printer", "Running <a href='" + out.href(SpyWriter.addCsrfToken("standardOutStarter")) + 
          "'>Stop</a>");
      }
      else
      {
        out.prop("Standard Out Printer", "<a href='" + out.href(SpyWriter.addCsrfToken("standardOutStarter")) + 
          "'>Start</a>");
      }
      
      // For example, 5 recorded enqueues and 2 matched dequeues leave totalCount 5 and count 3, so
      // Finished is 2.
      out.prop("Finished Queue Count", "" + (totalCount - count));
      out.prop("Recently Dequeued Stack Traces", "<a href='closed'>View</a>");
      out.prop("Current Queue Size", "" + count);
      
      
      // The longest runnable is hidden while its measured time is 0 ms.
      if ((greatest != null) && (greatest.delta().getMillis() > 0L))
      {
        out.prop("Longest Runnable", getId(greatest.runnable));
        out.prop("Longest Runnable Time", greatest.delta());
      }
      
      if (dstFixTime != null)
      {
        out.prop("Last Day Light Saving Time Fix Time", dstFixTime);
        out.prop("Last Day Light Saving Time Fix Info", dstFixInfo);
      }

      Object[]                          runnables;
      Object[]                          keys;
      // Both arrays are copied under the map's lock so that keys and traces pair up by index.
      synchronized (stacks)
      {
        runnables     = stacks.values().toArray();
        keys          = stacks.keySet().toArray();
      }
      
      // The gap comes from entries that were acknowledged or replaced by a duplicate id while
      // count was not reduced.
      if (count != keys.length)
      {
        out.prop("Acknowledged Enqueue Count", "" + (count - keys.length));
      }
      
      for (int i = runnables.length - 1; i >= 0; i--)
      {
        RemoveSpy summary = new RemoveSpy(keys[i], i + "", stacks);
        add((i + ""), summary);

        out.prop("Enqueued " + i,
          "<a href='" + out.href(SpyWriter.addCsrfToken("" + i)) + "'>Acknowledge</a>");

        out.prop("Path", ("" + keys[i]));

        TimedStackTrace timeTrace = (TimedStackTrace)runnables[i];
        out.prop("Open Time ", timeTrace.delta());

        // Every entry in stacks is created in enqueueSpy with a captured trace, so openTrace is
        // never null here.
        Exception lastStack = timeTrace.openTrace;

        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        lastStack.printStackTrace(printWriter);

        String[] strings = TextUtil.split(result.toString(), '\n');
        for (int k = 0; k < strings.length; k++)
        {
          if (k == 0)
          {
            out.prop("", strings[k].toString());
          }
          else
          {
            out.prop("", strings[k].toString());
          }
        }

      }

      out.endProps();
    }
  }

  /**
   * Each render toggles the printer: it starts a thread if none is running, otherwise it stops the
   * current one.
   */
  public class StandardOutStarter extends SpyDir
  {
    private volatile boolean running = true;

    public void write(SpyWriter out)
    {
      if (standardOutPrinter == null)
      {
        out.startProps();
        out.prop("Started...", "<a href='..'>Return to Schedule Manager</a>");
        out.endProps();
        
        standardOutPrinter = new Thread(() ->
          {
            // running is a single field shared by every thread this page starts, and each new
            // thread sets it back to true.
            running = true;
            
            while (running)
            {
              try
              {
                // The printer dumps open runnables every 10 s, copying the shared map under its
                // lock.
                Thread.sleep(10000);

                Object[]                          runnables;
                Object[]                          keys;
                synchronized (stacks)
                {
                  runnables     = stacks.values().toArray();
                  keys          = stacks.keySet().toArray();
                }

                if (runnables.length > 0)
                {
                  System.out.println("***********OPEN RUNNABLES FOR SCHEDULE MANAGER****************");  
                }
                
                for (int i = runnables.length - 1; i >= 0; i--)
                {
                  TimedStackTrace timeTrace   = (TimedStackTrace)runnables[i];

                  System.out.println("Path:" + keys[i]);
                  System.out.println("Time Open:" + timeTrace.delta());
                  timeTrace.openTrace.printStackTrace();
                  System.out.println("*************************************************************");
                }
              }
              catch (InterruptedException e)
              {
                // The interrupt sent when stopping usually arrives during the sleep, and it ends
                // the loop here.
                running = false;
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
          });

        standardOutPrinter.start();
      }
      else
      {
        out.startProps();
        out.prop("Stopped...", "<a href='..'>Return to Schedule Manager</a>");
        out.endProps();
        
        // Clearing the flag and interrupting together stop the thread whether it is sleeping or
        // printing. Nulling the field lets the next render start a new thread.
        running = false;
        standardOutPrinter.interrupt();
        standardOutPrinter = null;
      }
    }

    public String getTitle()
    {
      return "closed";
    }
  }

  /**
   * Rendering this page removes its key from the given map. The return link depends on the map
   * type, because closedStacks is the only LinkedHashMap.
   */
  public class RemoveSpy extends SpyDir
  {
    private final Object key;
    private final String title;
    private final HashMap<String, TimedStackTrace> hashMap;

    public RemoveSpy(Object key, String title, HashMap<String, TimedStackTrace> hashMap)
    {
      this.key = key;
      this.title = title;
      this.hashMap = hashMap;
    }

    public void write(SpyWriter out)
    {
      synchronized (hashMap)
      {
        hashMap.remove(key);
      }

      out.startProps();
      
      if (hashMap instanceof LinkedHashMap)
      {
        out.prop("Stack Trace Acknowledged", "<a href='..'>Return to Dequeued Traces Summary</a>");  
      }
      else
      {
        out.prop("Stack Trace Acknowledged", "<a href='..'>Return to Schedule Manager</a>");
      }
      
      out.endProps();
    }

    public String getTitle()
    {
      return this.title;
    }
  }

  public class RemoveAllSpy extends SpyDir
  {
    private Object key;
    private final String title;
    private final HashMap<String, TimedStackTrace> hashMap;

    public RemoveAllSpy(String title, HashMap<String, TimedStackTrace> hashMap)
    {
      this.title = title;
      this.hashMap = hashMap;
    }

    /**
     * Clears the whole map. In this code it is attached only to closedStacks.
     */
    public void write(SpyWriter out)
    {
      hashMap.clear();

      out.startProps();
      
      if (hashMap instanceof LinkedHashMap)
      {
        out.prop("All Dequeue Stack Traces Acknowledged", "<a href='..'>Return to Dequeued Traces Summary</a>");  
      }
      else
      {
        out.prop("All Enqueue Stack Traces Acknowledged", "<a href='..'>Return to Schedule Manager</a>");
      }
      
      out.endProps();
    }

    public String getTitle()
    {
      return this.title;
    }
  }
  
  /**
   * Pairs a record's open and close times with their stack traces. delta() keeps growing while the
   * record is open and is fixed once setClose has run.
   */
  public static class TimedStackTrace
  {
    BAbsTime openTime;
    BAbsTime closeTime;
    Exception openTrace;
    Exception closeTrace;
    Runnable runnable;
    
    TimedStackTrace(Exception e, Runnable runnable)
    {
      openTime = BAbsTime.now();
      openTrace = e;
      this.runnable = runnable;
    }
    
    void setClose(Exception e)
    {
      closeTime = BAbsTime.now();
      closeTrace = e;
    }
    
    BRelTime delta()
    {
      if (closeTime != null)
      {
        return openTime.delta(closeTime);
      }
      else
      {
        return openTime.delta(BAbsTime.now());
      }
    }
  }
  
  /**
   * Null whenever no printer thread is running; StandardOutStarter uses this to decide whether to
   * start or stop.
   */
  private Thread standardOutPrinter;
  private static Logger logger = Logger.getLogger("schedule.scheduleManager");
  /**
   * Open records keyed by getId. Every read and write of this map locks on the map itself.
   */
  private final HashMap<String, TimedStackTrace> stacks = new HashMap<String, TimedStackTrace>();
  private long count = 0;
  private long totalCount = 0;
  private TimedStackTrace greatest;
  private final int CLOSED_MAX_ENTRIES = 10;
  /**
   * removeEldestEntry evicts the oldest insertion once the size passes 10. The constructor
   * argument only sets the initial capacity.
   */
  private final LinkedHashMap<String, TimedStackTrace> closedStacks = new LinkedHashMap<String, TimedStackTrace>(CLOSED_MAX_ENTRIES)
    {
      protected boolean removeEldestEntry(Map.Entry<String, TimedStackTrace> eldest)
      {
        return size() > CLOSED_MAX_ENTRIES;
      }
    };
  
  private BAbsTime dstFixTime;
  private String dstFixInfo;
}
