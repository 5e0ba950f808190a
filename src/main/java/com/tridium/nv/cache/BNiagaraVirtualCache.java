package com.tridium.nv.cache;

import com.tridium.data.BDataTable;
import com.tridium.nv.BNiagaraVirtualPolicies;
import com.tridium.nv.BSlotInfo;
import com.tridium.nv.BSlotType;
import com.tridium.nv.NiagaraVirtualUtil;
import com.tridium.nv.VirtualSlotNameParser;

import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.virtual.VirtualPath;

/**
 * Mostly Abstract Component which is responsible for maintaining a Cache
 * with all the Niagara Virtual Information.
 * Its main use is to provide the {@link #lookup(String, BOrd)} method
 * so that implementations can check the Cache.
 * <p/>
 * Further provides a set of operations which are implemented
 * in subclasses.
 *
 */
public abstract class BNiagaraVirtualCache extends BComponent
{



  ////////////////////////////////////////////////////////////////////////////
  // Clear Cache [Slot]
  ////////////////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>clear</code> Action.
   * Clears the entire Cache.
   * @see #clear
   */
  public static final Action clear = newAction(Flags.ASYNC | Flags.CONFIRM_REQUIRED, null);



  /**
   * Method to invoke the <code>clear</code> Action.
   * Clears the entire Cache.
   * @see #clear
   */
  public void clear() { invoke(clear, null, null); }

  ////////////////////////////////////////////////////////////////////////////
  // Remove Action for Cache [Slot]
  ////////////////////////////////////////////////////////////////////////////
  /**
   * Slot for the <code>removeFromCache</code> Action.
   * Removes the given <code>vOrds</code> from the <code>stationName</code>.
   * @see #removeFromCache
   */
  public static final Action removeFromCache = newAction(Flags.HIDDEN, new BComponent(), null);

  /**
   * Method to invoke the <code>removeFromCache</code> Action.
   * Removes the given <code>vOrds</code> from the <code>stationName</code>.
   * @see #removeFromCache
   */
  public void removeFromCache(BComponent data) { invoke(removeFromCache, data, null); }
  
  ////////////////////////////////////////////////////////////////////////////
  // Get Station Names [Slot]
  ////////////////////////////////////////////////////////////////////////////
  /**
   * Slot for the <code>getStationNames</code> Action.
   * Returns all the Station Names known to the Virtual Policies.
   * @see #getStationNames
   */
  public static final Action getStationNames = newAction(Flags.HIDDEN, null);

  /**
   * Method to invoke the <code>getStationNames</code> Action.
   * Returns all the Station Names known to the Virtual Policies.
   * @see #getStationNames
   */
  public BString getStationNames() { return (BString)invoke(getStationNames, null, null); }

  /** @see javax.baja.sys.BObject#getType() */
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNiagaraVirtualCache.class);

  public final BIcon getIcon() { return icon; }

  /**
   * Only a BNiagaraVirtualCachePolicy may be the parent; getVirtualPolicies casts the parent to
   * that type.
   */
  public final boolean isParentLegal(BComponent parent)
  {
    return (parent instanceof BNiagaraVirtualCachePolicy);
  }

  public IFuture post(Action action, BValue argument, Context cx)
  {
    // Clear is not run through the normal post path; it is queued on the policies' async thread
    // and the caller gets no future back.
    if (action == clear)
    {
      // Run the clear call on the Niagara Virtual Policies' async thread
      getVirtualPolicies().postAsync(new Invocation(this, action, argument, cx));
      return null;
    }
    
    return (super.post(action, argument, cx));
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // Utilities/Protected
  ////////////////////////////////////////////////////////////////////////////
  
  protected final BNiagaraVirtualPolicies getVirtualPolicies()
  {
    return (((BNiagaraVirtualCachePolicy)getParent()).getVirtualPolicies());
  }
  
  public final void doRemoveFromCache(BComponent data) throws Exception
  {
    // The data component must carry a BString "stationName" and a BOrdList "vOrds"; if either slot
    // is missing the action fails.
    BString stationName = (BString)data.get("stationName");
    BOrdList vOrdList = (BOrdList)data.get("vOrds");
    
    if(stationName == null || vOrdList == null)
      throw new Exception("Invalid Remove From Cache Action Call!");
    
    remove(stationName.getString(), vOrdList.toArray());
  }
  
  public final BString doGetStationNames()
  {
    return (BString.make(TextUtil.join(getVirtualPolicies().getStationNames(), ',')));
  }

  public static final BITable<?> queryCacheInfo(OrdTarget target, BString stationName)
  {
    BNiagaraVirtualCache cache = (BNiagaraVirtualCache)target.get();
    CachedSlotInfo[] cachedInfos = cache.lookup(stationName.getString());

    BDataTable table = new BDataTable();

    // The first column is the ord path; the remaining columns follow BSlotInfo's property order,
    // which every row relies on to line up values.
    table.addColumn("path", BString.TYPE, 0, BFacets.NULL);

    BSlotInfo sample = new BSlotInfo();
    SlotCursor<Property> cursor = sample.getProperties();
    while (cursor.next())
    {
      Property prop = cursor.property();
      table.addColumn(prop.getName(), BString.TYPE, prop.getDefaultFlags(), prop.getFacets());
    }

    table.startRows();
    for (int i = 0; i < cachedInfos.length; i++)
    {
      table.startRow();
      table.set(cachedInfos[i].vOrd.toString(), BFacets.NULL);

      SlotCursor<Property> iCursor = cachedInfos[i].info.getProperties();
      while (iCursor.next())
      {
        BString val;
        // Slot flags are written as a display string instead of the raw integer; other properties
        // use their toString form.
        if (iCursor.property() == BSlotInfo.slotFlags)
          val = BString.make(Flags.toDisplayString(iCursor.getInt(), null));
        else
          val = BString.make(iCursor.get().toString());
        table.set(val, BFacets.NULL);
      }
      table.endRow();
    }
    return (BITable<?>)table;
  }

  ////////////////////////////////////////////////////////////////////////////
  // Cache Internal Interface
  ////////////////////////////////////////////////////////////////////////////
  
  /**
   * Method which looks up a <code>vOrd</code> on a particular <code>stationName</code>.
   * It first checks the Cache, and failing to find anything then tries to construct slot information
   * from the Vord.
   * <p/>
   * In the event that no slot information was found on this station, null is returned.
   */
  public final BSlotInfo lookup(String stationName, BOrd vOrd) throws Exception
  {
    // Lookup the vOrd in the Cache
    BSlotInfo info = doLookup(stationName, vOrd);
    // A cache hit returns the stored object itself; a miss falls through to building info from the
    // ord's name.
    if(info != null)
      return(info);
    
    // Do one last check to see if it exists using Virtual Slot Parser
    VirtualPath vPath = NiagaraVirtualUtil.toVirtualPath(vOrd);
    // An ord that is not a virtual path throws, unlike a parse failure below.
    if(vPath == null)
      throw new Exception("Invalid ORD. Could not decode for Virtual Cache Lookup!");
    
    String virtualPathName = NiagaraVirtualUtil.getPathNameFromVirtualPath(vPath);
    try
    {
      VirtualSlotNameParser p = VirtualSlotNameParser.make(virtualPathName).parse();
      
      // Build SlotInfo with discovered info
      info = new BSlotInfo();
      info.setSlotName(p.getSlotName());
      info.setIsFrozen(p.isFrozen());
      info.setIsComponent(p.isComponent());
      // Writability comes from the "nVirtualW" facet and defaults to false; it is set only for
      // non-component slots.
      if(!info.getIsComponent())
        info.setIsWritable(p.getFacets().getb("nVirtualW", false));
      
      info.setSlotType(p.isAction() ? BSlotType.action : BSlotType.property);
      info.setTypeSpec(p.getTypeSpec());
      info.setFacets(p.getFacets());
      // Parsed flags are ORed into the defaults rather than replacing them.
      info.setSlotFlags(info.getSlotFlags() | p.getFlags());
      info.setReturnTypeSpec(p.getReturnTypeSpec());
    }
    catch(Exception e)
    {
      // Parse failures are silently ignored
    }
    
    return(info);
  }
  
  /**
   * Abstract method to check the Cache.
   * It has no built-in fallback when not found.
   */
  public abstract BSlotInfo doLookup(String stationName, BOrd vOrd) throws Exception;
  
  /**
   * Looks up everything associated with a particular
   * station and returns those entries
   */
  protected abstract CachedSlotInfo[] lookup(String stationName);
  
  /**
   * Sets the Cache <code>vOrd</code> with the given <code>info</code>.
   */
  public abstract void update(String stationName, BOrd vOrd, BSlotInfo info);
  
  /**
   * Removes the given <code>vOrds</code> from the <code>stationName</code> Cache.
   */
  public abstract void remove(String stationName, BOrd[] vOrds);
  
  /**
   * Performs a cleanup when the Clear Action is invoked
   * in Subclasses.
   */
  public abstract void doClear() throws Exception;
  
  
  ////////////////////////////////////////////////////////////////////////////
  // Inner Classes
  ////////////////////////////////////////////////////////////////////////////
  
  /** Simple Data Wrapper for cached entries */
  protected static final class CachedSlotInfo
  {
    protected CachedSlotInfo(BOrd vOrd, BSlotInfo info)
    {
      this.vOrd = vOrd;
      this.info = info;
    }
    
    BOrd vOrd;
    BSlotInfo info;
  }

  //////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("database.png");
}
