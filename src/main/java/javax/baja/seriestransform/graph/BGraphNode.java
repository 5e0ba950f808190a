package javax.baja.seriestransform.graph;

import com.tridium.fox.util.FoxRpcUtil;
import com.tridium.seriestransform.NGraphNodeParams;
import com.tridium.seriestransform.NQueryParameters;
import com.tridium.seriestransform.graph.BNodeContainer;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.exceptions.ConfigException;
import javax.baja.seriestransform.exceptions.TransformException;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * The BGraphNode is a <code>BComponent</code> class that represents the base architecture for
 * being part of a Series Query composite network.
 * <p>
 * An instance of this type is responsible for determining the resultant tables
 * and column definitions.
 * <p>
 * The base implementation, handles connectivity constraints, determining layout of source tables,
 * link management and error handling.
 * <p>
 * In order to implement new Series Query nodes the following <p>
 * methods <b>MUST</b> be implemented: <p>
 * 1. doResolve
 * 2. doGetSchema
 * 3. doCheckSchema <p>
 * overriding <p>
 * 1. isParentLegal
 */
@SuppressWarnings("PointlessBooleanExpression")
@NiagaraType
@NiagaraProperties(
  {
    // The flag values here must match the numbers given to newProperty below.
    @NiagaraProperty(
      name ="transformInputs",
      type ="BStatusSchema",
      defaultValue ="new BStatusSchema()",
      flags = 10
    ),
    @NiagaraProperty(
      name ="transformOutput",
      type ="BStatusSchema",
      defaultValue ="new BStatusSchema()",
      flags = 11
    ),
    @NiagaraProperty(
      name = "status",
      type = "BStatus",
      defaultValue =  "BStatus.DEFAULT",
      flags = 11
    ),
    @NiagaraProperty(
      name = "faultCause",
      type = "String",
      defaultValue =  "",
      flags = 3
    )
  }
  )
@NiagaraAction(
  name = "schemaCheck",
  flags = 4
)
@NiagaraTopic(
  name = "schemaModified",
  eventType = "BSeriesSchema",
  flags = 4
)
public abstract class BGraphNode
  extends BComponent
  implements BIStatus
{
//region Properties


  public BStatusSchema getTransformInputs()
  {
    return (BStatusSchema) get(transformInputs);
  }

  /**
   * Set the transformInputs property.
   * The input(s) for a transform, can be multiple tables.
   */
  public void setTransformInputs(BStatusSchema v)
  {
    set(transformInputs, v, null);
  }

  /**
   * Slot for the <code>transformInputs</code> property.
   * The input(s) for a transform, can be multiple tables.
   */

  public static final Property transformInputs = newProperty(10, new BStatusSchema(), null);

  public BStatusSchema getTransformOutput()
  {
    return (BStatusSchema) get(transformOutput);
  }

  /**
   * Set the transformOutput property.
   * The output of a transform.
   */
  public void setTransformOutput(BStatusSchema v)
  {
    set(transformOutput, v, null);
  }

  /**
   * Slot for the <code>transformOutput</code> property.
   * The output of a transform.
   */

  public static final Property transformOutput = newProperty(11, new BStatusSchema(), null);

  public BStatus getStatus()
  {
    return (BStatus) get(status);
  }

  /**
   * Set the status property.
   * Status: Overall status of the node.
   */
  public void setStatus(BStatus v)
  {
    set(status, v, null);
  }

  /**
   * Slot for the <code>status</code> property.
   * Status: Overall status of the node.
   */

  public static final Property status = newProperty(11, BStatus.DEFAULT, null);

  public String getFaultCause()
  {
    return getString(faultCause);
  }

  /**
   * Set the faultCause property.
   * Fault Cause: Displays the cause of why a node is in fault.
   */
  public void setFaultCause(String v)
  {
    setString(faultCause, v, null);
  }

  /**
   * Slot for the <code>faultCause</code> property.
   * Fault Cause: Displays the cause of why a node is in fault.
   */
  public static final Property faultCause = newProperty(3, "", null);

//endregion

//region Actions

  /**
   * Slot for the <code>schemaCheck</code> action.
   * Checks schema for this node.
   *
   * @see #schemaCheck()
   */
  public static final Action schemaCheck = newAction(4, null);

  /**
   * Invoke the <code>schemaCheck</code> action.
   * Checks schema for this node.
   *
   * @see #schemaCheck
   */
  public void schemaCheck() { invoke(schemaCheck, null, null); }

//endregion

//region Topics

  /**
   * Slot for the <code>schemaModified</code> topic.
   */
  public static final Topic schemaModified = newTopic(4, null);

  /**
   * Fire an event for the <code>schemaModified</code> topic.
   */
  public void fireSchemaModified(BSeriesSchema event) { fire(schemaModified, event, null); }

//endregion

//region Type

  @Override
  public Type getType() { return TYPE; }

  /**
   * Static Type instance for this object
   */
  public static final Type TYPE = Sys.loadType(BGraphNode.class);

//endregion

//region Resolution and Query

  /**
   * Takes a schema query definition and returns a table corresponding for this node only.
   * This is intended to allow page implementations to assemble tree paths.
   */
  public final BSeriesTransformTable[] resolve(QueryParams queryArgs, BOrd base)
    throws TransformException
  {
    // Same as the full form with no context.
    return resolve(queryArgs, base, null);
  }

  public final BSeriesTransformTable[] resolve(QueryParams queryArgs, BOrd base, Context cx)
    throws TransformException
  {
    // A null query is swapped for empty parameters, so sources and decoding still run.
    if (null == queryArgs)
    {
      queryArgs = new NQueryParameters();
    }

    // Sources are resolved first, in full, before this node decodes its own arguments; an
    // exception from any upstream node ends the whole resolve.
    BSeriesTransformTable[] resolveSources = resolveSources(queryArgs, base, cx);
    GraphNodeParams graphArgs = decodeArgs(queryArgs);

    return doResolve(resolveSources, graphArgs, base, cx);
  }

  /**
   * This is the callback for the code run at the time of query execution.
   *
   * @param inputTables - The transformed source table(s).
   * @param args        - The arguments for query execution (include history query ranges)
   * @return The transformed output table.
   * @see BSeriesTransformTable abstract class for core query implementations.
   */
  protected BSeriesTransformTable[] doResolve(BSeriesTransformTable[] inputTables, GraphNodeParams args, BOrd base)
    throws TransformException
  {
    // Default returns null; nodes that produce tables must override one form of doResolve.
    return null;
  }

  protected BSeriesTransformTable[] doResolve(BSeriesTransformTable[] inputTables, GraphNodeParams args, BOrd base, Context cx)
    throws TransformException
  {
    // The form with a context drops the context; override it when the context is needed.
    return doResolve(inputTables, args, base);
  }

  /**
   * This is the callback for schema retrieval implementations.
   * Sub-classes must implement this method.
   *
   * @return The <code>BSeriesSchema</code> for this node.
   * @see BSeriesSchema class
   */
  public abstract BSeriesSchema doGetSchema();

  /**
   * Get the schema for this node, through a fox RPC where available,
   * otherwise by calling <code>doGetSchema</code> locally.
   */
  public final BSeriesSchema getSchema()
  {
    // Asks the fox session first; when no RPC result comes back, doGetSchema is run locally.
    return (BSeriesSchema) FoxRpcUtil.doSilentRpc(this, "getSchemaRpc", new Object[] {new BSeriesSchema()})
      .orElseGet(this::doGetSchema);
  }

  @NiagaraRpc( transports = @Transport(type = TransportType.fox), permissions = "r")
  public BSeriesSchema getSchemaRpc(Object arg, Context cx)
  {
    return doGetSchema();
  }

  /**
   * Invoked on connectivity event, topology event or form linking action.
   * Implementations should throw an appropriate <code>ConfigException</code> - with a message
   * that makes sense for the GUI to present to the user.
   */
  public abstract void doCheckSchema()
    throws ConfigException;

  public final void doSchemaCheck()
  {
    try
    {
      doCheckSchema();
      // A schema that passes also resets the fault status on the input and output slots.
      clearFault();
    }
    catch (ConfigException ce)
    {
      // Only ConfigException turns into a fault; any other exception goes on to the caller.
      markFault(ce.getMessage());
    }
  }

//endregion

//region Private methods

  private GraphNodeParams decodeArgs(QueryParams queryArgs)
  {
    // Query arguments are keyed by slot path; only those under this node's path belong to it.
    String namespace = getSlotPath().getBody();
    NGraphNodeParams decodedArgs = new NGraphNodeParams(queryArgs);

    SlotPath[] paths = queryArgs.getSlotPaths();
    for (SlotPath path : paths)
    {
      String pathArg = path.getBody();
      // The test is this node's path followed by a separator, so only paths below this node match.
      if (pathArg.startsWith(namespace + "/"))
      {
        BValue value = queryArgs.get(path);
        // The extra 1 skips the separator after the prefix; for path a/b/node/shift with prefix
        // a/b/node this gives shift.
        String slotName = pathArg.substring(namespace.length() + 1);
        decodedArgs.put(slotName, value);
      }
    }
    return decodedArgs;
  }

  private BSeriesTransformTable[] resolveSources(QueryParams queryArgs, BOrd base, Context cx)
    throws TransformException
  {
    List<BSeriesTransformTable> tables = new LinkedList<>();
    // Only link children of this node are followed, in the order getChildren returns them.
    BLink[] links = (BLink[]) getChildren(BLink.class);
    for (BLink link : links)
    {
      // Activated first so that the source component can be found.
      link.activate();
      String sourceSlotName = link.getSourceSlotName();
      BComponent srcComp = link.getSourceComponent();
      BValue bValue = srcComp.get(sourceSlotName);

      // Links from slots that are not schema slots, or from components that are not graph nodes,
      // are skipped quietly.
      if ((bValue instanceof BStatusSchema) && (srcComp instanceof BGraphNode))
      {
        BComponent parent = getParent().asComponent();

        BOrd parentOrd = parent.getSlotPathOrd();
        BOrd srcOrd = srcComp.getSlotPathOrd();
        // A link from the parent container stands for an outer input, so the links on the
        // container that feed this node are followed.
        if (srcOrd.equals(parentOrd))
        {
          resolveCompositedLinks(queryArgs, base, tables, (BNodeContainer) srcComp, cx);
        }
        else
        {
          BGraphNode node = (BGraphNode) srcComp;
          // Resolves upstream recursively; a cycle in the links would never stop.
          BSeriesTransformTable[] resolvedTables = node.resolve(queryArgs, base, cx);
          Collections.addAll(tables, resolvedTables);
        }
      }
    }

    return tables.toArray(new BSeriesTransformTable[tables.size()]);
  }

  private void resolveCompositedLinks(QueryParams queryArgs, BOrd base,
                                      List<BSeriesTransformTable> tables, BNodeContainer container, Context cx)
    throws TransformException
  {
    BLink[] graphLinks = (BLink[]) container.getChildren(BLink.class);
    for (BLink graphLink : graphLinks)
    {
      // Container links are matched by the target slot name, "lnk" joined to this node's name.
      if (graphLink.getTargetSlotName().equals(
        "lnk" + getName()))
      {
        graphLink.activate();
        BComponent graphSrcComp = graphLink.getSourceComponent();
        if (graphSrcComp instanceof BGraphNode)
        {
          BGraphNode node = (BGraphNode) graphSrcComp;
          BSeriesTransformTable[] results = node.resolve(queryArgs, base, cx);
          Collections.addAll(tables, results);
        }
      }
    }
  }

//endregion

//region Graph API

  /**
   * Get the nodes (if any) that are currently linked to this
   * BGraphNode.
   *
   * @return An array of BGraphNodes that source data to this
   */
  public final BGraphNode[] getSources()
  {
    List<BGraphNode> sources = new LinkedList<>();
    BLink[] links = getLinks();
    for (BLink link : links)
    {
      String sourceSlotName = link.getSourceSlotName();
      // Only links from a transformOutput slot count as sources.
      if (sourceSlotName.equals(transformOutput.getName()))
      {
        try
        {
          link.activate();
          BGraphNode src = (BGraphNode) link.getSourceComponent();
          sources.add(src);
        }
        catch (Exception e)
        {
          // Swallow
        }
      }
    }

    return sources.toArray(new BGraphNode[sources.size()]);
  }

  /**
   * Returns the full set of series field names from all source nodes
   * by invoking 'getSchema' on each source.
   * These are qualified by extending them with the source component
   * name, e.g. 'nssbase.temp'
   *
   * @return A String[] of all series field names qualified with source component name.
   * @see BSeriesSchema class
   */
  public final String[] getSrcFieldNames()
  {
    // A set drops duplicates, and the order of the returned names is not fixed.
    Set<String> srcFields = new HashSet<>();
    BGraphNode[] sources = getSources();
    for (BGraphNode src : sources)
    {
      String srcNodeName = src.getName();
      BSeriesSchema nodeSchema = src.getSchema();
      String[] fieldNames = nodeSchema.getFieldNames();
      for (String fieldName : fieldNames)
      {
        // Qualified as source name, a dot, then field name; for example a source nssbase with
        // field temp gives nssbase.temp.
        String colName = srcNodeName + '.' + fieldName;

        srcFields.add(colName);
      }
    }

    return srcFields.toArray(new String[srcFields.size()]);
  }

  /**
   * Sets the BGraphNode status and fault cause.
   *
   * @param fault &mdash; The message to send for the status.
   */
  public final void markFault(String fault)
  {
    setStatus(BStatus.fault);
    setFaultCause(fault);
  }


  /**
   * Clears any error status.
   */
  public final void clearFault()
  {
    setStatus(BStatus.ok);
    // Also resets the slot status set by doCheckSchema, so all three statuses agree.
    getTransformInputs().setStatus(BStatus.ok);
    getTransformOutput().setStatus(BStatus.ok);
    setFaultCause("");
  }

  /**
   * @see {@link javax.baja.sys.BObject#getAgents(Context)}
   */
  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // Removes the wire sheet view from the agents offered for this node.
    list.remove("wiresheet:WireSheet");
    return list;
  }

  /**
   * Return true if this node can accept the passed
   * BComponent, i.e. its type is not one of the
   * illegal child types.
   * <p>
   * A sub-type of this class will typically call
   * {@link #setIllegalChildTypes(TypeInfo[])} with a reference
   * to the TypeInfos for any child components that are not allowed
   * to be dropped onto this node.
   *
   * @see #doCheckLink(BComponent, Slot, Slot, Context)
   */
  public final boolean isChildLegal(BComponent child)
  {
    TypeInfo[] illegalTypes = getIllegalChildTypes();
    TypeInfo childType = child.getType().getTypeInfo();
    for (TypeInfo t : illegalTypes)
    {
      // Compared by identity, so a subtype of an illegal type is still allowed unless it is listed
      // itself.
      if (childType == t)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * This impl checks parent is a
   * {@link com.tridium.seriestransform.graph.BNodeContainer}.
   * <p>
   * This isn't final to allow for more fined grained filtering
   * in sub-types.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BNodeContainer;
  }

  /**
   *
   * @return <p>An array of TypeInfos for <code>BComponent</code> types that
   * are illegal child types of the current node. </p>
   * <p> </p>
   * <p> By default, all <code>BGraphNode</code> types known to the
   * {@link javax.baja.registry.Registry} are illegal.</p>
   * <p>
   * This is used to as the basis for
   * <p>
   *   {@link #isChildLegal(BComponent)} }
   * </p>
   * <p>
   * Types should be filtered using
   * {@link #setIllegalChildTypes(TypeInfo[])}.
   * </p>
   * <p>
   * This method is final to ensure external code is using
   * <code>isChildLegal</code> to see if a given <code>BComponent</code>
   * is allowable.
   * </p>
   *
   */
  public final TypeInfo[] getIllegalChildTypes()
  {
    return illegalChildTypes;
  }


  /**
   * Called by concrete sub-types to specify an array of
   * illegal child TypeInfos. By default, all <code>BGraphNode</code>
   * types are illegal children.
   *
   * @param types <p>The array of illegal child TypeInfos</p>
   *              <p>This array is accessed during <p>{@link #isChildLegal(BComponent)}}</p>
   *              to see
   *              if a <code>BComponent</code> type can be dropped onto the node</p>
   */
  public final void setIllegalChildTypes(TypeInfo[] types)
  {
    illegalChildTypes = types;
  }

  /**
   * Return a LinkCheck that indicates whether the
   * target slot may be linked from the specified source
   * component. Schema slots may only be linked from a schema
   * slot of a different name on another component.
   * Note: when overriding this method - implementatations should
   * ensure they call super.doCheckLink so that schema
   * matching works as expected.
   *
   * @param source     <p> (link source container)</p>
   * @param sourceSlot <p>(slot currently being dragged on the link source)</p>
   * @param targetSlot <p>(slot where link would connect)</p>
   * @param cx         <p>The context</p>
   * @return <p>An <code>LinkCheck</code> with a value indicating
   * whether or not an <code>ILink</code> can link the two components</p>
   * <p>together so that data flows from the
   * source component to the target</p>
   */
  @Override
  protected final LinkCheck doCheckLink(BComponent source,
                                        Slot sourceSlot,
                                        Slot targetSlot,
                                        Context cx)
  {
    BValue bValue = get(targetSlot.getName());
    if (null != bValue)
    {
      Type targetType = bValue.getType();

      if (targetType == BStatusSchema.TYPE)
      {
        BValue srcProp = source.get(sourceSlot.getName());
        if (null != srcProp)
        {
          Type sourceType = srcProp.getType();
          String srcName = sourceSlot.getName();
          String targetName = targetSlot.getName();
          boolean valid = (targetType == BStatusSchema.TYPE
            && sourceType == BStatusSchema.TYPE &&
            !srcName.equals(targetName));
          // Rejects links that are not between schema slots, links between slots of the same name,
          // and links from the node to itself.
          if ((!valid) || (valid && (this == source)))
          {
            return LinkCheck.makeInvalid(lex.getText(ERR_INVALID_LINK));
          }
        }
      }
    }

    // Checks that pass here, and slots that are not schema slots, still go through the base link
    // rules.
    return super.doCheckLink(source, sourceSlot, targetSlot, cx);
  }

  @Override
  public final Object fw(int x, Object a, Object b, Object c, Object d)
  {
    // Code 3 gives a property that may hold a link, and code 4 gives the link itself in b; links
    // from a transformOutput slot ask for a schema check.
    switch (x)
    {
      case 3:
        Property prop;
        if (a instanceof Property)
        {
          prop = (Property) a;
          if (prop.getType().equals(BLink.TYPE))
          {
            BLink lnk = (BLink) get(prop);
            if (isInputSchemaLink(lnk))
            {
              checkForSchemaChange();
            }
          }
        }
        break;
      case 4:
        if (b instanceof BLink)
        {
          BLink lnk = (BLink) b;
          if (isInputSchemaLink(lnk))
          {
            checkForSchemaChange();
          }
        }
    }
    // Always handed on to the base, whatever was handled above.
    return super.fw(x, a, b, c, d);
  }

  private boolean isInputSchemaLink(final BLink link)
  {
    boolean schemaLink = false;
    String sourceSlotName = link.getSourceSlotName();

    // A link counts as a schema link only by its source slot name, whatever its target is.
    if (sourceSlotName.equals(transformOutput.getName()))
    {
      schemaLink = true;
    }

    return schemaLink;
  }

  private void checkForSchemaChange()
  {
    // Walks up the parents to the nearest container and asks it to check the schema; nothing
    // happens if there is no container.
    BComplex parent = getParent();
    while (null != parent)
    {
      if (parent instanceof BNodeContainer)
      {
        ((BNodeContainer) parent).forceSchemaCheck();
        // Stops at the first container, so outer containers are not asked.
        break;
      }
      else
      {
        parent = parent.getParent();
      }
    }

  }

//endregion

  private static final String ERR_INVALID_LINK = "graphnode.link.invalidsource";

//region Members

  private TypeInfo[] illegalChildTypes
    = Sys.getRegistry().getTypes(TYPE.getTypeInfo());

//endregion

//region Utility Members

  public static final Logger log = Logger.getLogger("seriesTransform");


  // Shared lexicon, also used by subclasses for icon ords and fault texts.
  protected static final Lexicon lex =
    Lexicon.make(BGraphNode.class);

  protected static final String SCHEMA_FAULT_INVALID_FIELD = "fault.msg.schema.invalidField";
  protected static final String SCHEMA_FAULT_INVALID_TYPE = "fault.msg.schema.invalidType";
  protected static final String SCHEMA_FAULT_UNMATCHED_FIELD = "fault.msg.schema.unmatchedfields";
  protected static final String SCHEMA_FAULT_NO_SOURCES = "fault.msg.schema.nosources";

//endregion
}
