package com.tridium.nd.virtual;

import com.tridium.fox.message.FoxBoolean;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxString;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.broker.BBrokerChannel;
import com.tridium.nv.BNiagaraVirtualGateway;
import com.tridium.nv.BNiagaraVirtualGateway.FullSlotInfo;
import com.tridium.nv.BNiagaraVirtualGateway.PartialSlotInfo;
import com.tridium.nv.BSlotInfo;
import com.tridium.nv.NiagaraVirtualUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.baja.agent.BAbstractPxView;
import javax.baja.agent.BPxView;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameList;
import javax.baja.util.BNameMap;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.Version;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

/**
 * BNiagaraVirtualChannel is the client and server implementation of the
 * Niagara Virtual fox channel.
 */
public class BNiagaraVirtualChannel extends BFoxChannel
{
	public final static Type TYPE = Sys.loadType(BNiagaraVirtualChannel.class);
	/**
	 * The channel registers under CHANNEL_NAME, which the client and server sides must share.
	 */
	public BNiagaraVirtualChannel() { super(CHANNEL_NAME); }
	
	////////////////////////////////////////////////////////////////////////
	// BFoxChannel
	////////////////////////////////////////////////////////////////////////
	
	/** {@inheritDoc} */
	protected boolean useSharedKeyEncryption() { return true; }
	
	/** {@inheritDoc} */
	public void checkProcess(FoxRequest req) throws Throwable { }
	
	/** {@inheritDoc} */
	public FoxResponse process(FoxRequest request) throws Throwable
	{
		final String command = request.command;
		// Commands are compared with == rather than equals, so this relies on the request command
		// being the same interned string as the constants.
		if (command == DISCOVER) return discover(request);
		if (command == DISCOVER_PARTIAL) return discoverPartial(request);
		// Handle resolution is delegated to the broker channel against the local station's
		// component space.
		if (command == "handleToPath") return BBrokerChannel.handleToPath(this, Sys.getStation().getComponentSpace(), request);
		throw new InvalidCommandException(command);
	}
	
	////////////////////////////////////////////////////////////////////////
	// Discover Commands
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Discover the components and their children under the specified ord.
	 * 
	 * @param ord
	 *            ord of the component to discover on the remote station
	 * @return all components and their children defined under this component
	 * @throws Exception
	 */
	public synchronized BNiagaraVirtualGateway.FullSlotInfo[] discover(BOrd ord) throws Exception
	{
		// Always asks the server for point discovery, so property names with illegal virtual
		// characters are not filtered out on the server.
		final List<FullSlotInfo> infos = discover(ord, true);
		return infos.toArray(new FullSlotInfo[infos.size()]);
	}
	
	/**
	 * Discover all the property points under the specified component ord.
	 * 
	 * @param ord
	 * @return slot information of the properties under this component
	 * @throws Exception
	 */
	public synchronized BSlotInfo[] discoverPoints(BOrd ord) throws Exception
	{
		// Drops the child slot infos, such as the out slot and px views, and keeps only the
		// top-level slot info of each entry.
		return discover(ord, true).stream().map(info -> info.getSlotInfo()).toArray(BSlotInfo[]::new);
	}
	
	/**
	 * Discover the components and properties under the specified component.
	 * 
	 * This is the client-side method that actually sends the request to the server.
	 * <p>
	 * The request/response for this method looks like:
	 * </p>
	 * <pre>
	disc rpc("o"=>"b:...", "pointDiscovery"=>true)
	    lis cp [
			cp {"n"=>..., "i"=>..., "o"=>..., "t"=>..., "f"=>..., "nv"=>..., cp {...}, ...},
			...
	    ]
	 * </pre>
	 * Each top level "cp" tuple may contain child "cp" tuples for the out slot of a control point and for px views.
	 * @param ord - ord of the component to discover
	 * @param pointDiscovery - flag to indicate if this is a discovery for virtual points (or) component discovery
	 * @return the slot information of the discovered slots and their children
	 * @throws Exception
	 */
	private synchronized List<FullSlotInfo> discover(BOrd ord, boolean pointDiscovery) throws Exception
	{
		final FoxRequest req = makeRequest(DISCOVER);
		req.add(DISCOVER_ORD, ord.toString());
		req.add(DISCOVER_POINTS, pointDiscovery);
		if (isTraceOn()) { trace("c:" + DISCOVER); req.dump(); }
		final FoxResponse resp = sendSync(req);
		// An empty or unresolvable ord yields an empty list, because the server then adds no "cp"
		// tuples.
		final FoxTuple[] respTuples = resp.list(DISCOVER_COMP);
		final List<FullSlotInfo> slotInfos = new ArrayList<>(respTuples.length);
		
		for (FoxTuple tuple : respTuples)
		{
			FoxMessage message = (FoxMessage)tuple;
			FoxTuple[] children = message.list(DISCOVER_COMP);
			// Entries without children share the immutable empty list, so callers must not add to
			// childList.
			List<BSlotInfo> childList = children.length == 0 ? Collections.emptyList()
					: new ArrayList<>(children.length);
			for (FoxTuple child : children)
			{
				childList.add(decodeFoxMessageToSlotInfo((FoxMessage)child, null));
			}
			FullSlotInfo info = new FullSlotInfo(decodeFoxMessageToSlotInfo(message, null), childList);
			slotInfos.add(info);
		}
		
		return slotInfos;
	}
	
	/**
	 * Server-side handler for the discover request. Resolves the requested ord and answers with one "cp" tuple per
	 * readable property of the component. If the component is a {@link BVirtualGateway}, only the root component of
	 * its virtual space is described.
	 * <p>
	 * For the format of the tuples, see {@link #decodeFoxMessageToSlotInfo(FoxMessage, Context)}.
	 * </p>
	 * 
	 * @param request
	 * @return the discover response
	 * @throws Exception
	 */
	private FoxResponse discover(FoxRequest request) throws Exception
	{
		FoxResponse resp = new FoxResponse(request);
		BOrd ord = BOrd.make(request.getString(DISCOVER_ORD));
		boolean pointDiscovery = request.getBoolean(DISCOVER_POINTS, false);
		// Anything that does not resolve to a component gets an empty response rather than an
		// error.
		BObject resolvedObject = ord.get(Sys.getStation());
		
		if (resolvedObject instanceof BComponent)
		{
			synchronized (resolvedObject)
			{
				BComponent resolvedComp = (BComponent)resolvedObject;
				
				// the slots must be loaded before the properties are read
				resolvedComp.loadSlots();
				
				// Without operator read on the component, the response carries no tuples and the
				// request does not fail.
				final BPermissions permissions = getPermissionsFor(resolvedComp);
				if (permissions.hasOperatorRead())
				{
					if (resolvedComp instanceof BVirtualGateway)
					{
						BVirtualGateway vGateway = (BVirtualGateway)resolvedComp;
						
						BComponentSpace space = vGateway.getVirtualSpace();
						if (space != null)
						{
							BVirtualComponent vComp = (BVirtualComponent)space.getRootComponent();
							if (vComp != null)
							{
								FoxMessage msg = makeFoxMessageFromRootVirtualComponent(vComp);
								if (msg != null) resp.add(msg);
							}
						}
					}
					else
					{
						SlotCursor<Property> c = resolvedComp.getProperties();
						while (c.next())
						{
							// check if slot name is valid
							Property prop = c.property();
							// The name filter applies only to component discovery; point discovery
							// passes every name through.
							if (!pointDiscovery && NiagaraVirtualUtil.hasIllegalVirtualPathChars(prop.getName()))
							{
								// An absent "app.version" in the remote hello becomes an empty
								// version, which is expected to compare below 4.6 and so skip the
								// slot.
								Version remoteVersion = new Version(
										getConnection().session().getRemoteHello().getString("app.version", ""));
								if (remoteVersion.compareTo(VER_4_6) < 0)
								{
									// remotes older than 4.6 cannot use slot names with illegal virtual characters
									StringBuffer buff = new StringBuffer();
									String ordStr = resolvedComp.getNavOrd().toString();
									buff.append("Cannot add Niagara Virtual: ").append(ordStr);
									if (!ordStr.endsWith("/")) buff.append("/");
									buff.append(prop.getName()).append(" - Slot name '")
											.append(SlotPath.unescape(prop.getName()))
											.append("' has illegal virtual characters (/|:$)");
									log.info(buff.toString());
									// The slot is logged and skipped, and discovery of the
									// remaining properties goes on.
									continue;
								}
							}
							// Each property gets its own slot ord built from the requested ord,
							// the component and the escaped property name.
							FoxMessage message = makeFoxMessageHierarchyFromComponentProperty(resolvedComp, c.property(),
									NiagaraVirtualUtil.toSlotOrd(ord, resolvedComp, c.property().getName()).getOrd());
							if (message != null) resp.add(message);
						}
					}
				}
			}
		}
		
		if (isTraceOn()) { trace("s:" + DISCOVER); resp.dump(); }
		return resp;
	}
	
	/**
	 * Discover the slot information for the given virtual ords within the root ord in a single request. The server
	 * resolves all ords in one batch and removes duplicate slots from the response.
	 * 
	 * This is the client-side method that actually sends the request to the server.
	 * <p>
	 * The request/response for this method looks like:
	 * </p>
	 * <pre>
	discPl rpc("r"=>"b:...", "o"=>"virtual:...", "o"=>"virtual:...", ...)
	    lis cp [
			cp {"n"=>..., "i"=>..., "o"=>..., "t"=>..., ...},
			...
		]
	 * </pre>
	 * @param rootOrd
	 * @param pointOrds
	 * @return slot information for the corresponding point ords provided
	 * @throws Exception
	 */
	public synchronized PartialSlotInfo[] discoverPartial(BOrd rootOrd, BOrd[] pointOrds) throws Exception
	{
		final FoxRequest req = makeRequest(DISCOVER_PARTIAL);
		req.add(DISCOVER_ROOT_ORD, rootOrd.toString());
		for (int i=0; i<pointOrds.length; i++)
		{
			req.add(DISCOVER_ORD, pointOrds[i].toString());
		}
		if (isTraceOn()) { trace("c:" + DISCOVER_PARTIAL); req.dump(); }
		
		final FoxResponse resp = sendSync(req);
		final FoxTuple[] tuples = resp.list(DISCOVER_COMP);
		List<PartialSlotInfo> infos = new ArrayList<>(tuples.length);
		
		for (int i=0; i<tuples.length; i++)
		{
			FoxMessage message = (FoxMessage)tuples[i];
			BSlotInfo info = decodeFoxMessageToSlotInfo(message, null);
			infos.add(new PartialSlotInfo(info.getSlotOrd(), info));
		}
		
		return infos.toArray(new PartialSlotInfo[infos.size()]);
	}
	
	/**
	 * Server-side handler for the partial discover request. The requested virtual ords are converted to station
	 * ords and resolved as one batch.
	 * 
	 * <pre>
	 * options:
	 * 		"r" => root ord
	 * 		"o" => virtual ords
	 * 
	 * response:
	 * 		"cp" => slot definition
	 * </pre>
	 * 
	 * @param request
	 * @return all cp tuples under the requested virtual properties
	 * @throws Exception
	 */
	private FoxResponse discoverPartial(FoxRequest request) throws Exception
	{
		final FoxResponse resp = new FoxResponse(request);
		final BOrd rootOrd = BOrd.make(request.getString(DISCOVER_ROOT_ORD));
		// Resolves the root a second time from the same string; a root that is not a component
		// fails here with a ClassCastException.
		final BComponent root = (BComponent)BOrd.make(request.getString(DISCOVER_ROOT_ORD)).get(Sys.getStation());
		// convert client virtual ords to server equivalent
		// and collect the resolvable ords
		final BOrd[] ords = Stream.of(request.listStrings(DISCOVER_ORD))
				.map(vOrdStr -> NiagaraVirtualUtil.fromClientVirtualToServerOrd(rootOrd, root,
						new VirtualPath(vOrdStr.substring(8)))) // 8 because "virtual:"
				.filter(ord -> !ord.isNull()).toArray(BOrd[]::new);

		// return if there are no resolvable ords
		if (ords.length == 0) return resp;

		// batch the resolution
		final BatchResolve batch = new BatchResolve(ords);
		// Targets are read back by index, so batch.getTarget(i) lines up with ords[i].
		batch.resolve(Sys.getStation());

		// map the result
		final Map<String, FoxMessage> messageMap = new LinkedHashMap<>();
		// Keyed by ord string, so a slot reached both directly and as a child is sent once, in
		// first-seen order.
		FoxMessage message;
		for (int i = 0; i < ords.length; i++)
		{
			try
			{
				final OrdTarget target = batch.getTarget(i);
				BComponent resolvedComp = target.getComponent();
				
				// skip if not resolved
				if (resolvedComp == null) continue;
				
				// try to load the property
				Property prop = null;
				if (target.getSlotInComponent() != null)
				{
					// Slots that are not properties, such as actions or topics, are skipped.
					if (!target.getSlotInComponent().isProperty()) continue;
					prop = target.getSlotInComponent().asProperty();
				}
				
				// if resolved slot is null but the component is not a top-level one,
				// then describe the component as a property of its parent
				if (prop == null)
				{
					BComponent parent = (BComponent)resolvedComp.getParent();
					if (parent != null)
					{
						prop = resolvedComp.getPropertyInParent();
						// From here on the parent is the component described and prop is the slot
						// in that parent.
						resolvedComp = parent;
					}
				}
				
				// make and collect the message
				message = makeFoxMessageHierarchyFromComponentProperty(resolvedComp, prop, ords[i]);
				if (message != null)
				{
					messageMap.put(message.getString(DISCOVER_ORD), message);
					
					// flatten the child tuples into the map
					for (FoxTuple kid : message.list(DISCOVER_COMP))
					{
						FoxMessage kidMessage = (FoxMessage)kid;
						messageMap.put(kidMessage.getString(DISCOVER_ORD), kidMessage);
					}
					// Children were flattened into the map above, so they are removed to keep the
					// partial response one level deep.
					message.remove(DISCOVER_COMP);
				}
			}
			// swallow the exception and continue
			catch (Exception ex) { }
		}
		
		for (FoxMessage msg : messageMap.values())
			resp.add(msg);
		
		if (isTraceOn()) { trace("s:" + DISCOVER_PARTIAL); resp.dump(); }
		return resp;
	}
	
	/**
	 * Builds the tuple for the given property of the component using
	 * {@link #makeFoxMessageFromComponentProperty(BComponent, Property, BOrd, Context)}. If the property value is a
	 * component, tuples for the out slot of a control point and for its px views are added as children. If no
	 * property is given and the component is the root of its virtual space, the root virtual component is described.
	 * @param resolvedComp - parent
	 * @param prop - the slot in the parent
	 * @param ord - ord for the property
	 * @throws Exception
	 */
	private FoxMessage makeFoxMessageHierarchyFromComponentProperty(BComponent resolvedComp, Property prop,
																	BOrd ord) throws Exception
	{
		// Needs read access on the parent as well as the value check inside
		// makeFoxMessageFromComponentProperty.
		BPermissions permissions = getPermissionsFor(resolvedComp);
		if (permissions.hasOperatorRead() == false) return null;
		FoxMessage message = null;
		synchronized (resolvedComp)
		{
			// When prop is null, value is only used for the childComponent check, and only the
			// root-virtual branch below can produce a message.
			BValue value = resolvedComp.get(prop);
			BComponent childComponent = null;
			if (value instanceof BComponent)
				childComponent = (BComponent)value;
			// check if the component is the root of its virtual space
			if (prop == null && resolvedComp instanceof BVirtualComponent &&
				(resolvedComp.getComponentSpace() != null) && 
				(resolvedComp.getComponentSpace().getRootComponent() == resolvedComp))
			{
				BVirtualComponent vComp = (BVirtualComponent)resolvedComp;
				message = makeFoxMessageFromRootVirtualComponent(vComp);
			}
			else if (prop != null)
			{
				message = makeFoxMessageFromComponentProperty(resolvedComp, prop, ord, getSessionContext());
				if (message != null && childComponent != null)
				{
					// get the out slot for control points
					if (childComponent instanceof BControlPoint)
					{
						// The out slot's ord is the property ord with "/out" appended, for example
						// "station:|slot:/a/p" becomes "station:|slot:/a/p/out".
						FoxMessage pointMessage = makeFoxMessageFromComponentProperty(childComponent,
								((BControlPoint)childComponent).getOutProperty(), BOrd.make(ord.toString() + "/out"),
								getSessionContext());
						if (pointMessage != null) message.add(pointMessage);
					}
					
					// get the pxviews for any component
					for (BAbstractPxView view : childComponent.getChildren(BPxView.class))
					{
						// Each px view gets the property ord plus "/" and the view name.
						FoxMessage viewMessage = makeFoxMessageFromComponentProperty(childComponent,
								view.getPropertyInParent(), BOrd.make(ord.toString() + "/" + view.getName()),
								getSessionContext());
						if (viewMessage != null) message.add(viewMessage);
					}
				}
			}
		}
		return message;
	}
	
	////////////////////////////////////////////////////////////////////////
	// Marshalling support
	////////////////////////////////////////////////////////////////////////
	
	private static BNameMap getNameMapFromComponent(BComponent comp)
	{
		BNameMap nameMap = BNameMap.DEFAULT;
		BValue value = comp.get("displayNames");
		// Falls back to BNameMap.DEFAULT when the slot is missing or has another type.
		if (value != null && value instanceof BNameMap) nameMap = (BNameMap)value;
		return nameMap;
	}
	
	/**
	 * Builds the "cp" tuple describing a single property of the component.
	 * <p>
	 * Returns null if the value is not readable, the slot is hidden, the slot is the displayNames map, or the value is
	 * an annotation, link, topic or action. Components carry their px view names and icon; other values carry their
	 * facets, flags and marshalled default value.
	 * </p>
	 * @param resolvedComp
	 * @param prop
	 * @param ord
	 * @param cx
	 * @throws Exception
	 */
	private FoxMessage makeFoxMessageFromComponentProperty(BComponent resolvedComp, Property prop, BOrd ord, Context cx)
		throws Exception
	{
		final BValue val = resolvedComp.get(prop);
		
		// Permissions are checked on the value itself, which differs from the parent check done by
		// the caller.
		BPermissions permissions = getPermissionsFor(val);
		if (permissions.hasOperatorRead() == false) return null;
		if (Flags.isHidden(resolvedComp, prop)) return null;
		
		final String name = prop.getName();
		
		final Type type = val.getType();
		// The displayNames map is carried as display names, not as a slot of its own.
		if (name.equals("displayNames") && type.is(BNameMap.TYPE)) return null;
		if (type.is(BWsAnnotation.TYPE) || type.is(BLink.TYPE) || 
		    type.is(BTopic.TYPE) || type.is(BAction.TYPE))
			return null;
		
		final FoxMessage message = new FoxMessage(DISCOVER_COMP);
		String displayName = null;
		boolean isComponent = false;
		
		BNameMap nameMap = getNameMapFromComponent(resolvedComp);
		// Display names are only looked up when the component has its own name map.
		if (nameMap != BNameMap.DEFAULT)
		{
			BFormat f = nameMap.get(name);
			if(f != null) displayName = f.encodeToString();
		}
		if (type.is(BComponent.TYPE))
		{
			isComponent = true;
			BComponent comp = val.asComponent();
			try
			{
				List<BPxView> pxViews = Arrays.asList(comp.getChildren(BPxView.class));
				if(!pxViews.isEmpty())
				{
					BNameList pxSlotNames = BNameList.make(pxViews.stream().map(pxView -> pxView.getName()).toArray(String[]::new));
					// View names are packed into a single facet encoded as a name list, which
					// decodeFoxMessageToSlotInfo unpacks again.
					message.add(DISCOVER_FACETS, (BFacets.make("nVirtualPxViewNames", pxSlotNames.encodeToString())).encodeToString());
				}
			} catch (Exception ex) { }
			try
			{
				final BValue icon = comp.get("icon");
				
				if(icon instanceof BIcon)
					message.add(DISCOVER_ICON, comp.getIcon().encodeToString());
			} 
			catch (Exception ex) { }
		}
		else
		{
			message.add(DISCOVER_FACETS, resolvedComp.getSlotFacets(prop).encodeToString());
			message.add(DISCOVER_CONFIG_FLAGS, resolvedComp.getFlags(prop));
			// Only non-component values carry facets, flags and a marshalled value; components
			// omit them.
			message.add(DISCOVER_DEFAULT_VALUE, marshal(val, cx));
		}
		message.add(DISCOVER_NAME, name);
		message.add(DISCOVER_IS_COMPONENT, isComponent);
		message.add(DISCOVER_ORD, ord.toString());
		
		if (isComponent && type.is(com.tridium.nv.BNiagaraVirtualComponent.TYPE))
		{
			com.tridium.nv.BNiagaraVirtualComponent vComp = (com.tridium.nv.BNiagaraVirtualComponent)val;
			message.add(DISCOVER_TYPE, vComp.getNiagaraVirtualCompInfo().getTypeSpec());
			// For nv virtual components, frozen defaults to false unless the slot facets say
			// otherwise; other slots default to the property's own frozen state.
			message.add(DISCOVER_IS_FROZEN, resolvedComp.getSlotFacets(prop).getb("nVirtualFroz", false));
			message.add(DISCOVER_IS_NIAGARA_VIRTUAL, true);
		}
		else
		{
			message.add(DISCOVER_TYPE, type.getTypeSpec().toString());
			message.add(DISCOVER_IS_FROZEN, resolvedComp.getSlotFacets(prop).getb("nVirtualFroz", prop.isFrozen()));
			message.add(DISCOVER_IS_NIAGARA_VIRTUAL, resolvedComp instanceof com.tridium.nv.BNiagaraVirtualComponent);
		}
		// add the DISCOVER_DISPLAY_NAME if present on the component
		if (displayName != null) message.add(DISCOVER_DISPLAY_NAME, displayName);
		
		return message;
	}
	
	private FoxMessage makeFoxMessageFromRootVirtualComponent(BVirtualComponent vComp)
	{
		final BPermissions permissions = getPermissionsFor(vComp);
		if (permissions.hasOperatorRead() == false) return null;
		final FoxMessage message = new FoxMessage(DISCOVER_COMP);
		
		// The root is always sent under the fixed name "virtual", with frozen set to false.
		message.add(DISCOVER_NAME, "virtual");
		message.add(DISCOVER_IS_COMPONENT, true);
		// Built from a null base ord and an empty slot name, so the ord refers to the virtual root
		// itself.
		message.add(DISCOVER_ORD, NiagaraVirtualUtil.toSlotOrd(BOrd.NULL, vComp, "").toString());
		message.add(DISCOVER_TYPE, vComp.getType().getTypeSpec().toString());
		message.add(DISCOVER_IS_FROZEN, false);
		message.add(DISCOVER_IS_NIAGARA_VIRTUAL, vComp instanceof com.tridium.nv.BNiagaraVirtualComponent);
		
		return message;
	}
	
	private BSlotInfo decodeFoxMessageToSlotInfo(FoxMessage message, Context cx) throws Exception
	{
		BSlotInfo info = new BSlotInfo();
		
		info.setSlotName(message.getString(DISCOVER_NAME));
		info.setIsFrozen(message.getBoolean(DISCOVER_IS_FROZEN));
		info.setIsComponent(message.getBoolean(DISCOVER_IS_COMPONENT));
		info.setTypeSpec(message.getString(DISCOVER_TYPE));
		
		if (!info.getIsComponent())
		{
			// Remote flags are OR'd onto the existing flags instead of replacing them.
			info.setSlotFlags(info.getSlotFlags() | message.getInt(DISCOVER_CONFIG_FLAGS));
			info.setFacets((BFacets)BFacets.DEFAULT.decodeFromString(message.getString(DISCOVER_FACETS)));
		}
		else
		{
			// see if this component has the pxViewNames slot
			try
			{
				String pxViewFacets = message.getString(DISCOVER_FACETS, null);
				if(pxViewFacets != null)
				{
					BFacets facets = (BFacets) BFacets.DEFAULT.decodeFromString(pxViewFacets);
					// Only the px view names facet is kept from the received facets; any other
					// facet is dropped.
					BFacets newFacets = BFacets.make("nVirtualPxViewNames", facets.gets("nVirtualPxViewNames", "")); 
					info.setFacets(newFacets);
				}
				// else no pxViewNames slot set on the component, discard the facets
			}
			catch (Exception ex) { }
			// set the slot icon if present
			try
			{
				String iconStr = message.getString(DISCOVER_ICON, null);
				if (iconStr != null)
					info.setSlotIcon((BIcon)BIcon.DEFAULT.decodeFromString(iconStr));
			}
			catch (Exception ex) { }
		}
		
		// The optional fields may be absent, for example for the root virtual tuple, which has no
		// ord prefix fields other than "o".
		FoxTuple displayNameTuple = message.getOptional(DISCOVER_DISPLAY_NAME);
		if (displayNameTuple != null) info.setSlotDisplayName(BFormat.make(((FoxString)displayNameTuple).value));
		
		FoxTuple discoverOrdTuple = message.getOptional(DISCOVER_ORD);
		if (discoverOrdTuple != null) info.setSlotOrd(BOrd.make(((FoxString)discoverOrdTuple).value));
		
		FoxTuple niagaraVirtualTuple = message.getOptional(DISCOVER_IS_NIAGARA_VIRTUAL);
		if (niagaraVirtualTuple != null) info.setIsNiagaraVirtual(((FoxBoolean)niagaraVirtualTuple).value);
		
		FoxTuple defaultValTuple = message.getOptional(DISCOVER_DEFAULT_VALUE);
		if (defaultValTuple != null)
			try
			{
				info.setDefaultValue(unmarshal(((FoxString)defaultValTuple).value, cx));
			}
			catch (Exception ex) { }
		
		return info;
	}
	
	/**
	 * Resolves the given handles to slot paths through {@link BBrokerChannel}. Only supported if the remote station
	 * runs Niagara 4.6 or later.
	 */
	public SlotPath[] handleToPath(Object[] handles) throws Exception
	{
		Version remoteVersion = new Version(
				getConnection().session().getRemoteHello().getString("app.version", ""));
		// The same version gate as in server-side discovery; an unknown remote version is refused.
		if (remoteVersion.compareTo(VER_4_6) < 0) 
			throw new UnsupportedOperationException(
					"virtuals handleToPath only supported in Niagara 4.6 onwards");
		else
			return BBrokerChannel.handleToPath(this, handles);
	}
	
	////////////////////////////////////////////////////////////////////////
	// Attributes
	////////////////////////////////////////////////////////////////////////
	
	private static final Logger log = Logger.getLogger("fox." + BNiagaraVirtualChannel.CHANNEL_NAME);
	public static final Version VER_4_6 = new Version("4.6");
	
	////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////
	
	public static final String CHANNEL_NAME = "niagaraVirtual";
	
	/**
	 * These wire keys are shared by client and server, so changing one breaks compatibility with
	 * remote stations.
	 */
	private static final String DISCOVER = "disc";
	private static final String DISCOVER_ORD = "o";
	private static final String DISCOVER_ROOT_ORD = "r";
	private static final String DISCOVER_COMP = "cp";
	private static final String DISCOVER_NAME = "n";
	private static final String DISCOVER_DISPLAY_NAME = "d";
	private static final String DISCOVER_FACETS = "a";
	private static final String DISCOVER_CONFIG_FLAGS = "c";
	private static final String DISCOVER_TYPE = "t";
	private static final String DISCOVER_IS_COMPONENT = "i";
	private static final String DISCOVER_IS_FROZEN = "f";
	private static final String DISCOVER_IS_NIAGARA_VIRTUAL = "nv";
	private static final String DISCOVER_DEFAULT_VALUE = "dv";
	private static final String DISCOVER_ICON = "di";
	private static final String DISCOVER_POINTS = "pointDiscovery";
	private static final String DISCOVER_PARTIAL = "discPl";
}
