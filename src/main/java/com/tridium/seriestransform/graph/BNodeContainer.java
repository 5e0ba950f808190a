package com.tridium.seriestransform.graph;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.seriestransform.exceptions.ConfigException;
import javax.baja.seriestransform.graph.BGraphNode;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.seriestransform.graph.BStatusSchema;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Base class for all nodes which contain graph nodes, "contained" nodes, as children. The contained
 * nodes are dynamically composited onto slots on this node for operation
 */
@NiagaraType
@NiagaraAction(
  name = "forceSchemaCheck",
  flags = 4
)
public abstract class BNodeContainer extends BGraphNode
{
////////////////////////////////////////////////////////////////
// Action "forceSchemaCheck"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code forceSchemaCheck} action.
 * Forces a schema check on all child nodes
 * @see #forceSchemaCheck()
 */
public static final Action forceSchemaCheck = newAction(4, null);

/**
 * Invoke the {@code forceSchemaCheck} action.
 * Forces a schema check on all child nodes
 * @see #forceSchemaCheck
 */
public void forceSchemaCheck() { invoke(forceSchemaCheck, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNodeContainer.class);

  /**
   * Prefix used for all links from this node to the contained nodes
   */
  public static final String TRNS_LNK_PREFIX = "lnk";

  /**
   * Suffix appended to a node's display name for its input parameter slot
   */
  private static final String TRNS_LNK_DISPLAY_SUFFIX = "input";

  /**
   * Constructor
   */
  public BNodeContainer()
  {
    // An empty array places no child types under the illegal-type restriction.
    setIllegalChildTypes(new TypeInfo[0]);
  }

  /**
   * Forces a re-check of each graph node before this node performs a check
   */
  public void doForceSchemaCheck()
  {
    // Each child is checked first so this node's own check sees their updated state; a failing
    // child does not stop the others.
    BGraphNode[] children = getChildren(BGraphNode.class);
    for (BGraphNode node : children)
    {
      try
      {
        node.schemaCheck();
      }
      // errors of individual nodes are ignored here
      catch (Exception e)
      {
      }
    }
    schemaCheck();
  }

  /**
   * Gets all parameters representing all slots on contained nodes which may be exposed as
   * inputs for the overall node.
   * @return the parameter slots for all inputs on all graph node contained by this node
   */
  public ParameterSlot[] getParameterSlots()
  {
    List<ParameterSlot> slots = new LinkedList<>();
    BGraphNode[] nodes = getChildren(BGraphNode.class);
    for (BGraphNode node : nodes)
    {
      ParameterSlot[] parameterSlots = getParameterSlots(node);
      Collections.addAll(slots, parameterSlots);
    }

    return slots.toArray(new ParameterSlot[slots.size()]);
  }

  /**
   * Helper method for compositing a child node onto this node. This method will add an input
   * slot on this node for the child and a link from that slot to the child's transform inputs.
   * This is called from added() when a node is added to the graph and also from started() and
   * stationStarted()
   *
   * @param node the node to composite
   */
  protected void compositeNode(BGraphNode node)
  {
    // Compositing only happens while running, and only for nodes that carry a series schema
    // property.
    if (!isRunning() || null == node)
    {
      return;
    }
    if (!canCompositeNode(node))
    {
      return;
    }
    BLink[] links = node.getLinks();
    for (BLink link : links)
    {
      // links into the transform inputs slot that don't come from this container are removed
      if (link.getTargetSlotName().equals(transformInputs.getName()))
      {
        // The link is activated so its source component can be resolved. If this container already
        // feeds the node, nothing more is done, so repeated calls keep the existing wiring.
        link.activate();
        BComponent srcComp = link.getSourceComponent();
        if (srcComp == this)
        {
          return;
        }
        // A transform input coming from anywhere else is dropped before this container wires its
        // own.
        node.remove(link);
      }
    }

    String cmpLnkDispName = node.getDisplayName(null) + TRNS_LNK_DISPLAY_SUFFIX;
    // The slot here is named from the node, e.g. node "avg" gives "lnkavg". The link on the node
    // is named from this container.
    String pName = TRNS_LNK_PREFIX + node.getName();
    // don't add another link if the slot already exists, this way there are never duplicate slots
    // since this is all controlled internally
    if (null == get(pName))
    {
      // A status-schema slot is added for the node's input. Its name is unique per node, so it is
      // created only once.
      Property paramInputLnk = add(pName, new BStatusSchema(), 4104,
        BFacets.NULL, null);
      // link the new slot to the node's transform inputs
      BLink inputLink = new BLink(getHandleOrd(),
        pName,
        BGraphNode.transformInputs.getName(),
        true);

      String compLinkName = TRNS_LNK_PREFIX + getName();
      // don't add another link if the slot already exists, this way there are never duplicate
      // slots since this is all controlled internally.
      if (null == node.get(compLinkName))
      {
        node.add(compLinkName, inputLink);
      }
      else
      {
        // in cases where this link already exists, we still need to update its value
        node.set(compLinkName, inputLink);
      }

      // The link is activated after it is stored on the node so it resolves against its final
      // slot.
      inputLink.activate();
      // cosmetic but its nice to have the node contents named the same as the node
      setDisplayName(paramInputLnk, BFormat.make(cmpLnkDispName), null);
    }
  }

  /**
   * Helper method for removing the links on the node and slots on this node added when
   * compositing a node on this one. This method should be called when a node is removed
   * from the container
   *
   * @param node the node to decomposite
   */
  protected void decompositeNode(BGraphNode node)
  {
    if (!isRunning() || null == node)
    {
      return;
    }
    BLink[] links = node.getLinks();
    for (BLink link : links)
    {
      try
      {
        // Links whose source cannot be resolved are skipped rather than failing the whole removal.
        BComponent sourceComponent = link.getSourceComponent();
        if (null != sourceComponent && sourceComponent == this)
        {
          String sourceSlotName = link.getSourceSlotName();
          // Only links whose source slot still exists here are removed, together with that slot.
          if (null != get(sourceSlotName))
          {
            node.remove(link);
            remove(sourceSlotName, null);
          }
        }
      }
      catch (UnresolvedException e)
      {
      }
    }
  }

  /**
   * Gets a list of ParameterSlot objects which encompass the entirety of the node's input slots.
   * @param node the graph node to pull slots from
   * @return a list of parameter slots for the node
   */
  private static ParameterSlot[] getParameterSlots(BGraphNode node)
  {
    if (node instanceof BNodeContainer)
    {
      BNodeContainer container = (BNodeContainer) node;
      // Nested containers are flattened recursively, so their inputs appear as inputs of this
      // node.
      node.lease(3);
      return container.getParameterSlots();
    }
    BComponent parent = node;
    String ord = parent.getSlotPath().toString();
    List<ParameterSlot> parameters = new LinkedList<>();
    // only writable, visible properties with simple values are inputs
    for (Property p : node.getFrozenPropertiesArray())
    {
      BObject instance = p.getType().getInstance();
      // Parameters must be writable, visible, simple-valued and not schema slots. The
      // transformInputs slot itself is excluded.
      if (!Flags.isReadonly(node, p) && !Flags.isHidden(node, p) &&
        !p.getType().equals(BStatusSchema.TYPE) &&
        !p.getName().equals(BGraphNode.transformInputs.getName()) &&
        instance instanceof BSimple)
      {
        Type type = p.getType();
        ParameterSlot slot = new ParameterSlot(ord,
          p.getName(),
          type,
          0x1000 | node.getFlags(p));
        parameters.add(slot);
      }
    }
    return parameters.toArray(new ParameterSlot[parameters.size()]);
  }

  /**
   * Gets whether or not the given node can be composited onto this node based on whether the
   * node has a series schema property
   *
   * @param node the node being added to this node container
   * @return true if the node has a series schema property
   */
  private static boolean canCompositeNode(BGraphNode node)
  {
    node.lease();
    List<Type> schemaProps = Arrays.stream(node.getFrozenPropertiesArray())
      .map(Property::getType)
      .filter(type -> type == BSeriesSchema.TYPE)
      .collect(Collectors.toList());
    if (!schemaProps.isEmpty())
    {
      return true;
    }
    return false;
  }

  /**
   * On start, links created by a container with a different name are rebuilt for this one. A
   * matching link is only repointed at this container's current handle ord.
   */
  public void started() throws Exception
  {
    String compLinkName = TRNS_LNK_PREFIX + getName();
    BOrd myOrd = getHandleOrd();
    for (Property prop : getDynamicPropertiesArray())
    {
      BValue bValue = get(prop);
      if (bValue instanceof BGraphNode)
      {
        BGraphNode node = (BGraphNode) bValue;
        node.lease();
        BLink[] links = node.getLinks();
        for (BLink lnk : links)
        {
          String lnkName = lnk.getName();
          // only touch links that start with the prefix we use for auto-created links
          if (lnkName.startsWith(TRNS_LNK_PREFIX))
          {
            // links not named for this container are removed and the node is composited again
            if (!lnkName.equals(compLinkName))
            {
              node.remove(lnk);
              String nodeLink = TRNS_LNK_PREFIX + node.getName();
              if (null != get(nodeLink))
              {
                remove(nodeLink);
              }
              compositeNode(node);
            }
            else
            {
              lnk.setSourceOrd(myOrd);
            }
          }
        }
      }
    }
  }

  @Override
  public void checkRemove(Property property, Context context)
  {
    BValue b = get(property);
    // when removing a graph node child, decomposite it and force a schema-check to update with the
    // removed node
    if (b instanceof BGraphNode && isRunning())
    {
      BGraphNode node = (BGraphNode) b;
      decompositeNode(node);
      // The schema check happens after decompositing, so it already sees the node without its
      // input wiring.
      forceSchemaCheck();
    }
    super.checkRemove(property, context);
  }

  @Override
  public void added(Property property, Context context)
  {
    BValue value = get(property);
    if (value instanceof BGraphNode && isRunning())
    {
      BGraphNode node = (BGraphNode) value;
      node.lease();
      // remove links whose source is another node container
      for (BLink link : node.getLinks())
      {
        try
        {
          BOrd sourceOrd = link.getSourceOrd();
          BObject cmp = sourceOrd.get(this);
          // Links from other containers are removed so that a moved node is fed only by this
          // container.
          if (cmp instanceof BNodeContainer && cmp != this)
          {
            node.remove(link);
          }
        }
        catch (UnresolvedException e)
        {
        }
      }
      compositeNode((BGraphNode) value);
      try
      {
        // The new node is validated right away. A config error marks it faulted instead of
        // rejecting the add.
        node.doCheckSchema();
        node.clearFault();
      }
      catch (ConfigException ce)
      {
        node.markFault(ce.getMessage());
      }
    }
    super.added(property, context);
  }

  @Override
  public void removed(Property property, BValue oldValue, Context context)
  {
    if (oldValue instanceof BLink && isRunning())
    {
      BLink link = (BLink) oldValue;
      // Removing a link from a child's output can change the graph result, so the schema is
      // checked again.
      if (link.getSourceSlotName().equals(transformOutput.getName()))
      {
        forceSchemaCheck();
      }
    }
    super.removed(property, oldValue, context);
  }

  @Override
  public void changed(Property property, Context context)
  {
    // Changes applied while decoding are ignored, so loading a station does not trigger checks.
    if (context != Context.decoding)
    {
      BValue value = get(property);
      if (value instanceof BGraphNode)
      {
        forceSchemaCheck();
      }
    }
  }

  public void stationStarted() throws Exception
  {
    BGraphNode[] nodes = getChildren(BGraphNode.class);
    for (BGraphNode node : nodes)
    {
      // Every child is composited before one final check runs over the whole container.
      node.lease(3);
      compositeNode(node);
    }
    // after starting we force a schema check on all child nodes
    forceSchemaCheck();
  }
}
