/*
 * Cursor over a wrapped table that hands back cleaned records: values pass through unchanged
 * unless the detector flags the record as bad. The constructor initializes the detector with the
 * table first, then the replacer with both the table and that detector. Each advanceCursor call
 * moves the inner cursor, keeps its record as currentRecord, and feeds the record's value to the
 * replacer. row() then tests currentRecord and, if it is bad, swaps in a replacement record or a
 * replacement value and marks the trend flags. row() reads the state left by the last successful
 * advance, so it must follow one.
 */
package com.tridium.seriestransform.cleanser;

import com.tridium.seriestransform.cleanser.interfaces.BIComplexReplacer;
import com.tridium.seriestransform.cleanser.interfaces.BIDetector;
import com.tridium.seriestransform.cleanser.interfaces.BIReplacer;
import com.tridium.seriestransform.cleanser.interfaces.BIValueReplacer;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.history.BTrendFlags;
import javax.baja.seriestransform.SeriesCursor;
import javax.baja.seriestransform.SeriesTransformRow;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BValue;
import javax.baja.sys.Cursor;

/**
 * A cursor which cleanses the wrapped data source's values.
 *
 */
public class CleanserCursor
        extends SeriesCursor<BComplex>
{
    private final Cursor<BComplex> innerCursor;
    private BComplex               currentRecord;
    private final String[]         fieldNames;

    private final BIDetector       detector;
    private final BIReplacer       replacer;


    CleanserCursor(BSeriesSchema schema, BITable<BComplex> table, BIDetector chosenDetector,
                   BIReplacer chosenReplacer)
    {
        super(table);

        innerCursor = table.cursor();
        fieldNames = schema.getFieldNames();
        detector = chosenDetector;
        replacer = chosenReplacer;

        // Detector is initialized first because the replacer's initialize receives the detector
        // and may rely on it being ready.
        detector.initialize(table);
        replacer.initialize(table, detector);
    }

    protected boolean advanceCursor()
    {
        if (innerCursor.next()) {
            currentRecord = innerCursor.get();

            // pass every sample on to the Replacer
            // so it can build replacement data for bad samples later on
            BValue val = extractFromRecord(currentRecord);
            // The replacer sees every sample, good or bad, before row() decides whether it needs a
            // replacement.
            replacer.examineEntry(val);
            return true;
        }

        return false;
    }

    public Row<BComplex> row()
    {
        prettyPrintRecord(currentRecord);

        BValue value = extractFromRecord(currentRecord);

        // value was extracted before any replacement, so a value replacer is given the original
        // reading.
        if (detector.isDataBad(currentRecord)) {
            // if this is a BComplexReplacer type, we want to set the whole record to the new reference.
            // If this is a BValueReplacer type, just set the returned value.
            if (replacer instanceof BIComplexReplacer) {
                // A complex replacer returns a whole record, which becomes currentRecord and is
                // what the returned row wraps.
                currentRecord = ((BIComplexReplacer)replacer).supplyReplacement(currentRecord);
            }
            else if (replacer instanceof BIValueReplacer) {
                // A value replacer's result is written into the existing record's "value" field,
                // changing that record in place.
                currentRecord.set("value", replacer.supplyReplacement(value));
            }
            else {
                // A replacer of neither kind leaves the record unchanged, but it still gets
                // flagged below.
                log.severe("CleanserCursor received unexpected replacer interface: " + replacer.getType());
            }

            // Flag the row as modified
            flagAsModified(currentRecord);
        }

        return new SeriesTransformRow<>(this.getTable(), currentRecord);
    }

    @Override
    protected void closeCursor()
    {
        innerCursor.close();
    }

    private void prettyPrintRecord(final BComplex record)
    {
        // Returning early skips the string building when FINE logging is off.
        if (!log.isLoggable(Level.FINE)) {
            return;
        }

        StringBuilder sb = new StringBuilder("Pretty printing current record...");
        for (String fieldName : fieldNames) {
            BValue value = record.get(fieldName);
            sb.append(MessageFormat.format("\n{0}: {1} (Type: {2})",
                    fieldName, value.toString(), value.getType().toString()));
        }
        sb.append('\n');

        log.fine(sb.toString());
    }

    /**
     * Extract a BDouble value from a record.
     */
    public static BDouble extractFromRecord(final Object record)
    {
        // Requires a BComplex whose "value" field is BINumeric; for a numeric reading of 21.5 this
        // returns BDouble 21.5.
        BComplex complex = (BComplex) record;
        BINumeric numeric = (BINumeric) complex.get("value");
        return BDouble.make(numeric.getNumeric());
    }

    private static void flagAsModified(final BComplex complex)
    {
        BTrendFlags flags = (BTrendFlags) complex.get("trendFlags");
        // Records with no "trendFlags" field are returned without any modification mark.
        if (flags != null) {
            // set returns a flags value with bit 8 turned on, and that value is stored back into
            // the record.
            complex.set("trendFlags",
                    flags.set(8, true));
        }
    }

    private final static Logger log = Logger.getLogger("seriesTransform.cleanserCursor");
}
