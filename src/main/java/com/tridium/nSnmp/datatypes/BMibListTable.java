package com.tridium.nSnmp.datatypes;

import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMibListTable holds a list of BMibListEntry children.
 *
 */

public class BMibListTable extends BComponent
{
    /*-
    class BMibListTable
    {
       actions
        {
            clear()
        }
    }
    -*/

    /*
This is a generated file - DO NOT EDIT!

Use the build-generated launch scripts or
the 'baja make' command to refresh these.
*/

//-------------------------------------------------------------------------
// Action "clear"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code clear} action.
     * @see #clear()
     */
    public static final Action clear = newAction(128, null);

    /**
     * Invoke the {@code clear} action.
     * @see #clear
     */
    public void clear() { invoke(clear, null, null); }

//-------------------------------------------------------------------------
// Type
//-------------------------------------------------------------------------

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BMibListTable.class);

    /* ------------------------------------------------------------
     *  Constructors
     * ------------------------------------------------------------ */

    public BMibListTable()
    {
    }

    public BMibListTable(BMibListEntry[] list)
    {
        setPointList(list);
    }

    /* ------------------------------------------------------------
     *  Access
     * ------------------------------------------------------------ */

    public synchronized BMibListEntry[] getPointList()
    {
        BMibListEntry[] temp = new BMibListEntry[this.getSlotCount()];
        int count = 0;
        
        BMibListEntry entry;
        for(SlotCursor<Property> c = getProperties(); c.next(BMibListEntry.class);)
        {
            entry = (BMibListEntry) c.get();
            temp[count] = entry;
            count++;
        }
            
        BMibListEntry[] result = new BMibListEntry[count];
        System.arraycopy(temp, 0, result, 0, count);
            
        return result;
    }

    public synchronized BMibListEntry[] getPointListCopy()
    {
        BMibListEntry[] temp = new BMibListEntry[this.getSlotCount()];
        int count = 0;
        for(SlotCursor<Property> c = getProperties(); c.next(BMibListEntry.class);)
        {
            BComponent kid = (BComponent) c.get();
            temp[count] = (BMibListEntry) kid.newCopy();
            count++;
        }
            
        BMibListEntry[] result = new BMibListEntry[count];
        System.arraycopy(temp, 0, result, 0, count);
            
        return result;
    }

    public void addEntry(BMibListEntry entry)
    {
        String name = makeValidName(entry.getEntryName());
        
        try
        {
            add(name, entry);
        }
        catch(DuplicateSlotException e)
        {
            // Let the framework generate a unique name
            add(null, entry);
        }
    }

    private String makeValidName(String name)
    {
        if (!SlotPath.isValidName(name))
            name = SlotPath.escape(name);
        int count = 2;
        boolean firstRename = true;

        while (getSlot(name) != null) {
            if (firstRename) {
                name += ("_" + count);
                firstRename = false;
            }
            else {
                name = name.substring(0, name.lastIndexOf('_')) + "_" + count;
            }
                
            count++;
        }
        return name;
    }
    
    /* ------------------------------------------------------------
     *  Mutators
     * ------------------------------------------------------------ */
    
    /**
     * Take out all the entries in the list.
     */
    public void clearEntries()
    {
        removeAll(null);
    }
    
    public void setPointList(BMibListEntry[] pointList)
    {
        clearEntries();
        if (pointList == null)
        {
            return;
        }
        for (int i = 0; i < pointList.length; ++i)
        {
            addEntry(pointList[i]);
        }
    }
    
    
    /* ----------------------------------------------------------------
     *  Actions
     * ---------------------------------------------------------------- */


    /**
    * Clear action: removes all entries.
    */
    public void doClear()
    {
        clearEntries();
    }
        

}
