package com.tridium.box;

import com.tridium.box.json.AllPermissionsContext;
import com.tridium.box.json.BlackListedTypes;
import com.tridium.box.json.BoxString;
import com.tridium.box.json.BoxWriter;
import com.tridium.box.json.BsonDecoderPlugin;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;
import com.tridium.sys.schema.NProperty;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.box.BIServerSideCallHandler;
import javax.baja.control.BControlPoint;
import javax.baja.entityIo.json.JsonEntityEncoder;
import javax.baja.file.BSubSpaceFile;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.space.LoadCallbacks;
import javax.baja.status.BStatusValue;
import javax.baja.sync.AddOp;
import javax.baja.sync.FireTopicOp;
import javax.baja.sync.ProxyBroker;
import javax.baja.sync.RenameOp;
import javax.baja.sync.SetFacetsOp;
import javax.baja.sync.SetFlagsOp;
import javax.baja.sync.SetOp;
import javax.baja.sync.SyncBuffer;
import javax.baja.sync.SyncDecoder;
import javax.baja.sync.SyncEncoder;
import javax.baja.sync.SyncOp;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.util.RelationSet;
import javax.baja.tag.util.TagSet;
import javax.baja.user.BUser;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualComponentSpace;
import javax.baja.virtual.BVirtualGateway;

/**
 * The ComponentSpace Box Session Handler.
 * <p>
 * It services the ComponentSpace APIs against the ComponentSpace
 * it was initialized with, and pushes the space's sync events
 * back to the client session.
 */
public final class BComponentSpaceSessionHandler
        extends BServerSessionHandler
        implements ProxyBroker.IProxyBrokerPlugin
{
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                        IServerSessionPlugin Methods
///////////////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Initialize the Component Space Handler.
     * Arguments must be a String and expected to be
     * the Orditude of a ComponentSpace to client.
     */
    @Override
    public Object init(Object arg, BoxOp op)
    {
        // The argument is taken as an ord string; the resolved object must be a BComponentSpace or
        // the cast throws.
        final BOrd ord = BOrd.make(arg.toString());
        this.space = (BComponentSpace) ord.get(null, op);
        // Read permission on the space is checked before the broker starts, so a refused session
        // never gets events.
        checkReadPermissions(this.space, op);
        setSpaceOrd(ord);

        this.broker = new ProxyBroker(space, this);
        if( isTraceOn() ) trace("ComponentSpace Server Session Broker Started");
        this.broker.start();

        // Build some Properties to return on init
        final JSONObject props = new JSONObject();

        // Send whether the Component Space is
        // readonly or not
        props.put("isReadonly", this.space.isSpaceReadonly());

        return props;
    }

    /**
     * Detach the events that are waiting to be
     * sent.
     * <p>
     * Will turn a SyncBuffer into BSON
     * for efficient transfer.
     */
    @Override
    public Object detachEvents(BoxOp op) throws Exception
    {
        // Each call detaches all pending sync ops and gives them a new event id.
        return syncFromMaster(op);
    }

    @Override
    public boolean service(String key, Object body, BoxWriter out, BoxOp op) throws Exception
    {
        boolean handled = true;
        switch(key)
        {
            case "syncTo":
                syncToMaster((JSONObject) body, out, op);
                break;
            case "sub":
                subscribe(((JSONArray)body), out, op);
                break;
            case "unsub":
                unsubscribe((JSONArray) body, out);
                break;
            case "loadSlots":
                loadSlots((JSONObject) body, out, op);
                break;
            case "loadSlotPath":
                loadSlotPath((JSONObject) body, out, op);
                break;
            case "loadRoot":
                loadRoot(out, op);
                break;
            case "handleToPath":
                handleToPath((String) body, out, op);
                break;
            case "serviceToPath":
                serviceToPath((String) body, out, op);
                break;
            case "invokeAction":
                invokeAction((JSONObject) body, out, op);
                break;
            case "serverSideCall":
                serverSideCall((JSONObject) body, out, op);
                break;
            case "getActionParameterDefault":
            	getActionParameterDefault((JSONObject) body, out, op);
            	break;
            case "makeLink":
                makeLink((JSONObject) body, out, op);
                break;
            case "checkLink":
                checkLink((JSONObject) body, out, op);
                break;
            case "navChildren":
                getNavChildren((String) body, out, op);
                break;
            case "impliedTags":
                getImpliedTags((String) body, out, op);
                break;
            case "impliedRelations":
                getImpliedRelations((String) body, out, op);
                break;
            case "enabledMixIns":
                enabledMixIns(out);
                break;
            case "save":
                save(out);
                break;
            default:
                handled = false;
                break;
        }

        // False tells the caller this handler does not know the key, so other handlers may try it.
        return handled;
    }

    public void stopped() throws Exception
    {
        // The broker is null if init never ran, so stop is skipped.
        if( broker != null ) broker.stop();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                       Subscribe / Unsubscribe Methods
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Notify remote clients that a particular component
     * is going to be read from with subscribe / live update semantics.
     * <p>
     * This API may be called redundantly to increase the depth
     * of the live update traffic being coalesced.
     *
     * @param ordsArray The array of Ords of the Components.
     * @param out The Open Writer to send the reply Object.
     * @param op The BoxOp for this particular read request.
     * @throws Exception if unable to load a Component from a given Ord.
     */
    private void subscribe(JSONArray ordsArray, BoxWriter out, BoxOp op) throws Exception
    {

        if( isTraceOn() )
        {
            trace("Subscribe : " +  ordsArray.join(","));
        }

        JSONArray handles = new JSONArray();

        // Create a list of components to subscribe to.
        ArrayList<BComponent> compArray = new ArrayList<>();

        // Sort through the array that has been sent across the wire.
        for(int i = 0; i < ordsArray.length(); i++)
        {
            // Unresolvable targets throw; components that resolve to null are skipped and give no
            // handle.
            OrdTarget target = BOrd.make(ordsArray.getString(i)).resolve(this.space);
            BComponent comp = target.getComponent();

            if( comp != null )
            {
                // Slots are loaded before the read check and before subscribing, so the broker
                // sees the full slot set.
                comp.loadSlots();
                checkReadPermissions(comp,  op);
                compArray.add(comp);
            } // if( comp != null )
        } // for(int i = 0; i < ordsArray.length(); i++)

        // Subscription starts only after every ord resolved and passed the read check, so one
        // failure leaves nothing half subscribed.
        for( BComponent comp : compArray )
        {
            this.broker.subscribeOp(comp, 0, comp instanceof BVirtualComponent);

            // Add the handle to the output to be sent.
            handles.put(comp.getHandle());
        } // for( BComponent comp : compArray )

        out.object();
            // The pending events are detached in the same reply so the client gets the current
            // state with the handles.
            out.key("e").value(detachEvents(op));
            out.key("h").value(handles);
            out.key("ts").value(BAbsTime.now().encodeToString());
        out.endObject();
    }

    /**
     * Notify remote clients that the in-agent of the component
     * is going to stop reading data from the remote ComponentSpace
     * with subscribe / live update semantics.
     *
     * @param ordArray JSONArray of ORDs of the Components not to be updated.
     * @param out The Open Writer to send the response.
     * @throws Exception if unable to find the Component
     */
    private void unsubscribe(JSONArray ordArray, BoxWriter out) throws Exception
    {
        if( isTraceOn() ) trace("Unsubscribe: " + ordArray.join(","));

        for(int i = 0; i < ordArray.length(); i++)
        {
            final OrdTarget target = BOrd.make(ordArray.getString(i)).resolve(this.space);
            BComponent obj = target.getComponent();

            if(obj != null)
            {
                this.broker.unsubscribe(obj);
            }
        } // for(int i = 0; i < ordArray.length(); i++)

        out.value(null);
    }

    /**
     * Load up some slots on a particular tree.
     * The broker will also attached to the hierarchy with this method.
     *
     * @param body Load JSONObject
     * @param out The Writer to write the response
     * @throws Exception if unable to find the Component
     */
    private void loadSlots(JSONObject body, BoxWriter out, BoxOp op) throws Exception
    {
        final OrdTarget target = BOrd.make(body.getString("o")).resolve(this.space, op);
        final BComponent component = target.getComponent();

        if( component != null )
        {
            checkReadPermissions(component, op);

            int depth = body.getInt("d");
            if( isTraceOn() ) trace("Load: " + component.toPathString() + " depth: " + depth);
            // Depth sets how far below the component the broker loads and watches; virtual
            // components get their own flag.
            broker.loadOp(component, depth, component instanceof BVirtualComponent);
        } // if( component != null )

        out.value(null);
    }

    /**
     * Load up a particularly walk path of <code>Property</code>s that exist from a given root ORD.
     *
     * @param body The body of the JSON request.
     * @param out The Writer to write the response
     * @param op The Operation data to encode / decode the data.
     * @throws Exception If an illegal ORD is passed or a slot could not be loaded.
     */
    private void loadSlotPath(JSONObject body, BoxWriter out, BoxOp op) throws Exception
    {
        final JSONArray slotPathInfo = body.getJSONArray("spi");

        final OrdTarget baseTarget = BOrd.make(body.getString("bo")).resolve(this.space, op);
        final BObject base = baseTarget.get();

        if( isTraceOn() )
        {
            trace(String.format("Load Slot Path: %s\nBase Ord: %s",
                                slotPathInfo.join(","),
                                body.getString("bo")));
        } // if( isTraceOn() )

        final boolean isVirtualSpace = base instanceof BVirtualComponentSpace;
        if( isVirtualSpace || base instanceof BVirtualComponent )
        {
            final BVirtualComponentSpace virtualSpace;
            if(isVirtualSpace)
            {
                virtualSpace = (BVirtualComponentSpace) base;
            }
            else    // base instanceof BVirtualComponent
            {
                virtualSpace = (BVirtualComponentSpace) ((BComponent) base).getComponentSpace();
            } // else: if( isVirtualSpace )

            if( virtualSpace != null )
            {
                final BVirtualGateway gateway = virtualSpace.getVirtualGateway();
                if(gateway != null)
                {
                    // A linked set keeps request order and drops repeated ords; with one component
                    // and one slot ord per entry, twice the entry count avoids rehashing.
                    final Set<BOrd> ords = new LinkedHashSet<>(slotPathInfo.length() * 2);
                    for(int i = 0; i < slotPathInfo.length(); i++)
                    {
                        final JSONObject slotInfo = slotPathInfo.getJSONObject(i);

                        // create the virtual component, but not slots (no need to eagerly load slots that may not exist)
                        {
                            String slotPath = slotInfo.getString("o");
                            ords.add(BOrd.make(slotPath));

                            // A trailing slash is added so the slot name is appended as a child
                            // path; "a/b" and "sn" give "a/b/sn" rather than "a/bsn".
                            if( !slotPath.endsWith("/") )
                            {
                                slotPath += "/";
                            } // if( !slotPath.endsWith("/") )

                            ords.add(BOrd.make(slotPath + slotInfo.getString("sn")));
                        } // create virtual component and slot ords
                    } // for(int i = 0; i < slotPathInfo.length(); i++)

                    // Virtual components along the paths are made before resolving below, since
                    // virtual children may not exist until asked for.
                    gateway.ensureVirtualsLoaded(ords.toArray(new BOrd[0]));
                } // if(gateway != null)
            } // if( virtualSpace != null )
        } // if( isVirtualSpace || base instanceof BVirtualComponent )


        out.array();
        for(int i = 0; i < slotPathInfo.length(); i++)
        {
            final JSONObject info = (JSONObject) slotPathInfo.get(i);

            final BObject obj = BOrd.make(info.getString("o")).get(base, op);

            // Must be a component that's not null to actually load the slot.
            if( !obj.isComponent() ) continue;

            final BComponent comp = obj.asComponent();
            checkReadPermissions(comp, op);

            final String slotName = info.getString("sn");

            Slot slot = comp.getSlot(slotName);

            // Try lazy loading the slot if we can't find the slot.
            if( slot == null )
            {
                final BComponentSpace space = comp.getComponentSpace();
                if( space != null )
                {
                    final LoadCallbacks loadCallbacks = space.getLoadCallbacks();
                    if( loadCallbacks != null ) slot = loadCallbacks.loadSlot(comp, slotName);
                } // if( space != null )
            } // if( slot == null )

            // Try Fully Loading the slots if the slot still is null.
            if( slot == null )
            {
                comp.loadSlots();
                slot = comp.getSlot(slotName);
            } // if( slot == null )

            if( slot == null )
            {
                throw new Exception("Slot doesn't exist: " + slotName + " at " + comp.getNavOrd());
            } // if( slot == null )

            if( slot.isProperty() )
            {
                final Property prop                 = slot.asProperty();
                final BValue value                  = comp.get(prop);

                // A component value gets its own read check as well as its parent, since it is
                // sent in full.
                if( value instanceof BComponent ) checkReadPermissions((BComponent) value, op);

                out.object();
                {
                    out.key("h").value(comp.getHandle());

                    String name = prop.getName();
                    // The encoder writes into the same writer as the surrounding object, so key
                    // "v" is directly followed by the encoded value.
                    BsonSyncEncoder syncEncoder = new BsonSyncEncoder(new BsonEncoderPlugin(out), op);
                    out.key("n").value(name);
                    out.key("dn").value(BsonEncoderPlugin.getSlotDisplayName(comp, prop, op));
                    out.key("d").value(getDisplay(syncEncoder, comp, prop, op));

                    int flags = comp.getFlags(prop);
                    // Flags go out only when nonzero; the client treats a missing "f" as no flags.
                    if( flags > 0 )
                    {
                        out.key("f").value(Flags.encodeToString(flags));
                    }

                    BFacets facets = comp.getSlotFacets(prop);
                    if( !facets.isNull() )
                    {
                        out.key("x").value(facets.encodeToString());
                    }

                    // Encode the value in BSON format
                    out.key("v");
                    syncEncoder.encode(null, value, -1);
                    syncEncoder.flush();
                }
                out.endObject();
            } // if( slot.isProperty() )
        } // for(int i = 0; i < slotPathInfo.length(); i++)
        out.endArray();
    }

    /**
     * Return the Root JSONObject within the Array as the reply.
     *
     * @param out The Writer to write the response
     * @throws Exception If the root component can't be read.
     */
    private void loadRoot(BoxWriter out, BoxOp op) throws Exception
    {
        if( isTraceOn() ) trace("Load Root");

        final BComponent root = space.getRootComponent();
        checkReadPermissions(root, op);

        out.object();
        out.key("h").value(root.getHandle());
        out.key("t").value(root.getType().toString());
        out.endObject();
    }

    /**
     * Resolve a handle to a slot path on the other side.
     *
     * @param handle The handle to resolve
     * @param out The Writer to write the response
     * @param op The Operation data to encode / decode the data.
     * @throws Exception If there was an error within resolving the given handle.
     */
    private void handleToPath(String  handle, BoxWriter out, BoxOp op) throws Exception
    {
        // The handle is turned into an "h:" ord so the space's usual ord resolution and context
        // apply.
        BComponent c = (BComponent)BOrd.make("h:"+handle).get(space,op);
        checkReadPermissions(c, op);
        out.value(c.getSlotPath().getBody());
    }

    /**
     * Resolve a service type spec to a slot path on the other side.
     *
     * @param typeSpec The Type Spec of the Service
     * @param out The Writer to write the response
     * @param op The Operation data to encode / decode the data.
     * @throws Exception If there was an error within resolving the given service.
     */
    private void serviceToPath(String typeSpec, BoxWriter out, BoxOp op) throws Exception
    {
        BComponent service = (BComponent)BOrd.make("service:" + typeSpec).get(space, op);
        checkReadPermissions(service, op);
        out.value(service.getSlotPath().getBody());
    }

    /**
     * Invoke an action on the remote side with a given
     * String-encoded marshaled argument.
     *
     * @param body The body of the JSON request.
     * @param out The Writer to write the response
     * @throws Exception if unable to unmarshal the argument
     * @throws Exception if unable to find the action
     * @throws Exception if unable to invoke the action and generate a return value
     */
    private void invokeAction(JSONObject body, BoxWriter out, BoxOp op) throws Exception
    {
        // An unknown handle gives null here and the next line throws a NullPointerException, not a
        // named error.
        BComponent comp = this.space.findByHandle(body.getString("h"));
        comp.loadSlots();
        Action action = comp.getAction(body.getString("a"));
        if( action == null )
        {
            throw new Exception("Could not find Action for Invocation: " + body.getString("a") + " on " + comp.getNavOrd());
        } // if( action == null )

        BUser user = op.getUser();
        // With no user on the op the invoke check is skipped.
        if(user != null) user.checkInvoke(comp, action);

        JSONObject argJson = null;

        if( body.has("b") )
        {
            argJson = body.getJSONObject("b");
        } // if( body.has("b") )

        if( isTraceOn() )
        {
            if( argJson != null ) trace("Invoke Action arg: " + argJson.toString(2));
            trace("Invoking Action: " + comp.toPathString() + "." + action.getName());
        } // if( isTraceOn() )

        BValue arg = null;
        if( argJson != null )
        {
            arg = unmarshal(argJson);
        } // if( argJson != null )

        BValue retVal = null;
        try
        {
            String remoteAddr = Objects.toString(op.getRemoteAddr(), "");
            // The caller's remote address is put in the context facets for the action to read; an
            // unknown address becomes "".
            Context cx = new BasicContext(op, BFacets.make("remoteAddr",BString.make(remoteAddr)));
            retVal = comp.invoke(action, arg, cx);
        }
        catch(Exception e)
        {
            log.log(Level.SEVERE, "Invoking Action: " + comp.toPathString() + " " + action.getName(), e);
            throw e;
        }

        // Write out the return value (or null) to the Writer
        out.value((retVal == null)? null : new BoxString(BsonEncoderPlugin.marshal(retVal, new AllPermissionsContext(op))));
    }
    
    /**
     * Get Parameter Default on a Given Action
     * 
     * @param body The body of the JSON request.
     * @param out The Writer to write the response
     * @throws Exception if unable to find the action.
     */
    private void getActionParameterDefault(JSONObject body, BoxWriter out, BoxOp op) throws Exception
    {
        BComponent comp = this.space.findByHandle(body.getString("h"));
        comp.loadSlots();
        Action action = comp.getAction(body.getString("a"));

        if( action == null )
        {
            throw new Exception("Could not find Action for parameter default: " + body.getString("a") + " on " + comp.getNavOrd());
        } // if( action == null )

        BUser user = op.getUser();
        if(user != null) user.checkInvoke(comp, action);

        if( isTraceOn() )
        {
            trace("getActionParameterDefault: " + comp.toPathString() + "." + action.getName());
        } // if( isTraceOn() )

        BValue retVal = null;
        try
        {
            retVal = comp.getActionParameterDefault(action);
        }
        catch(Exception e)
        {
            log.log(Level.SEVERE, "getActionParameterDefault: " + comp.toPathString() + " " + action.getName(), e);
            throw e;
        }

        // Write out the return value (or null) to the Writer
        out.value((retVal == null)? null : new BoxString(BsonEncoderPlugin.marshal(retVal, new AllPermissionsContext(op))));    		
    }

    /**
     * Invoke some arbitrary server side call on a component.
     *
     * @param body The body of the JSON request.
     * @param out The Writer to write the response
     * @throws Exception if unable to find the agent, invoke the method,
     *                    or (un)marshal the newly invoked method.
     */
    public void serverSideCall(JSONObject body, BoxWriter out, BoxOp op) throws Exception
    {
        final BComponent comp = this.space.findByHandle(body.getString("h"));
        comp.loadSlots();

        String            typeSpec = body.getString("ts");
        String            methodName = body.getString("m");
        JSONObject        argJson = null;

        if( body.has("b") )
        {
            argJson = body.getJSONObject("b");
        } // if( body.has("b") )

        if( isTraceOn() )
        {
            if( argJson != null ) trace("Server Side Call arg: " + argJson.toString(2));
            trace("Invoking Server Side Call: " +
                          comp.toPathString() +
                          " -> " + typeSpec +
                          " - " + methodName);
        } // if( isTraceOn() )

        BValue arg = null;
        if( argJson != null )
        {
            arg = unmarshal(argJson);
        } // if( argJson != null )

        BValue retVal = null;

        try
        {
            final AgentInfo info = comp.getAgents(op).filter(AgentFilter.is(typeSpec)).getDefault();
            // The agent type must implement BIServerSideCallHandler before it is instanced, so no
            // other agent class runs from a client request.
            if( !info.getAgentType().is(BIServerSideCallHandler.TYPE) )
            {
                throw new Exception(typeSpec + " must implement BIServerSideCallHandler!");
            }

            checkReadPermissions(comp, op);
            final BIServerSideCallHandler handler =
                    (BIServerSideCallHandler) info.getAgentType().getInstance();

            boolean invoked = false;
            // The first public method with that name and a (BComponent, Context) or (BComponent,
            // BValue, Context) signature is used; others with that name are passed over.
            for(Method m : handler.getClass().getMethods())
            {
                if( !m.getName().equals(methodName) ) continue;

                final Class<?>[] paramTypes = m.getParameterTypes();

                if( paramTypes.length == 2 &&
                    paramTypes[0].equals(BComponent.class) &&
                    paramTypes[1].equals(Context.class) )
                {
                    retVal = (BValue) m.invoke(handler, comp, op);
                    invoked = true;
                    break;
                }
                else if( paramTypes.length == 3 &&
                         paramTypes[0].equals(BComponent.class) &&
                         paramTypes[1].equals(BValue.class) &&
                         paramTypes[2].equals(Context.class) )
                {
                    retVal = (BValue) m.invoke(handler, comp, arg, op);
                    invoked = true;
                    break;
                }
            } // for(Method m : handler.getClass().getMethods())

            // Throw Unsupported operation exception if the method name doesn't exist
            // as no matching method was found.
            if( !invoked ) throw new UnsupportedOperationException("Could not find valid Server Side Call: " + methodName);
        }
        catch(Exception e)
        {
            log.log(Level.SEVERE,
                    "Invoking Server Side Call: " +
                            comp.toPathString() +
                            " -> " + typeSpec +
                            " - " + methodName,
                    e);
            throw e;
        } // try

        final Context encodeCx;

        // Unless the result is a mounted component, encode with all permissions
        if(
                retVal == null ||
                        !retVal.isComponent() ||
                        !retVal.asComponent().isMounted() )
        {
            encodeCx = new AllPermissionsContext(op);
        } // if( !retVal.asComponent().isMounted() )
        else
        {
            // Otherwise, maintain the same permissions as the encoding
            // because we don't want to allow access to things that we can't
            // view.
            encodeCx = op;
        } // if( !retVal.asComponent().isMounted() )

        // Write out the return value (or null) to the Writer
        out.value(((retVal == null)? null:
                new BoxString(BsonEncoderPlugin.marshal(retVal, encodeCx))));
    }

    /**
     * Make a link with all facets and operators present.
     *
     * @param body The body of the JSON request.
     * @param out The Writer to write the response
     * @throws Exception if unable to find the source, target or their slots
     * @throws Exception if unable to make the link
     */
    private void makeLink(JSONObject body, BoxWriter out, BoxOp op) throws Exception
    {
        BComponent sourceComp = this.space.findByHandle(body.getString("s"));
        if( sourceComp == null )
        {
            throw new Exception("Could not find Source: " + body.getString("s"));
        } // if( sourceComp == null )

        // Slots load before lookup so dynamic slots can be found by name.
        sourceComp.loadSlots();

        Slot sourceSlot = sourceComp.getSlot(body.getString("ss"));
        if( sourceSlot == null )
        {
            throw new Exception("Could not find Source Slot: " + body.getString("ss"));
        } // if( sourceSlot == null )

        BComponent targComp = this.space.findByHandle(body.getString("t"));
        if( targComp == null )
        {
            throw new Exception("Could not find Target: " + body.getString("t"));
        } // if( targComp == null )

        targComp.loadSlots();

        Slot targSlot = targComp.getSlot(body.getString("ts"));
        if( targSlot == null )
        {
            throw new Exception("Could not find Target Slot: " + body.getString("ts"));
        } // if( targSlot == null )

        final BLink link = targComp.makeLink(sourceComp,
                                             sourceSlot,
                                             targSlot,
                                             op);

        // Write out the link to the Writer
        out.value(new BoxString(BsonEncoderPlugin.marshal(link, new AllPermissionsContext(op))));
    }

    /**
     * Check a link.
     * @param body The body of the JSON request.
     * @param out The Writer to write the response
     * @throws Exception if unable to find any of the <code>BObject</code>'s within the
     *         body of <code>JSONObject</code>.
     */
    private void checkLink(JSONObject body, BoxWriter out, BoxOp op) throws Exception
    {
        BComponent sourceComp = this.space.findByHandle(body.getString("s"));
        if( sourceComp == null )
        {
            throw new Exception("Could not find Source: " + body.getString("s"));
        } // if( sourceComp == null )

        sourceComp.loadSlots();

        Slot sourceSlot = sourceComp.getSlot(body.getString("ss"));
        if( sourceSlot == null )
        {
            throw new Exception("Could not find Source Slot: " + body.getString("ss"));
        } // if( sourceSlot == null )

        BComponent targComp = this.space.findByHandle(body.getString("t"));
        if( targComp == null )
        {
            throw new Exception("Could not find Target: " + body.getString("t"));
        } // if( targComp == null )

        targComp.loadSlots();

        Slot targSlot = targComp.getSlot(body.getString("ts"));
        if( targSlot == null )
        {
            throw new Exception("Could not find Target Slot: " + body.getString("ts"));
        } // if( targSlot == null )

        final LinkCheck linkCheck = targComp.checkLink(sourceComp,
                                                       sourceSlot,
                                                       targSlot,
                                                       op);

        // Write the Object to the Writer
        out.object();
            out.key("v").value(linkCheck.isValid());
            out.key("r").value(linkCheck.getInvalidReason());
        out.endObject();
    }

    /**
     * Get the navigation children of a given component.<br/><br/>
     * Expects:<br/>
     * -- The Handle of a Component.<br/><br/>
     * Returns:<br/>
     * -- The nav ORDs of the children the user can read.
     *
     * @param handle The Handle of the component to get the nav children of.
     * @param out The Open Writer to send the reply Object.
     * @param op The BoxOp for this particular read request.
     * @throws Exception if unable to load a Component from a given Ord.
     */
    public void getNavChildren(String handle, BoxWriter out, BoxOp op) throws Exception
    {
        BComponent comp = this.space.findByHandle(handle);

        if( comp == null )
        {
            throw new Exception("Could not find Component: " + handle);
        } // if( comp == null )

        // Check read permissions
        checkReadPermissions(comp, op);

        out.array();
        for(BINavNode node : BNavContainer.filter(comp.getNavChildren(),op))
        {
            boolean add = false;

            // Protected nodes are listed only if the user can read them; other nodes are listed as
            // given by the filter.
            if( node instanceof BIProtected )
            {
                if( hasReadPermissions((BIProtected) node, op) )
                {
                    add = true;
                }  // if( hasReadPermissions((BIProtected) node, op) )
            }
            else
            {
                add = true;
            } // else: if( node instanceof BIProtected )

            if( add )
            {
                out.value(node.getNavOrd());
            } // if( add )
        } // for(BINavNode node : BNavContainer.filter(comp.getNavChildren(),op))
        out.endArray();
    }

    /**
     * Get the Implied Tags over the Server Session Handler
     *
     * @param handle The Handle of the component to get the tags of.
     * @param out The Open Writer to send the reply Object.
     * @param op The BoxOp for this particular read request.
     * @throws Exception If a Component could not be found, there was an error getting the tags, or encoding to
     *                     return to the engine.
     */
    private void getImpliedTags(String handle, BoxWriter out, BoxOp op) throws Exception
    {
        BComponent comp = this.space.findByHandle(handle);

        if( comp == null )
        {
            throw new Exception("Could not find Component: " + handle);
        } // if( comp == null )

        // Check read permissions
        checkReadPermissions(comp, op);

        final TagSet tagSet = new TagSet();

        // Get the Tag Dictionary
        final TagDictionaryService service = comp.getTagDictionaryService();
        if( service != null )
        {
            // Collect the implied tags
            service.getImpliedTags(comp).forEach(tagSet::set);
        } // if( service != null )

        JsonEntityEncoder.encodeTags(out, tagSet);
    }

    /**
     * Get the Entity Inference Relations of a given component.
     *
     * @param handle The Handle of the component to get the relations of.
     * @param out The Open Writer to send the reply Object.
     * @param op The BoxOp for this particular read request.
     * @throws Exception If a Component could not be found, there was an error getting the relations, or encoding to
     *                   return to the engine.
     */
    private void getImpliedRelations(String  handle, BoxWriter out, BoxOp op) throws Exception
    {
        final BComponent comp = this.space.findByHandle(handle);

        if( comp == null )
        {
            throw new Exception("Could not find Component: " + handle);
        } // if( comp == null )

        // Check read permissions
        checkReadPermissions(comp, op);

        final RelationSet relationSet = new RelationSet();

        // Get the Tag Dictionary
        final TagDictionaryService service = comp.getTagDictionaryService();
        if( service != null )
        {
            // Collect all the implied relations
            service.getAllImpliedRelations(comp).forEach(relationSet::add);
        } // if( service != null )

        JsonEntityEncoder.encodeRelations(out, relationSet);
    }

    /**
     * Get an Array of the Enabled Type Mixins on a Space
     *
     * @param out The Open Writer to send the reply Object.
     */
    private void enabledMixIns(BoxWriter out) throws Exception
    {
        out.array();
        for(Type type : this.space.getEnabledMixIns() )
        {
            out.value(type.toString());
        } // for(Type type : space.getEnabledMixIns() )
        out.endArray();
    }

    /**
     * Save a given Component to disk.
     *
     * @param out The Writer to write the response
     * @throws Exception If there is an error / IO Exception saving.
     */
    private void save(BoxWriter out) throws Exception
    {
        // Only a space inside a BSubSpaceFile can be saved, through that file.
        if( space.getNavParent() instanceof BSubSpaceFile )
        {
            if( space.isSpaceReadonly() )
            {
                throw new Exception("Cannot save readonly space.");
            } // if( space.isSpaceReadonly() )

            BSubSpaceFile file = (BSubSpaceFile) space.getNavParent();
            file.save();
            out.value(null);
        } // if( space.getNavParent() instanceof BSubSpaceFile )
        else
        {
            throw new IllegalStateException("Cannot save a non-BOG Space!");
        } // if( space.getNavParent() instanceof BSubSpaceFile )
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                      Assisting Classes, Methods, and fields
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return Return The Current ComponentSpace Server Session's Component Space ORD.
     */
    public BOrd getSpaceOrd()
    {
        return (BOrd)get(spaceOrd);
    }

    /**
     * @param v The Component Space ORD to set to the Server Session Handler itself.
     */
    public void setSpaceOrd(BOrd v)
    {
        set(spaceOrd, v, null);
    }

    /**
     * System <code>Property</code>.
     * The Space's ORD.
     */
    public static final Property spaceOrd = newProperty(1,BOrd.NULL, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BComponentSpaceSessionHandler.class);

    private static final Type boxAnalyzerType;

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    private BComponentSpace space;
    private ProxyBroker     broker;
    private final Object    eventCounterMon = new Object();
    private volatile int    eventCounter = 0;

    private static final Logger log;

    private static final Logger skipValueLog;

    static
    {
        Type t;
        try
        {
            // Loading is wrapped in a Throwable catch so a missing module leaves the type null
            // instead of failing class init.
            t = Sys.getType("boxAnalyzer:BoxAnalyzer");
        }
        catch(Throwable e)
        {
            t = null;
        }

        boxAnalyzerType = t;

        log = Logger.getLogger("box.compSpaceHandler");
        skipValueLog = Logger.getLogger("box.compSpaceHandler.skipValues");
    }

////////////////////////////////////////////////////////////////
// IProxyBrokerPlugin Methods
////////////////////////////////////////////////////////////////

    public void newSyncOp(SyncOp op)
    {
        // Only signals the session that events are waiting; the ops stay in the broker until
        // detachEvents pulls them.
        getServerSession().newEvents(this);
    }

    public boolean isValidSyncOp(SyncOp op)
    {
        // Drops only FireTopicOps from components whose type is the boxAnalyzer type; all ops pass
        // when that type could not be loaded.
        return boxAnalyzerType == null ||
               !op.getComponent().getType().is(boxAnalyzerType) ||
               !(op instanceof FireTopicOp);
    }

/////////////////////////////////////////////////////////////////
// Encoders
////////////////////////////////////////////////////////////////

    private static final class BsonValueDecoder extends ValueDocDecoder
    {
        public BsonValueDecoder(ValueDocDecoder.IDecoderPlugin plugin)
                throws Exception
        {
            super(plugin);
        }

        public boolean isTypeBlackListed(Type type)
        {
            return BlackListedTypes.isTypeBlackListed(type);
        }
    }

    /**
     * BSON <code>BValue</code> decoder.
     *
     * @param argJson The body of the BSON-based argument of the request.
     * @return Return the unmarshaled <code>BValue</code>.
     * @throws Exception If there was a decoding error of the request body.
     */
    private static BValue unmarshal(JSONObject argJson) throws Exception
    {
        final BsonDecoderPlugin plugin = new BsonDecoderPlugin(argJson);
        final BsonValueDecoder decoder = new BsonValueDecoder(plugin);
        decoder.next();
        return decoder.decode();
    }

    public static final class BsonSyncEncoder extends SyncEncoder
    {
        public BsonSyncEncoder(ValueDocEncoder.IEncoderPlugin plugin, Context cx) throws Exception
        {
            super(plugin, cx);
        }

        protected void encodingSlot(BComplex parent, Slot slot) throws IOException
        {
             BsonEncoderPlugin.encodingSlotBson(this, parent, slot);
        }

        protected void encodingValue(BValue val, Context cx) throws IOException
        {
            {
            	BsonEncoderPlugin.encodingValueBson(this, val, cx);
			}
        }

        @Override
        protected void encodingComponent(BComponent c) throws IOException
        {
            super.encodingComponent(c);
            BsonEncoderPlugin.encodeIsNavChild(this, c);
        }

        @Override
        protected void encodingComponentStub(BComponent c) throws IOException
        {
            super.encodingComponentStub(c);
            BsonEncoderPlugin.encodeIsNavChild(this, c);
        }

        protected void encodingFacets(BFacets facets) throws IOException
        {
            BsonEncoderPlugin.encodingFacetsBson(this, facets);
        }

        protected void encodingSyncOp(SyncOp op) throws IOException
        {
            final BComponent comp = op.getComponent();

            if( comp != null )
            {
                plugin.attr("cd", comp.toString(getContext()));
                plugin.attr("cdn", comp.getDisplayName(getContext()));

                // SetOps are handled apart: they get a display name and, for "out", a timestamp,
                // but no display string.
                if( !(op instanceof SetOp) )
                {
                    final Property prop;
                    if( op instanceof AddOp)
                    {
                        final AddOp addOp = (AddOp) op;
                        prop = comp.getProperty(addOp.getSlotName());
                        // An added or renamed property no longer on the component ends encoding of
                        // this op's extra attributes without error.
                        if( prop == null ) return;

                        plugin.attr("dn", BsonEncoderPlugin.getSlotDisplayName(comp, prop, getContext()));
                        BsonEncoderPlugin.encodingFacetsBson(this, addOp.getFacets());
                    } // if( op instanceof AddOp)
                    else if( op instanceof RenameOp)
                    {
                        final RenameOp renameOp = (RenameOp) op;
                        prop = comp.getProperty(renameOp.getNewName());
                        if( prop == null ) return;

                        plugin.attr("dn", BsonEncoderPlugin.getSlotDisplayName(comp, prop, getContext()));
                        plugin.attr("d", getDisplay(this, comp, prop, getContext()));
                    } // if( op instanceof RenameOp)
                    else if( op instanceof SetFacetsOp )
                    {
                        final SetFacetsOp setFacetsOp = (SetFacetsOp) op;
                        final Slot slot = comp.getSlot(setFacetsOp.getSlotName());
                        if( slot == null ) return;

                        // The display name is read from the slot itself, which may also be an
                        // action or topic, unlike the display line below.
                        plugin.attr("dn", BsonEncoderPlugin.getSlotDisplayName(comp, slot, getContext()));

                        if( slot.isProperty() ) plugin.attr("d", getDisplay(this, comp, slot.asProperty(), getContext()));
                        BsonEncoderPlugin.encodingFacetsBson(this, setFacetsOp.getFacets());
                    } // if( op instanceof SetFacetsOp )
                    else if( op instanceof SetFlagsOp )
                    {
                        final SetFlagsOp setFlagsOp = (SetFlagsOp) op;
                        final Slot slot = comp.getSlot(setFlagsOp.getSlotName());
                        if( slot == null ) return;

                        plugin.attr("dn", BsonEncoderPlugin.getSlotDisplayName(comp, slot, getContext()));

                        if( slot.isProperty() ) plugin.attr("d", getDisplay(this, comp, slot.asProperty(), getContext()));
                    } // if( op instanceof SetFlagsOp )
                } // if( !(op instanceof SetOp) )
                else
                {
                    final SetOp setOp = (SetOp) op;
                    final Property prop = comp.getProperty(setOp.getSlotName());
                    if( prop == null ) return;

                    // Only the "out" slot carries the set timestamp, so the client can date output
                    // changes.
                    if( prop.getName().equals("out") )
                    {
                        plugin.attr("ts", setOp.getTimestamp().encodeToString());
                    }

                    plugin.attr("dn", BsonEncoderPlugin.getSlotDisplayName(comp, prop, getContext()));
                } // else: if(!(op instanceof SetOp))
            } // if( comp != null )
        }

        @Override
        public boolean isTypeBlackListed(Type type)
        {
            return BlackListedTypes.isTypeBlackListed(type);
        }

        @Override
        protected boolean canSkipEncodingProperty(BComplex complex, Property prop, BValue value, BPermissions permissions)
        {
        	// Extra checks can only turn a skip into a non-skip; a value the base class wants
        	// encoded is always encoded.
        	boolean canSkip = super.canSkipEncodingProperty(complex, prop, value, permissions);

        	if( !canSkip ) return false;

    		// Component values keep the base decision; the facet checks below apply to
    		// non-component values only.
    		if( value.isComponent() ) return canSkip;

        	{
    			String optimization = "none";
				boolean newCanSkip = true;

				if( complex instanceof BControlPoint)
				{
					if( value instanceof BStatusValue )
					{
						final BControlPoint point = (BControlPoint) complex;
						final BFacets facets = point.getFacets();
						// Compares the point's current facets with the facets property's default,
						// read through NProperty; a control point's status value is skipped only
						// when the facets are unchanged.
						final BFacets defaultPointFacets = (BFacets)((NProperty) point.getProperty("facets")).value;

						newCanSkip = facets.equals(defaultPointFacets);

						optimization = "control point";
					}
				}
				else
				{
					final BFacets facets = prop.getFacets();
					BFacets complexFacets = BFacets.DEFAULT;

					if( !(complex instanceof BComponent) )
					{
						BComplex c = complex;
						Property p = prop;
						// Walks up from a struct to its nearest component, merging slot facets at
						// each level, so facets inherited from enclosing slots count in the
						// comparison; the walk stops at the first component or at a detached
						// parent.
						for(; c != null && p != null; p = c.getPropertyInParent(), c = c.getParent())
						{
							complexFacets = BFacets.make(complexFacets,
									BFacets.makePickle(c.getSlotFacets(p), BFacets.SKIP_INTERN_PICKLE));
							if( c instanceof BComponent ) break;
						} // for(; c != null && p != null; ...)
					} // if( !(complex instanceof BComponent) )
					else
					{
						complexFacets = complex.getSlotFacets(prop);
						optimization = "component";
					} // else -> if( !(complex instanceof BComponent) )

					// The value is skipped only if its own slot facets equal the facets gathered
					// from the containment.
					newCanSkip = facets.equals(complexFacets);
				}

				if( !newCanSkip )
				{
					canSkip = false;

					if( skipValueLog.isLoggable(Level.FINE) )
					{
						final BComponent comp = complex.getParentComponent();

						if( comp != null )
						{
							skipValueLog.fine("Not skipping encoding: " + comp.toPathString() + " -> " + prop.getName() + " -> Optimization: " + optimization);
						} // if( comp != null )
					} // if( skipValueLog.isLoggable(Level.FINE) )
				} // if( !newCanSkip )
			}

		    return canSkip;
		}
    }

    private static final class BsonSyncDecoder extends SyncDecoder
    {
        private BsonSyncDecoder(ValueDocDecoder.IDecoderPlugin plugin) throws Exception
        {
            super(plugin);
        }

        public boolean isTypeBlackListed(Type type)
        {
            return BlackListedTypes.isTypeBlackListed(type);
        }
    }

    private static final class BsonSyncBuffer extends SyncBuffer
    {
        private SyncOp[] commitOps;

        private BsonSyncBuffer(BComponentSpace space, boolean coalesce)
        {
            super(space, coalesce);
        }

        @Override
        protected SyncOp[] startCommit(SyncOp[] ops, Context cx)
        {
            // Keep the committed ops so their results can be reported back
            commitOps = super.startCommit(ops, cx);
            return commitOps;
        }
    }

    /**
     * Detach the broker's pending SyncBuffer and encode it.
     * <p>
     * Will turn a SyncBuffer into BSON
     * for efficient transfer.
     * <p>
     * Each call increments the event ID.
     *
     * @return Return the Synchronization Event encoded into a String.
     */
    private Object syncFromMaster(BoxOp op) throws Exception
    {
        final int id;

        // The counter is bumped under a monitor because ++ on a volatile is not atomic; concurrent
        // detaches must never share an event id.
        synchronized(eventCounterMon)
        {
            id = ++eventCounter;
        } // synchronized(eventCounterMon)

        // Detaching hands over the buffered ops, so each op is sent in one reply only; a failure
        // after this line drops those events.
        final SyncBuffer buf = broker.detachBuffer();

        final StringWriter strWtr = new StringWriter();
        final JSONWriter writer = new JSONWriter(strWtr);

        final BsonSyncEncoder syncEncoder = new BsonSyncEncoder(new BsonEncoderPlugin(writer), op);
        // Set the Event ID
        buf.setId(id);
        buf.encode(syncEncoder);
        syncEncoder.flush();
        strWtr.flush();

        final BoxString bsonBuff = new BoxString(strWtr.toString());

        if( isTraceOn() ) trace("syncFromMaster: " + bsonBuff.toDebugString());

        return bsonBuff;
    }

    /**
     * Decode a SyncBuffer sent by the client and commit it to the space.
     *
     * @param body The JSON body of the request
     * @param out The Writer to write the response
     * @param op The Operation data to encode / decode the data.
     * @throws Exception if loading the component or setting a specific slot on an component.
     */
    private void syncToMaster(JSONObject body, BoxWriter out, BoxOp op) throws Exception
    {
        if( isTraceOn() ) trace("syncToMaster: " + body.toString(2));

        final BsonSyncDecoder in = new BsonSyncDecoder(new BsonDecoderPlugin(body));
        // Coalescing is off so each op the client sent keeps its own entry and id in the reply.
        final BsonSyncBuffer buf = new BsonSyncBuffer(space, false);
        buf.decode(in);
        buf.commit(op);

        out.array();
        {
            // commitOps is only set by startCommit during commit, so this loop must run after
            // commit; if commit never reached startCommit the array is null and this throws.
            for(int i = 0; i < buf.commitOps.length; i++)
            {
                final SyncOp syncOp = buf.commitOps[i];
                out.object();
                {
                    // The op id is sent as a one-character string made from the int id cast to
                    // char, so the client must match ids the same way; an id above 65535 wraps
                    // when cast.
                    out.key("id").value(String.valueOf((char) syncOp.getId()));

                    if( syncOp instanceof AddOp )
                    {
                        final String newName = ((AddOp) syncOp).getNewSlotName();
                        if( newName != null )
                        {
                            out.key("nn").value(newName);
                        } // if( newName != null )
                    } // if( syncOp instanceof AddOp )
                }
                out.endObject();
            } // for(int i = 0; i < buf.commitOps.length; i++)
        } // array of committed ops
        out.endArray();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                  Convenience Methods and Numerical Operations
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void trace(String msg)
    {
        log.fine(this.space.getNavOrd().toString() + " -> " + msg);
    }

    private static boolean isTraceOn()
    {
        return log.isLoggable(Level.FINE);
    }

    private static String getDisplay(ValueDocEncoder encoder, BComplex comp, Property prop, Context cx)
    {
        BValue value = comp.get(prop);

        // A blacklisted value type gets an empty display string so its toString never reaches the
        // client.
        if( encoder.isTypeBlackListed(value.getType()) ) return "";

        // The merged context brings the slot's facets into toString, so units and precision follow
        // the slot.
        final Context mergedCx = ValueDocEncoder.getMergedContext(comp, prop, cx);
        return value.toString(mergedCx);
    }

}
