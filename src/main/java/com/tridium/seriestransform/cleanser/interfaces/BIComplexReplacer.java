package com.tridium.seriestransform.cleanser.interfaces;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A part used to provide a whole replacement record for bad data.
 */
@NiagaraType
public interface BIComplexReplacer
        extends BIReplacer
{
    /**
     * Implementations return a whole record; the cursor replaces its current record with the
     * result instead of patching one field.
     */
    Type TYPE = Sys.loadType(BIComplexReplacer.class);

    /**
     * Supply a <i>good</i> replacement record. The entire record is provided so that time stamps
     * can be used.
     * @param record the bad record that needs to be replaced
     * @return a replacement record
     */
    BComplex supplyReplacement(BComplex record);
}
