/*
 * Maps a BObject to the single BIMappable Orion object registered as its agent and copies the
 * object's state into it with mapFrom. It then sets each persistent property's modified flag for
 * the intended operation. Reads clear every flag. Update, insert and delete set the flag on every
 * property except keys and database-sourced ones.
 */
package com.tridium.orion.priv.util;

import com.tridium.orion.BIMappable;
import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;

public class MapHelper
{
  public BIOrionObject mapForRead(BObject obj)
  {
    return map(obj,true);
  }

  public BIOrionObject mapForUpdate(BObject obj)
  {
    return map(obj,false);
  }

  public BIOrionObject mapForInsert(BObject obj)
  {
    return map(obj,false);
  }

  public BIOrionObject mapForDelete(BObject obj)
  {
    return map(obj,false);
  }

  /**
   * Requires exactly one matching agent: zero matches throw NoSuchAgentException, and two or more
   * throw OrionException, whose message reports the count, e.g. "has 2 agents registered".
   */
  static public BIOrionObject getOrionObjectInstance(BObject obj)
    throws NoSuchAgentException, OrionException
  {
    AgentList agents = obj.getAgents();
    agents = agents.filter(filter);
    if (agents.size() != 1)
    {
      if (agents.size() == 0)
      {
        throw new NoSuchAgentException("There is no BIMappable orion object registered as an agent" +
                                       " for objects of type: " + obj.getType());
      }
      throw new OrionException("There can only be one BIMappable orion object registered on a BObject." +
                               " Type " + obj.getType() + " has " + agents.size() + " agents registered.");
    }
    return (BIOrionObject)agents.get(0).getInstance();
  }

  private BIOrionObject map(BObject obj, boolean selectForQuery)
  {
    BIOrionObject oobj = getOrionObjectInstance(obj);
    OrionType otype = (OrionType)oobj.getType();

    ((BIMappable)oobj).mapFrom(obj);

    Property[] p = otype.getPersistentProperties();

    for (int i=0; i<p.length; i++)
    {
      // For example, on an update a key property stays unmodified while an ordinary persistent
      // field is marked modified.
      oobj.setModified(p[i], !selectForQuery && !BOrionObject.isKey(p[i]) && !BOrionObject.isDbSourced(p[i]));
    }
    return oobj;
  }

  /**
   * One shared filter, used by every lookup, that keeps only agents of the BIMappable type.
   */
  private final static AgentFilter filter = AgentFilter.is(BIMappable.TYPE);
}
