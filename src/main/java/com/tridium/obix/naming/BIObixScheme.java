package com.tridium.obix.naming;

import javax.baja.agent.BIAgent;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIObixScheme specifies a sub-scheme within the "obix" scheme.
 * The first name of the obix query selects the sub-scheme, which
 * is then asked to resolve the query.
 * <p>
 * To add a new scheme:
 * <ul>
 *
 * <li> Define {@link BIObixScheme#resolve BIObixScheme.resolve()}
 *      create one or more targets
 *
 * <li> Add the following registry property:
 * <pre>{@code  <prop
 *    name="obix.scheme.<name>.<type>"
 *    value="<package>:<classname>"/>
 * }</pre>
 * </ul>
 */
@NiagaraType
public interface BIObixScheme
  extends BIAgent
{
  /**
   * Resolve the target from the specified base and query.
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery query);

  /**
   * Return if this object can be reused and cached.
   */
  public boolean isCachable();

///////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////

  /**
   * Type.
   */
  public static final Type TYPE = Sys.loadType(BIObixScheme.class);

}
