/*
 * Passes on only those events for which a boolean BQL expression, compiled from the queryText
 * property, evaluates true. The text is parsed in started() and again in changed() whenever
 * queryText is edited while running. Each parse sets status to ok, or to fault and clears the
 * compiled expression. doProcess reads that compiled expression, so while it is null (before
 * start, or after a failed parse) every event is dropped.
 */
package com.tridium.event.filters;

import com.tridium.bql.compiler.BqlTokenizer;
import com.tridium.bql.compiler.ExprParser;
import com.tridium.bql.expression.ExprEngine;

import java.util.logging.Level;

import javax.baja.event.BEvent;
import javax.baja.event.BEventFilter;
import javax.baja.event.BEventService;
import javax.baja.query.BExpression;
import javax.baja.status.BStatus;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Allow filtering based on the results of a
 * boolean BQL expression evaluated against each event.
 * The status reflects whether the query text parses.
 */

public class BBqlEventFilter
    extends BEventFilter
{    
    /**
     * Set by each parse: ok after a successful one, fault after a failed one; it is not re-checked
     * per event.
     */
    public static final Property status = newProperty(9, BStatus.ok, null);

    public BStatus getStatus() { return (BStatus)get(status); }
    public void setStatus(BStatus v) { set(status, v, null); }

    /**
     * Source text of the expression that decides each event; edits made while running take effect
     * at once.
     */
    public static final Property queryText = newProperty(8, "", null);

    public String getQueryText() {
        return getString(queryText);
    }
    
    public void setQueryText(String txt) {
        setString(queryText, txt, null);
    }

    ////////////////////////////////////////////////////////////////
    // Reflection
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BBqlEventFilter.class);
    
    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////
    
    public static BBqlEventFilter make(String queryText) {
        BBqlEventFilter x = new BBqlEventFilter();
        x.setQueryText(queryText);
        return x;
    }
    
    /**
     * Compiles the current query text on start; the result replaces any expression held from
     * earlier.
     */
    public void started() {
        try {
            expr = parser.parse(new BqlTokenizer(getQueryText()));
            setStatus(BStatus.ok);
        } catch (Exception e) {
            // Empty text still ends in fault, but no warning is logged for it.
            if (getQueryText().length() > 0)
                BEventService.log.log(Level.WARNING, "Invalid BQL expression.", e);
            setStatus(BStatus.fault);
            // Clearing the expression makes doProcess drop every event instead of using a stale
            // expression.
            expr = null;
        }
    }
    
    public void changed(Property property, Context context) {
        // Before start, edits are only stored and started() compiles whatever text is current
        // then; changes to other properties, including the status set below, skip the re-parse.
        if (isRunning() && property.equals(queryText)) {
            try {
                expr = parser.parse(new BqlTokenizer(getQueryText()));
                setStatus(BStatus.ok);
            } catch (Exception e) {
                if (getQueryText().length() > 0)
                    BEventService.log.log(Level.WARNING, "Invalid BQL expression.", e);
                setStatus(BStatus.fault);
                expr = null;
            }
        }
        // Runs for every property change, after any re-parse.
        super.changed(property, context);
    }

    public void doProcess(BEvent event) {
        // The expression is evaluated with the event as its target and must yield a BBoolean; only
        // a true result forwards the event through fireEvent.
        if (expr != null && ((BBoolean)exprEngine.evaluate(expr, event, null)).getBoolean())
            fireEvent(event);
    }
    
    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////
    
    private BExpression expr = null;
    private final ExprEngine exprEngine = new ExprEngine(null);
    /**
     * One parser is shared by all instances, while each instance builds its own engine.
     */
    private static final ExprParser parser = new ExprParser();
}
