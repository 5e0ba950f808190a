/*
 * Workbench manager that lists BCategoryFilter children of the loaded component in a table of
 * name, type, property filters and category mask, and lets users create new BCategoryFilter
 * instances. The Model fixes the included and creatable types and reuses the manager's shared
 * column array. The Controller adds a test command and enables it only while rows are selected.
 * The test command gathers the handle ords of the selection, passes them to the loaded
 * BCategoryFilterExt and opens a JobTracker on what that returns.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.category.BCategoryFilter;
import com.tridium.exporttags.category.BCategoryFilterExt;
import com.tridium.workbench.category.Category;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

public final class BCategoryFilterManager extends BAbstractManager
{

    public javax.baja.sys.Type getType () { return TYPE; }
    public static final javax.baja.sys.Type TYPE = Sys.loadType (BCategoryFilterManager.class);

    protected MgrModel makeModel () { return new Model (this); }
    protected MgrController makeController () { return new Controller (this); }


    /**
     * Model
     */
    private class Model extends MgrModel
    {
        public Model (BCategoryFilterManager manager) { super (manager); }
        protected MgrColumn[] makeColumns () { return cols; }

        public javax.baja.sys.Type[] getIncludeTypes ()
        {
            return new javax.baja.sys.Type[]
            {
                BCategoryFilter.TYPE,
            };
        }

        public MgrTypeInfo[] getNewTypes ()
        {
            return MgrTypeInfo.makeArray (BCategoryFilter.TYPE);
        }
    }


    /**
     * Controller
     */
    private class Controller extends MgrController
    {

        public Controller (BCategoryFilterManager manager)
        {
            super (manager);
            testCmd = new TestCmd ();
            testCmd.setFlags (7);
        }

        protected MgrController.IMgrCommand[] makeCommands ()
        {
            // Keeps the default manager commands and appends the test command after them.
            return append (super.makeCommands (), new IMgrCommand[] {testCmd, });
        }
        
        protected MgrController.IMgrCommand[] makeTagCommands()
        {
            // Returning an empty array gives this manager no tag commands.
            return new IMgrCommand[0];
        }

        public void updateCommands ()
        {
            // Enables the test command only when at least one row is selected, then lets the
            // superclass update the remaining commands.
            testCmd.setEnabled ((getController ().getSelectedComponents ().length > 0));
            super.updateCommands ();
        }
        
        private TestCmd testCmd;
    }
    
    
    private class TestCmd extends MgrController.MgrCommand
    {
        public TestCmd () { super (BCategoryFilterManager.this, lex, "commands.testCategoryFilters"); }
        
        public CommandArtifact doInvoke () throws Exception
        {
            BComponent[] comps = getController ().getSelectedComponents ();
            BOrd[] ords = new BOrd[comps.length];
            for (int i = 0; i < comps.length; i++)
            {
                ords[i] = comps[i].getHandleOrd ();
            }
            // The manager's loaded value must be a BCategoryFilterExt, or the cast throws. Its
            // submit call receives the handle ords of all selected filters, and its return value
            // is what JobTracker opens for this manager and the extension.
            BCategoryFilterExt ext = (BCategoryFilterExt)getCurrentValue ();
            JobTracker.open (BCategoryFilterManager.this, ext, ext.submitCategoryFilterTest (BOrdList.make (ords)));
            return null;
        }
    }
    
    
    private static class PropFiltersCol extends MgrColumn.Prop
    {
        private PropFiltersCol ()
        {
            super (BCategoryFilter.stationInfoPropertyFilters, 1);
        }
        
        public String toDisplayString (Object row, Object prop, Context cx)
        {
            String s = super.toDisplayString (row, prop, cx);
            // Shortens long filter text for the table. A 60-character string becomes its first 49
            // characters plus "...", 52 characters in all, while strings of 50 characters or fewer
            // pass through unchanged.
            if (s.length () > 50) return s.substring (0, 49) + "...";
            else return s;
        }
    }
    
    private class CategoryMaskCol extends MgrColumn.Prop
    {
        private CategoryMaskCol () { super (BCategoryFilter.categoryMask, 1); }
        
        public String toDisplayString (Object row, Object prop, Context c)
        {
            BWbShell shell = getWbShell ();
            BCategoryMask mask = (BCategoryMask)prop;
            
            // Loads one more category than the mask size. The loop below skips entry 0 and tests
            // each remaining category's index bit in the mask, joining the display names of the
            // set ones. A mask with no set bits yields an empty string.
            Category.Result result = Category.load (shell, mask.size () + 1);
            StringBuilder buff = new StringBuilder ();
            for (int i = 1; i < result.categories.length; i++)
            {
                if (mask.get (result.categories[i].index))
                {
                    if (buff.length () > 0) buff.append (" ,");
                    buff.append (result.categories[i].display);
                }          
            }
            return buff.toString ();
        }
    }


    private MgrColumn colName = new MgrColumn.Name ();
    private MgrColumn colType = new MgrColumn.Type (2);
    private MgrColumn colPropertyFilters = new PropFiltersCol ();
    private MgrColumn colCategoryMask = new CategoryMaskCol ();

    private MgrColumn[] cols = new MgrColumn[] { colName, colType, colPropertyFilters, colCategoryMask };
    
    private static final Lexicon lex = Lexicon.make (BCategoryFilterManager.class);
}
