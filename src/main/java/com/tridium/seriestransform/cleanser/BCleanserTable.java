/*
 * Wraps another table so that each cursor opened on it yields cleansed rows. It keeps the source
 * table, detector and replacer handed in by the cleanser node and passes them, with its own
 * schema, to every new CleanserCursor. No data is read or changed until a cursor is requested.
 */
package com.tridium.seriestransform.cleanser;

import com.tridium.seriestransform.cleanser.interfaces.BIDetector;
import com.tridium.seriestransform.cleanser.interfaces.BIReplacer;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A source data provider that wraps another data source and will correct bad data which is recorded therein.
 *
 */
@NiagaraType
public class BCleanserTable
            extends BSeriesTransformTable
{
    public Type getType() {return TYPE;}
    public static final Type TYPE = Sys.loadType(BCleanserTable.class);

    /**
     * The wrapped source; each cursor() call opens a fresh inner cursor on it rather than reusing
     * one.
     */
    private BITable<BComplex> table;
    private BIDetector detector;
    private BIReplacer replacer;

    ////////////////////////////////////////////////////////////////////////////
    // Loadable
    ////////////////////////////////////////////////////////////////////////////

    public BCleanserTable()
    {
    }

    /**
     * The series name and schema go to the base table, while the source, detector and replacer are
     * kept for later cursor creation.
     */
    public BCleanserTable(String seriesName, BSeriesSchema schema,
                          BITable<BComplex> table,
                          BIDetector detector,
                          BIReplacer replacer)
    {
        super(seriesName, schema);
        this.table = table;
        this.detector = detector;
        this.replacer = replacer;

    }

    ////////////////////////////////////////////////////////////////////////////
    // BITable Jive
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public TableCursor<BComplex> cursor()
    {
        // Each call builds a new cursor, whose constructor initializes the shared detector and
        // replacer against the wrapped table before any row is read.
        return new CleanserCursor(getSchema(), table, detector, replacer);
    }
}
