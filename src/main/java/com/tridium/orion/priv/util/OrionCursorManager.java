package com.tridium.orion.priv.util;

import com.tridium.logging.LogSettings;
import com.tridium.orion.OrionCursor;
import com.tridium.sys.Nre;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
 * OrionCursorManager tracks the opening and closing of orion cursors
 * and exposes the collected stats in spy.
 */
public class OrionCursorManager 
{
  /**
   * Registers the summary spy page under sysManagers when constructed, so creating a second
   * manager registers the page again.
   */
  public OrionCursorManager()
  {
    SummaryPage sp = new SummaryPage();
    Nre.spySysManagers.add("orionCursorManager",sp);
  }
  
  // Identifies a cursor by its identity hash code
  public static String getCursorId(OrionCursor c)
  {
    // Identity hash codes are not unique, so two live cursors can share an id and replace each
    // other's entry in the maps.
    return "" + System.identityHashCode(c);
  }
  
  /**
   * Record opening of the Cursor if Orion Cursor Manager
   * is enabled in spy.
   */
  public void openSpy(OrionCursor c)
  {
    // Tracking depends on the logger level at each call, so it can be switched on from spy after
    // startup. Cursors opened before that have no open entry.
    if( !logger.isLoggable(Level.FINE) )
    {
      // Although a little wasteful this allows turning on the 
      // Orion Cursor Manager via spy after startup.
      return;
    }
    // record stack...need to create a new exception to
    // have a record of the calling stack
    try
    {
      // Throwing and catching only captures the caller's stack for display; no error is reported.
      throw new Exception("OpenStackTrace");
    }
    catch(Exception e)
    {
      // record stack
      stacks.put(getCursorId(c), new TimedStackTrace(e));
      
      synchronized(stacks)
      {
        // increment counter
        count++;
        // totalCount stops growing at Long.MAX_VALUE and falls back to the current open count, which
        // keeps totalCount - count from going negative.
        if( Long.MAX_VALUE > totalCount ) 
          totalCount++;
        else
          totalCount = count;

        // See if we have a new peak.
        if( count > peakActiveCount )
        {
          // The peak snapshot copies every currently open trace, replacing the previous snapshot.
          peakActiveTime = BAbsTime.now();
          peakActiveCount = count;
          peakStacks.clear();
          peakStacks.putAll(stacks);
        }
      }
    }
    
  }
  
  /**
   * Record the closing of the cursor if Orion Cursor Manager
   * is enabled in spy.
   */
  public void closeSpy(OrionCursor c)
  {
    if( !logger.isLoggable(Level.FINE) )
    {
      // Although a little wasteful this allows turning on the 
      // Orion Cursor Manger via spy after startup.
      return;
    }

    //decrement counter (check if cursor already closed)
    String cId = getCursorId(c);
    // Removing the entry is what stops a repeated close of the same cursor from decrementing count
    // twice.
    TimedStackTrace trace = stacks.remove(cId);
    if( trace != null )
    {
       // count changes only for cursors whose open was recorded, so it stays at or above zero.
       synchronized(stacks)
       {
         count--;
       }
    }
    else
    {
      // no open cursor stack trace recorded, just create a 
      // new TimedStackTrace so we can record the close 
      // stack trace
      trace = new TimedStackTrace(null);
    }
    
    try
    {
      throw new Exception("ClosedStackTrace");
    }
    catch(Exception e)
    {
      // We now have a stack trace to record
      trace.setClose(e);
      // put the closed stack trace into the last closed 
      // stack trace
      closedStacks.put(cId, trace);
      
      // Check if the cursor was open when we hit the peak
      if( peakStacks.get(cId) != null )
      {
        // update entry with the full open and close stack traces
        peakStacks.put(cId, trace);
      }
      
      // keep track of the cursors that were open the longest
      BRelTime delta = trace.delta();
      // Only traces with a positive open duration are ranked among the longest.
      if( delta.getMillis() > 0)
      {
        longestStacks.add(trace);
        Collections.sort(longestStacks);
        // After the sort the list is descending, so dropping the entry at CLOSED_MAX_ENTRIES-1
        // drops the shortest one and keeps the list below CLOSED_MAX_ENTRIES entries.
        if(longestStacks.size() >= CLOSED_MAX_ENTRIES)
            longestStacks.remove(CLOSED_MAX_ENTRIES-1);      
      }
    }
  } 
  
  // utility classes for the removal of cursor stats
  public static class RemoveSpy extends SpyDir 
  {
    /**
     * Spy page that removes one key from the given map when it is rendered.
     */
    public RemoveSpy(Object key, String title, Map<String,TimedStackTrace> hashMap)
    {
      this.key = key;
      this.title = title;
      this.hashMap = hashMap;
    }
    
    public void write(SpyWriter out) { 

      // Remove the entry
      hashMap.remove(key);
      
      out.startProps();
      
      // If it is a map of closed stack traces return to the closed page
      if(hashMap == closedStacks)
        out.prop("Stack Trace Acknowledged", "<a href='..'>Return to Closed Traces Summary</a>");
      else // Return to the orion cursor manager summary page
        out.prop("Stack Trace Acknowledged", "<a href='..'>Return to Orion Cursor Manager</a>");

      out.endProps();
    }
    
    public String getTitle() { return title;}

    private Object key;
    private String title;
    private Map<String,TimedStackTrace> hashMap;
  }
  /**
   * Spy page that clears the longest-open list when it is rendered.
   */
  public static class RemoveAllLongSpy extends SpyDir
  {
    public RemoveAllLongSpy(String title, String ackMsg, String navMsg)
    {
      this.title = title;
      this.ackMsg = ackMsg;
      this.navMsg = navMsg;
    }
  
    public void write(SpyWriter out) 
    {
      // clear out the list of longest stats
      longestStacks.clear();
    
      out.startProps();
      out.prop(ackMsg, "<a href='..'>"+navMsg+"</a>");
      out.endProps();
    }
  
    public String getTitle() { return title;}

    private Object key;
    private String title;
    private Map<String,TimedStackTrace> hashMap;
    private String ackMsg;
    private String navMsg;
  }
  
  /**
   * Spy page that clears the given map when it is rendered.
   */
  public static class RemoveAllSpy extends SpyDir
  {
    public RemoveAllSpy(String title, String ackMsg, String navMsg, Map<String,TimedStackTrace> hashMap)
    {
      this.title = title;
      this.hashMap = hashMap;
      this.ackMsg = ackMsg;
      this.navMsg = navMsg;
    }

    public void write(SpyWriter out) 
    {
      // clear out the hash map of stats
      hashMap.clear();
      
      // We know we've cleared all of the peak stats so reset the peak count
      if( peakStacks == hashMap )
        peakActiveCount = 0;

      out.startProps();
      out.prop(ackMsg, "<a href='..'>"+navMsg+"</a>");
      out.endProps();
    }

    public String getTitle() { return title;}

    private Object key;
    private String title;
    private Map<String,TimedStackTrace> hashMap;
    private String ackMsg;
    private String navMsg;
  }
  
  /*
   * Spy page listing the recently closed cursor stack traces
   */
  public static class ClosedSpy extends SpyDir
  {
    public ClosedSpy()
    {
      add("removeAll", new RemoveAllSpy("removeAll", 
                                        "All Closed Stack Traces Acknowledged",
                                        "Return to Closed Traces Summary",
                                        closedStacks));
    }

    /**
     * Names carry a CSRF token; the name is only resolved after the token checks out, so the
     * action pages can't be reached by a bare link.
     */
    @Override
    public Spy find(String name)
    {
      if( SpyWriter.verifyNameAndCsrfToken(name, "removeAll") )
      {
        return super.find("removeAll");
      }
      else
      {
        String nameNoCsrfToken = SpyWriter.getNameWithoutCsrfToken(name);
        if (SpyWriter.verifyNameAndCsrfToken(name, nameNoCsrfToken))
        {
          return super.find(nameNoCsrfToken);
        }
      }
      return null;
    }

    public void write(SpyWriter out)
    {
      out.startProps();
      
      // get an array of the closed trace time envelopes and the hashmap keys
      Collection<TimedStackTrace> traces = closedStacks.values();
      Set<String> keys = closedStacks.keySet();
      // The values and keys arrays are taken from the same map one after another and assumed to be
      // in the same order; a change to the map between the calls can pair a trace with the wrong
      // key.
      Object[] arr = traces.toArray();
      Object[] keyArr = keys.toArray();

      out.prop("Recently Closed Stack Traces Count","" + keyArr.length);    
      if( arr.length > 1 ) 
        out.prop("", "<a href='" + out.href(SpyWriter.addCsrfToken("removeAll"))+"'>Acknowledge All</a>");
      // Newest first: the StackMap keeps insertion order, so walking backwards lists the most
      // recently closed first.
      for(int i=arr.length-1; i>= 0; i--)
      {
        // create an instance of the remove spy to be able to remove
        // this entry from the closedStacks map.
        RemoveSpy remove = new RemoveSpy(keyArr[i], ""+i, closedStacks);
        // The child names are indexes, so a later render reuses a name for a different key.
        add(""+i, remove);
        out.prop("Closed Cursor "+keyArr[i],""+"<a href='"+out.href(SpyWriter.addCsrfToken("" + i))+"'>Acknowledge</a>");
        // Retrieve the timed stack trace for this open call
        TimedStackTrace trace = (TimedStackTrace)arr[i];
        
        // Print out the open time delta
        out.prop("Time Cursor was Open ", trace.delta());
        
        // Print out the close time
        out.prop("Close Time", "" + trace.closeTime.toString(BFacets.make("showMilliseconds", true)));
        
        // Print out the stack when this cursor was closed
        Exception e = trace.closeTrace;
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        
        // This is fairly non-optimal way of doing this.  Convert the stack trace printout to a 
        // string, then put in the null property line for spy.  A simple write does not work
        // properly.
        String[] lines = TextUtil.split(result.toString(), '\n');
        for(int j=0; j < lines.length; j++)
        {
          if( j==0 )
            out.prop("", lines[j].toString());
          else
            out.prop("", lines[j].toString());
        }
      }
      out.endProps();
    }
    
    public String getTitle() { return "closed"; }
  }  
  
  /*
   * Spy page listing the stack traces of the cursors that were open the longest
   */
  public static class LongestClosedSpy extends SpyDir
  {
    public LongestClosedSpy()
    {
      add("removeAllLongest", new RemoveAllLongSpy("removeAllLongest", 
                                                    "Longest Stack Traces Reset",
                                                    "Return"));
    }
    @Override
    public Spy find(String name)
    {      
      // The reset page is only reached with a valid CSRF token.
      if( SpyWriter.verifyNameAndCsrfToken(name, "removeAllLongest") )
      {
        return super.find("removeAllLongest");
      }
      return null;
    }

    public void write(SpyWriter out)
    {
      out.startProps();
    
      out.prop("","<a href='"+out.href(SpyWriter.addCsrfToken("removeAllLongest"))+"'>Reset Longest</a>");
      
      // get an array of the longest closed trace time envelopes
      Object[] arr = longestStacks.toArray();

      for(int i=0; i < arr.length; i++)
      {
        out.prop("Closed Cursor "+i,""); 
        
        // Retrieve the timed stack trace for this open call
        TimedStackTrace trace = (TimedStackTrace)arr[i];
        
        // Print out the open time delta
        out.prop("Time Cursor was Open ", trace.delta());
        
        // Print out the close time
        out.prop("Close Time", "" + trace.closeTime.toString(BFacets.make("showMilliseconds", true)));
        
        // Print out the stack when this cursor was closed
        Exception e = trace.closeTrace;
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        
        // This is fairly non-optimal way of doing this.  Convert the stack trace printout to a 
        // string, then put in the null property line for spy.  A simple write does not work
        // properly.
        String[] lines = TextUtil.split(result.toString(), '\n');
        for(int j=0; j < lines.length; j++)
        {
          if( j==0 )
            out.prop("", lines[j].toString());
          else
            out.prop("", lines[j].toString());
        }      
      }
      out.endProps();
    }

    public String getTitle() { return "longestClosed";}    
  }  
  
  /*
   * Spy page listing the stack traces recorded at the peak open count
   */
  public static class PeakStacksSpy extends SpyDir
  {
    public PeakStacksSpy()
    {
      add("resetStats", new RemoveAllSpy("resetStats", 
                                         "Peak Stats Reset",
                                         "Return to Peak Stats",
                                         peakStacks));
    }

    @Override
    public Spy find(String name)
    {
      // The stats reset page is only reached with a valid CSRF token.
      if( SpyWriter.verifyNameAndCsrfToken(name, "resetStats") )
      {
        return super.find("resetStats");
      }
      return null;
    }    
    
    public void write(SpyWriter out)
    {
      out.startProps();
      
      // get an array of the peak trace time envelopes and the hashmap keys
      Collection<TimedStackTrace> traces = peakStacks.values();
      Set<String> keys = peakStacks.keySet();
      Object[] arr = traces.toArray();
      Object[] keyArr = keys.toArray();
    
      out.prop("Peak Open Time","" + peakActiveTime.toString(BFacets.make("showMilliseconds", true)));
      out.prop("Peak Open Stacks Count","" + keyArr.length);
            
      //sanity check on the count variable, something is wrong if count does not equal the arr.length
      if( peakActiveCount != keyArr.length)
        peakActiveCount = keyArr.length;
    
      if( arr.length > 1 ) 
       out.prop("", "<a href='" + out.href(SpyWriter.addCsrfToken("resetStats"))+"'>Reset Stats</a>");
      
      for(int i=arr.length-1; i>= 0; i--)
      {
        // Retrieve the timed stack trace for this open call
        TimedStackTrace trace = (TimedStackTrace)arr[i];

        // A trace without a close trace is a cursor still open at render time, so its delta keeps
        // growing.
        if( trace.closeTrace == null )
          out.prop("Open Cursor " + keyArr[i],"");
        else
          out.prop("Closed Cursor " + keyArr[i],"");
        
        // Print out the envelope
        if( trace.closeTrace == null )
          out.prop("Time Cursor has been Open ", trace.delta());
        else
          out.prop("Time Cursor was Open ", trace.delta());
        
        // Print out the open stack
        Exception e = trace.openTrace;
        // Traces created at close time with no recorded open have no open stack to print.
        if( e != null )
        {
          Writer result = new StringWriter();
          PrintWriter printWriter = new PrintWriter(result);
          e.printStackTrace(printWriter);
        
          // This is fairly non-optimal way of doing this.  Convert the stack trace printout to a 
          // string, then put in the null property line for spy.  A simple write does not work
          // properly.
          String[] lines = TextUtil.split(result.toString(), '\n');
          for(int j=0; j < lines.length; j++)
          {
            if( j==0 )
              out.prop("", lines[j].toString());
            else
              out.prop("", lines[j].toString());
          }
        }
      }
      out.endProps();
    }

    public String getTitle() { return "peakStacks";}    
  }
  
  public static class SummaryPage extends SpyDir
  {
    public SummaryPage()
    {
      add("closed", new ClosedSpy());
      add("peakStacks", new PeakStacksSpy());
      add("longestClosed", new LongestClosedSpy());
    }    

    @Override
    public Spy find(String name)
    {
      // The view pages are plain links from the summary and need no token.
      if( name.equals("closed") || name.equals("peakStacks") ||name.equals("longestClosed") )
      {
        return super.find(name);
      }
      else if( SpyWriter.verifyNameAndCsrfToken(name, "fine") )
      {
        // check main log level to see if orion.cursorManager is set to fine or higher
        // if not, set it to fine
        if( !logger.isLoggable(Level.FINE) )
        {
          try
          {
            // Persists FINE for orion.cursorManager through the log settings and reloads them, so
            // the setting stays and tracking starts at once.
            LogSettings settings = new LogSettings();
            settings.setLogLevel("orion.cursorManager", Level.FINE);
            LogSettings.reload(settings.getRawProperties());
          }
          catch(Exception e)
          {
            e.printStackTrace();
            return new MessageSpy("Cannot set the log level:"+e.toString());
          }
        }
        return new MessageSpy("Orion Cursor Manager is now active");
      }
      else
      {
        String nameNoCsrfToken = SpyWriter.getNameWithoutCsrfToken(name);
        if (SpyWriter.verifyNameAndCsrfToken(name, nameNoCsrfToken))
        {
          return super.find(nameNoCsrfToken);
        }
      }
      return null;
    }

    public void write(SpyWriter out) throws Exception
    {
      BFacets.make("showMilliseconds", true);
      // First print out statistics for closed stacks 
      out.startProps("Closed Stats");
      if( !logger.isLoggable(Level.FINE) )
      {
        out.prop("Orion Cursor Manager Not Active","<a href='spy:/sysManagers/orionCursorManager/"+ SpyWriter.addCsrfToken("fine")+"'>Click here to save the orion.cursorManager Log Level as 'fine' </a>");

        out.endProps();
        return;
      }
      
      // summary count of closed cursors
      out.prop("Closed Count", "" + (totalCount-count));
      out.prop("Recently Closed Stack Traces", "<a href='closed'>View</a>" );
      out.prop("Longest Closed Stack Traces", "<a href='longestClosed'>View</a>" );
      out.endProps();

      // Peak Open stats
      out.startProps("Peak Open Stats");

      // put out number of peak cursors open at a given time
      out.prop("Peak Open Count", ""+peakActiveCount);
      out.prop("Peak Open Time", ""+peakActiveTime.toString(BFacets.make("showMilliseconds", true)));
            
      out.prop("Peak Open Stack Traces","<a href='peakStacks'>View</a>");
      out.endProps();

      // Open stats
      out.startProps("Currently Open Stats");
      out.prop("Open Count","" + count);

      // We know that the key from the stacks map is the cursor ID, but
      // in case we change this later, we will set up and array of keys
      // and use the keys to index into the stacks map.  We want to associate
      // the springboard to manage the particular stack entry with a particular
      // cursor, not with the cursor ID because this value will repeat
      Collection<TimedStackTrace> traces = stacks.values();
      Set<String> keys = stacks.keySet();
      Object[] arr = traces.toArray();
      Object[] keyArr = keys.toArray();
      
      //sanity check on the count variable, something is wrong if count does not equal the arr.length
      if( count != keyArr.length)
        out.prop("Acknowledged Open Count","" + (count - keyArr.length));
      
      for(int i=arr.length-1; i>= 0; i--)
      {
        // create an instance of the remove spy to be able to remove
        // this entry from the stacks map.
        RemoveSpy remove = new RemoveSpy(keyArr[i], ""+i, stacks);
        add(""+i, remove);
        out.prop("Open Cursor "+keyArr[i],""+"<a href='"+out.href(SpyWriter.addCsrfToken("" + i))+"'>Acknowledge</a>" );
        // Retrieve the timed stack trace for this open call
        TimedStackTrace trace = (TimedStackTrace)arr[i];
        // Print out the open time delta
        out.prop("Open Time ", trace.delta());
        // Print out the stack
        Exception e = trace.openTrace;
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // Entries in stacks always carry an open trace because openSpy records the caught
        // exception.
        e.printStackTrace(printWriter);
        
        // This is fairly non-optimal way of doing this.  Convert the stack trace printout to a 
        // string, then put in the null property line for spy.  A simple write does not work
        // properly.
        String[] lines = TextUtil.split(result.toString(), '\n');
        for(int j=0; j < lines.length; j++)
        {
          if( j==0 )
            out.prop("", lines[j].toString());
          else
            out.prop("", lines[j].toString());
        }
      }
      out.endProps();
    }

  }
  
  private static final class MessageSpy extends SpyDir
  {
    private MessageSpy(String message) {this.message=message;}

    public void write(SpyWriter out) throws Exception
    {
      out.startProps();
      out.prop(message, "<a href='..'>Return to Orion Cursor Manager</a>" );
      out.endProps();            
    }

    String message;
  }
  
  /**
   *  Utility class used to keep track of timed stack traces.
   */
  static class TimedStackTrace implements Comparable<TimedStackTrace>
  {
    TimedStackTrace(Exception e)
    {
      openTrace = e;
    }
    
    void setClose(Exception e)
    {
      closeTime = BAbsTime.now();
      closeTrace = e;
    }

    /**
     * Sorts by duration, longest first, so sorting puts the longest-open traces at the front.
     */
    @Override
    public int compareTo(TimedStackTrace o)
    {
      //Descending order longest to shortest
      return o.delta().compareTo(this.delta());
    }
    
    /**
     * Still-open traces are measured up to now, so the value changes between calls.
     */
    BRelTime delta()
    {
      if( closeTime != null )
         return openTime.delta(closeTime);    
      else
        return openTime.delta(BAbsTime.now());
    }
    
    BAbsTime openTime = BAbsTime.now();
    BAbsTime closeTime = null;

    Exception openTrace = null;
    Exception closeTrace = null;   
  }
  
  // static accessor to peakActiveCount
  public static long getPeakActiveCount()
  {
    return peakActiveCount;
  }
    
  /******************************************************************
   ** Variables and Utility Classes Used for Tracking in the System 
   *******************************************************************/

  // logger whose FINE level enables the cursor tracking
  private static Logger logger = Logger.getLogger("orion.cursorManager");

  // static count of open stack traces, close call will 
  // decrement stacks and count close stack trace
  private static Map<String,TimedStackTrace> stacks = 
    Collections.synchronizedMap( new HashMap<String,TimedStackTrace>() );
  /**
   * Both counters are changed while holding the stacks lock.
   */
  private static long count = 0;
  private static long totalCount = 0;
  
  // Static max_entries for closed stacks collection
  private static int CLOSED_MAX_ENTRIES = 10;
 
  // keep track of highest number of open cursors
  private static long peakActiveCount = 0;
  private static Map<String,TimedStackTrace> peakStacks = 
    Collections.synchronizedMap( new HashMap<String,TimedStackTrace>() );

  //keep track of the time of the peak active count
  private static BAbsTime peakActiveTime = BAbsTime.DEFAULT;

  // The map of closed stack traces
  private static Map<String,TimedStackTrace> closedStacks = 
    Collections.synchronizedMap( new StackMap<String,TimedStackTrace>() );

  // The list of the longest stacks
  private static List<TimedStackTrace> longestStacks = 
    Collections.synchronizedList( new ArrayList<TimedStackTrace>() );  
  
  /*
   * Utility class that extends LinkedHashMap so that we can 
   * use an insertion ordered hash map to track the last CLOSED_MAX_ENTRIES
   * number of entries.
   */
  private static class StackMap<K,V> extends LinkedHashMap<K,V>
  {
    /**
     * Drops the oldest insertion once the map holds more than CLOSED_MAX_ENTRIES entries.
     * Re-putting an existing key does not move it to the end.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
    {
      return size() > CLOSED_MAX_ENTRIES;
    }
  }
  
}
