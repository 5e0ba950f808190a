/*
 * Defines the database side of the oBIX point manager: which point types can be created, how a new
 * one is built, and the table columns. Each new control point gets a fresh BObixProxyExt.
 * makeColumns also keeps several columns in fields, so other classes such as ObixPointLearn can
 * address row cells by column.
 */
package com.tridium.obix.driver.point.ui;

import com.tridium.obix.driver.point.BObixProxyExt;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * ObixPointModel is the model for the point manager.
 *
 */
public class ObixPointModel
        extends PointModel
{
    public ObixPointModel(BObixPointManager manager)
    {
        super(manager);
    }

    public MgrTypeInfo[] getNewTypes()
    {
        // The eight types are a read-only and a writable type for each of boolean, enum, numeric
        // and string.
        return new MgrTypeInfo[] {
                MgrTypeInfo.make(BBooleanPoint.TYPE),
                MgrTypeInfo.make(BBooleanWritable.TYPE),
                MgrTypeInfo.make(BEnumPoint.TYPE),
                MgrTypeInfo.make(BEnumWritable.TYPE),
                MgrTypeInfo.make(BNumericPoint.TYPE),
                MgrTypeInfo.make(BNumericWritable.TYPE),
                MgrTypeInfo.make(BStringPoint.TYPE),
                MgrTypeInfo.make(BStringWritable.TYPE),
        };
    }

    /** @see javax.baja.driver.ui.point.PointModel#getSubscribeDepth() */
    public int getSubscribeDepth() {
        // Overrides PointModel's subscribe depth with a fixed 1.
        return 1;
    }

    public BComponent newInstance(MgrTypeInfo type)
            throws Exception
    {
        BComponent ret = type.newInstance();
        // A type that is not a control point is returned without any proxy extension.
        if (ret instanceof BControlPoint)
            ((BControlPoint)ret).setProxyExt(new BObixProxyExt());
        return ret;
    }

    protected MgrColumn[] makeColumns()
    {
        // The ToString column header is taken from the BComponent lexicon entry for the key
        // toString.
        Lexicon lex = Lexicon.make(BComponent.class);
        String toString = lex.getText("toString");

        // The fields are assigned inside the array initializer, so name, type, id, enabled, facets
        // and deviceFacets stay null until makeColumns runs.
        return new MgrColumn[]
        {
                name = new MgrColumn.Name(),
                type = new MgrColumn.Type(),
                new MgrColumn.ToString(toString, 0),
                id =  new MgrColumn.PropPath(
                        new Property[] {
                                BControlPoint.proxyExt,
                                BObixProxyExt.href,
                        },
                        1),
                new MgrColumn.PropPath(
                        new Property[] {
                                BControlPoint.proxyExt,
                                BProxyExt.faultCause,
                        },
                        0),
                enabled = new MgrColumn.PropPath(
                        new Property[] {
                                BControlPoint.proxyExt,
                                BProxyExt.enabled,
                        },
                        3),
                facets = new MgrColumn.PropPath(
                        new Property[] {
                                BControlPoint.facets,
                        },
                        3),
                new MgrColumn.PropPath(
                        new Property[] {
                                BControlPoint.proxyExt,
                                BProxyExt.conversion,
                        },
                        3),
                new MgrColumn.PropPath(
                        new Property[] {
                                BControlPoint.proxyExt,
                                BProxyExt.tuningPolicyName,
                        },
                        3),
                deviceFacets = new MgrColumn.PropPath(
                        new Property[] {
                                BControlPoint.proxyExt,
                                BProxyExt.deviceFacets,
                        },
                        3),
                new MgrColumn.Path(2),
                new MgrColumn.PropPath(
                        new Property[] {
                                BControlPoint.proxyExt,
                                BProxyExt.readValue,
                        },
                        2),
                new MgrColumn.PropPath(
                        new Property[] {
                                BControlPoint.proxyExt,
                                BProxyExt.writeValue,
                        },
                        2),
                new MgrColumn.PropPath(
                        new Property[] {
                                BControlPoint.proxyExt,
                                BObixProxyExt.subscription,
                        })
        };
    }

    protected BMgrTable makeTable()
    {
        // Supplies the table that the manager uses for existing points.
        return new BObixPointTable(this);
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    MgrColumn name;
    /**
     * These fields are package-private so that classes in this package can refer to the columns
     * that makeColumns created.
     */
    MgrColumn type;
    MgrColumn id;
    MgrColumn enabled;
    MgrColumn facets;
    MgrColumn deviceFacets;
}
