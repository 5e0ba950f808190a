/*
 * Represents one Orion type as a component mounted under a BOrionModule, where the slot names of
 * the component and its parent give the type and module names once it is mounted. The underlying
 * OrionType is either passed in or resolved lazily from those names through a BTypeSpec and then
 * cached. The type id, the database and the ORDs all derive from that OrionType or from the parent
 * module. The component also narrows the agents offered for it, can carry its own permissions, and
 * forwards category mask changes to the Orion service.
 */
package com.tridium.orion;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * This class represents the component that is mounted under a BOrionModule to represent
 * an OrionType.
 *
 */
public final class BOrionType
    extends BComponent
    implements BIOrionDatabaseObject
{
    public BOrionType()
    {
    }

    public BOrionType(OrionType orionType)
    {
        this(orionType, null);
    }

    /**
     * Caches the given OrionType so no later resolution is needed; a null permissions argument
     * means the inherited permissions are used.
     */
    public BOrionType(OrionType orionType, BPermissions permissions)
    {
        this.orionType = orionType;
        this.permissions = permissions;
        this.moduleName = orionType.getModule().getModuleName();
        this.typeName = orionType.getTypeName();
    }

    /**
     * Creates an unresolved instance; resolveOrionType looks up the OrionType from these names on
     * first use.
     */
    public BOrionType(String moduleName, String typeName, BPermissions permissions)
    {
        this.moduleName = moduleName;
        this.typeName = typeName;
        this.permissions = permissions;
    }

    public BOrionDatabase getOrionDatabase()
    {
        BOrionModule module = getModule();
        if (module == null) return null;
        return module.getOrionDatabase();
    }

    public BOrionModule getModule()
    {
        // The parent is cast directly, so an unmounted instance yields null and a parent of
        // another type throws ClassCastException.
        return (BOrionModule)getParent();
    }

    public String getModuleName()
    {
        // Once the component is mounted, the parent module's slot name takes precedence, so the
        // stored names only matter before mounting.
        if (this.isMounted()) return getParent().getName();
        return moduleName;
    }

    public String getTypeName()
    {
        if (this.isMounted()) return getName();
        return typeName;
    }

    public OrionType resolveOrionType()
    {
        if (orionType == null)
        {
            BTypeSpec typeSpec = BTypeSpec.make(this.getModuleName(), this.getTypeName());
            try
            {
                // Any failure while resolving or casting is swallowed here; the null check below
                // turns it into an OrionException that names the spec.
                orionType = (OrionType)typeSpec.getResolvedType();
            }
            catch(Exception ignore) {}
            if (orionType == null)
                throw new OrionException("Cannot resolve type: "+typeSpec);
        }
        return orionType;
    }

    public OrionType getOrionType()
    {
        // Delegates to resolveOrionType, so this can also throw OrionException when the names do
        // not resolve.
        if (orionType == null)
            resolveOrionType();
        return orionType;
    }

    public BOrionTypeId getOrionTypeId()
    {
        return getOrionType().getOrionTypeId();
    }


////////////////////////////////////////////////////////////////
// OrdInSession
////////////////////////////////////////////////////////////////

    /**
     * Return the full ORD of this OrionType object, or null
     * when it is not in a space.
     */
    public BOrd getNavOrd()
    {
        BSpace space = getSpace();
        if (space == null) return null;
        return BOrd.make(space.getNavOrd(), getOrdInSpace()).normalize();
    }

    public Object getHandle() { return getHandleOrd(); }
    public BOrd getHandleOrd() { return getOrdInSpace(); }
    public BOrd getOrdInSession() { return getOrdInSpace(); }
    /**
     * The handle, handle ORD and session ORD all reduce to the ORD that BOrionScheme computes for
     * this component in its space.
     */
    public BOrd getOrdInSpace() { return BOrionScheme.getOrdInSpace(this); }

////////////////////////////////////////////////////////////////
// Component Overrides
////////////////////////////////////////////////////////////////

    /**
     * Filter visible Agents, excluding workbench plug-ins from
     * modules other than the Orion ones.
     */
    public AgentList getAgents(Context cx)
    {
        AgentList agents = super.getAgents(cx);
        agents = agents.filter(new OrionAgentFilter());
        return agents;
    }

    /**
     * Static filter to visible Agents.
     */
    private static class OrionAgentFilter extends AgentFilter
    {
        public boolean include(AgentInfo info)
        {
            TypeInfo agentType = info.getAgentType();

            // Show all Orion agents
            String moduleName = agentType.getModuleName();
            // Agents whose type comes from the orion or orionAdmin module are always kept,
            // including workbench plug-ins.
            if (moduleName.equals("orion") || moduleName.equals("orionAdmin"))
                return true;

            // Exclude workbench plug-ins from any other module
            TypeInfo viewType = Sys.getRegistry().getType("workbench:WbPlugin");
            // Any other agent is dropped only when its type is a workbench:WbPlugin.
            return !agentType.is(viewType);
        }
    }

    /**
     * Use our specified permissions when set.
     */
    public BPermissions getPermissions(Context cx)
    {
        // Permissions given at construction override those the component framework would compute.
        if (permissions != null)
            return permissions;
        return super.getPermissions(cx);
    }

    /**
     * Override this to alter the category mask on the server.
     */
    public void setCategoryMask(BCategoryMask catMask, Context cx)
    {
        // The Orion service is not told about masks set while decoding; in any other context it
        // receives this component's session ORD and the new mask.
        if (cx != Context.decoding)
        {
            try
            {
                BOrionService.getService().setCategoryMask(this.getOrdInSession(), catMask);
            }
            catch(Exception ignore) {}
        }
        // Runs whether or not the service call succeeded, because exceptions from that call are
        // ignored, so the local mask is always updated.
        super.setCategoryMask(catMask, cx);
    }

////////////////////////////////////////////////////////////////
// Type & Icon
////////////////////////////////////////////////////////////////

    public BIcon getIcon() { return icon; }
    private static final BIcon icon = BIcon.std("shapes/squareBlue.png");
        
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BOrionType.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    private String moduleName;
    private String typeName;
    private OrionType orionType;
    private BPermissions permissions;

}
