package com.tridium.history;

import com.tridium.history.fox.BFoxHistorySpace;
import com.tridium.util.HistoryCategoryUtil;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BICategorizable;
import javax.baja.history.BHistorySpace;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Root of a history space tree; its category mask and permissions come from the folder's session
 * ord rather than from stored slots.
 */
public class BRootHistoryFolder
    extends BHistoryFolder
    implements BICategorizable, BIProtected
{

    public BRootHistoryFolder(BHistorySpace space, String[] rootPath, BINavNode navParent)
    {
        super(space, rootPath, navParent);
    }

    ///////////////////////////////////////////////////////////////////////////
// BICategorizable
///////////////////////////////////////////////////////////////////////////

    @Override
    public BCategoryMask getCategoryMask()
    {
        // Categories are looked up by this folder's ord within the current station's name, so the
        // mask follows the station it runs in.
        return HistoryCategoryUtil.getCategoryMask(getOrdInSession(), Sys.getStation().getStationName());
    }

    @Override
    public BCategoryMask getAppliedCategoryMask()
    {
        return HistoryCategoryUtil.getAppliedCategoryMask(getOrdInSession(), Sys.getStation().getStationName());
    }

    /**
     * Return 'permission' for this object.
     */
    public BPermissions getPermissions(Context cx)
    {
        // Only the Fox branch ever stores permissions, so once fetched from the remote station
        // they are reused for every later caller and context.
        if (permissions != null) return permissions;
        // If the history space is reached over a Fox channel, then get
        // the specific permissions on the target station.
        if (space instanceof BFoxHistorySpace)
        {
            try
            {
                // A failed remote lookup leaves the cache null, so the next call retries the
                // channel instead of keeping the failure.
                permissions = ((BFoxHistorySpace) space).channel().getPermissionsByOrd(getOrdInSession());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // On failure grant nothing rather than fall through to the local user's rights.
                return BPermissions.none;
            }
            return permissions;
        }
        // Otherwise use the user's permissions; without a user
        // you're considered a full admin.
        if ((cx != null) && (cx.getUser() != null))
        {
            return cx.getUser().getPermissionsFor(this);
        }
        else
        {
            // No context or no user means full access, matching the rule stated above.
            return BPermissions.all;
        }
    }

    /**
     * Return true if operator.read is true in permissions.
     */
    public boolean canRead(OrdTarget cx)
    {
        return cx.getPermissionsForTarget().hasOperatorRead();
    }

    /**
     * Return true if admin.write is true in permissions.
     */
    public boolean canWrite(OrdTarget cx)
    {
        return cx.getPermissionsForTarget().hasAdminWrite();
    }

    /**
     * Return false.
     */
    public boolean canInvoke(OrdTarget cx)
    {
        // Invoking is never allowed on the root folder, whatever the permissions.
        return false;
    }

    ////////////////////////////////////////////////////////////////////////
    // BObject
    ////////////////////////////////////////////////////////////////////////

    @Override
    public Type getType()
    {
        return TYPE;
    }

    /**
     * Type registered for this class; getType returns it.
     */
    public static final Type TYPE = Sys.loadType(BRootHistoryFolder.class);

    BPermissions permissions = null;
}
