/*
 * Resolves oBIX history sub-paths on a series-transform graph. resolve acts only when the base
 * object is a BTransformGraph and returns null otherwise. The first query name picks the outcome:
 * any name starting with historyQuery yields a target wrapping a BObixTransformHistoryQuery.
 * historyFeed, historyRollup and historyAppend raise UnsupportedErr, and any other name raises
 * BadUriErr.
 */
package com.tridium.obixSeriesTransform;

import com.tridium.obix.naming.BIObixScheme;
import com.tridium.obix.naming.ObixQuery;
import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.util.BadUriErr;
import com.tridium.obix.util.UnsupportedErr;
import com.tridium.seriestransform.graph.BTransformGraph;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTransformHistoryScheme
 */
@NiagaraType
@NiagaraSlots
public class BTransformHistoryScheme
  extends BObject implements BIObixScheme
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransformHistoryScheme.class);

  public boolean isCachable() { return true; }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    BObject o = base.get();
    if (o instanceof BTransformGraph)
    {
      BTransformGraph graph = (BTransformGraph)o;
      ObixQuery q = (ObixQuery)query;
      String s = q.nameAt(0);
      // startsWith rather than equals lets a name that carries query text after historyQuery still
      // match; BObixTransformHistoryQuery then keeps what follows the '?'.
      if (s.startsWith("historyQuery"))
        return new ObixTarget(base, new BObixTransformHistoryQuery(graph, query));
      else if (s.equals("historyFeed"  )) throw new UnsupportedErr("History Feed is not supported for TransformGraph");
      else if (s.equals("historyRollup")) throw new UnsupportedErr("History Rollup is not supported for TransformGraph");
      else if (s.equals("historyAppend")) throw new UnsupportedErr("History Append is not supported for TransformGraph");
      else throw new BadUriErr();
    }
    else return null;
  }
}
