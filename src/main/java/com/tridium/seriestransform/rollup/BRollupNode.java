/*
 * Turns each input series table into a rollup table whose records are grouped into time intervals
 * and reduced by cumulative functions. When the node starts, it removes from its function map
 * every mapping whose function is not cumulative. On resolve, it builds the function mappings and
 * checks the interval. It then wraps each input in a BRollupTable that shares the node's name,
 * schema, interval and mappings. The grouping itself runs later, inside the cursors of those
 * tables.
 */
package com.tridium.seriestransform.rollup;

import com.tridium.seriestransform.aggregate.BAggregateNode;
import com.tridium.seriestransform.functions.BFunctionMap;
import com.tridium.seriestransform.functions.BFunctionMapping;

import java.util.LinkedList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.exceptions.TransformException;
import javax.baja.seriestransform.graph.BTransformFunction;
import javax.baja.seriestransform.graph.GraphNodeParams;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraProperty(name = "interval", type = "BRollupInterval", defaultValue = "new BRollupInterval()")

public class BRollupNode extends BAggregateNode
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Property "interval"

  /**
   * Slot for the {@code interval} property.
   * @see #getInterval
   * @see #setInterval
   */
  public static final Property interval = newProperty(0, new BRollupInterval(), null);
  
  /**
   * Get the {@code interval} property.
   * @see #interval
   */
  public BRollupInterval getInterval() { return (BRollupInterval)get(interval); }
  
  /**
   * Set the {@code interval} property.
   * @see #interval
   */
  public void setInterval(BRollupInterval v) { set(interval, v, null); }

//endregion Property "interval"

//region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BRollupNode.class);

//endregion Type

/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/

  @Override
  public boolean allowNonCumulative()
  {
    // The start-time pruning in checkFunctionMap applies this same rule to the stored map.
    return false;
  }

////////////////////////////////////////////////////////////////
// Series Transform
////////////////////////////////////////////////////////////////

  @Override
  protected BSeriesTransformTable[] doResolve(BSeriesTransformTable[] inputs, GraphNodeParams params, BOrd base) throws TransformException
  {
    BFunctionMap functionMap = getFunctionMap();

    // Make transform functions that do the actual work of reducing data
    BFunctionMapping[] functionMappings = getFunctionMappings(functionMap);

    BRollupInterval interval = getInterval();
    BRollupIntervalEnum desc = interval.getDesc();
    BRelTime time = interval.getTime();
    // Only a custom description combined with the default time is rejected here, since each preset
    // brings its own interval length. RollupCursor separately refuses any time under one second.
    if (desc == BRollupIntervalEnum.custom && time == BRelTime.DEFAULT)
    {
      // The node is faulted before the throw, so the failure shows on the component as well as to
      // the caller.
      markFault(ERR_INVALID_TIME);
      throw new BajaRuntimeException(ERR_INVALID_TIME);
    }

    List<BRollupTable> results = new LinkedList<>();
    for (BSeriesTransformTable table : inputs)
    {
      results.add(new BRollupTable(getName(), getSchema(), interval, table, functionMappings));
    }
    // The output holds one table per input, in input order. An empty input array yields an empty
    // result.
    return results.toArray(new BSeriesTransformTable[results.size()]);
  }

  @Override
  public BIcon getIcon()
  {
    // The icon location comes from the lexicon key rollup.icon and is parsed as an ord.
    String iconsrc = lex.getText("rollup.icon");
    return BIcon.make(BOrd.make(iconsrc));
  }

  @Override
  public void started() throws Exception
  {
    // Pruning at start ensures that resolve only sees cumulative mappings in the stored map.
    checkFunctionMap();
  }

  /**
   * Only accumulative are allowed in Rollup.
   */
  private void checkFunctionMap()
  {
    BFunctionMap functionMap = getFunctionMap();
    BFunctionMapping[] children = functionMap.getChildren(BFunctionMapping.class);
    for (BFunctionMapping mapping : children)
    {
      BTypeSpec functionTypeSpec = mapping.getFunctionTypeSpec();
      BTransformFunction function = BTransformFunction.getFunction(functionTypeSpec);
      // The loop walks the array returned by getChildren, so removing a mapping from the map does
      // not disturb the iteration.
      if (!function.isCumulative()) functionMap.remove(mapping);
    }
  }


  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make(BRollupNode.class);
  /**
   * The same text is used for both the fault and the exception thrown by doResolve.
   */
  private static final String ERR_INVALID_TIME = lex.getText("rollup.error.invalidinterval");
}
