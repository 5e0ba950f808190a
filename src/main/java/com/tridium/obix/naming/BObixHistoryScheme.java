/*
 * Resolves history sub-scheme names when the base target is a history, picking a feed, query,
 * rollup or append wrapper from the first path name. For any other base object, it looks up a
 * registry definition keyed by both the name and the object's type. It then hands the query to
 * that scheme, fetched through the obix scheme's shared cache. Names that match nothing end in
 * BadUriErr.
 */
package com.tridium.obix.naming;

import com.tridium.obix.server.BObixHistoryAppend;
import com.tridium.obix.server.BObixHistoryFeed;
import com.tridium.obix.server.BObixHistoryQuery;
import com.tridium.obix.server.BObixHistoryRollup;
import com.tridium.obix.util.BadUriErr;

import javax.baja.history.BIHistory;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ObixHistoryScheme obix sub-scheme to access to BIHistory.
 */
@NiagaraType
public class BObixHistoryScheme
  extends BObject
  implements BIObixScheme
{

////////////////////////////////////////////////////////////////
// BIObixScheme
////////////////////////////////////////////////////////////////

  public boolean isCachable()
  {
    return true;
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BObject o = base.get();
    if (o instanceof BIHistory)
    {

      BIHistory his = (BIHistory)base.get();
      ObixQuery q = (ObixQuery)query;
      String s = q.nameAt(0);
      if (HISTORY_FEED.equals(s)) return new ObixTarget(base, new BObixHistoryFeed(his));
      // Only historyQuery is matched by prefix, so a name with extra text after historyQuery still
      // selects the query, and the whole query is passed on to the wrapper. The other names must
      // match exactly.
      if (s.startsWith(HISTORY_QUERY))  return new ObixTarget(base, new BObixHistoryQuery(his, query));
      if (HISTORY_ROLLUP.equals(s)) return new ObixTarget(base, new BObixHistoryRollup(his));
      if (HISTORY_APPEND.equals(s)) return new ObixTarget(base, new BObixHistoryAppend(his, query));

      throw new BadUriErr();
    }
    else
    {
      // delegate to a sub-scheme registered for the target's type
      ObixQuery  q    = (ObixQuery) query;
      String     s    = q.nameAt(0);
      // The key joins the name and the object's type string, so one name can map to different
      // schemes for different target types.
      String     def  = Sys.getRegistry().getDef("obix.scheme." + s + '.' + o.getType() );
      // getScheme reports decode or instantiation failures as SyntaxException, so those do not
      // reach the BadUriErr below.
      BIObixScheme scheme = BObixOrdScheme.INSTANCE.getScheme(def);
      if(scheme != null)
      {
        return scheme.resolve(base, query);
      }
      throw new BadUriErr();
    }
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryScheme.class);

  // query types
  private static final String HISTORY_FEED   = "historyFeed";
  /**
   * Matched as a prefix rather than exactly; see resolve.
   */
  private static final String HISTORY_QUERY  = "historyQuery";
  private static final String HISTORY_APPEND = "historyAppend";
  private static final String HISTORY_ROLLUP = "historyRollup";

}
