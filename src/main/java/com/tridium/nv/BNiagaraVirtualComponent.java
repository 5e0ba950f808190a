/*
 * Represents one component of a remote station as a local virtual component. When the component
 * starts, it builds a property handler for each visible, non-component property that carries the
 * virtual slot flag. Those handlers are subscribed, unsubscribed, stopped and closed as lifecycle
 * callbacks arrive through fw. A local edit to a writable virtual property becomes a coalescing
 * WriteRequest, posted to the gateway's policies queue and written through the comms adapter.
 * Proxy actions are fetched when first needed under monitor, then added as slots and stored in the
 * virtual cache. Status lives in niagaraVirtualCompInfo and is rebuilt from the station status,
 * the handlers' bits and any mapped remote status.
 */
package com.tridium.nv;

import com.tridium.nv.cache.BNiagaraVirtualCache;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.INiagaraProxyExt;
import com.tridium.nv.point.IProxyActionParent;
import com.tridium.sys.station.BStationScheme;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.agent.BPxView;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.BSlotScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BHandleScheme;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.util.BFormat;
import javax.baja.util.BIFormatPropertyHandler;
import javax.baja.util.BNameList;
import javax.baja.util.BNameMap;
import javax.baja.util.BTypeSpec;
import javax.baja.util.ICoalesceable;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualScheme;
import javax.baja.virtual.VirtualPath;

/**
 * A virtual component that represents a component of a remote Niagara station.
 */
@SuppressWarnings("unchecked")
public class BNiagaraVirtualComponent
  extends BVirtualComponent 
  implements IProxyActionParent, BIStatus, BIFormatPropertyHandler, BIAgent
{

  /**
   * Badge overlaid on icons by makeVirtualIcon, which compares its ORDs to tell whether an icon
   * already carries it.
   */
  private static final BIcon GHOST_ICON    = BIcon.std("badges/ghost.png");
  /**
   * Object icon with the ghost badge added. makeIcon compares the current icon against this value
   * to decide whether a type-based icon still has to be applied.
   */
  private static final BIcon DEFAULT_ICON    = makeVirtualIcon(BIcon.std("object.png"));

  ////////////////////////////////////////////////////////////////
  // Property "icon"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code icon} property.
   * @see #getIcon
   * @see #setIcon
   */
  public static final Property icon = newProperty(261, DEFAULT_ICON , null);
  
  /**
   * Read by makeIcon to check whether the icon is still DEFAULT_ICON before replacing it.
   */
  @Override
  public BIcon getIcon() { return (BIcon)get(icon); }
  
  /**
   * @see #getIcon
   */
  public void setIcon(BIcon v) { set(icon, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "niagaraVirtualCompInfo"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code niagaraVirtualCompInfo} property.
   * @see #getNiagaraVirtualCompInfo
   * @see #setNiagaraVirtualCompInfo
   */
  public static final Property niagaraVirtualCompInfo = newProperty(257, new BNiagaraVirtualComponentInfo(), null);
  
  /**
   * Get the {@code niagaraVirtualCompInfo} property.
   * @see #niagaraVirtualCompInfo
   */
  public BNiagaraVirtualComponentInfo getNiagaraVirtualCompInfo() { return (BNiagaraVirtualComponentInfo)get(niagaraVirtualCompInfo); }
  
  /**
   * Set the {@code niagaraVirtualCompInfo} property.
   * @see #niagaraVirtualCompInfo
   */
  public void setNiagaraVirtualCompInfo(BNiagaraVirtualComponentInfo v) { set(niagaraVirtualCompInfo, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "niagaraVirtualCompCheckActions"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code niagaraVirtualCompCheckActions} action.
   * @see #niagaraVirtualCompCheckActions() 
   */
  public static final Action niagaraVirtualCompCheckActions = newAction(260, null);
  
  /**
   * Invoke the {@code niagaraVirtualCompCheckActions} action.
   * @see #niagaraVirtualCompCheckActions 
   */
  public void niagaraVirtualCompCheckActions() { invoke(niagaraVirtualCompCheckActions, null, null); }

  ////////////////////////////////////////////////////////////////
  // Action "getProxyActionDefault"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code getProxyActionDefault} action.
   * @see #getProxyActionDefault(BString actionName) 
   */
  public static final Action getProxyActionDefault = newAction(260, BString.DEFAULT, null);
  
  /**
   * Invoke the {@code getProxyActionDefault} action.
   * @see #getProxyActionDefault 
   */
  @Override
  public BValue getProxyActionDefault(BString actionName) { return (BValue)invoke(getProxyActionDefault, actionName, null); }

  ////////////////////////////////////////////////////////////////
  // Action "niagaraVirtualCompUpdateStatus"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code niagaraVirtualCompUpdateStatus} action.
   * @see #niagaraVirtualCompUpdateStatus() 
   */
  public static final Action niagaraVirtualCompUpdateStatus = newAction(20, null);
  
  /**
   * Invoke the {@code niagaraVirtualCompUpdateStatus} action.
   * @see #niagaraVirtualCompUpdateStatus 
   */
  public void niagaraVirtualCompUpdateStatus() { invoke(niagaraVirtualCompUpdateStatus, null, null); }

  ////////////////////////////////////////////////////////////////
  // Action "niagaraVirtualCompDeviceStatusChanged"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code niagaraVirtualCompDeviceStatusChanged} action.
   * @see #niagaraVirtualCompDeviceStatusChanged() 
   */
  public static final Action niagaraVirtualCompDeviceStatusChanged = newAction(20, null);
  
  /**
   * Invoke the {@code niagaraVirtualCompDeviceStatusChanged} action.
   * @see #niagaraVirtualCompDeviceStatusChanged 
   */
  public void niagaraVirtualCompDeviceStatusChanged() { invoke(niagaraVirtualCompDeviceStatusChanged, null, null); }

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualComponent.class);
  
  /**
   * Looks up the agents registered on the resolved type's type info, keeps those that are this
   * TYPE and instantiates the default one. A module, type or missing-agent failure leaves comp
   * null, and a plain instance is returned instead. Other exceptions, such as a failed cast, are
   * not caught here.
   */
  public static final BNiagaraVirtualComponent make(BTypeSpec typeSpec) {
	    // Use the agent registered as this type's implementation for the given type, if any
	    BNiagaraVirtualComponent comp = null;
	    try
	    {
	      Type t = typeSpec.getResolvedType();
	      AgentList list = Sys.getRegistry().getAgents(t.getTypeInfo()); 
	      comp = (BNiagaraVirtualComponent)list.filter(AgentFilter.is(TYPE)).getDefault().getInstance();
	    }
	    catch (ModuleException e) { } catch (TypeException e) { } catch (NoSuchAgentException e) { }
	    if (comp == null)
	    {
	      comp = new BNiagaraVirtualComponent();
	    }
    return comp;
  }

  ///////////////////////////////////////////////
  //Finalize Watch
  ///////////////////////////////////////////////
  
  @Override
  public final Object fw(int ord, Object p0, Object p1, Object p2, Object p3)  { 
    // Maps callback ordinals to local handlers: 2, 3 and 4 go to changed, added and removed (with
    // their arguments cast), 11 and 12 to started and stopped, 17 and 18 to subscribed and
    // unsubscribed. Every ordinal, handled or not, is then passed to super.fw, so the base class
    // still sees each callback after the local work.
    switch( ord ) {
	  case 2: fwChanged((Property)p0, (Context)p1); break;
	  case 3: fwAdded((Property)p0, (Context)p1); break;
	  case 4: fwRemoved((Property)p0, (BValue) p1, (Context)p2); break;
	  case 11: fwStarted(); break;
	  case 12: fwStopped(); break;
	  case 17: fwSubscribed(); break;
	  case 18: fwUnsubscribed(); break;

    }
    return super.fw(ord, p0, p1, p2, p3);
  }

  /**
   * Builds handlers for the properties already present at start. Properties added later come in
   * through fwAdded, and addToPropHandler does all the filtering.
   */
  private void fwStarted() {
	  Property[] props = getPropertiesArray();
      for (int i = 0; i < props.length; i++)
      {
        addToPropHandler(props[i]);
      }
  }
  
  /**
   * Handlers are stopped from a snapshot, then the list is cleared, so a later start builds a
   * fresh set in fwStarted instead of reusing stopped handlers.
   */
  private void fwStopped() {
  	//Stop all of the property handlers if stopped
  	NiagaraVirtualPropertyHandler[] handlers = propertyHandlerArray.toArray();
  	for (int i = 0; i < handlers.length; i++)
  	{
  	  handlers[i].stop();
  	}
  	propertyHandlerArray.clear();
  }

  
  /**
   * Called when the component is subscribed.
   * 
   * If the actions haven't been fetched yet, they are fetched.
   * The property handlers are subscribed each time.
   */
  private void fwSubscribed()
  {
    // Subscription changes on a component that is not running are ignored, because no handlers are
    // live to act on them.
    if (!isRunning())
    {
      return;
    }
    
    // Actions are fetched only once per load. With handlers, the first handler fetches them as
    // part of its subscription. With none, the check is posted to the policies queue.
    // A snapshot is taken, so iteration needs no lock while handlers are added or removed.
    NiagaraVirtualPropertyHandler[] handlers = propertyHandlerArray.toArray();
    // With no handlers, the stale bit is cleared directly, since no handler will report read data
    // that could clear it.
    if (handlers.length == 0)
    {
      if (actionFetchRequired)
      {
        //No property handlers, so check the actions asynchronously
        getNiagaraVirtualGateway().getNiagaraVirtualPolicies().postAsync(new Invocation(this, niagaraVirtualCompCheckActions, null, null));
      }
      getNiagaraVirtualCompInfo().setStatus(BStatus.makeStale(getNiagaraVirtualCompInfo().getStatus(), false));
    }
    else
    {
      for (int i = 0; i < handlers.length; i++)
      {
        // Only the first handler is asked to fetch actions; updateActions clears
        // actionFetchRequired, so later subscriptions skip the fetch.
        if (i == 0 && actionFetchRequired)
        {
          handlers[i].fetchActionsForComponent(); 
        }
        handlers[i].subscribed();
      }
    }
    // Recomputes status after every handler has been told it is subscribed, so the handlers' bits
    // are included.
    niagaraVirtualCompUpdateStatus();
  }
  
  /**
   * When there are no handlers, the stale bit is set here because nothing else will mark the data
   * old. unsubscribeHandlers then recomputes status, which carries that stale bit over from the
   * info status.
   */
  private void fwUnsubscribed()
  {
    if (!isRunning())
    {
      return;
    }
    
    if (!propertyHandlerArray.hasPropertyHandlers())
    {
      getNiagaraVirtualCompInfo().setStatus(BStatus.makeStale(getNiagaraVirtualCompInfo().getStatus(), true));
    }
    
    unsubscribeHandlers();
  }
  
  /**
   * While running, each added property may get a handler. An added virtual action named "set" also
   * produces a local "set" slot. While not running, only the flags of non-component value
   * properties are adjusted.
   */
  private void fwAdded(Property property, Context context)
  {
	  if (isRunning())
	  {
		  addToPropHandler(property);
		  if (property.isAction())
		  {
			  BAction action = (BAction)get(property);
			  if (action instanceof BVirtualAction)
			  {
				  BVirtualAction proxyAction = (BVirtualAction)action;
				  //Only add a 'set' action if none exists yet
				  if (proxyAction.getProxyActionName().equals("set") && get("set") == null)
				  {
					  // An empty type spec becomes a null type, so the new BVirtualAction is built
					  // with no return or parameter type.
					  BTypeSpec returnTypeSpec = proxyAction.getReturnTypeSpec();
					  Type returnType = returnTypeSpec.isNull()?null:returnTypeSpec.getResolvedType();
					  BTypeSpec paramTypeSpec = proxyAction.getParamTypeSpec();
					  Type paramType = paramTypeSpec.isNull()?null:paramTypeSpec.getResolvedType();
					  BVirtualAction newAction = new BVirtualAction(proxyAction.getProxyActionName(), proxyAction.getProxyActionDisplayName(), returnType, paramType, proxyAction.getProxyActionFlags(),
							  proxyAction.getFacets());
					  // The new slot copies the source slot's flags, ORs in 4 and clears
					  // NIAGARA_VIRTUAL_SLOT_FLAG, so getDisplayName and findPropertyByName do not
					  // treat it as a virtual slot. Adding it calls fwAdded again, but get("set")
					  // is then non-null, so it does not add another.
					  int flags = getFlags(property);
					  flags |= 4;
					  flags &= ~NIAGARA_VIRTUAL_SLOT_FLAG;
					  add("set", newAction, flags, getSlotFacets(property), context);
				  }
			  }
		  }
	  }
    else
    {
      //Fix flags (of added) if required....
      
      if (property.isTopic())
      {
        return;
      }
      
      if (property.isAction())
      {
        return;
      }

      BValue val = get(property);
      if (!val.isComponent())
      {
        BFacets facets = getSlotFacets(property);

        int flags = getFlags(property);
        // NiagaraVirtualUtil computes the flags from the value, its current flags and facets.
        // setFlags is called only when they differ, which avoids a change event for an unchanged
        // value.
        int newFlags = NiagaraVirtualUtil.getVirtualFlags(val, flags, facets);
        if (newFlags != flags)
        {
          setFlags(property, newFlags);
        }
      }      
    }
  }

  /**
   * The handler is matched by Property identity and removed under the HandlerArray lock before
   * being stopped, so no later snapshot includes it.
   */
  private void fwRemoved(Property property, BValue oldValue, Context context)
  {
    if (!isRunning())
    {
      return;
    }
    
    NiagaraVirtualPropertyHandler     handler = propertyHandlerArray.findAndRemove(property);
    
    // Stop the handler of the removed property
    if (handler != null)
    {
      handler.stop();
    }
  }
  
  /**
   * Turns a local property change into an asynchronous remote write. Changes are skipped when the
   * component is not running, when they come from a handler's read, and for actions, topics,
   * properties without the user-defined-1 flag, read-only properties and component values.
   */
  private void fwChanged(Property property, Context context)
  {
    if (!isRunning())
    {
      return;
    }
    
    // Values set by a handler's read arrive with this context. Skipping them keeps a value just
    // read from the remote station from being written straight back.
    if (context == NiagaraVirtualPropertyHandler.readUpdateContext)
    {
      return;
    }
    
    if (property.isAction())
    {
      //Do nothing with Actions
      return;
    }
    
    if (property.isTopic())
    {
      return;
    }
    
    // Only user defined (virtual) properties are written
    if (!Flags.isUserDefined1(this, property))
    {
      return;
    }
     
    if (Flags.isReadonly(this, property))
    {
      return;
    }
    
    BValue val = get(property);
    if (val.isComponent())
    {
      //We don't update components either
      return;
    }
    
    if (property == niagaraVirtualCompInfo)
    {
      getLog().log(Level.SEVERE, "Invalid State -> Attempting to write Virtual Comp Info!");
    }
    
    // A writable virtual property with no handler cannot be written, for example a hidden one that
    // addToPropHandler skipped.
    NiagaraVirtualPropertyHandler handler = propertyHandlerArray.find(property);
    if (handler == null)
    {
      getLog().log(Level.SEVERE, "Could not perform Niagara Virtual Component write. Could not find Property Handler");
      return;
    }
    
    // A substitute value supplies the value actually sent. If it returns null, nothing is written
    // and only a FINE log is made.
    if (val instanceof BINiagaraVirtualPropertySubstitute)
    {
      val = ((BINiagaraVirtualPropertySubstitute)val).nvWrite(this);
      if (val == null)
      {
        if (getLog().isLoggable(Level.FINE))
        {
          getLog().fine("Could not perform Niagara Virtual Component write. Could not get valid Property to write for INiagaraVirtualPropertySubstitute");
        }
        return;
      }
    }
    
    // Posted to the policies queue rather than written inline. A queued request for the same
    // property of this component is equal to this one, so the queue can coalesce them.
    WriteRequest writeRequest = new WriteRequest(this, handler, val);
    this.getNiagaraVirtualGateway().getNiagaraVirtualPolicies().postAsync(writeRequest);
  }
  
  
  /**
   * Job that performs one remote property write. Its coalesce key is the request itself. equals
   * compares the handler name and the component, so two writes to the same property are equal.
   * coalesce returns the argument passed in, not this request.
   */
  private final class WriteRequest implements Runnable, ICoalesceable
  {
    private WriteRequest(BNiagaraVirtualComponent vComp, NiagaraVirtualPropertyHandler handler, BValue val)
    {
      this.vComp = vComp;
      this.handler = handler;
      // The value is copied when the request is built, so changes made to the local property after
      // posting do not alter what this request writes.
      this.val = (BValue)val.newCopy(true);
      
      // Computed once from the same two parts that equals compares, so equal requests always share
      // a hash code.
      hashCode = vComp.hashCode() ^ handler.getName().hashCode();
    }
    
    @Override
    public void run()
    {
      try
      {
        // Writes by the remote slot ORD and the handler's property name. Success is reported to
        // the handler with writeOk; any exception goes to writeFail with its message and is also
        // logged through the comms error channel.
        getComms().write(getNiagaraVirtualCompInfo().getSlotOrd(), handler.getName(), val, getDisplayName(null) + ": Niagara Virtual Write");
        handler.writeOk();
      }
      catch (Exception e)
      {
        String name = "";
        if (handler != null)
        {
          name = handler.getName();
          handler.writeFail(e.getMessage());
        }
        getComms().error("Writing to Niagara Virtual Property: " + name, e);
      }
    }
    
    @Override
    public boolean equals(Object obj)
    {
      if (obj == null)
      {
        return false;
      }
      if (!(obj instanceof WriteRequest))
      {
        return false;
      }
      WriteRequest wr = (WriteRequest)obj;
      return wr.handler.getName().equals(handler.getName()) && wr.vComp.equals(vComp);
    }
    
    @Override
    public int hashCode()
    {
      return hashCode;
    }
    
    @Override 
    public ICoalesceable coalesce(ICoalesceable c)
    {
      return c;
    }

    @Override
    public Object getCoalesceKey()
    {
      return this;
    }
    
    private final BNiagaraVirtualComponent         vComp;
    private final NiagaraVirtualPropertyHandler    handler;
    private final BValue                           val;
    private final int                              hashCode;
  }
  
  ////////////////////////////////////////////////////////////////
  // BComponent
  ////////////////////////////////////////////////////////////////
  
  public final String getDisplayName(Slot slot, Context cx) {
    // Custom names apply only to properties and actions with the virtual slot flag, and never to
    // the info slot. The lookup order is the displayNames map, then a mixin's name (unless
    // frozen), then the lexicon of the remote type's module, then the slot name, made friendly if
    // frozen or unescaped if not.
    if ((slot.isProperty() || slot.isAction()) && (slot != niagaraVirtualCompInfo) && ((getFlags(slot) & NIAGARA_VIRTUAL_SLOT_FLAG) == NIAGARA_VIRTUAL_SLOT_FLAG))
    {
      //Use the name from the 'displayNames' name map if there is one
      Property p = getProperty("displayNames");
      if (p != null && p.getType().is(BNameMap.TYPE))
      {
        BNameMap nameMap = (BNameMap)get(p);
        BFormat format = nameMap.get(slot.getName());
        if (format != null)
        {
          return format.format(null, cx);
        }
      }
      
      try
      {
        BFacets facets = getSlotFacets(slot);
        // These literal keys match NIAGARA_VIRTUAL_FROZEN and NIAGARA_VIRTUAL_SLOT_NAME. The slot
        // name facet falls back to the local slot name.
        boolean frozen = facets.getb("nVirtualFroz", false);
        String slotName = facets.gets("nVirtualSN", slot.getName());
    	try
        {
		    // If the parser throws, slotName keeps the facet value unchanged.
		    VirtualSlotNameParser parser = VirtualSlotNameParser.make(SlotPath.unescape(slotName)).parsePartial();
		    slotName = parser.getSlotName(); 
        }
        catch (Exception e) {}
        
	    if (!frozen)
	    {
          //Use the display name of the mixin if it exists...
          BValue val = get((Property)slot); 
          // A child virtual is not itself a mixin, so a default instance of its remote type (from
          // the nVirtualTS facet) is created to ask for the mixin display name. An empty or
          // unloadable type spec skips this.
          if (val instanceof BNiagaraVirtualComponent)
          {
            String orgTypeSpec = facets.gets("nVirtualTS", "");
            if (orgTypeSpec.length() > 0)
            {
              try
              {
                Type t = Sys.getType(orgTypeSpec);
                BObject defaultObj = t.getInstance();
                if (defaultObj instanceof BIMixIn)
                {
                  return ((BIMixIn)defaultObj).getDisplayNameInParent(cx);
                }
              }
              catch (Exception e) { }
            }
          }
          else if (val instanceof BIMixIn)
          {
            return ((BIMixIn)val).getDisplayNameInParent(cx);
          }
	    }
        
        try
        {
          // The lexicon module comes from the remote component's type, not this class. Any
          // Throwable here, such as an unknown type, falls through to the slot name.
          Type t = Sys.getType(getNiagaraVirtualCompInfo().getTypeSpec());
          String module = t.getModule().getModuleName();
          
          //Look up the slot name in the lexicon of the component type's module
          
          String n = Lexicon.make(module, cx).get(slotName);
          if (n != null)
          {
            return n;
          }
        }
        catch (Throwable e) {}
        
        // Frozen slots use TextUtil.toFriendly on the slot name; dynamic ones use the unescaped
        // name as is.
        if (frozen)
        {
          return TextUtil.toFriendly(slotName);
        }
        return SlotPath.unescape(slotName);
        
      }
      catch (Exception e) {}
    }
    // Reached for non-virtual slots, for the info slot, and when any step above throws outside its
    // own catch.
    return super.getDisplayName(slot, cx);
  }

  /**
   * Override the base class to get access to get the NiagaraVirtual facet.
   * 
   * The base return value is immutable, so know that before modifying.
   * 
   * @param slot the slot whose facets are being requested
   * @return the facets associated with the slot
   */
  public final BFacets getSlotFacets(Slot slot) {
    // Adds NIAGARA_VIRTUAL=true for slots with the user-defined-1 flag. BFacets.make builds new
    // facets, so the base facets are not modified.
    BFacets facets = super.getSlotFacets(slot);
    if (Flags.isUserDefined1(this, slot))
    {
      return BFacets.make(facets, NIAGARA_VIRTUAL, BBoolean.TRUE);
    }
    else
    {
      return facets;
    }
  }
  
  /**
   * Allow anything as a parent.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return true;
  }
  
  /**
   * Resolves the policies from a service ORD against the virtual gateway and leases them if they
   * are not running. It then keeps only the agents whose type the policies accept for this
   * component. Any failure returns the unfiltered base list.
   */
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    
    try
    {
      BNiagaraVirtualPolicies virtualPolicies = (BNiagaraVirtualPolicies)BOrd.make("service:niagaraDriver:NiagaraVirtualNetworkExt").get(getVirtualGateway());
      if (!virtualPolicies.isRunning())
      {
        virtualPolicies.lease();
      }
      
      final BNiagaraVirtualPolicies fVirtualPolicies = virtualPolicies;
      
      list = list.filter
      (
        new Predicate<AgentInfo>()
        {
          public boolean test(AgentInfo agent)
          {
            return fVirtualPolicies.supportsRemoteAgentType(agent.getAgentType(), BNiagaraVirtualComponent.this);
          }
        }
      );
      
    }
    catch (Exception e) { }
    
    return list;
  }
  
  /**
   * Loads the virtuals named by the PX view slots, then calls virtualInitialized().
   */
  final void fwVirtualInitialized() {
	 //Pre-load any sub spaces that are defined by the PX view
	  try
	  {
		  // Only when PX views are a supported agent type, the names stored in the facet of this
		  // component's slot in its parent are decoded. Those not yet present as children are
		  // loaded in one gateway call. Any error is ignored, and virtualInitialized still runs.
		  BNiagaraVirtualGateway gateway = getNiagaraVirtualGateway();
		  if (gateway.getNiagaraVirtualPolicies().supportsRemoteAgentType(BPxView.TYPE.getTypeInfo(), this))
		  {
			  String encodedViewSlotNames = this.getSlotFacets(getPropertyInParent()).gets(NIAGARA_VIRTUAL_PX_VIEW_SLOTS, null);
			  if (encodedViewSlotNames != null)
			  {
				  BNameList viewSlotNames = (BNameList) BNameList.DEFAULT.decodeFromString(encodedViewSlotNames);
				  String[] names = viewSlotNames.getNames();
				  List<BOrd> viewOrds = new ArrayList<>(names.length);
				  for (String viewSlotName : names)
				  {
					  if (this.get(viewSlotName) == null)
					  {
						  viewOrds.add(NiagaraVirtualUtil.addSlotNameToOrd(getNavOrd(), viewSlotName));
					  }
				  }
				  if (!viewOrds.isEmpty())
				  {
					  gateway.ensureVirtualsLoaded(viewOrds.toArray(new BOrd[viewOrds.size()]));
				  }
			  }
		  }
		  } catch (Exception ex) {
		}

	  virtualInitialized();
  }
  
  /* no default behavior */
  public void virtualInitialized()
  {
  }
  
  /**
   * A handler is made only while running, for a non-action, non-topic, non-hidden property with
   * the virtual slot flag whose value is not a component.
   */
  private void addToPropHandler(Property property)
  {
	if (isRunning() && !property.isAction() && !property.isTopic())
    {
	      if ((getFlags(property) & NIAGARA_VIRTUAL_SLOT_FLAG) == NIAGARA_VIRTUAL_SLOT_FLAG && !get(property).isComponent())
	      {
	        if (!Flags.isHidden(this, property))
	        {
	          try
	          {
	            // Adding the first handler marks the info status stale until handlers report read
	            // data; fwSubscribed clears stale only in the case with no handlers.
	            if (!propertyHandlerArray.hasPropertyHandlers())
	            {
	              getNiagaraVirtualCompInfo().setStatus(BStatus.makeStale(getNiagaraVirtualCompInfo().getStatus(), true));
	            }
	            // A handler that cannot be built is logged, and the property stays without a
	            // handler, so fwChanged later refuses writes to it.
	            propertyHandlerArray.add(NiagaraVirtualPropertyHandler.make(getStationAdapter(), this, property));
	          }
	          catch (Exception e)
	          {
	            getLog().log(Level.SEVERE, "Could not parse virtual slot path information", e);
	          }
	        }
	      }
    }
  }
  
  /**
   * Handler list in which every method is synchronized on the instance. toArray hands out a copy,
   * so callers iterate without holding the lock while handlers are added or removed.
   * doNiagaraVirtualCompUpdateStatus and readOkMappedVirtualInfo also lock on this object to guard
   * mappedStatus.
   */
  private static final class HandlerArray
  {
    private synchronized void add(NiagaraVirtualPropertyHandler handler)
    {
      array.add(handler);
    }
    
    private synchronized NiagaraVirtualPropertyHandler findAndRemove(Property p)
    {
      // find takes the same monitor again, which Java allows, so the lookup and removal happen as
      // one step.
      NiagaraVirtualPropertyHandler handler = find(p);
      if (handler != null)
      {
        array.remove(handler);
      }
      return handler;
    }
    
    private synchronized NiagaraVirtualPropertyHandler[] toArray()
    {
      // trim returns an array of exactly size() elements, so callers can loop to length without
      // null checks.
      return (NiagaraVirtualPropertyHandler[])array.copy().trim();
    }
    
    private synchronized void clear()
    {
      array.clear();
    }
    
    private synchronized boolean hasPropertyHandlers()
    {
      return array.size() > 0;
    }
    
    private synchronized int size()
    {
      return array.size();
    }
    
    private synchronized NiagaraVirtualPropertyHandler find(Property prop)
    {
      Iterator it = array.iterator();
      while (it.hasNext())
      {
        NiagaraVirtualPropertyHandler handler = (NiagaraVirtualPropertyHandler)it.next();
        // Matches by Property identity, not by name.
        if (handler.getProperty() == prop)
        {
          return handler;
        }
      }
      return null;
    }
    
    private final Array<NiagaraVirtualPropertyHandler> array = new Array(NiagaraVirtualPropertyHandler.class);
  }
  
  /**
   * The gateway is cached in gw under monitor. It is taken first from getVirtualGateway(); while
   * running, its ORD is stored in the info so a later resolve can go through that ORD against the
   * host. If nothing resolves, gw stays null and the next call tries again. getComms,
   * getStationAdapter and getLog dereference the result.
   */
  public final BNiagaraVirtualGateway getNiagaraVirtualGateway()
  {
    synchronized (monitor)
    {
      if (gw != null)
      {
        return gw;
      }
      
      gw = (BNiagaraVirtualGateway)getVirtualGateway();
      if (gw != null)
      {
        if (isRunning())
        {
          getNiagaraVirtualCompInfo().setGateway(gw.getOrdInSession());
        }
      }
      else if (!getNiagaraVirtualCompInfo().getGateway().isNull())
      {
        try
        {
          gw = (BNiagaraVirtualGateway)getNiagaraVirtualCompInfo().getGateway().get(getHost());
        }
        catch (Exception e)
        {
          System.out.println("Error attempting to resolve Niagara Virtual Gateway: " + getNiagaraVirtualCompInfo().getGateway() + "...");
          e.printStackTrace();
        }
      }
      else if (isRunning())
      {
        System.out.println("Could not resolve Niagara Virtual Gateway (ORD reference is NULL)");
      }
    return gw;
    }
  }
  
  public final Logger getLog()
  {
    // Logging goes through the station adapter, so it depends on the gateway resolving.
    return getStationAdapter().getLog();
  }
 
  final void close()
  {
    // Closes every handler but leaves them in the list; fwStopped is what stops and removes them.
    NiagaraVirtualPropertyHandler[] handlers = propertyHandlerArray.toArray();
    for (int i = 0; i < handlers.length; i++)
    {
      handlers[i].close();
    }
  }
    
  ////////////////////////////////////////////////////////////////
  // IProxyActionParent
  ////////////////////////////////////////////////////////////////
  
  public final String getPointId()
  {
    // The point id is the remote slot ORD held in the info, as a string.
    return getNiagaraVirtualCompInfo().getSlotOrd().toString();
  }

  public final BValue invokeAction(BVirtualAction action, BValue arg) throws Exception
  {
    return getComms().invokeAction(this, action, arg, "ProxyActionInvoke");
  }
  
  public final BValue doGetProxyActionDefault(BString actionName) throws Exception
  {
    if (getComms().isTraceOn())
    {
      getComms().trace("getProxyActionDefault " + actionName); 
    }
    
    // The action slot is looked up by name and cast, so the name must belong to a BVirtualAction
    // slot.
    BVirtualAction action = (BVirtualAction)get(actionName.toString());
    
    return getComms().getActionDefault(this, action, getDisplayName(null) + ": Niagara Virtual Proxy Action Default");
  }
  
  /**
   * Runs under monitor, so it cannot interleave with updateActions or reloadActionsIfLoaded. If
   * the gateway is unlicensed, the station is disabled or virtuals are off, it returns without
   * clearing actionFetchRequired, so the next subscription tries again. A failed load is logged
   * and the flag stays set.
   */
  public final void doNiagaraVirtualCompCheckActions() throws Exception
  {
    if (!isRunning())
    {
      return;
    }
    
    synchronized (monitor)
    {
      if (actionFetchRequired)
      {
        INiagaraVirtualStationAdapter adapter = getStationAdapter();
        
        if (!getNiagaraVirtualGateway().isLicensed())
        {
          return;
        }
        
        if (adapter.getStationStatus().isDisabled())
        {
          return;
        }
        
        if (!adapter.isVirtualsEnabled())
        {
          return;
        }
        
        try
        {
          updateActions(getComms().loadActions(this, getDisplayName(null) + ": Niagara Virtual Get Actions"));
        }
        catch (Exception e)
        {
          getComms().error("Could not get Actions back from component", e);
        }
      }
    }
  }
  
  /**
   * The counterpart of doNiagaraVirtualCompCheckActions. It refetches only when actions were
   * already loaded once, with the same licence and status guards; a component never subscribed is
   * left for its first fetch.
   */
  final void reloadActionsIfLoaded()
  {
    synchronized (monitor)
    {
      if (!actionFetchRequired)
      {
        INiagaraVirtualStationAdapter adapter = getStationAdapter();
        

        if (!getNiagaraVirtualGateway().isLicensed())
        {
          return;
        }
        
        if (adapter.getStationStatus().isDisabled())
        {
          return;
        }
        
        if (!adapter.isVirtualsEnabled())
        {
          return;
        }
        
        
        try
        {
          updateActions(getComms().loadActions(this, getDisplayName(null) + ": Niagara Virtual Get Actions"));
        }
        catch (Exception e)
        {
          getComms().error("Could not get Actions back from component", e);
        }
      } 
    }
  }

  /**
   * Merges fetched actions into the slots and records each in the virtual cache. New actions that
   * pass checkVirtualAdd are added with NIAGARA_VIRTUAL_SLOT_FLAG. Existing ones are replaced,
   * which triggers a reorder that puts actions first in fetch order. The finally block clears
   * actionFetchRequired even on failure, so a failed update is not retried on the next
   * subscription.
   */
  void updateActions(BVirtualAction[] actions)
  {
    synchronized (monitor)
    {
      if (getLog().isLoggable(Level.FINE))
      {
        getLog().fine("updateActions - Virtuals - " + getSlotPathOrd());
      }
      
      try
      {
        // Existing display names are collected first and updated per action, then written back
        // once through setDisplayNames.
        HashMap<String, BFormat>         names = NiagaraVirtualUtil.getDisplayNamesHashMap(this);
        boolean                          reorder = false;
        
        Array<Property> propArray = new Array<Property>(Property.class);
        
        for (int i = 0; i < actions.length; i++)
        {
          try
          {
            Property p = getProperty(actions[i].getProxyActionName());
            if (p == null)
            {
              {
                BSlotInfo info = new BSlotInfo();
                info.setSlotName(actions[i].getProxyActionName());
                info.setSlotDisplayName(BFormat.make(actions[i].getProxyActionDisplayName()));
                info.setSlotFlags(actions[i].getProxyActionFlags());  
                info.setSlotType(BSlotType.action);
                info.setReturnTypeSpec(actions[i].getReturnTypeSpec().toString());
                
                BFacets facets = actions[i].getFacets();                                     
                // The virtual slot flag is added so getDisplayName and fwAdded recognise the
                // action as virtual.
                int flags = actions[i].getProxyActionFlags() | NIAGARA_VIRTUAL_SLOT_FLAG;
                
                if (checkVirtualAdd(info, actions[i], facets, flags))
                {
                  p = add(actions[i].getProxyActionName(), actions[i], flags, facets, null);
                }
              }
            }
            else
            {
              set(actions[i].getProxyActionName(), actions[i]);
              // A slot with this name already existed and was replaced in place, so its position
              // may no longer follow the fetch order.
              reorder = true;
            }
            // p stays null when checkVirtualAdd rejects a new action; such an action gets no
            // display name entry and takes no part in ordering.
            if (p != null)
            {
              propArray.add(p);
              String nameMapDisplayName = actions[i].getProxyActionDisplayName();
              // An empty remote display name leaves any existing map entry untouched.
              if (nameMapDisplayName.length() > 0)
              {
                names.put(actions[i].getProxyActionName(), BFormat.make(nameMapDisplayName));  
              }
            }
          }
          catch (Exception e)
          {
            getLog().log(Level.SEVERE, "Could not add Proxy Action to Virtual", e);
          }
        }
        
        NiagaraVirtualUtil.setDisplayNames(this, names);
        
        if (reorder)
        {
          //Add the rest of the current properties at the end of the action array
          Property[] orgProps = getDynamicPropertiesArray();
          // Non-action dynamic properties are appended after the actions, keeping their current
          // relative order.
          for (int i = 0; i < orgProps.length; i++)
          {
            if (!orgProps[i].isAction())
            {
              propArray.add(orgProps[i]);
            }
          }
          
          final Property[] props = (Property[])propArray.trim();   
          
          Array<Property> dynProps = new Array(Property.class);
          dynProps.addAll(getDynamicPropertiesArray());
          dynProps = dynProps.sort
          (
            new Comparator<Property>() {

              public int compare(Property p1, Property p2)
              {
                // Sorts by position in props, so a property listed earlier comes first. For props
                // [a1, a2, x], comparing x with a1 finds indexes 2 and 0 and returns 1, so x is
                // placed after a1.
                int index1 = -1;
                int index2 = -1;
                for (int i = 0; i < props.length; i++)
                {
                  if (props[i] == p1)
                  {
                    index1 = i;
                  }
                  else if (props[i] == p2)
                  {
                    index2 = i;
                  }
                  if (index1 > -1 && index2 > -1)
                  {
                    break;
                  }
                }
                return ((index1 > index2) ? 1 : -1);
              }
            }
          );
          // Applies the sorted order to the dynamic slots only.
          reorder((Property [])dynProps.trim());
        }
        
        BNiagaraVirtualCache cache = getNiagaraVirtualGateway().getNiagaraVirtualPolicies().getCache();
        // Every fetched action is cached, including those rejected by checkVirtualAdd, keyed by
        // the station name and this component's virtual ORD extended with the action's virtual
        // path name.
        for (int i = 0; i < actions.length; i++)
        {
          BSlotInfo info = new BSlotInfo();
          info.setSlotName(actions[i].getProxyActionName());
          info.setSlotDisplayName(BFormat.make(actions[i].getProxyActionDisplayName()));
          info.setSlotOrd(getNiagaraVirtualCompInfo().formSlotOrd(actions[i].getProxyActionName()));
          // The frozen marker travels as a facet on the action. It is moved into the isFrozen
          // field and removed from the cached facets.
          info.setIsFrozen(actions[i].getFacets().getb(NIAGARA_VIRTUAL_FROZEN, false));
          info.setIsComponent(false);
          info.setSlotType(BSlotType.action);
          
          info.setIsNiagaraVirtual(false);
          Type paramType = actions[i].getParameterType();
          if (paramType != null)
          {
            info.setTypeSpec(paramType.toString());
          }
          
          info.setFacets(BFacets.makeRemove(actions[i].getFacets(), NIAGARA_VIRTUAL_FROZEN));
          info.setSlotFlags(info.getSlotFlags() | actions[i].getProxyActionFlags());

          Type returnType = actions[i].getReturnType();
          if (returnType != null)
          {
            info.setReturnTypeSpec(returnType.toString());
          }
          
          BOrd vOrd = formVirtualOrd(VirtualPath.toVirtualPathName(actions[i].getProxyActionName()));
          
          cache.update(getStationAdapter().getStationName(), vOrd, info);
        }
      }
      finally
      {
        actionFetchRequired = false;
      }
    }
  }
  
  /**
   * A discovered icon is used only when it is not BIcon.DEFAULT, has at least one ORD, and every
   * ORD resolves. If one ORD of two fails to resolve, the icon is dropped. When no discovered icon
   * is used and the icon is still DEFAULT_ICON, the remote type's own icon is badged and used. Any
   * exception resets the icon to DEFAULT_ICON.
   */
  final void makeIcon(BIcon discoveredIcon)
  {
    try
    {
      boolean useDiscoveredIcon = false;
      
      if (!BIcon.DEFAULT.equals(discoveredIcon))
      {
        useDiscoveredIcon = true;
        
        BOrdList ordList = discoveredIcon.getOrdList();
        
        if (ordList.size() >= 1)
        {
          Iterator<BOrd> ords = ordList.iterator();
          while(useDiscoveredIcon && ords.hasNext())
          {
            try
            {
              ords.next().get();
            }
            catch (Exception e)
            {
              useDiscoveredIcon = false;
            }
          }
        }
        else
        {
          useDiscoveredIcon = false;
        }
        
        if (useDiscoveredIcon)
        {
          setIcon(makeVirtualIcon(discoveredIcon));
        }
      }
      
      if (!useDiscoveredIcon && getIcon().equals(DEFAULT_ICON))
      {
        // Creates an instance of the remote type only to read its icon; the lookup fails, and the
        // catch applies, if the type spec cannot be resolved.
        setIcon(makeVirtualIcon(Sys.getType(getNiagaraVirtualCompInfo().getTypeSpec()).getInstance().getIcon()));
      }
    }
    catch (Exception e)
    {
      setIcon(DEFAULT_ICON);
    }
  }
  
  /**
   * Adds the ghost badge unless some ORD of the icon already equals one of the badge's ORDs.
   * Applying it twice therefore does not stack two badges.
   */
  private static BIcon makeVirtualIcon(BIcon ic)
  {
    BOrd[] ords = ic.getOrdList().toArray();
    BOrd[] ghostOrds = GHOST_ICON.getOrdList().toArray();
    boolean hasGhost = false;
    for (int i = 0; i < ords.length && !hasGhost; i++)
    {
      for (int j = 0; j < ghostOrds.length; j++)
      {
        if (ords[i].equals(ghostOrds[j]))
        {
          hasGhost = true;
          break;
        }
      }
    }
    
    if (!hasGhost)
    {
      return BIcon.make(ic, GHOST_ICON);
    }
    
    return ic;
  }

  public void spy(SpyWriter out) throws Exception
  {
    // The virtual information is written ahead of the base class's spy output.
    spyInfo(out);
    super.spy(out);
  }
  
  public final void spyInfo(SpyWriter out) throws Exception
  {
    out.startProps("Niagara Virtual Component Information");
    BNiagaraVirtualComponentInfo info = getNiagaraVirtualCompInfo();
    
    out.prop("Virtual Status", info.getStatus());
    out.prop("Type Specification", info.getTypeSpec());
    out.prop("Slot ORD", info.getSlotOrd());
    out.prop("Last Failure Cause", info.getLastFailureCause());
    out.endProps();
    
    out.startTable(true);
    // The title spans 9 columns, matching the nine th cells below and the nine td cells written
    // for each handler.
    out.trTitle("Fox Point Channel Subscriptions", 9);
    out.w("<tr>");
    out.th("Name"); 
    out.th("Type"); 
    out.th("Message Id"); 
    out.th("Last Read");
    out.th("Last Write");
    out.th("Subscription State");
    out.th("Subscription Status");
    out.th("Read Status");
    out.th("Write Status");  
    out.w("</tr>");
    
    NiagaraVirtualPropertyHandler[] handlers = propertyHandlerArray.toArray();
    for (int i = 0; i < handlers.length; i++)
    {
      StringBuffer rowBuff = new StringBuffer();
      rowBuff.append("<tr");
      try
      {
        // gx:Color is looked up by type name and its toHtmlString is called reflectively. The
        // default color is decoded from a fixed string. Any failure leaves the row without a
        // background color.
        BSimple color = (BSimple)Sys.getType("gx:Color").getInstance();
        BSimple defaultColor = (BSimple)color.decodeFromString("#90ee90");
        BSimple newColor = handlers[i].getOverallStatus().getBackgroundColor(defaultColor);

        {
          //gx:Color is looked up reflectively to get its html color string
          Method toHtmlStringMethod = newColor.getClass().getMethod("toHtmlString");
          String colorStr = toHtmlStringMethod.invoke(newColor).toString();
          if (colorStr != null)
          {
            rowBuff.append(" bgcolor='").append(colorStr).append("'");
          }
        }
      }
      catch (Exception e) { }
      
      rowBuff.append(">");
      
      out.w(rowBuff.toString());
      
      StringBuffer nameBuff = new StringBuffer();
      nameBuff.append("<a href='");
      nameBuff.append(handlers[i].getProperty().getName());
      nameBuff.append("'>");
      nameBuff.append(handlers[i].getName());
      nameBuff.append("</a>");
       
      String lastReadDur = "-";
      long lastReadTicks = handlers[i].getLastReadTicks();
      // Zero ticks means the handler never read, so "-" is shown; otherwise the elapsed time since
      // the last read is formatted as a BRelTime.
      if (lastReadTicks != 0L)
      {
        lastReadDur = BRelTime.toString(Clock.ticks() - lastReadTicks);
      }
      
      String lastWriteDur = "-";
      long lastWriteTicks = handlers[i].getLastWriteTicks();
      if (lastWriteTicks != 0L)
      {
        lastWriteDur = BRelTime.toString(Clock.ticks() - lastWriteTicks);
      }
      
      out.td(nameBuff.toString());
      out.td(handlers[i].getProperty().getType());
      out.td((new Integer(handlers[i].getMessageId())).toString());
      out.td(lastReadDur);
      out.td(lastWriteDur);
      
      out.td(handlers[i].getSubscriptionState());
      out.td(handlers[i].getSubscriptionStatus());
      
      out.td(handlers[i].getReadStatus());
      out.td(handlers[i].getWriteStatus());
      
      out.w("</tr>");
    }
    
    out.endTable();
  }

  /////////////////////////////
  // Status
  /////////////////////////////
  
  public BStatus getStatus()
  {
    // The component's BIStatus is whatever doNiagaraVirtualCompUpdateStatus last stored in the
    // info.
    return getNiagaraVirtualCompInfo().getStatus(); 
  }
  
  /**
   * Rebuilds the info status, starting from the station status and adding the disabled bit when
   * virtuals are off. Down or fault records a failure cause naming the local and remote stations.
   * Handler bits or the previous stale and fault bits are merged, then a mapped status when
   * everything is otherwise clean.
   */
  public final void doNiagaraVirtualCompUpdateStatus()
  {
    INiagaraVirtualStationAdapter adapter = getStationAdapter();
    BStatus status = adapter.getStationStatus();
    
    if (!adapter.isVirtualsEnabled())
    {
      status = BStatus.makeDisabled(status, true);
    }
    
    if (status.isDown() || status.isFault())
    {
      StringBuffer buff = new StringBuffer();
      buff.append("Station Err: (");
      buff.append(Sys.getStation().getStationName());
      buff.append(" -> ");
      buff.append(adapter.getStationName());
      buff.append(") ");
      buff.append(status.toString());
      getNiagaraVirtualCompInfo().setLastFailureCause(buff.toString());
    }
    
    // Without handlers, only the stale and fault bits of the previous info status are carried
    // over; the other bits come from the station.
    if (!propertyHandlerArray.hasPropertyHandlers())
    {
      if (getNiagaraVirtualCompInfo().getStatus().isStale())
      {
        status = BStatus.makeStale(status, true);  
      }
      if (getNiagaraVirtualCompInfo().getStatus().isFault())
      {
        status = BStatus.makeFault(status, true);  
      }
    }
    else
    {
      // With handlers, the bits of every handler's overall status are ORed in. One stale handler
      // and one healthy handler give a stale result.
      NiagaraVirtualPropertyHandler[] handlers = propertyHandlerArray.toArray();
      int bits = 0;
      for (int i = 0; i < handlers.length; i++)
      {
        bits = handlers[i].getOverallStatus().getBits() | bits;
      }
      status = BStatus.make(status.getBits() | bits);
    }
    
    // A mapped remote status is merged only when the result is not disabled, stale, down or in
    // fault, and it is then marked overridden.
    if (mappedToNiagaraVirtual)
    {
      if (!status.isDisabled() && !status.isStale() && !status.isDown() && !status.isFault())
      {
        // Locks the HandlerArray object, the same lock readOkMappedVirtualInfo uses when it stores
        // mappedStatus.
        synchronized(propertyHandlerArray)
        {
          if (mappedStatus != null)
          {
            status = BStatus.make(status.getBits() | mappedStatus.getBits());
            status = BStatus.makeOverridden(status, true);
          }
        }
      }
    }
    
    getNiagaraVirtualCompInfo().setStatus(status);
  }
  
  /**
   * If the station is down, in fault or disabled, the gateway is not running, or virtuals are off,
   * handlers are unsubscribed. Otherwise only the status is recomputed.
   */
  public final void doNiagaraVirtualCompDeviceStatusChanged()
  {
    INiagaraVirtualStationAdapter adapter = getStationAdapter();
    BStatus status = adapter.getStationStatus();
    if (status.isDown() || status.isFault() || status.isDisabled() ||           
        !getNiagaraVirtualGateway().isRunning() || 
        !adapter.isVirtualsEnabled())
    {
      unsubscribeHandlers();
    }
    else
    {
      niagaraVirtualCompUpdateStatus();
    }
  }
 
  /**
   * Every handler is told it is unsubscribed, then status is recomputed, so the info reflects the
   * new handler states.
   */
  final void unsubscribeHandlers()
  {
    NiagaraVirtualPropertyHandler[] handlers = propertyHandlerArray.toArray();
    for (int i = 0; i < handlers.length; i++)
    {
      handlers[i].unsubscribed();
    }
    niagaraVirtualCompUpdateStatus();
  }
  
  /**
   * Sets the fault bit only when asked, always records the cause, and then unsubscribes handlers.
   * The status recompute that follows keeps the fault bit only when there are no handlers.
   */
  final void discoveryFail(String cause, boolean fault)
  {
    if (fault)
    {
      getNiagaraVirtualCompInfo().setStatus(BStatus.makeFault(getNiagaraVirtualCompInfo().getStatus(), true));
    }
    getNiagaraVirtualCompInfo().setLastFailureCause(cause);
    unsubscribeHandlers();
  }

  final void discoveryOk()
  {
    // Fault is cleared here only when there are no handlers, because with handlers the status is
    // rebuilt from their bits.
    if (!propertyHandlerArray.hasPropertyHandlers())
    {
      getNiagaraVirtualCompInfo().setStatus(BStatus.makeFault(getNiagaraVirtualCompInfo().getStatus(), false));
    }
  }
  
  /**
   * Shared by the lifecycle callbacks, the write path, the status update and spy. Callers take
   * snapshots with toArray.
   */
  private final HandlerArray propertyHandlerArray = new HandlerArray();
  
  /**
   * Set until updateActions finishes, including when it fails, and read by fwSubscribed to decide
   * whether actions must be fetched.
   */
  private boolean actionFetchRequired = true;
  /**
   * Guards gateway resolution in getNiagaraVirtualGateway and action fetching and updating.
   */
  private final Object monitor = new Object();
  
  private boolean mappedToNiagaraVirtual = false;
  /**
   * Last status read from the mapped remote virtual, guarded by propertyHandlerArray's lock.
   */
  private BStatus mappedStatus;
  
  public String toString(Context context)
  {
    // Text comes from the info property, not from the slot path.
    return getNiagaraVirtualCompInfo().toString(context);
  }

  
  /**
   * Turning the mapping on also sets NIAGARA_VIRTUAL_SLOT_FLAG on the info slot; turning it off
   * leaves that flag in place.
   */
  final void setMappedToNiagaraVirtual(boolean mappedToNiagaraVirtual)
  {
    this.mappedToNiagaraVirtual = mappedToNiagaraVirtual;
    if (mappedToNiagaraVirtual)
    {
      setFlags(niagaraVirtualCompInfo, getFlags(niagaraVirtualCompInfo) | NIAGARA_VIRTUAL_SLOT_FLAG);
    }
  }


  /**
   * Ignored unless mapped. A non-empty remote failure cause overwrites the local one, and the
   * remote status is stored for the next status update rather than applied immediately.
   */
  final void readOkMappedVirtualInfo(BNiagaraVirtualComponentInfo info)
  {
    if (getComms().isTraceOn())
    {
      getComms().trace("Called readOkMappedVirtualInfo: " + getVirtualOrd());
    }
    if (mappedToNiagaraVirtual)
    {
      if (info.getLastFailureCause().length() > 0)
      {
        getNiagaraVirtualCompInfo().setLastFailureCause(info.getLastFailureCause());
      }
      synchronized (propertyHandlerArray)
      {
        mappedStatus = info.getStatus();
      }
    }
  }
  
  /**
   * Cached gateway, resolved lazily under monitor by getNiagaraVirtualGateway.
   */
  private BNiagaraVirtualGateway gw;
  
  /**
   * Retrieve the ORD of the VirtualComp's "category".
   * <p>
   * The virtual path names are replaced by the original slot names of the components.
   *
   * @return Ord of VirtualComp's "category"
   */
  public final BOrd getCategorizableOrd()
  {
    // Starts at the gateway root and walks each non-empty name of a virtual path query. Each name
    // is replaced by the child's NIAGARA_VIRTUAL_SLOT_NAME facet, or by its own name, converted
    // back to a virtual path name. Other queries pass through unchanged. If a walk throws, that
    // query keeps its original path, and the error is logged.
    BOrd navOrd = getNavOrd();
    if (navOrd == null) return BOrd.NULL;

    OrdQuery[] queries = navOrd.parse();
    try
    {
      for (int i = 0; i < queries.length; i++)
      {
        if (queries[i] instanceof VirtualPath)
        {
          VirtualPath vPath = (VirtualPath) queries[i];
          StringBuffer buff = new StringBuffer();
          BNiagaraVirtualComponent nParent = getNiagaraVirtualGateway().getRootComponent();

          for (int j = 0; j < vPath.depth(); j++)
          {
            String name = vPath.nameAt(j);
            if (name.length() > 0)
            {
              buff.append("/");
              BNiagaraVirtualComponent comp = (BNiagaraVirtualComponent) nParent.get((VirtualPath.toSlotPathName(name)));
              BFacets facets = nParent.getSlotFacets(comp.getPropertyInParent());
              String newName = VirtualPath.toVirtualPathName(facets.gets(NIAGARA_VIRTUAL_SLOT_NAME, comp.getName()));
              buff.append(newName);
              nParent = comp;
            }
          }
          // The query is replaced only after its whole path has been rebuilt.
          queries[i] = new VirtualPath(buff.toString());
        }
      }    
    }
    catch (Exception e)
    {
      getLog().log(Level.SEVERE, "Error parsing Niagara Virtual Component Categorizable ORD", e);
    }   

    return BOrd.make(queries);
  }
  
  final public Property getFormatPropertyByName(String name)
  {
    // An empty name never matches a property.
    if (name.isEmpty())
      return null;
    
    // The name is tried first as a loaded property or slot-name facet, then through the space's
    // load callbacks. As a last resort all slots are loaded and the name is searched again.
    Property prop = findPropertyByName(name);
    if (prop == null)
    {
      BComponentSpace space = getComponentSpace();
      if (space != null)
      {
        if (space.getLoadCallbacks() != null)
        {
          Slot slot = space.getLoadCallbacks().loadSlot(this, name);
          if (slot instanceof Property)
            prop = (Property)slot;
        }
      }
    }
    
    if (prop == null) {
      loadSlots();
      prop = findPropertyByName(name);
    }
    
    return prop;
  }
  
  /**
   * Matches the slot name first. Otherwise it takes the first virtual-flagged, non-action,
   * non-topic property whose slot-name facet equals the name. Properties added locally under other
   * names can be found this way by their remote names.
   */
  private Property findPropertyByName(String name)
  {
    Property prop = getProperty(name);
    if (prop == null)
    {//Search for this slot as a substitute display value...
      Property[] props = getPropertiesArray();
      try
      {
        for (int i = 0; i < props.length; i++)
        {
          if (!props[i].isAction() && !props[i].isTopic() && (getFlags(props[i]) & NIAGARA_VIRTUAL_SLOT_FLAG) == NIAGARA_VIRTUAL_SLOT_FLAG)
          {
            BFacets facets      = getSlotFacets(props[i]);
            String slotName     = facets.gets(NIAGARA_VIRTUAL_SLOT_NAME, props[i].getName());
            if (slotName.equals(name))
            {
              prop = props[i];
              break;
            }
          }
        }
      }
      catch (Exception e)
      {
        getLog().log(Level.SEVERE, "Could not decode format value", e);
      }
    }
    return prop;
  }
  
  final public BValue getFormatValue(String name)
  {
    Property prop = getFormatPropertyByName(name);
    if (prop != null)
    {
      // A null return means no property matched the name by any lookup route.
      return get(prop);
    }
    return null;
  }
  
  final public int getVirtualPropertySize()
  {
    // Counts property handlers, not all properties: hidden, component and non-virtual properties
    // are excluded.
    return propertyHandlerArray.size();
  }
  
  final public BOrd getVirtualOrd()
  {
    return BOrd.make(VirtualPath.convertFromSlotPath(getSlotPath()));  
  }
  
  final public BOrd formVirtualOrd(String virtualPathName)
  {
    // A separator is added only when the ORD does not already end with "/". An ORD ending in "/a"
    // plus "c" gives "/a/c", and one ending in "/" plus "c" gives "/c".
    String ordStr = getVirtualOrd().toString();
    if (!ordStr.endsWith("/"))
    {
      ordStr += "/" + virtualPathName;
    }
    else
    {
      ordStr += virtualPathName;
    }
    
    return BOrd.make(ordStr);
  }
  
  final public String getTypeSpec()
  {
    return getNiagaraVirtualCompInfo().getTypeSpec();
  }
  
  final public INiagaraVirtualStationAdapter getStationAdapter()
  {
    return getNiagaraVirtualGateway().getStationAdapter();
  }
  
  final public INiagaraVirtualCommsAdapter getComms()
  {
    return getNiagaraVirtualGateway().getComms();
  }
  
  /**
   * If the adapter and policies both exist and the policies reject the value's type, the slot is
   * refused. Otherwise the decision goes to doCheckVirtualAdd, which subclasses can override and
   * which accepts everything by default.
   */
  final public boolean checkVirtualAdd(BSlotInfo info, BValue val, BFacets facets, int flags)
  {
    //Check the supported Type
    if (getStationAdapter() != null && getStationAdapter().getNiagaraVirtualPolicies() != null
        && !getStationAdapter().getNiagaraVirtualPolicies().supportsRemoteType(val.getType()))
    {
      return false;
    }
    return doCheckVirtualAdd(info, val, facets, flags);
  }
  
  public boolean doCheckVirtualAdd(BSlotInfo info, BValue val, BFacets facets, int flags)
  {
    return true;
  }
  
  /**
   * Gets remote tags of the source point represented by this virtual point.
   * <p> Supplies a map of keys and their values as tags from the source station.
   * <p>Each type of Virtual Extension can implement this method to provide different tags.
   *
   * @param requestedTags specific tags requested from the sourceStation (Configured tags from the Driver's Device)
   * @param cx Context
   * @return Map&lt;String,String&gt; keys and their values (tags) from the source station (only includes requestedTags provided)
   */
  @NiagaraRpc
  (
      permissions = "r",
      transports = {
        @Transport(type = TransportType.web),
        @Transport(type = TransportType.box),
        @Transport(type = TransportType.fox)
      }
  )
  public Map<String, String> fetchRemoteTags(List<String> requestedTags, Context cx)
  {
    // The first handler serves as the proxy extension. A component with no handlers returns an
    // empty immutable map.
    INiagaraProxyExt ext = getNiagaraProxyExt();
    if (ext != null)
    {
      return getNiagaraVirtualGateway().getStationAdapter().fetchRemoteTags(requestedTags, ext, cx);
    }
    return Collections.emptyMap();
  }
  
  /**
   * Returns the <code>INiagaraProxyExt</code> that this virtual point is proxied under.
   *
   * @return INiagaraProxyExt
   */
  public INiagaraProxyExt getNiagaraProxyExt()
  {
    // Returns the first element of a fresh snapshot; a handler is returned as the
    // INiagaraProxyExt.
    if (propertyHandlerArray.hasPropertyHandlers())
    {
      return propertyHandlerArray.toArray()[0];
    }
    return null;
   
  }

  /**
   * Returns history ids under the component at ordArg that the caller may read. The ORD is
   * normalized, made session-relative and scheme-checked, and must resolve to a component with
   * operator read, else IllegalArgumentException. A virtual component asks its adapter for all
   * ids, then filters and limits them. Other components run two BQL queries whose results are
   * merged without duplicates. maxCount 0 or less means no limit; 2.7 acts as 2.
   */
  @NiagaraRpc(permissions = "unrestricted", transports = {
          @Transport(type = TransportType.web),
          @Transport(type = TransportType.box),
          @Transport(type = TransportType.fox) }
  )
  public static List<String> findDescendantHistories(String ordArg, double maxCount, Context cx){
  // if maxCount <= 0 then there is no limit on the history count
    List<String> histIds = new ArrayList<>();
    BHistoryService hist = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    // validate ordArg
    BOrd ord = BOrd.make(ordArg).normalize().relativizeToSession();
    validateOrd(ord);
    //get object from ord
    BObject obj = ord.get(Sys.getStation(), cx);
    //check if ord points to comp and if operator has authorization
    if (obj.isComponent() && obj.asComponent().getPermissions(cx).hasOperatorRead()) {
      // The history connection is closed when the block ends, including the stream path, because
      // collect runs inside it.
      try (HistorySpaceConnection conn = hist.getDatabase().getConnection(cx)) {
        if (obj instanceof BNiagaraVirtualComponent) {
          BNiagaraVirtualComponent vc = (BNiagaraVirtualComponent)obj;
          List<String> ids = vc.getStationAdapter().findDescendantHistories(vc, -1, cx);
          //filter based on auth and limit maxcount
          Stream<String> historiesStream = ids.stream().filter(v -> {
            BHistoryId hid = BHistoryId.make(v);
            BIHistory baja = conn.getHistory(hid);
            return (baja != null) && (baja.getPermissions(cx).hasOperatorRead());
          });
          // if maxCount is positive then set limit
          if (maxCount > 0) historiesStream = historiesStream.limit((long)maxCount);
          histIds = historiesStream.collect(Collectors.toList());
        } else {
          // LinkedHashSet drops ids found by both queries and keeps first-seen order.
          Set<String> set = new LinkedHashSet<>();
          BOrd bql = BOrd.make("bql:select * from history:HistoryConfig stop where parent.enabled");
          BITable<BHistoryConfig> table = (BITable<BHistoryConfig>)bql.get(obj, cx);
          
          try (TableCursor<BHistoryConfig> curs = table.cursor()) {
            while (curs.next()) {
              BHistoryId id = curs.get().getId();
              BIHistory baja = conn.getHistory(id);
              if ((baja == null) || (!baja.getPermissions(cx).hasOperatorRead())) {
                continue;
              }
              set.add(id.encodeToString());
              // Stops as soon as the limit is reached, so the second query can be skipped.
              if ((maxCount > 0) && (set.size() >= (int)maxCount)) {
                break;
              }
            }
          }
          // The second query runs only when no limit is set or the first one left room under it.
          if ((maxCount <= 0) || (set.size() < (int)maxCount)) {
            //check also for extension values to histories
            bql = (BOrd.make("bql:select n$243ahistory from baja:Component where n$243ahistory != null"));
            // The first column holds a history id per component; a cell that cannot be parsed into
            // a BHistoryId is skipped.
            BITable<? extends BComponent> tBaja = (BITable<? extends BComponent>)bql.get(obj, cx);
            Column histExtCol = tBaja.getColumns().get(0);
            try (TableCursor<? extends BComponent> curs = tBaja.cursor()) {
              while (curs.next()) {
                String idStr = curs.cell(histExtCol).toString();
                BHistoryId id;
                try {
                  id = BHistoryId.make(idStr);
                } catch (Exception ignored) {
                  continue;
                }
                BIHistory baja = conn.getHistory(id);
                if ((baja == null) || (!baja.getPermissions(cx).hasOperatorRead())) {
                  continue;
                }
                set.add(id.encodeToString());
                if ((maxCount > 0) && (set.size() >= (int)maxCount)) {
                  break;
                }
              }
            }
          }
          histIds = new ArrayList<>(set);
        }
      }
    }else {
      //if ord is invalid throw
      throw new IllegalArgumentException("Cannot find descendant histories because the given ORD does not resolve to an authorized component: " + ordArg);
    }
    return histIds;
  }
  /**
   * Throws if the given ORD uses a scheme other than the allowed schemes.
   */
  private static void validateOrd(BOrd ord){
    // Collects every scheme not in VALID_ORD_SCHEMES, in the order found, and throws a localizable
    // exception listing them joined by ", ". The set is created only on the first invalid scheme,
    // so a fully valid ORD allocates nothing.
    Set<String> invalidOrdSchemes = Collections.emptySet();

    OrdQuery[] ordQueries = ord.parse();
    for (OrdQuery ordQuery : ordQueries) {
      String ordScheme = ordQuery.getScheme();
      if (!VALID_ORD_SCHEMES.contains(ordScheme)) {
        if (invalidOrdSchemes.isEmpty()) {
          invalidOrdSchemes = new LinkedHashSet<>();
        }
        invalidOrdSchemes.add(ordScheme);
      }
    }

    if (!invalidOrdSchemes.isEmpty()) {
      String invalidOrdSchemesStr = String.join(", ", invalidOrdSchemes);
      throw new LocalizableRuntimeException("baja", "query.invalidOrdSchemes", new Object[]{invalidOrdSchemesStr});
    }
  }

  /**
   * Facet key set to true by getSlotFacets on slots with the user-defined-1 flag.
   */
  public static final String NIAGARA_VIRTUAL = "nVirtual";
  public static final String NIAGARA_VIRTUAL_WRITABLE = "nVirtualW";
  /**
   * Facet key holding a slot's remote name, read by getDisplayName, findPropertyByName and
   * getCategorizableOrd.
   */
  public static final String NIAGARA_VIRTUAL_SLOT_NAME = "nVirtualSN";
  public static final String NIAGARA_VIRTUAL_FROZEN = "nVirtualFroz";
  public static final String NIAGARA_VIRTUAL_COMP_TYPE_SPEC = "nVirtualTS";
  public static final String NIAGARA_VIRTUAL_PX_VIEW_SLOTS = "nVirtualPxViewNames";
  
  /**
   * Slot flag bit marking virtual slots. It is tested with a full mask comparison and cleared on
   * the locally built "set" action.
   */
  public static final int NIAGARA_VIRTUAL_SLOT_FLAG = 0x10000000;
  
  public static final char POST_ID_SEP = ';';
  public static final char PROP_FROZEN = ((char)102);
  public static final char PROP_DYNAMIC  = ((char)100);

  /**
   * Valid ORD schemes that we accept in {@link #findDescendantHistories(String, double, Context)}
   */
  private static final Set<String> VALID_ORD_SCHEMES = Collections.unmodifiableSet(Stream.of(BStationScheme.INSTANCE.getId(),
                                                                                            BSlotScheme.INSTANCE.getId(),
                                                                                            BHandleScheme.INSTANCE.getId(),
                                                                                            BVirtualScheme.INSTANCE.getId(),
                                                                                            "nspace")
                                                                                     .collect(Collectors.toSet()));

}
