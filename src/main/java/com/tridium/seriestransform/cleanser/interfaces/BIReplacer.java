package com.tridium.seriestransform.cleanser.interfaces;

import javax.baja.collection.BITable;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A part used to provide good replacement data.
 *
 */
@NiagaraType
public interface BIReplacer
        extends BInterface
{
    Type TYPE = Sys.loadType(BIReplacer.class);

    /**
     * Supply a <i>good</i> replacement value
     * @param badValue the detected bad value to replace
     * @return a good replacement value
     */
    BValue supplyReplacement(final BValue badValue);

    /**
     * Update internal states of the replacer for every data point in the series
     * @param value the observed value
     */
    void examineEntry(final BValue value);

    /**
     * Initialize this Replacer with the current Series data source. This is called prior
     * to iterating over the series records.
     * @param table the series table that is being iterated over
     * @param detector the BIDetector that determines what constitutes good vs bad data
     */
    void initialize(final BITable<? extends BComplex> table, final BIDetector detector);
}
