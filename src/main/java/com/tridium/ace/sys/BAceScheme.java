/*
 * Registers the "ace" ord scheme as one shared instance. Resolving it against a base whose target
 * is a BAceAppFile opens that file and returns the file's BAceSpace as the new target. Ords such
 * as those built by BAceAppFile.getNavOrd pass through here, and their following slot: part then
 * applies to the space.
 */
package com.tridium.ace.sys;

import javax.baja.agent.AgentList;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType(ordScheme = "ace")
@NiagaraSingleton
public class BAceScheme extends BOrdScheme
{
  public static final BAceScheme INSTANCE = new BAceScheme();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAceScheme.class);

  /**
   * Private constructor.
   */
  private BAceScheme()
  {
    super("ace");
  }

  /**
   * Resolve the base ace file to its opened ace space.
   */
  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // Any other base, such as a plain folder, fails with InvalidOrdBaseException naming the base's
    // type.
    if (!(base.get() instanceof BAceAppFile))
      throw new InvalidOrdBaseException("Must be AceFile: " + base.get().getType());

    BAceAppFile appFile = (BAceAppFile)base.get();
    // open yields the file's BAceSpace, built by doOpen, which loads the app and activates its
    // links.
    BAceSpace space = (BAceSpace)appFile.open();
    return new OrdTarget(base, space);
  }

  /** {@inheritDoc} */
  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);

    // EmptyPA is added and then moved to the top, so it leads this scheme's agent list.
    list.add("workbench:EmptyPA");
    list.toTop("workbench:EmptyPA");

    return list;
  }

  public int hashCode()
  {
    // Hashes the scheme's string form, so instances with the same text hash alike.
    return toString(null).hashCode();
  }
}
