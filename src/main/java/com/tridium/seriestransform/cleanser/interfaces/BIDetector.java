package com.tridium.seriestransform.cleanser.interfaces;

import javax.baja.collection.BITable;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.BComplex;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A part used to detect bad data.
 *
 */
@NiagaraSlots
public interface BIDetector
        extends BInterface
{
    /**
     * Implementations are shared by all tables of one resolve and re-initialized for every new
     * cursor.
     */
    Type TYPE = Sys.loadType(BIDetector.class);

    /**
     * Is the current Series record bad data?
     * @param record The current record (with variable value type)
     * @return true if the data is "bad" in some fashion.
     */
    boolean isDataBad(final BComplex record);

    /**
     * Initialize this Detector with the current Series data source. This is called prior
     * to iterating over the series records.
     *
     * @param table the table to examine
     */
    void initialize(final BITable<? extends BComplex> table);
}
