package com.tridium.ndio.point;

import com.tridium.ndio.BNdioBoard;
import com.tridium.ndio.learn.BNdioPointDiscoveryJob;

import java.util.ArrayList;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNdioPointDeviceExt is the point device extension for an ND
 * I/O device.
 *
 */
public class BNdioPointDeviceExt
  extends BPointDeviceExt
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Action

public BOrd submitDiscoveryJob() { return (BOrd)invoke(submitDiscoveryJob, null, null); }
public static final Action submitDiscoveryJob = newAction(4, null);

//endregion Action

//region Type

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNdioPointDeviceExt.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public Type getProxyExtType() { return BNdioProxyExt.TYPE; }
    public Type getDeviceType() { return BNdioBoard.TYPE; }
    public Type getPointFolderType() { return BNdioPointFolder.TYPE; }
    /**
     * The cast relies on isParentLegal, which admits only a BNdioBoard as parent.
     */
    public BNdioBoard getBoard() { return (BNdioBoard)getDevice(); }

    public boolean isParentLegal(BComponent c)
    {
    	if(c instanceof BNdioBoard)
            return true;
    	return false;
    }

    /**
     * Only control points added while running are checked; other added properties are ignored.
     */
    public void added(Property property, Context ctx)
    {
        super.added(property, ctx);
        if (isRunning() && property.getType().is(BControlPoint.TYPE))
        {
            handlePointAdded((BControlPoint)get(property));
        }
    }

    public void removed(Property property, BValue oldValue, Context ctx)
    {
        super.removed(property, oldValue, ctx);
        if (isRunning() && property.getType().is(BControlPoint.TYPE))
        {
            // The removed point is taken from oldValue because the property is already gone.
            handlePointRemoved((BControlPoint)oldValue);
        }
    }

    /**
     * Revalidates one point after its configuration changes. The extension is marked unsynced
     * first, and configOk is reached only when the address is in range and unique within its I/O
     * type.
     */
    public void handlePointChanged(BControlPoint point)
    {
        log.trace("handle point changed for "+point.getName());
        // Update linked to point ext
        BNdioProxyExt ext = (BNdioProxyExt)point.getProxyExt();
        ext.setSynced(false);
        // Check invalid address first as this makes duplicate check easier
        if (checkInvalidPoint(point, ext.getAddress()))
        {
            if (checkDuplicatePoint(point, ext.getAddress()))
                ext.configOk();
        }
        else
        {
            // Check duplicate first to clear all first
            checkDuplicatePoint(point, ext.getAddress());
        }
    }

    public void handlePointAdded(BControlPoint point)
    {
        if(point.getProxyExt() instanceof BNdioProxyExt)
        {
            log.trace("handle point added for "+point.getName());
            // Update linked to new added point ext
            BNdioProxyExt ext = (BNdioProxyExt)point.getProxyExt();
            // Range is checked before uniqueness, so an added point with an out-of-range address
            // never marks other points as duplicates.
            if (checkInvalidPoint(point, ext.getAddress()))
                if (checkDuplicatePoint(point, ext.getAddress()))
                    ext.configOk();
        }
    }

    public void handlePointRemoved(BControlPoint point)
    {
        if(point.getProxyExt() instanceof BNdioProxyExt)
        {
            log.trace("handle point removed for "+point.getName());
            // Update linked new removed point ext
            BNdioProxyExt ext = (BNdioProxyExt)point.getProxyExt();
            // Releasing the address may leave a single former duplicate, which is then
            // revalidated.
            checkDuplicatePointCleared(point, ext.getAddress());
        }
    }

    // Checks invalid I/O addresses
    private boolean checkInvalidPoint(BControlPoint point, int addr)
    {
        BNdioProxyExt ext = (BNdioProxyExt)point.getProxyExt();
        // Valid addresses run from 1 to the board's count for this I/O type, inclusive. With a
        // count of 8, addresses 1 to 8 pass and 0 or 9 fail.
        if (addr > getBoard().getCount(ext.getIoType().getOrdinal()) || addr < 1)
        {
            ext.configFail("invalid address provided (1 <= addr <= "+getBoard().getCount(ext.getIoType().getOrdinal())+")");
            return false;
        }
        return true;
    }

    // Checks and sets fault on duplicate points
    private boolean checkDuplicatePoint(BControlPoint point, int addr)
    {
        boolean dupFound = false;
        BNdioProxyExt ext = (BNdioProxyExt)point.getProxyExt();

        // Clear previous duplicate point
        checkDuplicatePointCleared(point, ext.getPreviousAddress());

        // Check all ND points for duplicate new address
        BControlPoint[] points = getDeviceExt().getPoints();
        // Every point here is cast to BNdioProxyExt. Each other point of the same I/O type at this
        // address is failed too, so every member of a duplicate set shows the fault.
        for(int i=0; i<points.length; i++)
        {
            BNdioProxyExt pext = (BNdioProxyExt)points[i].getProxyExt();

            // Don't look at self and only look at same I/O type
            if (pext.getIoType() != ext.getIoType() || pext == ext) continue;

            if (pext.getAddress() == addr)
            {
                dupFound = true;
                pext.configFail("duplicate address: addresses must be unique/type");
            }
        }

        // If duplicate found, configFail `this`
        if (dupFound)
        {
            ext.configFail("duplicate address: addresses must be unique/type");
            return false;
        }
        return true;
    }

    private void checkDuplicatePointCleared(BControlPoint point, int addr)
    {
        BNdioProxyExt ext = (BNdioProxyExt)point.getProxyExt();
        BControlPoint[] points = getDeviceExt().getPoints();

        if(addr != 0) // 0 is ignored as default
        {
            // Check other points in same I/O type
            // List will contain one point after for-loop if
            // previous clears up duplicate
            ArrayList<BControlPoint> list = new ArrayList<>(points.length);
            for(int i=0; i<points.length; i++)
            {
                BNdioProxyExt pext = (BNdioProxyExt)points[i].getProxyExt();
                // Don't look at self and only look at same I/O type
                if(pext.getIoType() != ext.getIoType() || pext == ext) continue;

                if(pext.getAddress() == addr)
                {
                    list.add(points[i]);
                }
            }

            // Update Condition of remaining duplicate point
            if(list.size() == 1)
            {
                // Only when exactly one point is left is the clash resolved; two or more still
                // clash with each other and stay failed. Example: three points share address 4 and
                // one moves away, so two stay failed. When a second one moves, the last one is
                // revalidated.
                BControlPoint ipoint = list.get(0);
                BNdioProxyExt pext = (BNdioProxyExt)ipoint.getProxyExt();
                if (checkInvalidPoint(ipoint, pext.getAddress()))
                    pext.configOk();
            }
            
            list = null;
        }
    }
    
    /**
     * Reruns the full change handling for every point, which clears or raises address faults
     * again.
     */
    public void resetPoints()
    {
        // Clear any config faults on points
        BControlPoint[] points = getPoints();
        for(int i=0; i<points.length; i++)
        {
            handlePointChanged(points[i]);
        }
    }

    /**
     * Returns the ord of the submitted discovery job.
     */
    public BOrd doSubmitDiscoveryJob(Context cx) 
    { 
        // submit a point discovery job for this extension
        return new BNdioPointDiscoveryJob(this).submit(cx);
    } 

    /////////////////////////////////////////////////////////////////
    // Attributes
    /////////////////////////////////////////////////////////////////

    // log
    protected static final Log log = Log.getLog("ndio");
}
