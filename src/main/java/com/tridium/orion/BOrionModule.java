/*
 * A component for one Orion module inside a BOrionDatabase, whose child properties are the
 * module's BOrionType entries looked up by slot name. Permissions passed to the constructor
 * override the inherited ones. The agent list is narrowed to agents from the "orion" module.
 * Category mask changes are also sent to BOrionService.
 */
package com.tridium.orion;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrionModule extends BComponent implements BIOrionDatabaseObject
{

  public BOrionModule()
  {
  }

  public BOrionModule(String moduleName)
  {
    this(moduleName, null);
  }

  public BOrionModule(String moduleName, BPermissions permissions)
  {
    this.moduleName = moduleName;
    this.permissions = permissions;
  }

  public BOrionDatabase getOrionDatabase() {return (BOrionDatabase)getParent();}

  public String getModuleName()
  {
    // Before mounting, the component has no slot name, so the name given to the constructor is
    // used. Once mounted, the slot name is used even if it differs from that field.
    if (!isMounted()) return moduleName;
    return getName();
  }

  public BOrionType getType(String typeName)
  {
    // A slot with this name that is not a BOrionType causes a ClassCastException here.
    return (BOrionType)get(typeName);
  }

  public BOrionType[] getTypes()
  {
    Array<BOrionType> temp = new Array<BOrionType>(BOrionType.class);
    for(SlotCursor<Property> c = getProperties(); c.next(BOrionType.class); )
      temp.add((BOrionType)c.get());
    return (BOrionType[])temp.trim();
  }

  public BOrd getNavOrd()
  {
    BSpace space = getSpace();
    if (space == null) return null;
    BOrd result = BOrd.make(space.getNavOrd(), getOrdInSpace());
    result = result.normalize();
    return result;
  }

  public Object getHandle() { return getHandleOrd(); }
  public BOrd getHandleOrd() { return getOrdInSpace(); }
  public BOrd getOrdInSession() { return getOrdInSpace(); }
  public BOrd getOrdInSpace() { return BOrionScheme.getOrdInSpace(this); }

  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    // Removes every agent whose type is declared outside the "orion" module.
    agents = agents.filter(new OrionAgentFilter());
    return agents;
  }

  private static class OrionAgentFilter extends AgentFilter
  {
    public boolean include(AgentInfo info)
    {
      TypeInfo t = info.getAgentType();
      if (t.getModuleName().equals("orion")) return true;
      return false;
    }
  }

  public BPermissions getPermissions(Context cx)
  {
    if (permissions != null) return permissions;
    return super.getPermissions(cx);
  }

  public void setCategoryMask(BCategoryMask catMask, Context cx)
  {
    // Masks set while decoding are not sent to the service. Any exception from the service is
    // swallowed, so the local mask is always set.
    if (cx != Context.decoding)
    {
      try
      {
        BOrionService.getService().setCategoryMask(getOrdInSession(), catMask);
      }
      catch (Exception ex) { /* ignore */ }
    }
    super.setCategoryMask(catMask, cx);
  }

////////////////////////////////////////////////////////////////
// BLiveObject
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; } private static final BIcon icon = BIcon.std("module.png");

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionModule.class);

  /**
   * Used only until the module is mounted.
   */
  private String moduleName;
  /**
   * When this is null, permissions come from the superclass.
   */
  private BPermissions permissions;

}
