/*
 * Serves the "reg" BOX channel, turning registry type information into JSON. service dispatches a
 * message key to one of four handlers for type info, a contract, concrete subtypes or agents, and
 * returns false for any other key. Every handler builds its TypeNodes from the one TypeNodeBuilder
 * held by this channel while holding that builder's lock. It then calls clearBuilder, which
 * empties the builder only under the low cache config, and only after that visits the nodes to
 * write output. getAgents resolves ords to agent lists and then reuses encodeTypes to append type
 * info for every agent type it listed.
 */
package com.tridium.box;

import com.tridium.box.json.BoxWriter;
import com.tridium.box.typenode.ContractEncoderVisitor;
import com.tridium.box.typenode.RegistryEncoderVisitor;
import com.tridium.box.typenode.TypeNode;
import com.tridium.box.typenode.TypeNodeBuilder;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XWriter;

/**
 * BRegistryChannel is used for encoding registered type information.
 */
public final class BRegistryChannel
  extends BBoxChannel
{

////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRegistryChannel.class);


  /**
   * Get's the property channel name which is "reg".
   */
  @Override
  public String getChannelName()
  {
    return "reg";
  }

  /**
   * Process the message.
   */
  @Override
  public boolean service(final String key, final Object body, final BoxWriter out, final BoxOp op)
    throws Exception
  {
    // Starts true; only the default branch clears it, so a false return tells the caller the key
    // is not one this channel handles.
    boolean handled = true;
    long t0 = 0;

    // The level is checked once, so the clock is read only when FINE logging is on; otherwise t0
    // stays 0 and is never used.
    final boolean logTraceOn = log.isLoggable(Level.FINE);

    if (logTraceOn)
    {
      t0 = Clock.ticks();
    }

    switch (key)
    {
      case "loadTypes":
        loadTypes((JSONObject) body, out, op);
        break;

      case "loadContract":
        loadContract(body.toString(), out, op);
        break;

      case "getConcreteTypes":
        getConcreteTypes(body.toString(), out, op);
        break;

      case "getAgents":
        getAgents((JSONObject) body, out, op);
        break;

      default:
        handled = false;
    }

    if (handled && logTraceOn)
    {
      long tdiff = Clock.ticks() - t0;
      log.fine("BOX Registry: " + key + " -> " + tdiff + "ms");
    }

    return handled;
  }

  /**
   * Encode the requested types.
   */
  private void loadTypes(final JSONObject data,
                         final BoxWriter out,
                         final BoxOp op)
    throws Exception
  {
    // The body is expected as {"t": [type specs], "ec": boolean}; "ec" decides whether contracts
    // are encoded along with the registry info.
    final JSONArray jsonTypes = data.getJSONArray("t");
    final List<String> types  = JSONUtil.toUnmodifiableList(jsonTypes);

    encodeTypes(types, data.getBoolean("ec"), out, op);
  }

  private void encodeTypes(final List<String>       types,
                           final boolean            useContractEncoder,
                           final BoxWriter          out,
                           final BoxOp              op)
    throws Exception
  {
    // The cache config is read once per call: isHigh is handed to the encoder and isLow later
    // decides whether the builder is emptied.
    final BServerCacheConfig config = getBoxService().getServerCacheConfig();

    // Slots run parallel to the requested specs, so output follows request order and a failure can
    // be paired with the spec at the same index.
    final Object[]               nodes           = new Object[types.size()];
    final ContractEncoderVisitor contractEncoder =
      useContractEncoder ? new ContractEncoderVisitor(out, op) : null;

    final RegistryEncoderVisitor registerEncoder =
      new RegistryEncoderVisitor(out, contractEncoder, op, op.getClientEnv(), config.isHigh(), false);

    out.object();

    // Building, clearing and visiting all happen under the builder's lock, so another request
    // cannot clear or rebuild the shared cache mid-way.
    synchronized (typeNodeBuilder)
    {
      // a type that fails to load keeps its exception so it can be encoded in its place
      for (int i = 0; i < types.size(); ++i)
      {
        try
        {
          final TypeNode node = typeNodeBuilder.get(types.get(i));
          nodes[i] = node;
        }
        catch (Exception e)
        {
          nodes[i] = e;
        }
      }

      // Clearing comes after every node is built but before any is visited; the built nodes stay
      // referenced by the array, so visiting still works when the builder has just been emptied.
      clearBuilder(config);

      for (int i = 0; i < nodes.length; ++i)
      {
        final Object node = nodes[i];
        // Every slot holds either a TypeNode or the exception from building it, so each requested
        // spec gets exactly one entry in the output object.
        if (node instanceof TypeNode)
        {
          ((TypeNode)node).visit(registerEncoder);
        }
        else if (node instanceof Exception)
        {
          final Exception e        = (Exception)node;
          // The failing spec, passed through XWriter.safeToString, becomes the key under which the
          // exception is encoded.
          final String    typeSpec = XWriter.safeToString(types.get(i), false);
          BBoxService.encodeException(out.key(typeSpec), e, op);
        }
      }
    }
    out.endObject();
  }

  /**
   * Returns a contract for the given item.
   */
  private void loadContract(final String typeSpec, final BoxWriter out, final BoxOp op)
    throws Exception
  {
    // Encodes a single contract; unlike encodeTypes, a failure from the builder propagates to the
    // caller after the opening object has already been written.
    final BServerCacheConfig config = getBoxService().getServerCacheConfig();

    final ContractEncoderVisitor contractEncoder = new ContractEncoderVisitor(out, op);
    out.object();
    synchronized (typeNodeBuilder)
    {
      final TypeNode node = typeNodeBuilder.get(typeSpec);
      clearBuilder(config);

      node.visit(contractEncoder);
    }
    out.endObject();
  }

  /**
   * Encode the concrete types of the requested type.
   */
  private void getConcreteTypes(final String typeSpec,
                                final BoxWriter out,
                                final BoxOp op)
    throws Exception
  {
    final BServerCacheConfig config = getBoxService().getServerCacheConfig();

    // The concrete types come from the registry for the type named by the spec; the reply has the
    // shape {"t": {encoded types}, "s": [concrete type specs]}.
    TypeInfo[] typeInfos = Sys.getRegistry().getConcreteTypes(Sys.getRegistry().getType(typeSpec));
    TypeNode[] nodes = new TypeNode[typeInfos.length];

    // A null contract encoder means only registry info is written for concrete types, not their
    // contracts.
    RegistryEncoderVisitor registerEncoder =
      new RegistryEncoderVisitor(out, null, op, op.getClientEnv(), config.isHigh(), false);

    out.object();
    out.key("t");
    out.object();

    synchronized (typeNodeBuilder)
    {
      for (int i = 0; i < typeInfos.length; ++i)
      {
        nodes[i] = typeNodeBuilder.get(typeInfos[i].toString());
      }

      clearBuilder(config);

      for (TypeNode n : nodes)
      {
        n.visit(registerEncoder);
      }
    }
    out.endObject();

    // The "s" list is written outside the lock because it reads only the TypeInfo array, in the
    // order the registry returned it.
    out.key("s");
    out.array();
    for (TypeInfo info : typeInfos)
    {
      out.value(info.toString());
    }
    out.endArray();
    out.endObject();
  }

  /**
   * Returns a set of the agents for the given targets.
   */
  private void getAgents(final JSONObject data, final BoxWriter out, final BoxOp op)
    throws Exception
  {
    // The body is expected as {"ords": [...], "is": [...]} with "is" optional; the reply is {"rp":
    // {ord: [agents]}, "t": {type info for those agents}}.
    out.object();

    final List<String> types = new ArrayList<>();
    final JSONArray ords     = data.getJSONArray("ords");

    // Each "is" entry is ANDed onto the filter, so ["a", "b"] yields and(and(all, is(a)), is(b))
    // and an agent must match every entry.
    AgentFilter filter = AgentFilter.all;

    if (data.has("is"))
    {
      JSONArray is = data.getJSONArray("is");
      for (int x = 0; x < is.length(); ++x)
      {
        filter = AgentFilter.and(filter, AgentFilter.is(is.getString(x)));
      }
    }

    out.key("rp").object();

    for (int i = 0; i < ords.length(); ++i)
    {
      // Each ord is resolved against the local host with the op as context, so resolution uses the
      // requesting user's context.
      final OrdTarget target    = BOrd.make(ords.getString(i)).resolve(BLocalHost.INSTANCE, op);
      final BObject   targetObj = target.get();

      AgentList list;
      // When the ord resolves to a type spec, the agents registered for that type are listed
      // instead of the spec object's own agents.
      if (targetObj instanceof BTypeSpec)
      {
        list = Sys.getRegistry().getAgents(Sys.getRegistry().getType(targetObj.toString()));
      }
      else
      {
        list = target.get().getAgents(op);
      }

      list = list.filter(filter);
      // A second filter keeps only agents whose required permissions are covered by the
      // permissions the op has on the target.
      list = list.filter(AgentFilter.has(target.getPermissionsForTarget()));

      out.key(ords.getString(i)).array();

      for (AgentInfo agentInfo : list)
      {
        final String ts = agentInfo.getAgentType().toString();
        // Types are gathered across all ords without removing duplicates, so a type listed under
        // two ords is passed to encodeTypes twice.
        types.add(ts);

        out.object()
           .key("typeSpec").value(ts)
           .key("id").value(agentInfo.getAgentId())
           .key("displayName").value(agentInfo.getDisplayName(op))
           .key("icon").value(agentInfo.getIcon(op))
           .endObject();
      }

      out.endArray();
    }

    out.endObject();

    // Write out the type info for each type
    out.key("t");
    // Agent types are always encoded with contracts, unlike loadTypes where the caller picks this
    // with "ec".
    encodeTypes(types, true, out, op);

    out.endObject();
  }

  @Override public void spy(final SpyWriter out) throws Exception
  {
    out.startProps("Type Node Cache");
    out.prop("Size", typeNodeBuilder.getSize());
    out.endProps();

    super.spy(out);
  }

  /**
   * The lock is reentrant, so callers already holding it can call this; only the low config
   * empties the cache, while high and medium keep built nodes for later requests.
   */
  void clearBuilder(final BServerCacheConfig config)
  {
    synchronized (typeNodeBuilder)
    {
      if (config.isLow())
      {
        typeNodeBuilder.clear();
      }
    }
  }

  // Private Stuff
  private final TypeNodeBuilder typeNodeBuilder = TypeNodeBuilder.make();
  private static final Logger log = Logger.getLogger("box.reg");
}
