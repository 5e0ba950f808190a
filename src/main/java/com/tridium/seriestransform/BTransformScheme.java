/*
 * Defines the transform ORD scheme. Parsing builds a transform query from the body. Resolution
 * finds the nearest session along the base target chain and picks a graph resolver for that
 * session's type. It then returns a fresh target holding the resolver's result. The session must
 * be found first, because the resolver is looked up by the session's type.
 */
package com.tridium.seriestransform;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTransformScheme
        extends BOrdScheme
{
  public final static BTransformScheme INSTANCE = new BTransformScheme();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransformScheme.class);

  public final static String TRANSFORM_SCHEME = "transform";

  protected BTransformScheme()
  {
    super(TRANSFORM_SCHEME);
  }

  public OrdQuery parse(String queryBody)
  {
    return new BTransformQuery(queryBody);
  }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
          throws SyntaxException, UnresolvedException
  {
    final BISession session = toSession(base);
    final BIGraphResolver resolver = getResolver(session);
    final BObject result = resolver.resolve(session, base, query).get();

    // When the resolver's target holds no object, this method returns null rather than a target.
    if (null != result)
    {
      return new OrdTarget(base, result);
    }

    return null;
  }

  private BISession toSession(OrdTarget baseTarget)
  {
    if (baseTarget == null) throw new InvalidOrdBaseException("null");

    BISession session = null;
    // Walks from the given target back through its base targets and stops at the first one that
    // converts to a session; if none does, the base is rejected with its value in the message.
    for (OrdTarget target = baseTarget; target != null;
         target = target.getBaseOrdTarget())
    {
      session = BOrd.toSession(target.get());
      if (session != null)
      {
        break;
      }
    }
    if (session != null)
    {
      return session;
    }
    throw new InvalidOrdBaseException("" + baseTarget.get());
  }

  private BIGraphResolver getResolver(BISession session)
  {
    AgentList agents = Sys.getRegistry().getAgents(session.getType().getTypeInfo());

    // Of the agents registered for the session's type, only graph resolvers are kept; the default
    // one among them supplies the instance.
    agents = agents.filter(AgentFilter.is(BIGraphResolver.TYPE));

    // If no graph resolver agent is registered for the session type, use the built in resolver
    if (agents.size() == 0)
    {
      return BLocalGraphResolver.INSTANCE;
    }

    return (BIGraphResolver)agents.getDefault().getInstance();
  }
}
