/*
 * Drives the discovery side of the oBIX point manager. When a discovery job finishes, its child
 * components become the roots of a tree, and the finished job is kept in obixJob so that deeper
 * children can be fetched later. Each discovered result's value kind (numeric, boolean, enum,
 * otherwise string) and its mode decide its icon, which existing control points it matches, and
 * the ordered list of point types offered when adding it. toRow copies the result's href into the
 * model's id column, which reads the proxy extension's href, and isExisting compares that same
 * href.
 */
package com.tridium.obix.driver.point.ui;

import com.tridium.obix.driver.point.BObixPointDiscoveryJob;
import com.tridium.obix.driver.point.BObixPointDiscoveryResult;
import com.tridium.obix.driver.point.BObixProxyExt;
import com.tridium.obix.driver.ui.BObixLearnTable;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class ObixPointLearn
        extends MgrLearn
{
    ////////////////////////////////////////////////////////////////
    // MgrLearn
    ////////////////////////////////////////////////////////////////

    public ObixPointLearn(BObixPointManager manager)
    {
        super(manager);
    }

    public Object[] getChildren(Object discovered)
    {
        try
        {
            // The manager is marked busy around the fetch, and the finally block clears that state
            // even if getChildren throws.
            getManager().enterBusy();
            // Uses obixJob, which is set only by jobComplete or by ObixPointState restoring saved
            // state.
            return (x(discovered)).getChildren(obixJob);
        }
        finally
        {
            getManager().exitBusy();
        }
    }

    public BImage getIcon(Object discovered)
    {
        BValue value = x(discovered).getValue();
        // The value-kind checks run first, so a numeric, boolean or enum value gets its type icon
        // even when its contract list contains obix:Lobby.
        if (value instanceof BINumeric) return numericImg;
        if (value instanceof BIBoolean) return boolImg;
        if (value instanceof BIEnum) return enumImg;
        // Matches obix:Lobby as a substring anywhere in the result's contract string.
        if (x(discovered).getIs().indexOf("obix:Lobby")>=0) return obixImg;
        return strImg;
    }

    public boolean hasChildren(Object discovered)
    {
        BObixPointDiscoveryResult res = x(discovered);
        // A result is expandable only when its kids component holds at least one slot.
        return res.getKids().getSlotCount()>0;
    }

    public boolean isDepthExpandable(int depth)
    {
        return true;
    }

    public boolean isExisting(Object discovered, BComponent db)
    {
        BObixPointDiscoveryResult res = x(discovered);
        // Only control points can count as existing, and they must match the result's href
        // exactly; ext casts the proxy extension to BObixProxyExt.
        if (db instanceof BControlPoint)
            return ext(db).getHref().equals(res.getHref());
        return false;
    }

    public boolean isGroup(Object discovered)
    {
        String is = x(discovered).getIs();
        // A null contract string means the result is not a group; otherwise any occurrence of
        // t:Container makes it one.
        if (is != null)
            return is.indexOf("t:Container") >= 0;
        else
            return false;
    }

    public boolean isMatchable(Object discovered, BComponent db)
    {
        BObixPointDiscoveryResult res = x(discovered);
        BValue dis = res.getValue();
        // Write mode requires the writable variant of the matching kind. For example, a writable
        // numeric result matches a BNumericWritable, while a read-only one is tested against
        // BNumericPoint.
        if (res.getMode().isWrite())
        {
            if (dis instanceof BINumeric)
                return db instanceof BNumericWritable;
            else if (dis instanceof BIBoolean)
                return db instanceof BBooleanWritable;
            else if (dis instanceof BIEnum)
                return db instanceof BEnumWritable;
            else
                return db instanceof BStringWritable;
        }
        else
        {
            if (dis instanceof BINumeric)
                return db instanceof BNumericPoint;
            else if (dis instanceof BIBoolean)
                return db instanceof BBooleanPoint;
            else if (dis instanceof BIEnum)
                return db instanceof BEnumPoint;
            else
                return db instanceof BStringPoint;
        }
    }

    public void jobComplete(BJob job)
    {
        // Keeping the job lets later getChildren calls walk its results, and the Integer.MAX_VALUE
        // lease keeps the job available for as long as possible.
        obixJob = (BObixPointDiscoveryJob)job;
        job.lease(Integer.MAX_VALUE);
        // The job's direct child components become the tree roots.
        updateRoots(job.getChildComponents());
    }

    protected BLearnTable makeTable()
    {
        return new BObixLearnTable(this);
    }

    public void toRow(Object discovered, MgrEditRow row) throws Exception
    {
        BObixPointDiscoveryResult res = x(discovered);
        ObixPointModel model = (ObixPointModel)getManager().getModel();
        // model.name and model.id are only set once the model's makeColumns has run.
        row.setCell(model.name, BString.make(res.getObixName()));
        row.setCell(model.id, BString.make(res.getHref()));
    }

    public MgrTypeInfo[] toTypes(Object discovered)
    {
        BObixPointDiscoveryResult res = x(discovered);
        BValue proto = res.getValue();
        boolean write = res.getMode().isWrite();
        // Any contract string containing obix:Point counts as a point, which decides whether the
        // writable or the read-only type is listed first.
        boolean isPoint = res.getIs().indexOf("obix:Point")>=0;

        if (proto instanceof BINumeric)
        {
            // For example, a writable numeric result whose contract lacks obix:Point gets
            // NumericPoint, NumericWritable, StringPoint, StringWritable, with the read-only type
            // ahead of the writable one.
            if (write && isPoint) return new MgrTypeInfo[] {
                    MgrTypeInfo.make(BNumericWritable.TYPE),
                    MgrTypeInfo.make(BNumericPoint.TYPE),
                    MgrTypeInfo.make(BStringWritable.TYPE),
                    MgrTypeInfo.make(BStringPoint.TYPE)
            };
            else if (write) return new MgrTypeInfo[] {
                    MgrTypeInfo.make(BNumericPoint.TYPE),
                    MgrTypeInfo.make(BNumericWritable.TYPE),
                    MgrTypeInfo.make(BStringPoint.TYPE),
                    MgrTypeInfo.make(BStringWritable.TYPE)
            };
            else
                return new MgrTypeInfo[] {
                        MgrTypeInfo.make(BNumericPoint.TYPE),
                        MgrTypeInfo.make(BStringPoint.TYPE)
                };
        }
        else if (proto instanceof BIBoolean)
        {
            if (write && isPoint) return new MgrTypeInfo[] {
                    MgrTypeInfo.make(BBooleanWritable.TYPE),
                    MgrTypeInfo.make(BBooleanPoint.TYPE),
                    MgrTypeInfo.make(BStringWritable.TYPE),
                    MgrTypeInfo.make(BStringPoint.TYPE)
            };
            else if (write) return new MgrTypeInfo[] {
                    MgrTypeInfo.make(BBooleanPoint.TYPE),
                    MgrTypeInfo.make(BBooleanWritable.TYPE),
                    MgrTypeInfo.make(BStringPoint.TYPE),
                    MgrTypeInfo.make(BStringWritable.TYPE)
            };
            else
                return new MgrTypeInfo[] {
                        MgrTypeInfo.make(BBooleanPoint.TYPE),
                        MgrTypeInfo.make(BStringPoint.TYPE)
                };
        }
        else if (proto instanceof BIEnum)
        {
            // Enums offer fewer string fallbacks: a writable point adds only StringPoint, writable
            // non-points get no string types, and read-only results get BEnumPoint alone.
            if (write && isPoint) return new MgrTypeInfo[] {
                    MgrTypeInfo.make(BEnumWritable.TYPE),
                    MgrTypeInfo.make(BEnumPoint.TYPE),
                    MgrTypeInfo.make(BStringPoint.TYPE)
            };
            else if (write) return new MgrTypeInfo[] {
                    MgrTypeInfo.make(BEnumPoint.TYPE),
                    MgrTypeInfo.make(BEnumWritable.TYPE)
            };
            else
                return new MgrTypeInfo[] { MgrTypeInfo.make(BEnumPoint.TYPE) };
        }
        else
        {
            // Every value that is not numeric, boolean or enum falls through to the string point
            // types.
            if (write && isPoint) return new MgrTypeInfo[] {
                    MgrTypeInfo.make(BStringWritable.TYPE),
                    MgrTypeInfo.make(BStringPoint.TYPE)
            };
            else if (write) return new MgrTypeInfo[] {
                    MgrTypeInfo.make(BStringPoint.TYPE),
                    MgrTypeInfo.make(BStringWritable.TYPE)
            };
            else
                return new MgrTypeInfo[] {
                        MgrTypeInfo.make(BStringPoint.TYPE)
                };
        }
    }

    public void updateTable()
    {
        // The selection is cleared before the tree model is rebuilt.
        getTable().getSelection().deselectAll();
        ((BObixLearnTable)getTable()).treeTableModel.updateTreeTable(true);
    }

    protected MgrColumn[] makeColumns()
    {
        // The learn columns show the discovery result's name, value, mode and href properties.
        return new MgrColumn[] {
                new MgrColumn.Prop(BObixPointDiscoveryResult.obixName),
                new MgrColumn.Prop(BObixPointDiscoveryResult.value),
                new MgrColumn.Prop(BObixPointDiscoveryResult.mode),
                new MgrColumn.Prop(BObixPointDiscoveryResult.href)
        };
    }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

    private static BObixProxyExt ext(Object point)
    {
        // Callers must pass a BControlPoint whose proxy extension is a BObixProxyExt, or the casts
        // throw ClassCastException.
        return (BObixProxyExt)((BControlPoint)point).getProxyExt();
    }

    private static BObixPointDiscoveryResult x(Object discovered)
    {
        // Any object that is not a BObixPointDiscoveryResult makes this cast throw
        // ClassCastException.
        return (BObixPointDiscoveryResult)discovered;
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    static private BImage enumImg  = BImage.make(BIcon.std("control/enumPoint.png"));
    /**
     * The icons are static, so they are built once and shared by every instance.
     */
    static private BImage strImg   = BImage.make(BIcon.std("control/stringPoint.png"));
    static private BImage numericImg = BImage.make(BIcon.std("control/numericPoint.png"));
    static private BImage boolImg    = BImage.make(BIcon.std("control/booleanPoint.png"));
    static private BImage obixImg    = BImage.make(BIcon.std("obix.png"));

    /**
     * Package-private so that ObixPointState can save it and put it back.
     */
    BObixPointDiscoveryJob obixJob;
}
