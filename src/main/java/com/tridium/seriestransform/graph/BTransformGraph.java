/*
 * Holds graph nodes as children and resolves and describes itself through one terminal node child.
 * doResolve and doGetSchema both use the first BTerminalNode child, and checkAdd refuses a second
 * one once the graph is running. doCheckSchema fails whenever any child node's status is not ok,
 * and getAgents chooses the views offered for the graph.
 */
package com.tridium.seriestransform.graph;

import com.tridium.seriestransform.NGraphNodeParams;
import com.tridium.seriestransform.SchemaCheckUtil;
import com.tridium.seriestransform.terminal.BTerminalNode;

import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.exceptions.ConfigException;
import javax.baja.seriestransform.exceptions.TransformException;
import javax.baja.seriestransform.graph.BGraphNode;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.seriestransform.graph.BStatusSchema;
import javax.baja.seriestransform.graph.GraphNodeParams;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * A transform graph holds graph nodes and resolves its result through its single terminal node.
 */
@NiagaraType
@NiagaraProperty(name = "transformInputs",
  type = "BStatusSchema",
  defaultValue = "new BStatusSchema()",
  flags = 14,
  override = true
)
public class BTransformGraph extends BNodeContainer
{
  //region Property "transformInputs"

  /**
   * Slot for the {@code transformInputs} property.
   */
  public static final Property transformInputs = newProperty(14, new BStatusSchema(), null);

  //endregion Property "transformInputs"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransformGraph.class);

  //endregion Type

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Any component is accepted as a parent, so a graph can be placed anywhere.
    return true;
  }

  /**
   * The inputs argument is not read; data comes only from the terminal, which is given the query
   * params carried by NGraphNodeParams. The first table the terminal returns is wrapped under this
   * graph's name and schema. With no terminal, or with params of another type, a ConfigException
   * is thrown.
   */
  @Override
  protected BSeriesTransformTable[] doResolve(BSeriesTransformTable[] inputs,
    GraphNodeParams params,
    BOrd base,
    Context cx)
    throws TransformException
  {
    BTerminalNode[] children = getChildren(BTerminalNode.class);
    if (children.length > 0)
    {
      BTerminalNode terminal = children[0];
      if (params instanceof NGraphNodeParams)
      {
        BSeriesTransformTable[] resolve = terminal.resolve(((NGraphNodeParams) params).getQueryParams(),
          base,
          cx);
        // build a table from the results of the terminal's resolve
        BTransformGraphTable table = new BTransformGraphTable(resolve[0], getName(), getSchema());
        BSeriesTransformTable[] results = { table };
        return results;
      }
    }

    throw new ConfigException(ERR_NO_TERMINAL);
  }

  /**
   * Falls back to an empty schema while no terminal child exists.
   */
  @Override
  public BSeriesSchema doGetSchema()
  {
    BTerminalNode[] children = getChildren(BTerminalNode.class);
    if (children.length > 0)
    {
      return children[0].getSchema();
    }
    return new BSeriesSchema();
  }

  /**
   * Stops at the first child whose status is not ok and names that child in the message.
   */
  @Override
  public void doCheckSchema() throws ConfigException
  {
    // every child graph node must have an ok status, otherwise the graph is misconfigured
    BGraphNode[] children = getChildren(BGraphNode.class);
    for (BGraphNode node : children)
    {
      if (!node.getStatus().equals(BStatus.ok))
      {
        String msg = lex.getText(FAULT_MISCONFIGURED, new Object[] { node.getName() });
        throw new ConfigException(msg);
      }
    }
  }

  @Override
  public final void checkAdd(String name, BValue value, int flags, BFacets facets, Context context)
  {
    // only one terminal node is allowed in a running graph
    if (value instanceof BTerminalNode)
    {
      // While the graph is not running, a terminal returns here before the parent class check, so
      // no count is enforced then.
      if (!isRunning())
      {
        return;
      }
      BTerminalNode[] children = getChildren(BTerminalNode.class);
      if (children.length > 0)
      {
        throw new LocalizableRuntimeException("seriesTransform", ERR_MULTI_TERMINALS);
      }
    }
    super.checkAdd(name, value, flags, facets, context);
  }

  public BIcon getIcon()
  {
    // The icon ord text is read from the lexicon under graph.icon.
    String iconsrc = lex.getText("graph.icon");
    return BIcon.make(BOrd.make(iconsrc));
  }

  @Override
  public AgentList getAgents(Context cx)
  {
    final AgentList list = super.getAgents(cx);

    list.add("wiresheet:WireSheet");
    list.toTop("wiresheet:WireSheet");

    // Users with admin write get the chart at the bottom, so the wire sheet stays first. For other
    // users the chart is moved above the wire sheet.
    if (SchemaCheckUtil.isChartable(this, cx))
    {
      list.add("webChart:ChartWidget");
      if (getPermissions(cx).hasAdminWrite())
      {
        list.toBottom("webChart:ChartWidget");
      }
      else
      {
        list.toTop("webChart:ChartWidget");
      }
    }
    return list;
  }

  private static final Lexicon lex = Lexicon.make(BTransformGraph.class);
  private static final String ERR_NO_TERMINAL = lex.getText("fault.msg.noterminal");
  private static final String ERR_MULTI_TERMINALS = lex.getText("fault.msg.multiterminals");
  private static final String FAULT_MISCONFIGURED = lex.getText("fault.msg.schema.invalidgraphconfig");
}
