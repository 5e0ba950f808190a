/*
 * Resolves a transform query inside the local station. It picks a base component ORD, then finds
 * the transform graph from the query's graph ORD or from the base itself. It decodes the query
 * parameters against that graph and wraps the graph's last result table in a new target. The
 * scheme falls back to this singleton when no resolver agent is registered for the session type.
 */
package com.tridium.seriestransform;

import com.tridium.seriestransform.graph.BTransformGraph;

import javax.baja.collection.BITable;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BStation;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLocalGraphResolver
        extends BSingleton
        implements BIGraphResolver
{
  public final static BLocalGraphResolver INSTANCE = new BLocalGraphResolver();

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BLocalGraphResolver.class);

  private BLocalGraphResolver() {}

  @Override
  public OrdTarget resolve(BISession session, OrdTarget base, OrdQuery query)
  {
    BTransformQuery tq = (BTransformQuery)query;
    BOrd graphOrd = tq.getGraphOrd();

    BStation station = Sys.getStation();
    BOrd baseOrd;
    BObject baseObj = base.get();
    // A local host, an empty target or a non-component base gives no component ORD, so the
    // station's own ORD becomes the base instead.
    if (null != baseObj && !(baseObj instanceof BLocalHost) && baseObj instanceof BComponent)
    {
      baseOrd = base.get().asComponent().getAbsoluteOrd();
    }
    else
    {
      baseOrd = station.getAbsoluteOrd();
    }
    BTransformGraph graph;

    // With no graph ORD in the query, the base itself must resolve to a graph; anything else is
    // rejected with a runtime exception.
    if (graphOrd == BOrd.NULL)
    {
      BObject bObject = baseOrd.get(station);
      if (!(bObject instanceof BTransformGraph)) throw new BajaRuntimeException("Transform ORD does not contain Graph Ord Path: " + base);
      graph = (BTransformGraph)bObject;
    }
    else
    {
      graph = (BTransformGraph) graphOrd.get(station);
    }

    BITable<BComplex> resolve = null;
    try
    {
      // Resolve table and return the last result
      NQueryParameters params = tq.decodeQueryParameters(graph);
      BITable<BComplex>[] results = graph.resolve(params, baseOrd, base);
      // Only the final table in the array is kept; with an empty array the result stays null.
      for (BITable<BComplex> result : results)
      {
        resolve = result;
      }

      return new OrdTarget(base, (BObject)resolve);
    }
    catch(Throwable e)
    {
      throw new BajaRuntimeException(e.getMessage(), e);
    }
  }

}
