/*
 * Caches image sizes keyed by the encoded absolute ord list of a BImage, so layout can get a size
 * without resolving the image each time. fetchDimensions returns a cached MicroImageData unless
 * its file has changed. Otherwise it builds a new entry, stores it and reads the size from the
 * first ord with MicroImageInfo. Class loading starts a daemon thread that calls trim about once a
 * minute, dropping entries whose own trim check says so, and registers spy pages that list the
 * cache in three orders and can clear it. Every read or change of the map happens under the class
 * lock.
 */
package com.tridium.gx.micro;

import com.tridium.sys.Nre;

import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.SortUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;

/**
 * MicroImageManager is an internal cache used to map BImage 
 * references to a cached size so that the image does not have
 * to be resolved on layout.
 */
public class MicroImageManager
{

//////////////////////////////////////////////////////////////////
// interface
//////////////////////////////////////////////////////////////////

  public static synchronized MicroImageData fetchDimensions(BImage image)
  {
    // The encoded absolute ord list is the cache key, so images that name the same ords in the
    // same way share one entry.
    BOrdList ordList = image.getAbsoluteOrdList();
    String key = ordList.encodeToString();
    MicroImageData data = cache.get(key);
    if (data != null)
    {
      // A stale entry is dropped and falls through to a fresh load; a current one has its last-use
      // time refreshed, which the spy's Last Used column reports.
      if (data.hasFileBeenModified())
      {
        if (log.isLoggable(Level.FINE)) log.fine("out of date: " + key);
        cache.remove(key);
      }
      else
      {
        data.lastUsedTicks = Clock.ticks();
        return data;
      }
    }

    data = new MicroImageData(image);
    data.ordList       = ordList;
    data.cacheKey      = key;
    data.lastUsedTicks = Clock.ticks();
    // The entry is stored before load runs, so an ord that fails to resolve still stays cached
    // with whatever dimensions the load left. The load runs while the class lock is held, so other
    // callers wait for it.
    cache.put(key, data);
    if (log.isLoggable(Level.FINE)) log.fine("load dimensions: " + key);
    load(data);
    return data;
  }

//////////////////////////////////////////////////////////////////
// internal
//////////////////////////////////////////////////////////////////

  ///////////////////////////////////////////
  //  Thread to handle periodic trimming
  ///////////////////////////////////////////
  static class MicroImageManagerThread extends Thread
  {
    MicroImageManagerThread()
    {
      // As a daemon thread in the main thread group, it does not keep the VM alive.
      super(Nre.mainThreadGroup, "Ui:MicroImageManager");
      setDaemon(true);
    }

    @Override
    public void run()
    {

      long lastTrim = Clock.ticks();
      for (;;)
      {
        try
        {
          // Sleeps a minute per pass and trims only when more than 60000 ticks have passed since
          // the last trim, so trim runs at most about once a minute. Any Throwable is printed and
          // the loop continues, so the thread keeps running.
          if (Clock.ticks() - lastTrim > 60000)
          {
            lastTrim = Clock.ticks();
            trim();
          }
          Thread.sleep(60000);
        }
        catch(Throwable e) { e.printStackTrace(); }
      }
    }
  }

  ///////////////////////////////////////////
  //  Clear the whole cache
  ///////////////////////////////////////////
  public static synchronized void trimAll()
  {
    log.warning("Entire cache cleared");
    // Replaces the map rather than clearing it, under the same class lock used by
    // fetchDimensions and trim.
    cache = new HashMap<String, MicroImageData>();
    // Clearing also re-arms the one-time unresolved-ord warning in loadFile.
    loggedUnresolvedWarning = false;
  }

  ///////////////////////////////////////////
  //  Load Information from the image
  ///////////////////////////////////////////
  private static void load(MicroImageData data)
  {
    BOrdList list = data.ordList;
    // Only the first ord supplies the size; an empty list leaves the entry unloaded.
    if (list.size() == 0) return;


    // load main image
    loadFile(data, list.get(0));
    if (list.size() == 1) return;
  }

  private static void loadFile(MicroImageData data, BOrd ord)
  {
    // A null ord leaves the entry's dimensions and file unset.
    if (ord.isNull()) return;
    try
    {
      // A resolved object that is not a BIFile throws ClassCastException here, which the Throwable
      // handler logs as SEVERE.
      BIFile file   = (BIFile)ord.resolve(BLocalHost.INSTANCE).get();
      MicroImageInfo info = new MicroImageInfo(file);
      data.dimensions = info.getDimensions();
      data.file       = file;
    }
    catch (UnresolvedException e)
    {
      // An unresolved ord is logged one of three ways. Below FINE, only the first such failure
      // logs a warning, until trimAll re-arms it. At FINER each failure logs with its stack trace,
      // and at FINE each logs a message.
      if(!loggedUnresolvedWarning && !log.isLoggable(Level.FINE))
      {
        log.warning("Cannot resolve image dimensions for \"" + ord + "\", set this log's level to FINE for more details");
        loggedUnresolvedWarning = true;
      }
      else if(log.isLoggable(Level.FINER))
      {
        log.log(Level.FINER, "Cannot resolve image dimensions for \"" + ord + "\"", e);
      }
      else if(log.isLoggable(Level.FINE))
      {
        log.fine("Cannot resolve image dimensions for \"" + ord + "\"");
      }
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Cannot load image dimensions\"" + ord + "\"", e);
    }
  }

  ///////////////////////////////////////////
  //  Trimming
  ///////////////////////////////////////////

  static synchronized void trim()
  {
    log.fine("trim");
    long now = Clock.ticks();
    // The values are copied to an array first, so entries can be removed from the map while
    // walking them.
    MicroImageData[] datas = cache.values().toArray(new MicroImageData[cache.size()]);
    for(int i=0; i<datas.length; ++i)
    {
      MicroImageData data = datas[i];
      // The entry itself decides from the current time whether it is dropped.
      if (data.trim(now))
      {
        if (log.isLoggable(Level.FINE)) log.fine("  trim: " + data.cacheKey);
        cache.remove(data.cacheKey);
      }
    }
  }

  /**
   * Fifteen minutes in milliseconds: 15 × 60000 = 900000.
   */
  static final long TRIM_AGE = 15*60000L;

//////////////////////////////////////////////////////////////////
// Spys
//////////////////////////////////////////////////////////////////

  static class MicroImageManagerSpy extends SpyByKey
  {
    /**
     * The root spy page sorts by cache key and adds child pages whose names match the links
     * written by AbstractSpy.write.
     */
    MicroImageManagerSpy()
    {
      add("byDimensions", new SpyByDimensions());
      add("byLastUsed",   new SpyByLastUsed());
      add("trimAll",   new TrimAllSpy());
    }
  }

  static abstract class AbstractSpy extends SpyDir
          implements Comparator<MicroImageData>
  {
    public void write(SpyWriter out) throws Exception
    {
      MicroImageData[] datas;
      synchronized (MicroImageManager.class)
      {
        // The snapshot is taken under the class lock; sorting and HTML output then run without
        // holding it, so rendering does not block fetchDimensions.
        datas = cache.values().toArray(new MicroImageData[cache.size()]);
      }
      // Each subclass is its own comparator, so the row order comes from the subclass's compare.
      SortUtil.sort(datas, datas, this);

      out.w("<b><a href='/microImageManager/trimAll'>Trim All</a></b><br/><br/>");
      out.startTable(true);
      out.trTitle("Micro Image Cache [" + datas.length + "]", 3);
      out.w("<tr>")
        .th("<b><a href='/microImageManager'>Image</a></b>")
        .th("<b><a href='/microImageManager/byDimensions'>Dimensions</a></b>")
        .th("<b><a href='/microImageManager/byLastUsed'>Last Used</a></b>")
        .w("</tr>\n");
      for(int i=0; i<datas.length; ++i)
      {
        MicroImageData data = datas[i];
        double width = data.getWidth();
        double height = data.getHeight();
        String lastUsed = BRelTime.toString(Clock.ticks() - data.lastUsedTicks);
        out.tr(data.cacheKey, "" + width + " x " + height, lastUsed);
      }
      out.endTable();
    }

  }

  static class SpyByKey extends AbstractSpy
  {
    @Override
    public int compare(MicroImageData a, MicroImageData b)
    {
      return SortUtil.compare(a.cacheKey, b.cacheKey);
    }
  }

  static class SpyByDimensions extends AbstractSpy
  {
    @Override
    public int compare(MicroImageData a, MicroImageData b)
    {
      // Sorts by width + height, largest first: a 10x20 entry (30) comes before a 5x5 one (10).
      double asize = a.getWidth()+a.getHeight();
      double bsize = b.getWidth()+b.getHeight();
      if (asize < bsize) return 1;
      else if (asize == bsize) return 0;
      else return -1;
    }
  }

  static class SpyByLastUsed extends AbstractSpy
  {
    @Override
    public int compare(MicroImageData a, MicroImageData b)
    {
      // Ascending by last-use ticks, so the least recently used entries are listed first.
      long aticks = a.lastUsedTicks;
      long bticks = b.lastUsedTicks;
      if (aticks < bticks) return -1;
      else return 1;
    }
  }

  static class TrimAllSpy extends SpyDir
  {
    public void write(SpyWriter out) throws Exception
    {
      // Rendering this page clears the whole cache, so following the Trim All link is what
      // triggers trimAll.
      trimAll();
      out.w("<b>Micro Image Manager Trim All Complete</b>");
      out.w("<br/>");
      out.w("<br/>");
      out.w("<b><a href='/microImageManager'>return to Micro Image Manager</a></b>");
    }
  }

//////////////////////////////////////////////////////////////////
// attributes
//////////////////////////////////////////////////////////////////

  private static Logger log = Logger.getLogger("gx.image");
  /**
   * Keyed by encoded absolute ord list; guarded by the class lock and replaced wholesale by
   * trimAll.
   */
  private static HashMap<String, MicroImageData> cache = new HashMap<String, MicroImageData>();
  private static final Thread thread;
  /**
   * Set after the first unresolved-ord warning so it is not repeated; reset by trimAll.
   */
  private static boolean loggedUnresolvedWarning = false;

  static
  {
    // Runs on first use of the class: the trim thread starts and the spy registers at the
    // microImageManager path that the page links use.
    thread = new MicroImageManagerThread();
    thread.start();
    Spy.ROOT.add("microImageManager",  new MicroImageManagerSpy());
  }

}
