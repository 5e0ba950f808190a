/*
 * Serves as the point extension of an ACE device. It limits which folders may be added and rejects
 * a second proxy for the same component and property pair. It keeps a lazily built table from
 * (component id, property id) to proxy extensions, which is used for lookups, for reasserting COV
 * subscriptions and for forced updates. Removing a control point marks the table stale. Discovery
 * loads point descriptions from the device, turns them into leaves grouped by component path, and
 * fires the missing-modules topic when unloaded modules were reported during loading.
 */
package com.tridium.ace.point;

import com.tridium.ace.BAceDevice;
import com.tridium.ace.BAceNetwork;
import com.tridium.ndriver.discover.BINDiscoveryObject;
import com.tridium.ndriver.discover.BNDiscoveryGroup;
import com.tridium.ndriver.discover.BNDiscoveryPreferences;
import com.tridium.ndriver.point.BNPointDeviceExt;
import com.tridium.util.CompUtil;

import java.util.ArrayList;
import java.util.Objects;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.point.BPointFolder;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(name = "discoveryPreferences", type = "BNDiscoveryPreferences",
                 defaultValue = "new BAcePointDiscoveryPreferences()",
                 flags = 5, override = true)
@NiagaraAction(name = "forceUpdate", flags = 4)
@NiagaraTopic(name = "missingModules", eventType = "String", flags = 8)
public class BAcePointDeviceExt extends BNPointDeviceExt
{

  public static final Property discoveryPreferences = newProperty(5, new BAcePointDiscoveryPreferences(), null);

  public void forceUpdate() { invoke(forceUpdate, null, null); }   
  /**
   * Invoking this action runs doForceUpdate, which moves the work onto the network's async queue.
   */
  public static final Action forceUpdate = newAction(4, null);

  public void fireMissingModules(BString event) { fire(missingModules, event, null); }   
  /**
   * Carries the unloaded-module text recorded during the latest discovery.
   */
  public static final Topic missingModules = newTopic(8, null);

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAcePointDeviceExt.class);
  
  @Override
  public void removed(Property property, BValue oldValue, Context context)
  {
    // Only control points invalidate the proxy table. The next lookup then rebuilds it from the
    // current descendants.
    if (oldValue instanceof BControlPoint)
      proxyChanged();
  }

  public boolean isChildLegal(BComponent child)
  {
    return isPointChildLegal(child);
  }

  public static boolean isPointChildLegal(BComponent child)
  {
    Type t = child.getType();
    // Plain point folders and folders of other drivers are refused; ACE point folders are allowed.
    // Every non-folder child is accepted here.
    if (t.is(BPointFolder.TYPE) && !t.is(BAcePointFolder.TYPE))
    {
      return false;
    }
    return true;
  }

  @Override
  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context context)
  {
    // The duplicate check is skipped while the component is stopped, while decoding a saved
    // station, for non-point values, and for points whose proxy is not an ACE proxy.
    if (!isRunning()) return;
    if (context == Context.decoding) return;
    if (!(value instanceof BControlPoint)) return;

    BAbstractProxyExt aext = ((BControlPoint) value).getProxyExt();
    if (!(aext instanceof BAceProxyExt)) return;
    BAceProxyExt ext = (BAceProxyExt) aext;

    // Uniqueness is defined by the pair of component id and property id, not by the point name.
    if (getProxyExt(ext.getCompId(), ext.getPropId()) != null)
      throw new LocalizableRuntimeException("ace", "ace.duplicateProxy");      
  }



  public final BAceNetwork getAceNetwork()
  {
    return (BAceNetwork) (getNetwork());
  }

  public final BAceDevice getAceDevice()
  {
    return (BAceDevice) (getDevice());
  }

  public Type getDeviceType()
  {
    return BAceDevice.TYPE;
  }

  public Type getPointFolderType()
  {
    return BAcePointFolder.TYPE;
  }

  public Type getProxyExtType()
  {
    return BAceProxyExt.TYPE;
  }


  public void reassertProxyCov()
  {
    initPropIdTable();
    BAceProxyExt proxyExt; 
    for (IntHashMap.Iterator it = proxyTab.iterator(); it.hasNext();)
    {
      proxyExt = (BAceProxyExt)it.next();
      proxyExt.reassertCov();
    }
  }

  public void reassertProxyCov(int compId)
  {
    initPropIdTable();
    BAceProxyExt proxyExt; 
    for (IntHashMap.Iterator it = proxyTab.iterator(); it.hasNext();)
    {
      proxyExt = (BAceProxyExt)it.next();
      if (proxyExt.getCompId() == compId) proxyExt.reassertCov();
    }
  }

  public void doForceUpdate()
  {
    // Returns at once, and the updates run later on the network's worker.
    getAceNetwork().postAsync(new Runnable()
    {
      public void run() 
      { 
        implForceUpdate(); 
      }
    });
  }

  public void implForceUpdate()
  {
    initPropIdTable();
    BAceProxyExt proxyExt; 
    for (IntHashMap.Iterator it = proxyTab.iterator(); it.hasNext();)
    {
      proxyExt = (BAceProxyExt)it.next();
      proxyExt.forceUpdate();
    }
  }


  public BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs) throws Exception
  {
    boolean learnOffline = false;
    
    BAceDevice device = getAceDevice();
    // Cleared before loading so that a previous discovery's text is not fired again. It is set
    // again through setUnloadedModules if loading finds unloaded modules.
    unloadedModules = null;
    
    PointDescriptions pointDescriptions = device.loadPointDescriptionsOnline();
    
    ArrayList<BINDiscoveryObject> discoveryObjects = new ArrayList<BINDiscoveryObject>();

    BNDiscoveryGroup group = null;
    int counter = 0;
    for(PointDescriptor pointDescriptor : pointDescriptions)
    {
      // Action slots never become discovery entries.
      if (pointDescriptor.getSlotType().isAction()) continue;
      BAcePointDiscoveryLeaf leaf = new BAcePointDiscoveryLeaf(pointDescriptor);
      String fullName = pointDescriptor.getAppComponentFullName();
      // Groups are formed from runs of consecutive descriptors that share a component path. For
      // example, paths A, A, B produce group A holding L0 and L1, then group B holding L2. Any
      // change of path, including a solitary descriptor with another path, closes the open group
      // first.
      if (group != null && !Objects.equals(group.getDescription(), fullName))
      {
        discoveryObjects.add(group);
        group = null;
      }
      if (pointDescriptor.isSolitary())
      {
        discoveryObjects.add(leaf);
      }
      else
      {
        if (group == null)
        {
          group = new BNDiscoveryGroup();
          group.setDescription(fullName);
        }
        // The counter keeps running across all groups, so leaf names are unique across the whole
        // result.
        group.add("L" + counter++, leaf, null);
      }
    }
    // The last open group is only added here, after the loop.
    if (group != null)
      discoveryObjects.add(group);

    if (unloadedModules != null) fireMissingModules(BString.make(unloadedModules));
         
    return discoveryObjects.toArray(new BINDiscoveryObject[discoveryObjects.size()]);
  }


  public BAceProxyExt getProxyExt(int oid, int pid)
  {
    initPropIdTable();
    return (BAceProxyExt)proxyTab.get(makeHashCd(oid, pid));
  }   

  private void initPropIdTable()
  {
    // The table is built at most once until proxyChanged clears the flag. Repeated lookups then
    // cost only a hash lookup.
    if (proxyTabInited) return;
    
    proxyTab.clear();
    // Includes proxies nested in folders. If two proxies share a key, the one put later replaces
    // the earlier one.
    BAceProxyExt[] prxyA = (BAceProxyExt[])CompUtil.getDescendants(this, BAceProxyExt.class);
    for (BAceProxyExt p : prxyA) 
    {
      proxyTab.put(makeHashCd(p.getCompId(), p.getPropId()), p);
    }
    proxyTabInited = true;
  }

  public void proxyChanged()
  {
    proxyTabInited = false;
  }

  private int makeHashCd(int oid, int pid)
  {
    // For example, oid 2 and pid 5 give (2 << 15) | 5 = 65541. Keys stay distinct only while pid
    // fits in 15 bits, from 0 to 32767, and the shifted oid still fits in an int.
    return (oid << 15) | (pid);
  }

  public void setUnloadedModules(String val) { unloadedModules = val; }
   
  boolean proxyTabInited = false;
  IntHashMap proxyTab = new IntHashMap(); 
  String unloadedModules = null;
}
