/*
 * Action taking a long argument that writes a new count to a pulse input; initProxy adds it to the
 * parent control point. invoke hands the value to the point's pulse input proxy extension through
 * doSetCount, which sends it to the device and copies it to total. Targets that are not control
 * points with such an extension are ignored, and every call returns null.
 */
package com.tridium.edgeIo.point;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLong;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BEdgeIoSetCountAction extends BAction {
    // --------------------------------------------------------------------------
    // Type
    // --------------------------------------------------------------------------

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BEdgeIoSetCountAction.class);

    // --------------------------------------------------------------------------
    // Action Implementation
    // --------------------------------------------------------------------------

    @Override
    public Type getParameterType() {
        // The BLong parameter type, together with the BLong.DEFAULT default, defines what arrives
        // as arg in invoke.
        return BLong.TYPE;
    }

    @Override
    public BValue getParameterDefault() {
        return BLong.DEFAULT;
    }

    @Override
    public BValue invoke(BComponent target, BValue arg) {
        if (!(target instanceof BControlPoint)) {
            return null;
        }
        BControlPoint point = (BControlPoint) target;
        BAbstractProxyExt ext = point.getProxyExt();
        if (!(ext instanceof BEdgeIoPulseInputProxyExt)) {
            return null;
        }
        BEdgeIoPulseInputProxyExt piExt = (BEdgeIoPulseInputProxyExt) ext;
        // arg is cast to BLong, matching getParameterType.
        piExt.doSetCount(((BLong) arg).getLong());
        return null;
    }

    @Override
    public Type getReturnType() {
        return null;
    }
}
