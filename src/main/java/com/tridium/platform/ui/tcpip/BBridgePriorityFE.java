/*
 * Edits a bridge or tree priority through a drop-down list. doLoadValue rebuilds the list from the
 * loaded enum's range and keeps only ordinals that BBridgePriority.getCorrectedOrdinal leaves
 * unchanged. It then selects the item whose priority matches the loaded value's corrected ordinal.
 * doSaveValue returns the priority stored in the selected item, and readonly mode only disables
 * the drop-down.
 */
package com.tridium.platform.ui.tcpip;

import com.tridium.platform.tcpip.link.BBridgePriority;

import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BBridgePriorityFE provides a widget to represent or select
 * a bridge priority or tree priority
 *
 */
public class BBridgePriorityFE
        extends BWbFieldEditor
{
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBridgePriorityFE.class);
    /**
     * Constructor.
     */
    public BBridgePriorityFE()
    {
        // Value changes mark the editor modified, and the drop-down's action is passed on as this
        // editor's actionPerformed.
        setContent(combo);
        linkTo("lk0", combo, BTextDropDown.valueModified, setModified);
        linkTo("lk1", combo,BTextDropDown.actionPerformed,actionPerformed);
    }
    /**
     * Set readonly.
     */
    protected void doSetReadonly(boolean readonly)
    {
        // Readonly only stops the list from opening; the current selection stays visible.
        combo.setDropDownEnabled(!readonly);
    }

    protected void doLoadValue(BObject value, Context cx)
    {
        BEnum val = (BEnum)value;
        BEnumRange range = val.getRange();
        int[] ordinals = range.getOrdinals();
        // The loaded ordinal is corrected first, so a value that is not itself a valid priority
        // still selects the item for the priority its corrected ordinal maps to.
        BBridgePriority priority = BBridgePriority.make(
                                            BBridgePriority.getCorrectedOrdinal(val.getOrdinal()));
        int sel = -1;
        // Cleared on every load so that loading again does not add duplicate items.
        combo.getList().removeAllItems();
        for (int i = 0; i < ordinals.length; i++)
        {
            int ordinal = ordinals[i];
            // An ordinal is listed only when correction returns the same ordinal; any ordinal that
            // correction changes is left out of the list.
            BBridgePriority ordinalPriority = BBridgePriority.make(
                                                    BBridgePriority.getCorrectedOrdinal(ordinal));
            // only list ordinals that are already valid priorities
            if (ordinal == ordinalPriority.getOrdinal())
            {
                // use the display tag as the item text
                BridgePriorityDropDownItem item =
                        new BridgePriorityDropDownItem(ordinalPriority, ordinalPriority.getDisplayTag(null));
                combo.getList().addItem(item);
                if (priority == ordinalPriority)
                {
                    combo.setSelectedItem(item);
                }
            }
        }
    }

    protected BObject doSaveValue(BObject value, Context cx)
    {
        // The passed value is ignored; the result is taken only from the current selection.
        return ((BridgePriorityDropDownItem)combo.getSelectedItem()).getPriority();
    }

    private BListDropDown combo = new BListDropDown();

    /**
     * Pairs a priority with its display tag; toString returns that tag, which the list shows as
     * the item text.
     */
    private class BridgePriorityDropDownItem
    {
        BridgePriorityDropDownItem(BBridgePriority priority, String displayName)
        {
            this.priority = priority;
            this.displayName = displayName;
        }

        public String toString()
        {
            return this.displayName;
        }

        public BBridgePriority getPriority()
        {
            return priority;
        }

        private BBridgePriority priority;
        private String displayName;
    }

}
