package com.tridium.seriestransform.cleanser.interfaces;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A part used to provide good replacement data.
 */
@NiagaraType
public interface BIValueReplacer
        extends BIReplacer
{
    /**
     * The cursor handles this type by writing the returned value into the record's "value" field,
     * leaving all other fields as they were.
     */
    Type TYPE = Sys.loadType(BIValueReplacer.class);

    /**
     * Supply a <i>good</i> replacement value
     * @param badValue the detected bad value to replace
     * @return a good replacement value
     */
    @Override
    BValue supplyReplacement(final BValue badValue);
}
