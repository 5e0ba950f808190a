/*
 * Detector that marks a record bad when its numeric value is NaN. It keeps no state, so it ignores
 * the table passed to initialize and one instance can serve any number of cursors.
 */
package com.tridium.seriestransform.cleanser.detectors;

import com.tridium.seriestransform.cleanser.CleanserCursor;
import com.tridium.seriestransform.cleanser.interfaces.BIDetector;

import javax.baja.collection.BITable;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A detector that treats NaN values as bad data.
 *
 */
@NiagaraType
public class BNanDetector
            extends BObject
            implements BIDetector
{
    public Type getType() {return TYPE;}
    public static final Type TYPE = Sys.loadType(BNanDetector.class);

    ////////////////////////////////////////////////////////////////////////////
    // BIDetector Jive
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isDataBad(final BComplex record)
    {
        // Because extractFromRecord widens every numeric to BDouble, a float NaN also arrives here
        // as a double NaN, while any finite or infinite value counts as good.
        BValue data = CleanserCursor.extractFromRecord(record);
        if (data.equals(BDouble.NaN) || data.equals(BFloat.NaN)) {
            return true;
        }

        return false;
    }

    @Override
    public void initialize(final BITable<? extends BComplex> table)
    {
        // stub
        return;
    }
}
