/*
 * Keeps virtual slot info keyed by station name and ord text, holding recently used entries in a
 * bounded, access-ordered map of hard references and demoting overflow to soft references that the
 * garbage collector may reclaim. Every public cache operation goes through RefMap, whose methods
 * synchronize on the map and drain the reference queue before touching either map. When
 * persistence is on, atSteadyState posts an asynchronous load from nva files that skips keys
 * already cached, and stopped writes both maps back to those files. The hard limit and the
 * soft-reference switch are static, so all instances share them; the static initializer seeds both
 * from system properties.
 */
package com.tridium.nv.cache;

import com.tridium.nv.BSlotInfo;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This default implementation maintains a Cache for all Virtuals in the system.
 * It is responsible for stashing an information necessary about a particular Virtual Slot up until {@link #stopped()} is called.
 * It provides a simple mechanism for its Policy and other interested Consumers to check the cache via the {@link #lookup(String, BOrd)} method.
 * <p/>
 * It further has the ability to persist its cache to disk if the {@link #persistCache} setting is set to true.
 * It does this by putting and reading from an nva file.
 * <p/>
 *
 */
public final class BDefaultNiagaraVirtualCache extends BNiagaraVirtualCache
{
  
  /**
   * Slot for the <code>persistCache</code> property.
   * This property determines whether this component keeps the Cache in memory only, or whether to persist it to file system.
   * @see #getPersistCache
   * @see #setPersistCache
   */
  public static final Property persistCache = newProperty(0, true, null);

  /**
   * Get the <code>persistCache</code> property.
   * This property determines whether this component keeps the Cache in memory only, or whether to persist it to file system.
   * @see #persistCache
   */
  public boolean getPersistCache() { return getBoolean(persistCache); }

  /**
   * Set the <code>persistCache</code> property.
   * This property determines whether this component keeps the Cache in memory only, or whether to persist it to file system.
   * @see #persistCache
   */
  public void setPersistCache(boolean v) { setBoolean(persistCache, v, null); }

  ////////////////////////////////////////////////////////////////////////////
  // Cache Directory [Property]
  ////////////////////////////////////////////////////////////////////////////
  
  public static final Property cacheDirectory = newProperty(0, BOrd.NULL, BFacets.make("targetType", "baja:IDirectory"));
  
  /**
   * A null ord here is the normal case; getDefaultCacheDirectory then builds a directory ord from
   * the policies' module name.
   */
  public BOrd getCacheDirectory() { return (BOrd)get(cacheDirectory); }
  
  public void setCacheDirectory(BOrd v) { set(cacheDirectory, v, null); }

  //////////////////////////////////////////////////////////////////
  // BComponent/Etc
  //////////////////////////////////////////////////////////////////
  
  /** @see javax.baja.sys.BObject#getType() */
  public Type getType() { return TYPE; }
  
  /**
   * The type for this object
   */
  public static final Type TYPE = Sys.loadType(BDefaultNiagaraVirtualCache.class);

  ////////////////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////////////////
  
  public void stopped() throws Exception
  {
    // Runs synchronously during stop; saveToFiles returns without writing when the policies are
    // disabled, unlicensed, or persistCache is false.
    saveToFiles();  
  }
  
  public void atSteadyState() throws Exception
  {
    // Loading is posted to the policies instead of run inline, so file decoding happens off this
    // callback; anything passed to update before it runs takes precedence, since loadFromFiles
    // skips keys already present.
    getVirtualPolicies().postAsync( new Runnable()
    {
      public void run()
      {
        loadFromFiles();  
      }
    });
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // Utilities/Public
  ////////////////////////////////////////////////////////////////////////////
    
  public void update(String stationName, BOrd vOrd, BSlotInfo info)
  {
    if(log.isLoggable(Level.FINE))
      log.fine("Updating Cache: " + stationName + " " + vOrd);
    
    // The timestamp is written outside the map lock and is only read back by spy.
    lastUpdate = BAbsTime.now();
    // A put always lands in the hard map, so it may push the least recently used hard entry out to
    // the soft map.
    refMap.put(new Key(stationName, vOrd), info);
  }
  
  public BSlotInfo doLookup(String stationName, BOrd vOrd) throws Exception
  {
    if(log.isLoggable(Level.FINE))
      log.fine("Looking up from Cache: " + stationName + " " + vOrd);
    
    // The time is recorded even on a miss; a hit found only in the soft map is promoted back to
    // the hard map by RefMap.get.
    lastLookup = BAbsTime.now();
    return (refMap.get(new Key(stationName, vOrd)));
  }
  
  /**
   * Looks up everything associated with a particular station and
   * returns those entries
   */
  protected CachedSlotInfo[] lookup(String stationName)
  {
    if(log.isLoggable(Level.FINE))
      log.fine("Looking up from Cache for Station: " + stationName);
    
    // Returns matches from both the hard and soft maps.
    return (refMap.lookup(stationName));
  }
  
  public void remove(String stationName, BOrd[] vOrds)
  {
    if(log.isLoggable(Level.FINE))
    {
      for(int i = 0; i < vOrds.length; i++)
      {
        log.fine("Removing from Cache: " + stationName + " "  + vOrds[i]);
      }
    }
    
    // Every key pairs the same station name with one ord; an empty array only drains the reference
    // queue.
    Key[] keys = new Key[vOrds.length];
    for(int i = 0; i < keys.length; i++)
      keys[i] = new Key(stationName, vOrds[i]);
    refMap.remove(keys);
  }
  
  public void doClear() throws Exception
  {
    if(log.isLoggable(Level.FINE))
      log.fine("Clearing entire Cache");
    
    refMap.clear();
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // Cache Internal Interface
  ////////////////////////////////////////////////////////////////////////////
  
  private static class RefMap
  {
    /**
     * Checks the hard map first and falls back to the soft map. A soft hit whose referent is still
     * alive is moved back to the hard map, which refreshes its recency.
     */
    synchronized BSlotInfo get(Key key)
    {
      processQueue();
      
      BSlotInfo info = hardMap.get(key);
      if(useSoftRefs && info == null)
      {
        SoftValue val = softMap.get(key);
        if(val != null)
          info = val.get();
        if(info != null)
        {
          // Removing the soft copy first keeps a key from living in both maps; the following put
          // can itself demote the eldest hard entry into softMap.
          softMap.remove(key);
          hardMap.put(key, info);
        }
      }
      return(info);
    }
    
    synchronized void put(Key key, BSlotInfo info)
    {
      processQueue();
      
      // The stale soft copy is dropped so the key exists only in hardMap afterwards.
      if(useSoftRefs)
        softMap.remove(key);
      
      hardMap.put(key, info);
    }
    
    synchronized void clear()
    {
      processQueue();
      
      hardMap.clear();
      softMap.clear();
    }
    
    synchronized void remove(Key[] keys)
    {
      processQueue();
      
      // A key can sit in either map, so both are cleared of it.
      for(int i = 0; i < keys.length; i++)
      {
        hardMap.remove(keys[i]);
        softMap.remove(keys[i]);
      }
    }
    
    synchronized CachedSlotInfo[] lookup(String stationName)
    {
      Array<CachedSlotInfo> array = new Array<CachedSlotInfo>(CachedSlotInfo.class);
      
      processQueue();
      
      // Walks a snapshot of the access-ordered entries from the end, so results start with the
      // most recently used hard entry.
      ArrayList<Map.Entry<Key, BSlotInfo>> entries = new ArrayList<Map.Entry<Key, BSlotInfo>>(hardMap.entrySet());
      for(int i = entries.size() - 1; i >= 0; i--)
      {
        Key key = entries.get(i).getKey();
        BSlotInfo info = entries.get(i).getValue();
        
        // Station match is an exact, case-sensitive string comparison.
        if(key.stationName.equals(stationName))
          array.add(new CachedSlotInfo(key.vOrd, info));
      }
      
      if(useSoftRefs)
      {
        for(Iterator<Map.Entry<Key, SoftValue>> it = softMap.entrySet().iterator(); it.hasNext();)
        {
          Map.Entry<Key, SoftValue> entry = it.next();
          Key key = entry.getKey();
          // A referent collected but not yet enqueued yields null here and is skipped.
          BSlotInfo info = entry.getValue().get();
          if(info != null && key.stationName.equals(stationName))
            array.add(new CachedSlotInfo(key.vOrd, info));
        }
      }
      
      return ( (CachedSlotInfo[])array.trim());
    }
    
    /**
     * Utility method to process the {@link #queue} and remove
     * collected Soft References. Must be called while holding
     * the lock on this map.
     */
    private void processQueue()
    {
      // With soft references off, no SoftValue is created, so there is nothing to drain.
      if(!useSoftRefs)
        return;
      
      SoftValue val;
      while((val = (SoftValue)queue.poll()) != null)
      {
        // The identity check matters because the key may since have been re-demoted with a new
        // SoftValue; only the exact collected reference removes its entry.
        if(softMap.get(val.key) == val)
          softMap.remove(val.key);
        totalCollectedSoftReferences++;
        // The counter wraps to zero at Long.MAX_VALUE instead of overflowing to a negative value.
        if(totalCollectedSoftReferences == Long.MAX_VALUE)
          totalCollectedSoftReferences = 0L;
      }
    }
    
    /** Hard Memory References */
    private final Map<Key, BSlotInfo> hardMap = new LinkedHashMap<Key, BSlotInfo>(16, 0.75f, true)
    {
      // Passing true as the third constructor argument orders iteration by access, so the eldest
      // entry is the least recently read or written. LinkedHashMap consults this after each
      // new-key insertion, removing at most one entry. With a limit of 1000, the 1001st distinct
      // key evicts the least recently used one. With a limit of 0, a new entry is evicted at once.
      protected boolean removeEldestEntry(Map.Entry<Key, BSlotInfo> eldest)
      {
        // Over the limit: demote the eldest entry to a soft reference
        if(size() > hardReferenceLimit)
        {
          if(useSoftRefs)
          {
            // Registering with the queue lets processQueue later find and remove the map entry
            // once the garbage collector clears the value.
            SoftValue val = new SoftValue(eldest.getKey(), eldest.getValue(), queue);
            softMap.put(val.key, val);
          }
          return(true);
        }
        
        return(false);
      }
    };
    
    /** Soft Memory References */
    private final Map<Key, SoftValue> softMap = new LinkedHashMap<Key, SoftValue>();
    /** Soft Reference Queue */
    private final ReferenceQueue<BSlotInfo> queue = new ReferenceQueue<BSlotInfo>();
    
    /** Total Collected Soft References */
    long totalCollectedSoftReferences = 0;
  }
  
  /** Private Key Class */
  private static class Key
  {
    /**
     * Identifies a cache entry by station name and virtual ord.
     */
    Key(String stationName, BOrd vOrd)
    {
      this.stationName = stationName;
      this.vOrd = vOrd;
    }
    
    public boolean equals(Object obj)
    {
      if(obj == null)
        return(false);
      if(!(obj instanceof Key))
        return(false);
      
      // Equality compares the station name and the ord string separately.
      Key other = (Key)obj;
      // Ords compare by their string form, so two distinct BOrd objects with the same text address
      // the same entry.
      return( other.stationName.equals(stationName) && other.vOrd.toString().equals(vOrd.toString()));
    }
    
    public int hashCode()
    {
      // The hash is computed once and cached; -1 marks it uncomputed, so a real hash of -1 is
      // recomputed on each call. Concatenation lets station "ab" with ord "c" share a hash with
      // "a" and "bc", but equals still tells them apart.
      if(hashCode == -1)
      {
        hashCode = new String(stationName + vOrd.toString()).hashCode();
      }
      return(hashCode);
    }
    
    /**
     * Defaults are always overwritten by the only constructor.
     */
    String stationName = "";
    BOrd vOrd = BOrd.NULL;
    int hashCode = -1;
  }
  
  /** Private Soft Value Class */
  private static class SoftValue extends SoftReference<BSlotInfo>
  {
    SoftValue(Key key, BSlotInfo info, ReferenceQueue<BSlotInfo> queue)
    {
      super(info, queue);
      
      // The key is kept because the reference queue hands back only the reference, and
      // processQueue needs the key to find the map entry.
      this.key = key;
    }
    
    /** Needed for Inverse CleanUp */
    private final Key key;
  }
  
  //////////////////////////////////////////////////////////////////
  // File System/Spy Operations
  //////////////////////////////////////////////////////////////////
  
  private static class NvaEntryInfo
  {
    /**
     * Pairs a key with its info, so a snapshot can be taken under the lock and encoded after
     * releasing it.
     */
    final Key key;
    final BSlotInfo info;
    
    NvaEntryInfo(Key key, BSlotInfo info)
    {
      this.key = key;
      this.info = info;
    }
  }
  
  /**
   * Reads all the Virtual Slot Information from the Nva files defined by
   * {@link #getDefaultCacheDirectory()}. This method is responsible
   * for virtual information that will persist across restarts.
   */
  private void loadFromFiles()
  {
    // Uses the same guard as saveToFiles; with persistence off, nothing is read.
    if(getVirtualPolicies().getStatus().isDisabled() || !getVirtualPolicies().isLicensed() ||
       getPersistCache() == false)
      return;
    
    int count = 0;
    try
    {
      if(log.isLoggable(Level.FINE))
        log.fine("Started loading persisted Niagara Virtual Cache...");
      
      // Any exception leaves count at 0 for the closing log message.
      count = (Integer)AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws Exception
        {
          int total = 0;
          
          NvaDecoder decoder = NvaDecoder.make(BDefaultNiagaraVirtualCache.this, getDefaultCacheDirectory());
          // Each decoded entry is inserted only if its key is absent, so values cached since start
          // are not overwritten by older file contents.
          Cursor<BNvaEntry> c = decoder.getReverseCursor();
          while(c.next())
          {
            BNvaEntry entry = c.get();
            Key key = new Key(entry.getStationName(), entry.getVirtualOrd());
            boolean present;
            // Holding the refMap monitor makes the presence check and the insert one atomic step;
            // update's synchronized RefMap.put reenters the same monitor.
            synchronized(refMap)
            {
              // containsKey does not count as an access, so the check leaves recency order
              // unchanged; a collected soft entry not yet drained still counts as present.
              present = refMap.hardMap.containsKey(key) || refMap.softMap.containsKey(key);
              if(!present)
                update(entry.getStationName(), entry.getVirtualOrd(), entry.getSlotInfo());
            }
            if(!present)
              total++;
          }
          
          // Only newly inserted entries are counted.
          return (new Integer(total));
        }
      });
    }
    catch(Exception e)
    {
      // Failures are logged and swallowed, so a bad or missing file leaves the cache as it was.
      log.log(Level.SEVERE, "Could not load Cache from File System", e);
    }
    finally
    {
      if(log.isLoggable(Level.FINE))
        log.fine("Finished loading persisted Niagara Virtual Cache: " + count);
    }
  }
  
  /**
   * Saves all the Virtual Slot Information to the Nva files defined by {@link #getDefaultCacheDirectory()}.
   * This method is responsible for virtual information that will persist across restarts.
   */
  private void saveToFiles()
  {
    if(getVirtualPolicies().getStatus().isDisabled() || !getVirtualPolicies().isLicensed()
       || getPersistCache() == false)
      return;
    
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws Exception
        {
          if(log.isLoggable(Level.FINE))
            log.fine("Started saving Niagara Virtual Cache...");
          
          int capacity;
          ArrayList<NvaEntryInfo> nvaEntries;
          synchronized(refMap)
          {
            // processQueue requires the map's lock, which this block holds.
            refMap.processQueue();
            // Only an initial size hint: soft values whose referents are already gone are skipped
            // below, so the list may end up shorter.
            capacity = refMap.hardMap.size();
            if(useSoftRefs)
              capacity += refMap.softMap.size();
            nvaEntries = new ArrayList<NvaEntryInfo>(capacity);
            
            // Hard entries are written most recently used first, followed by the live soft
            // entries.
            ArrayList<Map.Entry<Key, BSlotInfo>> entries = new ArrayList<Map.Entry<Key, BSlotInfo>>(refMap.hardMap.entrySet());
            for(int i = entries.size() - 1; i >= 0; i--)
            {
              Key key = entries.get(i).getKey();
              BSlotInfo info = entries.get(i).getValue();
          
              if(log.isLoggable(Level.FINE))
                log.fine("Adding Hard Entry: " + key.stationName + " -> " + key.vOrd);
              
              nvaEntries.add(new NvaEntryInfo(key, info));
            }
            
            if(useSoftRefs)
            {
              for(Iterator<Map.Entry<Key, SoftValue>> it = refMap.softMap.entrySet().iterator(); it.hasNext();)
              {
                Map.Entry<Key, SoftValue> entry = it.next();
                Key key = entry.getKey();
                SoftValue val = entry.getValue();
                BSlotInfo info = val.get();
                  
                if(log.isLoggable(Level.FINE))
                  log.fine("Adding Soft Entry: " + key.stationName + " -> " + key.vOrd);
                        
                if(info != null)
                  nvaEntries.add(new NvaEntryInfo(key, info));
              }
            }
          }
          
          // Create Encoder
          NvaEncoder encoder = NvaEncoder.make(getDefaultCacheDirectory());
          // The finally block closes the encoder even when adding an entry throws.
          try
          {
            // Add to Encoder outside the lock
            for(Iterator it = nvaEntries.iterator(); it.hasNext();)
            {
              NvaEntryInfo nvaEntryInfo = (NvaEntryInfo)it.next();
              Key key = nvaEntryInfo.key;
              encoder.add(BNvaEntry.make(key.stationName, key.vOrd, nvaEntryInfo.info));
            }
            
            if(log.isLoggable(Level.FINE))
              log.fine("Finished Adding Entries: " + nvaEntries.size());
          }
          finally
          {
            encoder.close();
          }
          
          if(log.isLoggable(Level.FINE))
            log.fine("Closing Encoder");
          
          return (null);
        }
      });
    }
    catch(Exception e)
    {
      log.log(Level.SEVERE, "Could not load Cache from File System", e);
    }
    finally
    {
      if(log.isLoggable(Level.FINE))
        log.fine("Finished saving Niagara Virtual Cache");
    }
  }
  
  public BOrd getDefaultCacheDirectory()
  {
    BOrd cacheDir = getCacheDirectory();

    // With no directory configured, the ord is built from "file:^^", the module name of the
    // policies' type, and "_nVirtual".
    if (cacheDir.isNull())
    {
      StringBuffer buff = new StringBuffer();
      buff.append("file:^^");
      buff.append(getVirtualPolicies().getType().getModule().getModuleName());
      buff.append("_");
      buff.append("nVirtual");
      cacheDir = BOrd.make(buff.toString());
    }
    return cacheDir;
  }
  
  /**
   * Spys the Cache for easy debugging.
   * <p/>
   * {@inheritDoc}
   */
  public void spy(SpyWriter out) throws Exception
  {
    // The lock is held across all output, so the counts and the table describe the same moment;
    // getCacheSize reenters it.
    synchronized(refMap)
    {
      refMap.processQueue();
    
      out.startProps("Cache");
      out.prop("Size", new Long(getCacheSize()));
      out.prop("Hard Ref Limit", hardReferenceLimit);
      out.prop("Soft Refs Enabled", useSoftRefs);
      out.prop("Total Hard Refs", refMap.hardMap.size());
      out.prop("Total Soft Refs",refMap.softMap.size());
      out.prop("Total Collected Soft Refs",new Long(refMap.totalCollectedSoftReferences));
      out.prop("Last Update", lastUpdate);
      out.prop("Last Lookup", lastLookup);
      out.endProps();
    
      out.startTable(true);
      out.trTitle("Hard References", 12);
      out.w("<tr>");
      out.th("ORD");
      out.th("slotName");
      out.th("slotDisplayName");
      out.th("slotType");
      out.th("slotOrd");
      out.th("isFrozen");
      out.th("isComponent");
      out.th("typeSpec");
      out.th("facets");
      out.th("slotFlags");
      out.th("returnTypeSpec");
      out.th("slotIcon");
      out.w("</tr>");
      // Only hard entries are tabulated, most recently used first.
      ArrayList<Map.Entry<Key, BSlotInfo>> entries = new ArrayList<Map.Entry<Key, BSlotInfo>>(refMap.hardMap.entrySet());
      for(int i = entries.size() - 1; i >= 0; i--)
      {
        out.w("<tr>");
        BOrd vOrd = entries.get(i).getKey().vOrd;
        BSlotInfo info = entries.get(i).getValue();
        
        out.td(vOrd);
        out.td(info.getSlotName());
        out.td(info.getSlotDisplayName());
        out.td(info.getSlotType());
        out.td(info.getSlotOrd());
        out.td(BBoolean.make(info.getIsFrozen()));
        out.td(BBoolean.make(info.getIsComponent()));
        out.td(info.getTypeSpec());
        out.td(info.getFacets());
        out.td(Flags.encodeToString(info.getSlotFlags()));
        out.td(info.getReturnTypeSpec());
        out.td(info.getSlotIcon());
        out.w("</tr><br />");
      }
      out.endTable();
    }
    
    // The base spy output is written after the lock is released.
    super.spy(out);
  }
  
  //////////////////////////////////////////////////////////////////
  // Settings
  //////////////////////////////////////////////////////////////////
  
  /** Default number of hard Memory References to keep (1000) */
  private static final int defaultHardReferenceLimit = 1000;
  
  public static void setHardReferenceLimit(int limit)
  {
    // The limit is static and read on each new-key insertion, so a change affects every instance
    // from its next put; Math.abs turns a negative setting such as -500 into 500.
    hardReferenceLimit = Math.abs(limit);
  }
  
  public static void setUseSoftRefs(boolean useRefs)
  {
    useSoftRefs = useRefs;
  }
  
  public long getCacheSize()
  {
    long l;
    synchronized(refMap)
    {
      refMap.processQueue();
      
      // The sum includes soft entries whose referents may already be cleared but not yet enqueued.
      l = (refMap.hardMap.size() + refMap.softMap.size());
    }
    return(l);
  }
  
  public long getTotalCollectedSoftReferences()
  {
    long totalCollectedSoftReferences;
    synchronized(refMap)
    {
      totalCollectedSoftReferences = refMap.totalCollectedSoftReferences;
    }
    return(totalCollectedSoftReferences);
  }
  
  public BSlotInfo getMostAccessedSlotInfo()
  {
    BSlotInfo value;
    
    synchronized(refMap)
    {
      ArrayList<Map.Entry<Key, BSlotInfo>> entries = new ArrayList<Map.Entry<Key, BSlotInfo>>(refMap.hardMap.entrySet());
      // Access order makes the last entry the most recently used one; an empty hard map makes
      // get(-1) throw IndexOutOfBoundsException.
      value = entries.get(entries.size() - 1).getValue();
    }
    
    return(value);
  }
  
  public boolean isHardRef(String stationName, BOrd vOrd) throws Exception
  {
    boolean z;
    synchronized(refMap)
    { 
      // get on an access-ordered LinkedHashMap counts as an access, so this check moves the entry
      // to the most-recent position.
      z = (refMap.hardMap.get(new Key(stationName, vOrd)) != null);
    }
    return(z);
  }
  
  private BAbsTime lastUpdate = BAbsTime.NULL;
  private BAbsTime lastLookup = BAbsTime.NULL;
  private final RefMap refMap = new RefMap();
  private static int hardReferenceLimit = defaultHardReferenceLimit;
  private static boolean useSoftRefs = true;
  /** Logger for this Class */
  private static final Logger log = Logger.getLogger("niagaraVirtualCache.default");
  
  /** Get initial hard reference limit from properties*/
  static
  {
    String hardRefStr =(String)AccessController.doPrivileged(new PrivilegedAction()
    {
      public Object run()
      {
        // The default string is the 1000-entry limit, used when the property is unset.
        return(System.getProperty("niagara.niagaraVirtuals.cacheHardRefLimit", String.valueOf(defaultHardReferenceLimit)));
      }
    });
    // A non-numeric property value falls back to the default limit of 1000.
    try{ setHardReferenceLimit(Integer.parseInt(hardRefStr)); }
    catch(NumberFormatException e){setHardReferenceLimit(defaultHardReferenceLimit); }
    
    // Soft references are disabled only when the property is exactly "false"; any other value,
    // including "FALSE", keeps them on.
    setUseSoftRefs(!((String)AccessController.doPrivileged(new PrivilegedAction()
    {
      public Object run()
      {
        return(System.getProperty("niagara.niagaraVirtuals.useSoftRefs", "true"));
      }
    })).equals("false"));
  }
}
