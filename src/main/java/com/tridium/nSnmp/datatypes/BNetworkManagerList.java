package com.tridium.nSnmp.datatypes;

import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNetworkManagerList holds a list of network manager addresses.
 *
 */

public class BNetworkManagerList extends BComponent
{
    /*-
    public class BNetworkManagerList
    {
       actions
       {
           addIpAddress(anEntry:BString)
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
// Action "addIpAddress"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code addIpAddress} action.
     * @see #addIpAddress(BString anEntry)
     */
    public static final Action addIpAddress = newAction(0, BString.make(""), null);

    /**
     * Invoke the {@code addIpAddress} action.
     * @see #addIpAddress
     */
    public void addIpAddress(BString anEntry) { invoke(addIpAddress, anEntry, null); }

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
    public static final Type TYPE = Sys.loadType(BNetworkManagerList.class);

    /* ------------------------------------------------------------
     *  Constructors
     * ------------------------------------------------------------ */

    public BNetworkManagerList()
    {
    }

    public BNetworkManagerList(BString[] list)
    {
        setAddressList(list);
    }

    /* ------------------------------------------------------------
     *  Access
     * ------------------------------------------------------------ */

    public synchronized String[] getAddressList()
    {
        String[] temp = new String[this.getSlotCount()];
        int count = 0;
        
        String entry;
        for(SlotCursor<Property> c = getProperties(); c.next(BString.class);)
        {
            entry = ((BString) c.get()).getString();
            temp[count] = entry;
            count++;
        }
            
        String[] result = new String[count];
        System.arraycopy(temp, 0, result, 0, count);
            
        return result;
    }
    
    public void addEntry(BString entry)
    {
        String name = makeValidName(getLexicon().getText("manager.strings.source"));
        if (!SlotPath.isValidName(name))
            name = SlotPath.escape(name);
        add(name, entry);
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
    
    public void setAddressList(BString[] pointList)
    {
        clearEntries();
        BComponentSpace space = getComponentSpace();
        if (space != null)
            space.update(this, 0);
        if (pointList != null)
        {
            for (int i = 0; i < pointList.length; ++i)
            {
                addEntry(pointList[i]);
            }
                
        }
        if (space != null)
            space.update(this, 0);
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
        BComponentSpace space = getComponentSpace();
        if (space != null)
            space.update(this, 0);
    }
        

    public void doAddIpAddress(BString arg)
    {
        addEntry(arg);
        BComponentSpace space = getComponentSpace();
        if (space != null)
            space.update(this, 0);
    }

}
