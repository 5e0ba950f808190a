package com.tridium.history.fox;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BIFoxProxySpace;
import com.tridium.history.BHistory;
import com.tridium.history.BHistoryFolder;
import com.tridium.history.BHistoryMirror;
import com.tridium.history.BIHistoryNavSupport;
import com.tridium.history.BRootHistoryFolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import javax.baja.bql.RemoteQueryable;
import javax.baja.category.BCategoryMask;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryGroup;
import javax.baja.history.BHistoryGroupings;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryQuery;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.security.BPermissions;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxHistorySpace represents a remote station's history space
 * locally. 
 */
public class BFoxHistorySpace extends BHistorySpace
    implements BIFoxProxySpace, RemoteQueryable, NavListener
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxHistorySpace.class);
    
  @Override
  public BOrd getNavOrd()
  {
    // The ord is built once from the session's nav ord plus "|history:" and reset in cleanup, so
    // it is rebuilt if the space is initialized again.
    if (ord == null)
    {
      ord = BOrd.make(getFoxSession().getNavOrd() + "|history:");
    }
    return ord;
  }

  @Override
  public BINavNode getNavChild(String name)
  {
    // When no history groups are configured, a name is first tried as a device name; with groups,
    // lookup goes straight to the superclass. getDevice throws FoxHistoryException on a channel
    // failure rather than returning null.
    String[] groupNames = BHistoryService.getHistoryGroupNames(this);
    if (groupNames == null || groupNames.length <= 0)
    {
      BINavNode node = getDevice(name);
      if (node != null)
      {
        return node;
      }
    }
    return super.getNavChild(name);
  }
  
  @Override
  public void navEvent(NavEvent event)
  {
    // Events fired by this space itself carry this facet and are ignored.
    if (event.getFacets().getb("skipHistorySpaceNavEvent", false))
    {
      return;
    }
    
    // The NavEvent has to come from this history space or we will ignore the NavEvent.
    try
    {
      // Only events whose parent ord lies under this space's nav ord are handled; any failure
      // reading either ord drops the event.
      if (!(event.getParentOrd().toString().startsWith(getNavOrd().toString())))
      {
        return;
      }
    }
    catch (Throwable t)
    {
      return;
    }
    
    // fire the NavEvent as it is then continue on to the history specific things
    
    NavListener[] list = null;
    // Listeners are copied under the lock and called outside it, so a listener that registers or
    // unregisters through fw(9903) during dispatch does not disturb the iteration.
    synchronized (weakNavListeners)
    {
      int len = weakNavListeners.keySet().size();
      NavListener[] temp = new NavListener[len];
      list = (weakNavListeners.keySet()).toArray(temp);
    }
    int navLen = list != null ? list.length : 0;
    for (int i = 0; i < navLen; i++)
    {
      try
      {
        if ((list[i]) instanceof NavListener)
        {
          (list[i]).navEvent(event);
        }
      }
      catch (Exception e)
      {
        // A failing listener is logged and does not stop delivery to the others.
        e.printStackTrace();
      }
    }

    // proceed with history goodness
    
    OrdQuery[] list0 = event.getParentOrd().parse();
    // Only the last query of the parent ord decides; other ords stop here after the listeners have
    // been notified.
    OrdQuery leaf = list0[list0.length - 1];
    if (!(leaf instanceof HistoryQuery))
    {
      return;
    }
    HistoryQuery query = (HistoryQuery)leaf;

    // 2 = removed, 3 = renamed, 5 = moved
    if (event.getId() == 3 || event.getId() == 2 
                           || event.getId() == 5)
    {
      // If we renamed or removed or moved a history, then remove it from the cache so we don't
      // have a stale reference.
      BIHistory removedHistory = null;
      // Evicting first means a later get() cannot return the old history. For a device query the
      // id is rebuilt from the device name and the old child name.
      if (query.isHistoryQuery())
      {
        removedHistory = cache.remove(query.getHistoryId());
      }
      else if (query.isDeviceQuery())
      {
        String historyName = event.getOldChildName();
        BHistoryId id = BHistoryId.make(query.getDeviceName(), historyName);
        removedHistory = cache.remove(id);
      }
      if (removedHistory instanceof BHistory)
      {
        ((BHistory) removedHistory).unsubscribeAll(BFacets.make("skipSubscribeCount", true));
      }
    }

    // Without history groups there is no folder tree to maintain, so only the listener dispatch
    // and cache eviction apply.
    String[] groupNames = BHistoryService.getHistoryGroupNames(this);
    if (groupNames == null || groupNames.length <= 0)
    {
      return;
    }

    // knob 9904 yields the folder cache
    Map<BInterface, Map<String, BINavNode>> folderCache;
    // Each key is a nav node (this space or a folder), mapped to its children by key. A missing
    // entry for this space means its tree was never built, so there is nothing to update.
    folderCache = (Map) fw(9904);
    
    Map<String, BINavNode> cacheSpace = null;
    if (folderCache != null)
    {
      cacheSpace = folderCache.get(this);
    }  
    if (cacheSpace == null)
    {
      return;
    }
    
    // Every event fired below carries this facet, so the check at the top drops it if it comes
    // back through this listener.
    Context cx = new BasicContext(event.getContext(), BFacets.make("skipHistorySpaceNavEvent", true));

    // Moves (id 5) get no folder work below; they only evict from the cache above.
    if (event.getId() == 1) // added
    {
      // 0. Only deal with ADDED for a device
      if (query.isDeviceQuery())
      {
        // 1. Create an id: query.getDeviceName(), child...
        BIHistory h = null;
        try
        {
          // Retrieve the added history through a new connection
          try (HistorySpaceConnection conn = getConnection(cx))
          {
            // If the fetch fails, h stays null and nothing is added, including the root folder and
            // device entries further down.
            h = conn.getHistory(BHistoryId.make(query.getDeviceName(), event.getNewChildName()));
          }
        }
        catch (Exception e)
        {
        }
        if (h == null)
        {
          return;
        }

        // 2. go through each history folder group
        for (int i = 0; i < groupNames.length; i++)
        {

          // 3. Get the sort properties
          String[] aNames = BHistoryService.getSortPropertiesForGroup(this, groupNames[i]);

          // Groups without sort properties cannot place a history and are skipped.
          int len = aNames != null ? aNames.length : 0;
          if (len == 0)
          {
            continue;
          }

          // 4. Get the history property values
          String[] aVals = new String[len];
          // Null values and empty strings both count as missing.
          for (int j = 0; j < len; j++)
          {
            BValue val = h.get(aNames[j]);
            aVals[j] = null;
            if (val != null)
            {
              String str = val.toString();
              if (str != null && str.length() > 0)
              {
                aVals[j] = str;
              }
            }
          }

          // 5. Does this history even possibly fit into my group?
          // If the first sort property has no value, it does not fit...
          if (aVals[0] == null)
          {
            continue;
          }

          // 6. From the top space, use an id builder to find the
          // leaf folder node of a history in its group
          //
          // Note: we start by expecting an appropriate folder to be found per group
          // For each match, the parents stay the same to build up the match
          StringBuffer sb = new StringBuffer();
          sb.append("history://").append(SlotPath.escape(groupNames[i]));
          String folderId = sb.toString();
          BHistoryFolder folder = (BHistoryFolder) cacheSpace.get(folderId);
          BHistoryFolder parentFolder = null;
          // paths holds the group name followed by each sort value consumed so far, and matches
          // the current folderId.
          List<String> paths = new ArrayList<String>(len); // one path per group here
          paths.add(groupNames[i]);

          // 7. Decide whether to insert into the cache of the space or folder
          if (folder == null)
          {
            // 7a. Did NOT find native "root" folder for the group; add direct to space
            folder = new BRootHistoryFolder(this, paths.toArray(new String[paths.size()]),
                this);
            // A newly created group root is added at space level only; the history itself is not
            // mirrored under it in this event. An unreadable root is never inserted.
            if (!folder.getPermissions(null).hasOperatorRead())
            {
              // If you can't read the folder, don't bother making it visible
              continue;
            }
            cacheSpace.put(folder.getNavName(), folder);
            BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(this.getNavOrd(), folderId, cx));
          }
          else
          {
            // 7b. Found the "root" folder for the group...
            parentFolder = folder;
            // A folder with no child map of its own has not been expanded, so nothing is inserted
            // beneath it.
            Map<String, BINavNode> cacheFolder = folderCache.get(parentFolder);
            if (cacheFolder != null)
            {
              // 8. We found a folder (for us) so let's start matching folders or histories UNDER
              // it
              for (int j = 0; j < len; j++)
              {
                // A missing value at depth j puts the mirror in the deepest folder matched so far.
                if (aVals[j] == null)
                {
                  // 8a. There no sort property value therefore we become a mirror.
                  BHistoryMirror hm = new BHistoryMirror(h, parentFolder);
                  String name = hm.getNavName();
                  cacheFolder.put(name, hm);
                  BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(parentFolder.getNavOrd(), name, cx));
                  break;
                }

                sb.append("/").append(SlotPath.escape(aVals[j]));
                folderId = sb.toString();
                BHistoryFolder deeperFolder = (BHistoryFolder) cacheFolder.get(folderId);
                paths.add(aVals[j]);
                
                // Only this one new folder level is added; the loop then stops, so deeper folders
                // and the mirror are not created here.
                if (deeperFolder == null)
                {
                  // 8b. We did NOT find a match so we need to create a new
                  // subfolder of the current folder for us
                  folder = new BHistoryFolder(this, 
                             paths.toArray(new String[paths.size()]),
                      parentFolder);
                  
                  // 8c. At this point, we want to add this new folder to the cacheFolder
                  // and then also finish this function.
                  cacheFolder.put(folder.getNavName(), folder);
                  BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(parentFolder.getNavOrd(), folderId, cx));
                  break;
                }
                else
                {
                  // 9a. We did find a match so use it as our parent folder.
                  parentFolder = deeperFolder;
                  
                  // 9b. And if there are no subfolders for this folder
                  // it is a leaf and we cannot have children. This is bad.
                  // Stop all matching and return.
                  cacheFolder = folderCache.get(parentFolder);
                  // A matched folder with no child map has not been expanded, so matching stops.
                  if (cacheFolder == null)
                  {
                    break;
                  }

                  // 10. Otherwise we have a folder and subfolders and at the leaf
                  // level we add a mirror of the history.
                  if (j == (len - 1))
                  {
                    BHistoryMirror hm = new BHistoryMirror(h, parentFolder);
                    String name = hm.getNavName();
                    cacheFolder.put(name, hm);
                    BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(parentFolder.getNavOrd(), name, cx));
                    break;
                  }
                }
              }
            }
          }
        } // end groupNames
        
        // 1. Top level folder.
        BRootHistoryFolder rootFolder = 
          (BRootHistoryFolder) cacheSpace.get("history:///");
        // The root folder is added only when absent and readable. A device node is added only when
        // the root already has a child map and the device is not listed yet, so repeated adds fire
        // no duplicate events.
        if (rootFolder == null)
        {
          rootFolder = new BRootHistoryFolder(this, null, this);
          if (rootFolder.getPermissions(null).hasOperatorRead())
          {
            cacheSpace.put(rootFolder.getNavName(), rootFolder);
            BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(this.getNavOrd(), "history:///", cx));
          }
        }
        else
        {
          Map<String,BINavNode> cacheRoot = folderCache.get(rootFolder);
          if (cacheRoot != null)
          {
            // 11. Check and add the device ... it is a leaf query and
            // there is no leaf.
            String deviceName = query.getDeviceName();
            BHistoryDevice device = (BHistoryDevice) cacheRoot.get(deviceName);
            if (device == null)
            {
              device = new BHistoryDevice(this, deviceName);
              cacheRoot.put(deviceName, device);
              BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(rootFolder.getNavOrd(), deviceName, cx));
            }
          }
        }
      }
      else if (query.isSpaceQuery())
      {
        // 1. Top level folder.
        BRootHistoryFolder rootFolder = 
          (BRootHistoryFolder) cacheSpace.get("history:///");
        // Same as the device case, except the device name is the new child name, not the query's
        // device.
        if (rootFolder == null)
        {
          rootFolder = new BRootHistoryFolder(this, null, this);
          if (rootFolder.getPermissions(null).hasOperatorRead())
          {
            cacheSpace.put(rootFolder.getNavName(), rootFolder);
            BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(this.getNavOrd(), "history:///", cx));
          }
        }
        else
        {
          Map<String,BINavNode> cacheRoot = folderCache.get(rootFolder);
          if (cacheRoot != null)
          {
            // 11. Check and add the device ... it is a leaf query and
            // there is no leaf.
            String deviceName = event.getNewChildName();
            BHistoryDevice device = (BHistoryDevice) cacheRoot.get(deviceName);
            if (device == null)
            {
              device = new BHistoryDevice(this, deviceName);
              cacheRoot.put(deviceName, device);
              BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(rootFolder.getNavOrd(), deviceName, cx));
            }
          }
        }
      }
    } // end added
    else if (event.getId() == 2) // removed
    {
      if (query.isDeviceQuery())
      {
        // 2. We get the old child name (of a history in the device) and remove it from 
        //    the mirror folders
        //
        // Form an id to compare with the mirrored histories
        String deviceName = query.getDeviceName();
        BHistoryId oldId = BHistoryId.make(deviceName, event.getOldChildName());
        
        // We just discard the old History and remove it from folder cache.
        // 
        // 3. Remove any mirrors with associated "oldId"s
        Object[] cacheKey = folderCache.keySet().toArray();
        int len2 = cacheKey != null ? cacheKey.length : 0;
        for (int j = 0; j < len2; j++)
        {
          if (cacheKey[j] instanceof BHistoryFolder)
          {
            BHistoryFolder cacheFolder = (BHistoryFolder)cacheKey[j];
            Map<String,BINavNode> subCache = folderCache.get(cacheFolder);
            if (subCache != null)
            {
              Object[] subKey = subCache.values().toArray();
              int len3 = subKey != null ? subKey.length : 0;
              for (int k = 0; k < len3; k++)
              {
                if (subKey[k] instanceof BIHistory)
                {
                  BIHistory history = (BIHistory)subKey[k];
                  BHistoryId id = history.getId();
                  // Matches any history node with the old id, mirrors included, in every folder.
                  if (id.equals(oldId))
                  {
                    subCache.remove(history.getNavName());
                    BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRemoved(history.getNavParent().getNavOrd(),
                        history.getNavName(), cx));
                    // Empty folders are pruned upward. For example, if G/v1/v2 held only this
                    // mirror, v2 is removed, then v1 if now empty, and so on, until a folder is
                    // not empty, its parent is not a BHistoryFolder, or the parent has no child
                    // map.
                    while (subCache != null && subCache.isEmpty())
                    {
                      BINavNode parentNode = cacheFolder.getNavParent();
                      if (parentNode instanceof BHistoryFolder)
                      {
                        folderCache.remove(cacheFolder); // remove the unused empty table
                        subCache = folderCache.get(parentNode);
                        if (subCache != null)
                        {
                          subCache.remove(cacheFolder.getNavName());
                        }
                        BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRemoved(parentNode.getNavOrd(),
                            cacheFolder.getNavName(), cx));
                        
                        cacheFolder = (BHistoryFolder)parentNode;
                      }                      
                      else
                      {
                        subCache = null;
                      }
                    } // while subCache
                  }
                }
              }
            } 
          }
        }
      }
      else if (query.isSpaceQuery())
      {
        // 3. Remove the device from the list of devices in the top folder 
        BHistoryFolder rootFolder = 
          (BHistoryFolder) cacheSpace.get("history:///");
        // Only the device entry under the root folder is removed in this branch.
        if (rootFolder != null)
        {
          Map<String,BINavNode> cacheRoot = folderCache.get(rootFolder);
          if (cacheRoot != null)
          {
            // 11. Check and remove the device.
            String deviceName = event.getOldChildName();
            BHistoryDevice device = (BHistoryDevice) cacheRoot.get(deviceName);
            if (device != null)
            {
              cacheRoot.remove(deviceName);
              BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRemoved(rootFolder.getNavOrd(), deviceName, cx));
            }
          }
        }
      }      
    } // end removed
    else if (event.getId() == 3) // renamed
    {
      if (query.isDeviceQuery())
      {
        // 2. We get the "old" name of a history and change the mirror folders
        //
        // Form an id to compare with the mirrored histories
        String deviceName = query.getDeviceName();
        BHistoryId oldId = BHistoryId.make(deviceName, event.getOldChildName());
        
        // Retrieve the history under its new name to create a new
        // history mirror that references it.
        BIHistory h = null;
        try
        {
          // This fetch uses no context, unlike the add path.
          try (HistorySpaceConnection conn = getConnection(null))
          {
            h = conn.getHistory(BHistoryId.make(query.getDeviceName(), event.getNewChildName()));
          }
        }
        catch (Exception e)
        {
        }
        
        if (h == null)
        {
          return;
        }
        
        // Now, rename all instances from old name to new name ...
        //
        // 3. Rename any mirrors with associated "oldId"s
        Object[] cacheKey = folderCache.keySet().toArray();
        int len2 = cacheKey != null ? cacheKey.length : 0;
        for (int j = 0; j < len2; j++)
        {
          if (cacheKey[j] instanceof BHistoryFolder)
          {
            BHistoryFolder cacheFolder = (BHistoryFolder)cacheKey[j];
            Map<String,BINavNode> subCache = folderCache.get(cacheFolder);
            if (subCache != null)
            {
              Object[] subKey = subCache.values().toArray();
              int len3 = subKey != null ? subKey.length : 0;
              for (int k = 0; k < len3; k++)
              {
                // Only mirrors are replaced. Each is removed under its old nav name and re-added
                // under the new mirror's name, with the same parent.
                if (subKey[k] instanceof BHistoryMirror)
                {
                  BIHistory history = (BIHistory)subKey[k];
                  BHistoryId id = history.getId();
                  if (id.equals(oldId))
                  {
                    subCache.remove(history.getNavName());
                    BHistoryMirror hm = new BHistoryMirror(h, history.getNavParent());
                    String name = hm.getNavName();
                    subCache.put(name, hm);
                    BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRenamed((BINavNode)history.getNavParent(),
                        history.getNavName(), name, cx));
                  }
                }
              }
            } 
          }
        }
      }
    }
  }

  /**
   * BIFoxProxySpace interface implementation
   */

  public void init(BFoxSession foxSession)
  {
    // The nav listener is registered before the service lookup. A failure in the lookup or the
    // lease leaves only that registration in place.
    BNavRoot.INSTANCE.addNavListener(this);

    try
    {
      BHistoryService service = (BHistoryService) foxSession.getService(BHistoryService.TYPE);
      service.lease(1);
      
      synchronized (subscriberLock)
      {
        // One subscriber per space is reused across init calls. It rebuilds the folders whenever
        // the groupings change.
        if (subscriber == null)
        {
          subscriber = new MySubscriber();
          subscriber.space = this;
        }
        subscriber.subscribe(service.getHistoryGroupings(), 1);
      }
    }
    catch (Throwable t) {}
  }

  public void cleanup(BFoxSession foxSession)
  {
    BNavRoot.INSTANCE.removeNavListener(this);
    // Clear caches to ensure nothing is held indefinitely
    ord = null;
    cache.clear();
    Map<BInterface, Map<String, BINavNode>> folderCache;
    folderCache = (Map) fw(9904);
    if (folderCache != null)
    {
      folderCache.clear();
    }

    // Nulling under subscriberLock means MySubscriber's check on space.subscriber sees the change
    // before subscribing new groups.
    synchronized (subscriberLock)
    {
      if (subscriber != null)
      {
        subscriber.unsubscribeAll();
        subscriber = null;
      }
    }
  }

  /**
   * @see javax.baja.history.BHistorySpace#getPermissions
   */
  @Override public BPermissions getPermissions(Context cx)
  {
    // Permissions are cached only after a successful fetch. A failure returns none and is retried
    // on the next call.
    if (permissions != null) return permissions;
    try
    {
      permissions = channel().getPermissionsByOrd(getOrdInSession());
    }
    catch (Exception e)
    {
      log.warning(() -> "BFoxHistorySpace could not get permissions from station.");
      return BPermissions.none;
    }
    return permissions;
  }

  @Override
  public BCategoryMask getAppliedCategoryMask()
  {
    // Category masks cannot be resolved locally for a remote space, so both accessors always
    // throw.
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }

  @Override
  public BCategoryMask getCategoryMask()
  {
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }

  /**
   * @see javax.baja.history.BHistorySpace#getConnection
   */
  @Override
  public HistorySpaceConnection getConnection(Context cx)
  {
    // Each call returns a new connection; the callers in this class close it with
    // try-with-resources.
    return new FoxHistorySpaceConnection(this, cx);
  }

  @Override
  public String getDeviceName()
  {
    // The station name is cached once found. For a session that is not a BFoxSession it stays null
    // and is looked up again on every call.
    if (deviceName == null)
    {
      BISession session = getSession();
      if (session instanceof BFoxSession)
      {
        deviceName = ((BFoxSession) session).getStationName();
      }
    }
    return deviceName;
  }

  @Override
  public BHistoryDevice[] listDevices()
  {
    try
    {
      // Channel failures are rethrown as the unchecked FoxHistoryException.
      return channel().listDevices(this);
    }
    catch (Exception e)
    {
      throw new FoxHistoryException("Cannot list devices.", e);
    }
  }

  @Override
  public BIHistory[] listHistories(BHistoryDevice device)
  {
    try
    {
      return channel().listHistories(this, device);
    }
    catch (Exception e)
    {
      throw new FoxHistoryException("Cannot list histories for " + deviceName + ".", e);
    }
  }

  @Override
  public boolean deviceExists(String deviceName)
  {
    try
    {
      return channel().deviceExists(deviceName);
    }
    catch (Exception e)
    {
      throw new FoxHistoryException(deviceName, e);
    }
  }
  
  @Override
  public BHistoryDevice getDevice(String deviceName)
  {
    try
    {
      return channel().getDevice(this, deviceName);
    }
    catch (Exception e)
    {
      throw new FoxHistoryException(deviceName, e);
    }
  }

  /**
   * This cache is filled through add(), evicted on rename, remove and move events, and cleared in
   * cleanup.
   */
  BIHistory get(BHistoryId id)
  {
    return cache.get(id);
  }

  void add(BHistoryId id, BIHistory history)
  {
    cache.put(id, history);
  }

  /**
   * @see javax.baja.history.BHistorySpace#getConfig
   */
  @Override public BHistoryConfig getConfig(BHistoryId id) throws HistoryException
  {
    try
    {
      return channel().getConfig(id);
    }
    catch (Exception e)
    {
      throw new FoxHistoryException(id.toString(), e);
    }
  }

  @Override public boolean canRead(OrdTarget cx)
  {
    return true;
  }

  @Override public boolean canWrite(OrdTarget cx)
  {
    return true;
  }

  @Override public boolean canInvoke(OrdTarget cx)
  {
    return false;
  }
  
  /**
   * @see javax.baja.bql.RemoteQueryable
   */
  public BObject bqlQuery(BOrd ord)
  {
    try
    {
      return channel().resolve(ord);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new FoxHistoryException("Unresolved: " + ord.toString(), e);
    }
  }

  /**
   * Get the containing session.
   */
  public BFoxSession getFoxSession()
  {
    // The nav parent must be a BFoxSession; otherwise this cast throws ClassCastException.
    return (BFoxSession) getNavParent();
  }

  /**
   * Get the channel.
   */
  public synchronized BHistoryChannel channel()
  {
    // Synchronized so two threads cannot both create a channel and register it under "history".
    BHistoryChannel c = (BHistoryChannel) getFoxSession().getConnection().getChannels().get("history");
    if (c == null)
    {
      c = new BHistoryChannel();
      getFoxSession().getConnection().getChannels().add("history", c);
    }
    return c;
  }

//////////////////////////////////////////////////////////////////////////
// Subscriber
//////////////////////////////////////////////////////////////////////////

  static class MySubscriber extends Subscriber
  {
    /**
     * Set once, when init creates the subscriber.
     */
    BFoxHistorySpace space;

    @Override
    public void event(BComponentEvent event)
    {
      BComponent comp = event.getSourceComponent();
      Type propType = null;
      Slot slot = event.getSlot();
      if(slot != null && slot.isProperty())
        propType = slot.asProperty().getType();
      // Reacts to id 4 on the groupings, or to ids 0 to 3 when the slot is a BHistoryGroup
      // property.
      if(comp instanceof BHistoryGroupings &&
          (
            event.getId() == 4 
            || (
                 (event.getId() == 0 
                  || event.getId() == 1
                  || event.getId() == 2
                  || event.getId() == 3
                  )
                 && propType != null
                 && propType.is(BHistoryGroup.TYPE)
                 )
             )
          )
      {
        // For these events on the groupings the cache has to be flushed
        // and the folders have to be rebuilt.
        if (event.getId() == 0 
            || event.getId() == 2 
            || event.getId() == 3)
        {
          Map<BInterface,Map<String,BINavNode>> folderCache = (Map)space.fw(9904);
          if (folderCache != null)
          {
            folderCache.clear();
          }          
        }
        
        // A newly added BHistoryGroup is subscribed to as well
        // so that cleanup can occur.
        if (event.getId() == 1)
        {
          synchronized (space.subscriberLock)
          {
            if (space.subscriber != null)
            {
              // Subscribing the new group lets frozen-property changes on it reach the branch
              // below.
              space.subscriber.subscribe((BComponent)comp.get(slot.asProperty()));
            }
          }
        }
        
        BIHistoryNavSupport hns = BIHistoryNavSupport.getHistoryNavSupport();
        if (hns != null)
        {
          hns.runNavTreeWork(hns.makeNavTreeWork(space));
        }
      }
      else if (comp instanceof BHistoryGroup 
               && event.getId() == 0
               && slot != null
               && slot.isFrozen())
      {
        // A frozen property of a Group has an impact on the hierarchy of the folders.
        // The cache has to be flushed and the folders have to be rebuilt.
        Map<BInterface,Map<String,BINavNode>> folderCache = (Map)space.fw(9904);
        if (folderCache != null)
        {
          folderCache.clear();
        }  
        
        BIHistoryNavSupport hns = BIHistoryNavSupport.getHistoryNavSupport();
        if (hns != null)
        {
          hns.runNavTreeWork(hns.makeNavTreeWork(space));
        }
      }
    }
  }

  /**
   * Knob 9903 registers or unregisters a weakly referenced nav listener.
   */
  @Override
  public Object fw(int key, Object x, Object a, Object b, Object c)
  {
    if (key == 9903)
    {
      if (x instanceof NavListener)
      {
        // A true BBoolean in a removes x; any other a adds it. Weak keys let a listener be
        // collected without unregistering.
        boolean remove = (a instanceof BBoolean) && ((BBoolean)a).getBoolean();
        Object forWeak = null;
        synchronized (weakNavListeners)
        {
          if (remove)
          {
            weakNavListeners.remove(x);
          }
          else
          {
            weakNavListeners.put((NavListener)x, forWeak);
          }
        }      
      }
    }
    // Every key, 9903 included, is still forwarded to the superclass.
    return super.fw(key, x, a, b, c);
  }


//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private BOrd ord;
  private String deviceName;
  private BPermissions permissions = null;

  private MySubscriber subscriber = null;
  private Object subscriberLock = new Object();
  /**
   * Keyed by history id; 37 is only the initial capacity.
   */
  private HashMap<BHistoryId, BIHistory> cache = new HashMap<BHistoryId, BIHistory>(37);
  private WeakHashMap<NavListener,Object> weakNavListeners = new WeakHashMap<NavListener,Object>();

  static Logger log = Logger.getLogger("history");
}
