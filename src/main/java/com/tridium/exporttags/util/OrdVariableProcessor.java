/*
 * Resolves the variables in a BOrd by asking registered handlers, in the order they were added,
 * which variable names they recognize. Each accepting handler's facets are merged into one map,
 * which is then substituted into the ord. Any variable still in the result causes an
 * ExportTagException.
 */
package com.tridium.exporttags.util;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sys.BFacets;

public final class OrdVariableProcessor
{
    public OrdVariableProcessor() {}

    public OrdVariableProcessor(IVarHandler handler)
    {
        add(handler);
    }

    public OrdVariableProcessor(IVarHandler[] handlers)
    {
        for(int i=0; i<handlers.length; i++)
            add(handlers[i]);
    }

    public void add(IVarHandler h)
    {
        procArray.add(h);
    }

    public BOrd process(BOrd ord)
            throws Exception
    {
        // short circuit
        if (ord.isNull()) return ord;

        String[] vars = ord.getVariables();
        if (vars.length == 0) return ord;

        // The cast depends on procArray having been created with IVarHandler.class as its
        // component type.
        IVarHandler[] procs = (IVarHandler[])procArray.trim();
        BFacets varMap = BFacets.DEFAULT;
        for (int i=0; i<vars.length; i++)
            for (int j=0; j<procs.length; j++)
                if (procs[j].accept(vars[i]))
                    varMap = BFacets.make(varMap, procs[j].get());

        // This is a reference check, so substitution runs only if some handler accepted. For
        // example, with variables a and b and only Replace("a","x"), the map holds a=x, b survives
        // substitution, and the exception below is thrown.
        if (varMap != BFacets.DEFAULT)
            ord = ord.substitute(varMap);

        // any variable left over had no handler
        if (ord.getVariables().length > 0)
        {
        	throw new ExportTagException("unprocessedOrdVars", ord.toString());
        }

        return ord;
    }

    public static interface IVarHandler
    {
        /**
         * Determines if this processor should 'get' an ord variable.
         */
        boolean accept(String var);

        /**
         * If accept, get the facets of the converted substitution variables.
         */
        BFacets get();
    }

    /**
     * For ord substitutions where a key is replaced with a value.
     */
    public static final class Replace
            implements IVarHandler
    {
        public Replace(String key, String val)
        {
            keys = new String[] {key};
            vals = new String[] {val};
        }

        /**
         * Keys and values are matched by index and both arrays are kept by reference; a matching
         * key whose index exceeds the length of vals throws.
         */
        public Replace(String[] keys, String[] vals)
        {
            this.keys = keys;
            this.vals = vals;
        }

        public boolean accept(String var)
        {
            if (var == null) return false;

            for(int i=0; i<keys.length; i++)
                if(var.equals(keys[i]))
                {
                    // This selection is instance state read by get, so one Replace must not be
                    // shared across concurrent process calls.
                    selKey = keys[i];
                    selVal = vals[i];
                    return true;
                }
            return false;
        }

        public BFacets get()
        {
            return BFacets.make(selKey, selVal);
        }

//////////////////////////////////////////////////////////////////////
// Private
//////////////////////////////////////////////////////////////////////

        private String[] keys;
        private String[] vals;
        private String selKey = "";
        private String selVal = "";
    }

//////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////

    private Array<IVarHandler> procArray = new Array(IVarHandler.class);
}
