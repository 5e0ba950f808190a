package com.tridium.history.db;

import com.tridium.sys.metrics.Metrics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.collection.AbstractCursor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Cursor;

/**
 * Index of HistoryConfig objects by HistoryId
 * 
 */
public class ConfigIndex
{

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Constructor
   * 
   * @param db The BLocalHistoryDatabase
   */
  public ConfigIndex(BLocalHistoryDatabase db)
  {
    this.db = db;
  }
  
  /**
   * Initialize the index.  This just pre-populates the first tier of
   * indexing by the set of all device names.  For each entry, the
   * value is set to INIT, and the second tier of the index (the
   * BHistoryConfigs of each device) is lazily populated as needed.
   */
  public void init()
  {
    // Every device starts as INIT; no history is read from file until its first lookup.
    BHistoryDevice[] devices = db.listDevicesFromFile();
    int count = devices.length;
    synchronized(byDevice)
    {
      for (int i=0; i<count; i++)
        byDevice.put(devices[i].getDeviceName(), INIT);
    }
  }
  
  
///////////////////////////////////////////////////////////////////////////
// Public Interface
///////////////////////////////////////////////////////////////////////////

  /**
   * Get a Cursor over all History Configs in database.
   */
  public Cursor<BHistoryConfig> cursor()
  {
    // The database is passed as the space whose devices are walked.
    return new AllCursor(db, this);
  }
  
  /**
   * Get a Cursor over the Histories Configs in one device.
   */
  public Cursor<BHistoryConfig> cursor(BHistoryDevice device)
  {
    return new DeviceCursor(this, device);
  }
  
  /**
   * Return the BHistoryConfig for a given id.  Return null if the
   * device doesn't exist or if the HistoryId itself is invalid for
   * the device.
   */
  public BHistoryConfig get(BHistoryId id)
  {
    // first level lookup by device
    HashMap<BHistoryId, BHistoryConfig> device = lookupDevice(id.getDeviceName(), false);
    // Null when the device is not indexed; get never creates a device entry.
    if (device == null) return null;
    
    // second level lookup by history config
    BHistoryConfig config;
    synchronized(device) { config = device.get(id); }
    return config;
  }
  
  /**
   * Return true if the specified deviceName exists.
   */
  public boolean deviceExists(String deviceName)
  {
    synchronized(byDevice)
    {
      return byDevice.get(deviceName) != null;
    }
  }

  /**
   * Return the list of all the devices in the database.
   */
  public BHistoryDevice[] listDevices(boolean sort)
  {
    String[] deviceNames = null;
    // Keys are copied under the lock; the devices are built outside it. Devices still in INIT are
    // listed too.
    synchronized(byDevice) { deviceNames = byDevice.keySet().toArray(new String[byDevice.size()]); }
    
    int count = deviceNames.length;
    BHistoryDevice[] devices = new BHistoryDevice[count];
    
    for (int i=0; i<count; i++)
      devices[i] = new BHistoryDevice(db, deviceNames[i]);
    
    if (sort) SortUtil.sort(devices, devices, devNameComparator);
    return devices;
  }

  /**
   * Remove the specified history device from the index.
   */
  public void removeDevice(String deviceName)
  {
    //Lock byDevice while we remove the device 
    synchronized(byDevice)
    {
      // byDevice is already held here; Java monitors are reentrant, so deviceExists can lock it
      // again.
      if(this.deviceExists(deviceName))
      {
        //Remove the device from byDevice
        byDevice.remove(deviceName);
      }
    }
  }
  
  /**
   * Get the list of histories configs for a device.
   */
  public BIHistory[] listHistories(BHistoryDevice device, boolean sort)
  {      
    // try to get the HashMap for this device which also
    // handles the lazy init if it isn't loaded yet
    HashMap<BHistoryId, BHistoryConfig> map = lookupDevice(device.getDeviceName(), false);
    if (map == null) return NONE;
    
    BHistoryConfig[] configs = null;
    synchronized(map)
    {
      // Values are copied under the lock so put/remove from other threads cannot run during the
      // copy.
      configs = map.values().toArray(new BHistoryConfig[map.size()]);
    }
    int count = configs.length;
    BIHistory[] histories = new BIHistory[count];
    for (int i=0; i<count; i++)
      histories[i] = new BLocalDbHistory(db, configs[i].getId());
    
    if (sort) SortUtil.sort(histories, histories, histNameComparator);
    return histories;
  }
  
  /**
   * Call to index a new config
   */
  public void add(BHistoryId id, BHistoryConfig cfg)
  {
    // lookup (or create) the device's HashMap
    HashMap<BHistoryId, BHistoryConfig> device = lookupDevice(id.getDeviceName(), true);
    
    // add the config to the device's HashMap
    if (device != null)
    {
      synchronized(device)
      {
        device.put(id, cfg);
      }
    }
  }
  
  /**
   * After this method is called a subsequent call to get() is guaranteed
   * to return the specified updated BHistoryConfig object.
   */
  public void update(BHistoryId id, BHistoryConfig cfg)
  {
    // lookup (or create) the device's HashMap
    HashMap<BHistoryId, BHistoryConfig> device = lookupDevice(id.getDeviceName(), true);
    
    // put the config into the device's HashMap
    if (device != null)
    {
      // create is true, so an unknown device gets an entry and the following get() finds cfg.
      synchronized(device)
      {
        device.put(id, cfg);
      }
    }
  }

  /**
   * Call to remove a config
   */
  public void remove(BHistoryId id)
  {
    // lookup the first HashMap
    HashMap<BHistoryId, BHistoryConfig> device = lookupDevice(id.getDeviceName(), false);
    // create is false, so removing from an unknown device creates nothing.
    if (device != null)
    {
      synchronized(device)
      {
        device.remove(id);
      }
    }
  }
  
  /**
   * Get the history map for the specified device name.  Follow a lazy
   * init pattern: if the entry isn't loaded yet, then read the device's
   * histories from file, without holding the byDevice lock across
   * that read.
   */
  private HashMap<BHistoryId, BHistoryConfig> lookupDevice(String deviceName, boolean create)
  {
    // lookup the first level HashMap keyed by devices (first to
    // optimize the normal path where the device lookup is successful)
    HashMap<BHistoryId, BHistoryConfig> byId;
    // Set only once the loaded map is installed; it tells the finally block whether the marker
    // must be rolled back.
    boolean notified = false;
    
    // attempt to pull the first level HashMap off byDevices
    synchronized(byDevice)
    {
      // if we already have the first level init then return it
      HashMap<BHistoryId, BHistoryConfig> tmp = byDevice.get(deviceName);
      
      // if there isn't a HashMap matching this devices name, then
      // create it to map HistoryConfigs keyed by HistoryId
      if (tmp == null)
      {
        // Read-only callers never create an entry for an unknown device.
        if (!create) return null;
        // A new device still goes through the file read, which fills byId with whatever is already
        // stored for it.
        byDevice.put(deviceName, INIT_IN_PROGRESS);
        byId = new HashMap<BHistoryId, BHistoryConfig>();
      }
      else
      {
        // if tmp exists and we aren't in the "lazy init" state, 
        // then return with that entry
        if (tmp != INIT)
        {
          if (tmp != INIT_IN_PROGRESS)
            return tmp;
          
          // wait for INIT_IN_PROGRESS to complete, in case there
          // is another thread also trying to lazy init 
          while (tmp == INIT_IN_PROGRESS)
          {
            // The timeout makes the wait re-check the entry at least every second even if a notify
            // is missed. Interrupts are swallowed and the loop keeps waiting.
            try { byDevice.wait(1000); }
            catch(InterruptedException e) {}
            
            tmp = byDevice.get(deviceName);
          }
          
          // done waiting; unless the other thread's init failed
          // (back in INIT state), return what it left behind
          if (tmp != INIT)
            return tmp;
          
          // by the time we got here, another thread was doing the init,
          // but it failed, so now this thread retries the initialization
          byDevice.put(deviceName, INIT_IN_PROGRESS);
          byId = new HashMap<BHistoryId, BHistoryConfig>();
        }
        else
        {
          // don't allow another thread to try to lazy init this device
          // it will have to wait on INIT_IN_PROGRESS
          byDevice.put(deviceName, INIT_IN_PROGRESS);
          byId = new HashMap<BHistoryId, BHistoryConfig>();
        }
      }
    }
    
    // must be in INIT_IN_PROGRESS state
  
    try
    {
      // do the real work decoupled from the synchronized, but we
      // still need a try/finally to handle an abrupt iteration end 
      BIHistory[] histories = db.listHistoriesFromFile(new BHistoryDevice(db, deviceName));
      for (int i=0; i<histories.length; ++i)
      {
        try
        {
          BIHistory history = histories[i];
          BHistoryConfig cfg = history.getConfig();
          byId.put(history.getId(), cfg);
        }
        catch(Exception e)
        {
          // One unreadable history is logged and skipped so the rest of the device still loads.
          BHistoryDatabase.log.log(Level.SEVERE, "Cannot get configuration for history: " + histories[i].getId(), e);
        }
      }
  
      synchronized(byDevice)
      {
        // if tmp exists and we aren't in the "lazy init" state
        // then return with that entry (another thread might have
        // added stuff to the cache!)
        HashMap<BHistoryId, BHistoryConfig> tmp = byDevice.get(deviceName);
        // A real map here means the device was removed and re-added by add() during the load; that
        // newer map wins and the loaded configs are dropped. Null or our own marker means this
        // thread installs its result.
        if ((tmp == null) || (tmp == INIT_IN_PROGRESS))
        {
          for (Iterator<Map.Entry<BHistoryId, BHistoryConfig>> it = byId.entrySet().iterator(); it.hasNext();)
          {
            Map.Entry<BHistoryId, BHistoryConfig> entry = it.next();
            BHistoryId entryId = entry.getKey();
            // Counting happens only when the map is installed, so each history is counted once per
            // load. Histories over the global limit stay out of the index.
            if (!Metrics.incrementHistory(entryId.getDeviceName(), entryId.getHistoryName()))
            {
              BHistoryDatabase.log.severe("Exceeded Global Capacity history limit.");
              it.remove();
            }
          }
          byDevice.put(deviceName, byId);
          // Wakes threads waiting on INIT_IN_PROGRESS so they pick up the new map.
          byDevice.notifyAll();
          notified = true;
        }
        else
        {
          byId = tmp;
        }
      }
    }
    finally
    {
      // if we didn't succesfully exit out then we have to make
      // sure to reset the INIT_IN_PROGRESS state back to INIT
      if (!notified)
      {
        synchronized(byDevice)
        {
          // Reset to INIT only if our marker is still there, so a map or removal from another
          // thread is not overwritten. Waiters then see INIT and retry the load themselves.
          if (byDevice.get(deviceName) == INIT_IN_PROGRESS)
            byDevice.put(deviceName, INIT);
          byDevice.notifyAll();
        }
      }
    }
    
    return byId;
  }
  
///////////////////////////////////////////////////////////////////////////
// DeviceCursor
///////////////////////////////////////////////////////////////////////////
  
  private static class DeviceCursor extends AbstractCursor<BHistoryConfig>
  {
    public DeviceCursor(ConfigIndex index, BHistoryDevice device)
    {
      this.index = index;
      this.device = device;
    }
    
    protected BHistoryConfig doGet()
    {
      // Reading is invalid after the end and before the first successful advance.
      if (done) throw new IllegalStateException("No more elements.");
      if (iterator == null) throw new IllegalStateException("get() before next()");
      return cfg;
    }
    
    protected boolean advanceCursor()
    {
      if (done) return false;
      
      if (iterator == null)
      {
        // The device map is looked up on the first advance, not at construction, so lazy loading
        // is deferred until iteration starts.
        HashMap<BHistoryId, BHistoryConfig> map = index.lookupDevice(device.getDeviceName(), false);
        // A device unknown to the index gives an empty cursor.
        if (map == null) { done = true; return false; }
        synchronized(map)
        {
          iterator = new ArrayList<BHistoryConfig>(map.values()).iterator();
        }
      }
      
      // any more configs in this device?
      if (!iterator.hasNext()) { done = true; return false; }

      // move to next entry
      cfg = iterator.next();
      return true;
    }

    private final ConfigIndex index;
    private final BHistoryDevice device;
    private BHistoryConfig cfg;
    private Iterator<BHistoryConfig> iterator;
    private boolean done;
  }

  
///////////////////////////////////////////////////////////////////////////
// AllCursor
///////////////////////////////////////////////////////////////////////////
  
  @SuppressWarnings("unchecked")
  private static class AllCursor extends AbstractCursor<BHistoryConfig>
  {
    public AllCursor(BHistorySpace space, ConfigIndex index)
    {
      this.space = space;
      this.index = index;
    }
    
    protected BHistoryConfig doGet()
    {
      if (done) throw new IllegalStateException("No more elements.");
      if (current == null) throw new IllegalStateException("get() before next()");
      return cfg;
    }
    
    protected boolean advanceCursor()
    {
      if (done) return false;
      
      if (current == null)
      {
        devices = space.listDevices();
        // No devices ends the cursor at once.
        if (devices.length == 0) return toEnd();
        
        deviceIndex = 0;
        HashMap<BHistoryId, BHistoryConfig> map = index.lookupDevice(devices[deviceIndex].getDeviceName(), false);
        if (map == null) 
        {
          // A device with no map contributes an empty iterator so the loop below simply moves past
          // it.
          current = (Iterator<BHistoryConfig>)(new HashMap().values().iterator());
        }
        else
        {
          synchronized(map) { current = new ArrayList<BHistoryConfig>(map.values()).iterator(); }
        }
      }
      
      // Skips devices whose configs are used up or empty until one has a next config or the list
      // runs out.
      while (!current.hasNext())
      {
        ++deviceIndex;
        if (deviceIndex == devices.length) return toEnd();
        
        HashMap<BHistoryId, BHistoryConfig> map = index.lookupDevice(devices[deviceIndex].getDeviceName(), false);
        if (map == null) 
        {
          current = (Iterator<BHistoryConfig>)(new HashMap().values().iterator());
        }
        else
        {
          synchronized(map) { current = new ArrayList<BHistoryConfig>(map.values()).iterator(); }
        }
      }
      
      cfg = current.next();
      return true;
    }
    
    private boolean toEnd()
    {
      done = true;
      // Drops the device array once iteration is finished.
      devices = null;
      return false;
    }
    
    private final BHistorySpace space;
    private final ConfigIndex index;
    
    private boolean done;
    private BHistoryConfig cfg;
    private Iterator<BHistoryConfig> current;  // iterator over the configs of the current device
    private BHistoryDevice[] devices;
    private int deviceIndex;
  }
  
///////////////////////////////////////////////////////////////////////////
// DeviceNameComparator
///////////////////////////////////////////////////////////////////////////
  
  private static class DeviceNameComparator implements Comparator<BHistoryDevice>
  { 
    /**
     * String.compareTo orders by UTF-16 code units, so upper case sorts before lower case.
     */
    public int compare(BHistoryDevice dev1, BHistoryDevice dev2)
    { return dev1.getDeviceName().compareTo(dev2.getDeviceName()); }
    
    /**
     * Every instance compares alike, so any two are equal.
     */
    public boolean equals(Object o)
    { return (o instanceof DeviceNameComparator); }
  } 
  
  private static Comparator<BHistoryDevice> devNameComparator = new DeviceNameComparator();
  
///////////////////////////////////////////////////////////////////////////
// HistoryNameComparator
///////////////////////////////////////////////////////////////////////////
  
  private static class HistoryNameComparator implements Comparator<BIHistory>
  { 
    public int compare(BIHistory history1, BIHistory history2)
    { return history1.getNavDisplayName(null).compareTo(history2.getNavDisplayName(null)); }
    
    public boolean equals(Object o)
    { return (o instanceof HistoryNameComparator); }
  } 
  
  private static Comparator<BIHistory> histNameComparator = new HistoryNameComparator();
  
///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
  
  private final BLocalHistoryDatabase db;             // handle to the BLocalHistoryDatabase
  // device name -> (history id -> config), or a marker value while not loaded
  private final HashMap<String, HashMap<BHistoryId,BHistoryConfig>> byDevice = new HashMap<String, HashMap<BHistoryId,BHistoryConfig>>(101);
  
  /**
   * Both markers are empty maps, so they are equal by equals(); byDevice states are told apart
   * only by identity (== and !=). A value is null (unknown device), INIT (listed but not loaded),
   * INIT_IN_PROGRESS (one thread loading) or the device's real map.
   */
  private static final HashMap<BHistoryId, BHistoryConfig> INIT = new HashMap<BHistoryId, BHistoryConfig>(0);                    // marker value in byDevice
  private static final HashMap<BHistoryId, BHistoryConfig> INIT_IN_PROGRESS = new HashMap<BHistoryId, BHistoryConfig>(0);     // marker value in byDevice
  private static final BIHistory[] NONE = new BIHistory[0];
}
