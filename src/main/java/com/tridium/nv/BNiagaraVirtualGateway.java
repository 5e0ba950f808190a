/*
 * Exposes a remote station's component tree as virtual components under one gateway and keeps that
 * tree loaded and current. Loads enter in two ways: loadVirtualSlots fetches all slots of one
 * parent in a single call, while ensureVirtualsLoaded resolves a batch of ords by trying the cache
 * first and then one partial network load. Both turn each slot description into a
 * NiagaraVirtualAddOp, run it against the resolved parent, and call the initialization callback on
 * newly added components only after all adds. The station adapter, comms adapter and licensed flag
 * are shared state that every load consults before doing work.
 */
package com.tridium.nv;

import com.tridium.nv.cache.BNiagaraVirtualCache;
import com.tridium.sys.schema.ComponentSlotMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

public abstract class BNiagaraVirtualGateway
  extends BVirtualGateway
{
////////////////////////////////////////////////////////////////
// Action refresh
////////////////////////////////////////////////////////////////

  /**
   * Refresh slot information for loaded components.
   */
  public void refresh()
  {
    // Invoking the action slot dispatches to doRefresh through the framework's action handling
    // rather than calling it directly.
    invoke(refresh, null, null);
  }

  /**
   * Slot for the {@code refresh} action.
   * @see #refresh()
   */
  public static final Action refresh = newAction(256, null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualGateway.class);

  /**
   * Always falls through to the superclass so other framework callbacks keep their default
   * handling; callback 11 only adds the licence capture.
   */
  @Override
  public final Object fw(int x, Object a, Object b, Object c, Object d)
  {
    // framework callback 11: niagara virtual started
    if (x == 11)
    {
      fwNvStarted();
    }

    return super.fw(x, a, b, c, d);
  }

  private final void fwNvStarted()
  {
    // The licence is read once at this callback and cached, so isLicensed reports false until
    // callback 11 has run.
    licensed = getNiagaraVirtualPolicies().isLicensed();
  }

  @Override
  public final BIcon getIcon()
  {
    // A null override means the inherited gateway icon is shown.
    if (icon == null)
    {
      return super.getIcon();
    }
    else
    {
      return icon;
    }
  }

  /**
   * Set the icon to use to override the default gateway symbol.
   */
  public final void setIcon(BIcon icon)
  {
    this.icon = icon;
  }

  /**
   * Close all virtual components under the root.
   */
  public final void doClientClosed()
  {
    // Does nothing when the virtual space has no root yet.
    BNiagaraVirtualComponent c = getRootComponent();
    if (c != null)
    {
      Array<BNiagaraVirtualComponent> pointArray = new Array<>(BNiagaraVirtualComponent.class);
      NiagaraVirtualUtil.findVirtualComponents(pointArray, c);
      BNiagaraVirtualComponent[] comps = pointArray.trim();

      INiagaraVirtualStationAdapter adapter = getStationAdapter();
      // Every close runs under the adapter's state lock, so the whole set is closed as one step
      // with respect to other code holding that lock.
      synchronized (adapter.getStateLock())
      {
        for (int i = 0; i < comps.length; ++i)
        {
          comps[i].close();
        }
      }
    }
  }

  /**
   * Load the slot with the given virtual path name into the parent
   * and return its property, if it could be added.
   */
  @Override
  protected final Property addVirtualSlot(BVirtualComponent parent,
                                          String virtualPathName)
  {
    // The parent must be a BNiagaraVirtualComponent; the cast throws otherwise.
    BNiagaraVirtualComponent vParent = (BNiagaraVirtualComponent) parent;
    BOrd vOrd = vParent.formVirtualOrd(virtualPathName);

    if (commsAdapter.isTraceOn())
    {
      commsAdapter.trace("Add Virtual Slot: invoking ensureVirtualsLoaded");
    }
    // Loads through the batch path, then looks the slot up by name, so the result is whatever the
    // load actually added under that name.
    ensureVirtualsLoaded(new BOrd[]{vOrd});
    return vParent.getProperty(VirtualPath.toSlotPathName(virtualPathName));
  }

  /**
   * Load the slots of the given virtual component from the remote station.
   */
  public final void loadVirtualSlots(BVirtualComponent parent)
  {
    loadVirtualSlots(((BNiagaraVirtualComponent) parent).getNiagaraVirtualCompInfo().getSlotOrd(), parent);
  }

  private void loadVirtualSlots(BOrd ord, BVirtualComponent parent)
  {
    if (commsAdapter.isTraceOn())
    {
      commsAdapter.trace("Load Virtual Slots: " + ord + " -> " + parent.getName());
    }
    final INiagaraVirtualStationAdapter adapter = getStationAdapter();
    BNiagaraVirtualComponent vParent = (BNiagaraVirtualComponent) parent;

    // Each guard reports the reason on the parent through discoveryFail and leaves its slots
    // untouched.
    if (adapter.getStationStatus().isDisabled())
    {
      vParent.discoveryFail("Niagara Station is disabled ("+ Sys.getStation().getStationName() +") -> "+ adapter.getStationName(), false);
      return;
    }
    else if (!adapter.isVirtualsEnabled())
    {
      vParent.discoveryFail("Niagara Virtual Components are disabled ("+ Sys.getStation().getStationName() +") -> "+ adapter.getStationName(), false);
      return;
    }
    else if (!isLicensed())
    {
      vParent.discoveryFail("Niagara Virtual Components are not licensed! ("+ Sys.getStation().getStationName() +")", true);
      return;
    }


    FullSlotInfo[] infos;
    try
    {
      // Actions are checked and discovery marked OK only after loadSlots returns; any exception
      // marks discovery failed, logs it and abandons the whole load.
      infos = getComms().loadSlots(ord, "loadVirtualSlots: " + vParent.getVirtualOrd().toString());
      vParent.niagaraVirtualCompCheckActions();
      vParent.discoveryOk();
    }
    catch (Exception e)
    {
      String msg = Objects.toString(e.getMessage(), "");
      vParent.discoveryFail(msg, true);
      commsAdapter.error("Load Virtual Slots: Opening Connection for loadSlots: " + msg, e);
      return;
    }

    // Remote slot names in server order, later used as the sort key when reordering.
    List<String> propNameArray = new ArrayList<>(infos.length);
    Set<BNiagaraVirtualComponent> addedComps = new HashSet<>(infos.length);

    BNiagaraVirtualCache cache = getNiagaraVirtualPolicies().getCache();
    boolean reorder = false;
    for (FullSlotInfo fullSlotInfo : infos)
    {
      BSlotInfo slotInfo = fullSlotInfo.getSlotInfo();
      String newName = slotInfo.getSlotName();

      //update cache from value returned from Fox call
      NiagaraVirtualAddOp op = updateCacheAndMakeAddOp(newName, slotInfo, cache, vParent);
      // A null result from running the op sets the reorder flag, so the parent's dynamic slots are
      // re-sorted after the loop.
      if (op.run(vParent) == null)
      {
        reorder = true;
      }

      Optional<BNiagaraVirtualComponent> optComp = op.getAddedComponent();
      if (optComp.isPresent())
      {
        BNiagaraVirtualComponent comp = optComp.get();
        addedComps.add(comp);

        //add the child slots delivered with this slot
        for (BSlotInfo childSlotInfo : fullSlotInfo.getChildren())
        {
          // Child slot infos delivered with this slot are added straight into the new component,
          // so no second network call is needed for them.
          updateCacheAndMakeAddOp(childSlotInfo.getSlotName(), childSlotInfo, cache, comp).run(comp);
        }
      }

      propNameArray.add(newName);
    }

    // Initialization runs only after every slot and child is in place; the set makes each
    // component initialize once.
    for (BNiagaraVirtualComponent comp : addedComps)
    {
      invokeFwInitialized(comp);
    }

    //Reorder
    if (reorder)
    {
      Property[] orgProps = vParent.getDynamicPropertiesArray();
      for (Property prop : orgProps)
      {
        // Action names are appended after the remote names, so actions sort after all listed slots
        // while unlisted properties (index -1) sort first.
        if (prop.isAction())
        {
          propNameArray.add(prop.getName());
        }
      }

      Property[] dynPropsArray = vParent.getDynamicPropertiesArray();
      List<Property> dynProps = new ArrayList<>(dynPropsArray.length);
      Collections.addAll(dynProps, dynPropsArray);


      // Each property is ordered by the first position of its name in the list, and a name missing
      // from the list gets index -1, so it sorts first. Each comparison scans the whole list, which
      // makes the sort quadratic in the number of slots.
      dynProps.sort((p1, p2) -> Integer.compare(propNameArray.indexOf(p1.getName()), propNameArray.indexOf(p2.getName())));
      vParent.reorder(dynProps.toArray(new Property[dynProps.size()]));
    }
  }

  /**
   * A cache failure is logged but does not stop the add, so the slot still appears even if the
   * cache is stale.
   */
  private NiagaraVirtualAddOp updateCacheAndMakeAddOp(String newName, BSlotInfo slotInfo, BNiagaraVirtualCache cache, BNiagaraVirtualComponent vParent)
  {
    try
    {
      cache.update(getStationAdapter().getStationName(),
        vParent.formVirtualOrd(VirtualPath.toVirtualPathName(newName)), slotInfo);
    }
    catch (Exception e)
    {
      getStationAdapter().getLog().log(Level.SEVERE, "Load Virtual Slots: Updating Cache with Slot Information " + slotInfo.getName(), e);
    }

    return NiagaraVirtualAddOp.make(slotInfo, newName);
  }

  /**
   * Root factory.
   */
  protected final BVirtualComponent makeVirtualRoot() { return rootFactory.makeVirtualRoot(); }

  /**
   * Ensure that all the referenced virtuals are loaded.
   */
  public final void ensureVirtualsLoaded(BOrd[] ords)
  {
    // Unlike loadVirtualSlots, these guards return silently without reporting a failure on any
    // component.
    if (!isLicensed())
    {
      return;
    }
    else if (!getStationAdapter().isVirtualsEnabled())
    {
      return;
    }
    else if (getStationAdapter().getStationStatus().isDisabled())
    {
      return;
    }

    // True when the remote station is at or above the threshold version; then no separate out slot
    // is queued.
    final boolean preLoadControlPointOut = getStationAdapter().getStationVersion(PRELOAD_CONTROL_POINT_OUT_VERSION).compareTo(PRELOAD_CONTROL_POINT_OUT_VERSION) >= 0;
    // Insertion order matters: missing ancestors are queued before their descendants, and the
    // final add pass runs in this order so parents exist before children.
    Map<BOrd, NiagaraVirtualAddOp> opMap = new LinkedHashMap<>();
    for (BOrd ord : ords)
    {
      if (getStationAdapter().getLog().isLoggable(Level.FINE))
      {
        getStationAdapter().getLog().fine("Ensure Virtuals Loaded: Loading ORD: " + ord);
      }
      VirtualPath vPath = NiagaraVirtualUtil.toVirtualPath(ord);
      // A null path or the root path has nothing to load.
      if (vPath == null || "/".equals(vPath.getBody())) continue;

      BComplex clx = getRootComponent();
      BValue value = clx;
      String[] names = vPath.getNames();
      for (int i = 0; i < names.length; ++i)
      {
        // Walks the path one name at a time from the root until a name is missing or a non-complex
        // value is reached.
        Property prop = clx.getProperty(VirtualPath.toSlotPathName(names[i]));
        value = prop != null ? clx.get(prop) : null;
        if (value == null)
        {
          // Queues the first missing name and every deeper prefix. For /a/b/c where only /a
          // exists, i is 1 and the keys /a/b and /a/b/c are added, each with no op yet.
          for (int x = i; x < names.length; x++)
          {
            StringBuilder newPathBuff = new StringBuilder();
            for (int j = 0; j <= x; ++j)
            {
              newPathBuff.append("/").append(names[j]);
            }
            BOrd vOrd = BOrd.make(new VirtualPath(newPathBuff.toString()));
            opMap.put(vOrd, null);
          }
          break;
        }

        if (value.isComplex())
        {
          clx = (BComplex) value;
        }
        else
        {
          break;
        }
      }

      //pre-load out control property if Ord doesn't have an existing value or out in existing value does not exist
      if (!preLoadControlPointOut &&
          (value == null || (value.isComponent() && value.asComponent().get("out") == null)))
      {
        BOrd outOrd = BOrd.make(vPath.toString()+ "/out");
        opMap.put(outOrd,null);
      }
    }

    // Everything requested already resolves, so no cache or network work is done.
    if (opMap.isEmpty()) return;

    Set<BNiagaraVirtualComponent> addedComps = new HashSet<>();
    String stationName = getStationAdapter().getStationName();
    BNiagaraVirtualCache cache = getNiagaraVirtualPolicies().getCache();
    List<BOrd> vFoxOrdArray = new ArrayList<>();
    NiagaraVirtualAddOp addOp;
    BValue val;
    VirtualPath vPath;
    BSlotInfo info;
    boolean addedFromCache = false;
    Iterator<BOrd> it = opMap.keySet().iterator();

    while (it.hasNext())
    {
      BOrd vOrd = it.next();
      info = null;
      try
      {
        // A lookup exception is logged and treated as a cache miss.
        info = cache.lookup(stationName, vOrd);
      }
      catch (Exception e)
      {
        getStationAdapter().getLog().log(Level.SEVERE, "Ensure Virtuals Loaded: Error looking up from Cache: " + vOrd, e);
      }

      if (info == null)
      {
        // Misses go to the network batch and keep their null op in the map.
        vFoxOrdArray.add(vOrd);
        if (getStationAdapter().getLog().isLoggable(Level.FINE))
        {
          getStationAdapter().getLog().fine("Ensure Virtuals Loaded: Could not find in Niagara Virtual Cache: " + vOrd);
        }
        continue;
      }

      vPath = NiagaraVirtualUtil.toVirtualPath(vOrd);
      val = NiagaraVirtualUtil.resolvePath(getRootComponent(), vPath.getParent());
      addOp = NiagaraVirtualAddOp.make(info, NiagaraVirtualUtil.getSlotNameFromVirtualPath(vPath));
      // A cache hit is added at once only when its parent already resolves to a virtual component
      // and the slot is not itself a nested virtual; its key is then removed so the final pass
      // skips it.
      if (val != null && val instanceof BNiagaraVirtualComponent && !info.getIsNiagaraVirtual())
      {
        addOp.run((BNiagaraVirtualComponent) val);
        Optional<BNiagaraVirtualComponent> optComp = addOp.getAddedComponent();
        if (optComp.isPresent())
        {
          addedComps.add(optComp.get());
        }
        // Removing through the iterator keeps the iteration valid on the LinkedHashMap key set.
        it.remove();

        addedFromCache = true;

        if (getStationAdapter().getLog().isLoggable(Level.FINE))
        {
          if (NiagaraVirtualUtil.resolvePath(getRootComponent(), NiagaraVirtualUtil.toVirtualPath(vOrd)) == null)
          {
            getStationAdapter().getLog().fine("Ensure Virtuals Loaded: Unable to Add from Cache: " + vOrd);
          }
          else
          {
            getStationAdapter().getLog().fine("Ensure Virtuals Loaded: Added from Cache: " + vOrd);
          }
        }
      }
      else
      {
        // Replacing the value of an existing key is not a structural change, so the iteration
        // continues safely. Nested virtuals also go to the network batch; hits without a parent
        // wait for the final pass, when their parent may have been added.
        if (info.getIsNiagaraVirtual()) vFoxOrdArray.add(vOrd);
        opMap.put(vOrd, addOp);

        if (getStationAdapter().getLog().isLoggable(Level.FINE))
        {
          if (info.getIsNiagaraVirtual())
          {
            getStationAdapter().getLog().fine("Ensure Virtuals Loaded: Loading Niagara Virtual to Niagara Virtual through Batch network call: " + vOrd);
          }
          else
          {
            getStationAdapter().getLog().fine("Ensure Virtuals Loaded: Found in Cache but could not find parent: " + vOrd);
          }
        }
      }
    }

    if (!vFoxOrdArray.isEmpty())
    {
      //make fox call if we have virtuals that we don't know their values or if in cache and makes network call to children
      if (addedFromCache)
      {
        //remove if we can now resolve the path since we added from cache
        final Map<BOrd, NiagaraVirtualAddOp> map = opMap;
        // Cache adds may have created ords that were queued for the network, so these are dropped
        // from both the batch and the map.
        vFoxOrdArray.removeIf(o -> {
          boolean resolved = (NiagaraVirtualUtil.resolvePath(getRootComponent(), NiagaraVirtualUtil.toVirtualPath(o)) != null);
          if (resolved)
          {
            map.remove(o);
            if (getStationAdapter().getLog().isLoggable(Level.FINE))
            {
              getStationAdapter().getLog().fine("Ensure Virtuals Loaded: Now resolves (from prior Add): " + o);
            }
          }

          return resolved;
        });
      }

      //still have some new remotes to load but cache now resolves as we added from cache above
      if (!vFoxOrdArray.isEmpty() &&
          !getStationAdapter().getStationStatus().isDown() && !getStationAdapter().getStationStatus().isFault())
      {
        PartialSlotInfo[] partialInfos = null;
        try
        {
          // One request covers every remaining ord, relative to the root's slot ord; a failure is
          // logged and leaves partialInfos null.
          partialInfos = getComms().loadPartial(
                    getRootComponent().getNiagaraVirtualCompInfo().getSlotOrd(),
                    vFoxOrdArray.toArray(new BOrd[vFoxOrdArray.size()]), "ensureVirtualsLoaded");
        }
        catch (Exception e)
        {
          commsAdapter.error("Opening Connection for partially loading virtual information", e);
        }

        if (partialInfos != null)
        {
          for (PartialSlotInfo info1 : partialInfos)
          {
            // Returned ords are server ords and are converted back to client virtual paths before
            // they become map keys.
            vPath = NiagaraVirtualUtil.fromServerOrdToClientVirtual(getRootComponent().getNiagaraVirtualCompInfo().getSlotOrd(),
                                                                    info1.getOrd());
            BOrd vOrd = BOrd.make(vPath);
            addOp = NiagaraVirtualAddOp.make(info1.getSlotInfo(), NiagaraVirtualUtil.getSlotNameFromVirtualPath(vPath));
            // Overwrites a queued null op or appends a new key, so the final pass can add the
            // slot.
            opMap.put(vOrd, addOp);
            //Try to update in cache
            try
            {
              cache.update(getStationAdapter().getStationName(), vOrd, info1.getSlotInfo());
            }
            catch (Exception e)
            {
              getStationAdapter().getLog().log(Level.SEVERE, "Ensure Virtuals Loaded: Error updating Cache: " + vOrd, e);
            }
          }
        }
      }
    }

    //We will make the add calls, if we have them from the loadPartial call above or turned into an add op from the initial value of the map
    opMap.forEach((vOrd, op) -> {
      // Keys whose op is still null were never loaded and are only logged. An op also runs only if
      // its parent resolves at this point, which earlier entries in map order may have just
      // provided.
      if (op != null)
      {
        BValue val1 = NiagaraVirtualUtil.resolvePath(getRootComponent(), NiagaraVirtualUtil.toVirtualPath(vOrd).getParent());
        if (val1 != null && val1 instanceof BNiagaraVirtualComponent)
        {
          op.run((BNiagaraVirtualComponent)val1);
          Optional<BNiagaraVirtualComponent> optComp = op.getAddedComponent();
          if (optComp.isPresent())
          {
            addedComps.add(optComp.get());
          }
        }
      }

      if (getStationAdapter().getLog().isLoggable(Level.FINE))
      {
        if (NiagaraVirtualUtil.resolvePath(getRootComponent(), NiagaraVirtualUtil.toVirtualPath(vOrd)) == null)
        {
          getStationAdapter().getLog().fine("Ensure Virtuals Loaded: Unable to Add: " + vOrd);
        }
        else
        {
          getStationAdapter().getLog().fine("Ensure Virtuals Loaded: Added: " + vOrd);
        }
      }
    });

    for (BNiagaraVirtualComponent comp : addedComps)
    {
      invokeFwInitialized(comp);
    }
  }

  public final BNiagaraVirtualPolicies getNiagaraVirtualPolicies()
  {
    return getStationAdapter().getNiagaraVirtualPolicies();
  }

  /**
   * A failing callback is logged so one component cannot stop initialization of the others.
   */
  private void invokeFwInitialized(BNiagaraVirtualComponent comp)
  {
    try
    {
      comp.fwVirtualInitialized();
    }
    catch (Exception err)
    {
      getStationAdapter().getLog().log(Level.SEVERE, "Invoking virtual initialization callback", err);
    }
  }

  public final void doRefresh()
  {
    INiagaraVirtualStationAdapter adapter = getStationAdapter();
    // In any blocked state the root is emptied and loadVirtualSlots is called, which hits the same
    // guard and records the failure reason on the root, leaving an empty tree that shows why.
    if (adapter.getStationStatus().isDisabled()
      || !adapter.isVirtualsEnabled()
      || !isLicensed()
    )
    {
      BNiagaraVirtualComponent root = getRootComponent();
      root.removeAll();
      loadVirtualSlots(root.getNiagaraVirtualCompInfo().getSlotOrd(), root);
      return;
    }

    Set<BNiagaraVirtualComponent> set = new HashSet<>();
    // Nested gateways found under this tree are refreshed through their own refresh action before
    // this tree's loaded components are reloaded.
    findFirstNiagaraVirtualGateways(set, getRootComponent());
    BNiagaraVirtualComponent[] gateways =
      set.toArray(new BNiagaraVirtualComponent[set.size()]);
    for (int i = 0; i < gateways.length; i++)
    {
      gateways[i].niagaraVirtualCompCheckActions();
      // A nested gateway without a refresh action is skipped.
      Action action = gateways[i].getAction("refresh");
      if (action != null)
      {
        try
        {
          gateways[i].invoke(action, null);
        }
        catch (ActionInvokeException e)
        {
          // a refresh that cannot be invoked is ignored
        }
      }
    }
    reloadAllLoadedComponents(getRootComponent());
    return;
  }

  private final void reloadAllLoadedComponents(BNiagaraVirtualComponent comp)
  {
    // trigger a load if we have a broker slot map vs fox slot map (fw(1) returns the slot map)
    if (((ComponentSlotMap) comp.fw(1)).isBrokerPropsLoaded())
    {
      // Reloads slots, drops subscription handlers and reloads actions, then recurses only below
      // components that were loaded, so unloaded branches stay untouched.
      loadVirtualSlots(comp.getNiagaraVirtualCompInfo().getSlotOrd(), comp);
      comp.unsubscribeHandlers();
      comp.reloadActionsIfLoaded();
      BNiagaraVirtualComponent[] kids =
        (BNiagaraVirtualComponent[]) comp.getChildren(BNiagaraVirtualComponent.class);

      for (int i = 0; i < kids.length; i++)
      {
        reloadAllLoadedComponents(kids[i]);
      }
    }
  }

  private final void findFirstNiagaraVirtualGateways(Set<BNiagaraVirtualComponent> set, BNiagaraVirtualComponent comp)
  {
    Type type = null;
    try
    {
      // A type spec that cannot be resolved counts as no type, so the search continues into that
      // component's children.
      type = Sys.getType(comp.getTypeSpec());
    }
    catch (Exception e) {}

    if ((type != null) && (type.is(TYPE)))
    {
      // Stops at the first match on each branch, so gateways nested inside a matching gateway are
      // not collected.
      set.add(comp);
      return;
    }
    else
    {
      BNiagaraVirtualComponent[] kids =
        (BNiagaraVirtualComponent[]) comp.getChildren(BNiagaraVirtualComponent.class);

      for (int i = 0; i < kids.length; i++)
      {
        findFirstNiagaraVirtualGateways(set, kids[i]);
      }
    }
  }

  /**
   * Handle device status.
   */
  public final void doDeviceStatusChanged()
  {
    BNiagaraVirtualComponent c = getRootComponent();
    Array<BNiagaraVirtualComponent> pointArray = new Array<>(BNiagaraVirtualComponent.class);
    NiagaraVirtualUtil.findVirtualComponents(pointArray, c);
    BNiagaraVirtualComponent[] comps = pointArray.trim();
    for (int i = 0; i < comps.length; ++i)
    {
      comps[i].niagaraVirtualCompDeviceStatusChanged();
    }
  }

  public final boolean isLicensed()
  {
    if (!licensed)
    {
      // Logs at severe level on every call while unlicensed, including each guard check during
      // loads.
      getStationAdapter().getLog().log(Level.SEVERE,  "*** Niagara Virtual Components not licensed! ***");
    }
    return licensed;
  }

  public final BNiagaraVirtualComponent[] getNiagaraVirtualComponents()
  {
    Array<BNiagaraVirtualComponent> pointArray = new Array<>(BNiagaraVirtualComponent.class);
    NiagaraVirtualUtil.findVirtualComponents(pointArray, getRootComponent());
    return pointArray.trim();
  }

  public final BNiagaraVirtualComponent getRootComponent()
  {
    BComponentSpace space = getVirtualSpace();
    // Null before a virtual space exists; callers such as doDeviceStatusChanged use the result
    // without a null check.
    return (space == null) ? null : (BNiagaraVirtualComponent) space.getRootComponent();
  }

  public final INiagaraVirtualStationAdapter getStationAdapter()
  {
    return adapter;
  }

  public final void setStationAdapter(INiagaraVirtualStationAdapter adapter)
  {
    this.adapter = adapter;
  }

  public final INiagaraVirtualCommsAdapter getComms()
  {
    return commsAdapter;
  }

  public final void setCommsAdapter(INiagaraVirtualCommsAdapter commsAdapter)
  {
    this.commsAdapter = commsAdapter;
  }

  /**
   * One slot from a partial load together with the server-side ord it was found at.
   */
  public static final class PartialSlotInfo
  {
    private final BOrd ord;
    private final BSlotInfo info;

    public PartialSlotInfo(BOrd ord, BSlotInfo info)
    {
      this.ord = ord;
      this.info = info;
    }

    BOrd getOrd()
    {
      return ord;
    }

    BSlotInfo getSlotInfo()
    {
      return info;
    }
  }

  /**
   * A slot plus the child slots sent with it in a full load, which loadVirtualSlots adds directly
   * into the new component.
   */
  public static final class FullSlotInfo {
    private BSlotInfo info;
    private List<BSlotInfo> kids;

    public FullSlotInfo(BSlotInfo info, List<BSlotInfo> kids)
    {
      this.info = info;
      this.kids = kids;
    }

    public BSlotInfo getSlotInfo()
    {
      return info;
    }

    public List<BSlotInfo> getChildren()
    {
      return kids;
    }
  }

  public interface IVirtualRootFactory
  {
    BNiagaraVirtualComponent makeVirtualRoot();
  }

  private static final class DefaultVirtualRootFactory
    implements IVirtualRootFactory
  {
    @Override
    public BNiagaraVirtualComponent makeVirtualRoot()
    {
      BNiagaraVirtualComponent root = new BNiagaraVirtualComponent();
      // The default root maps to the remote station's root slot, and every other slot ord is
      // formed from this one.
      root.getNiagaraVirtualCompInfo().setSlotOrd(BOrd.make("station:|slot:/"));
      root.setIcon(BIcon.std("database.png"));
      return root;
    }
  }

  public final void setVirtualRootFactory(IVirtualRootFactory rootFactory)
  {
    this.rootFactory = rootFactory;
  }

  public final String tagsToFetch()
  {
    // Read from this gateway's ancestry through NiagaraVirtualUtil. E.g. " a;b " gives
    // "a;b;n:history"; a missing or blank value gives only "n:history", so the history tag is
    // always requested.
    BString tagList = (BString)NiagaraVirtualUtil.lookupPropertyFromAncestry(this, "tagsToFetch", BString.TYPE, BNiagaraVirtualGateway.getNiagaraNetworkType());
    if (tagList != null)
    {
      String additionalTags = tagList.toString().trim();
      if (!additionalTags.isEmpty())
      {
        return additionalTags + ';' + CONTROL_HISTORY_TAG;
      }
    }
    return CONTROL_HISTORY_TAG;
  }

  public final boolean persistFetchedTags()
  {
    BBoolean persistTags = (BBoolean)NiagaraVirtualUtil.lookupPropertyFromAncestry(this, PERSIST_FETCHED_TAGS_PROP_NAME,
                                                                BBoolean.TYPE, BNiagaraVirtualGateway.getNiagaraNetworkType());
    // A missing property means tags are not persisted.
    return persistTags != null && persistTags.getBoolean();
  }


  private static Type NIAGARA_NETWORK_TYPE;
  private static Type getNiagaraNetworkType()
  {
    // Resolved on first use and cached for every later lookup.
    if (NIAGARA_NETWORK_TYPE == null)
    {
      NIAGARA_NETWORK_TYPE = BTypeSpec.make("niagaraDriver", "NiagaraNetwork").getResolvedType();
    }
    return NIAGARA_NETWORK_TYPE;
  }

  /**
   * Stays false until framework callback 11 sets it from the policies.
   */
  private boolean licensed = false;
  /**
   * The station and comms adapters must be set before any load, refresh or status call, since
   * those dereference them without null checks.
   */
  private INiagaraVirtualStationAdapter adapter;
  private IVirtualRootFactory rootFactory = new DefaultVirtualRootFactory();
  private BIcon icon = null;
  private INiagaraVirtualCommsAdapter commsAdapter;

  private static final String CONTROL_HISTORY_TAG = "n:history";

  private static final String PERSIST_FETCHED_TAGS_PROP_NAME = "persistVirtualFetchedTags";

  //Stations at or above this version do not get the out slot of a control point requested separately
  private static final Version PRELOAD_CONTROL_POINT_OUT_VERSION = new Version("4.4");
}
