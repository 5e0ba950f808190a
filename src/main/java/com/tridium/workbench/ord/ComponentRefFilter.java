package com.tridium.workbench.ord;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Slot;

//////////////////////////////////////////////////////////
// ComponentRefFilter
///////////////////////////////////////////////////////////
public class ComponentRefFilter implements RefFilter {
    /**
     * No-arg constructor; accepts nothing since no leaves are set.
     */
    public ComponentRefFilter() {
    }

    /**
     * Construct a ComponentRefFilter given a set of leaf filters
     */
    public ComponentRefFilter(BComponent[] leaves) {
        this.leaves = leaves;
    }

    public boolean accept(BObject parent, Slot slot) {
        // With no leaves, every slot is rejected.
        if (leaves == null || leaves.length == 0) {
            return false;
        }
        boolean result = false;

        // Only component property slots are considered; actions, topics and non-component values
        // are rejected.
        if (parent.isComponent() && (slot != null) && slot.isProperty()) {
            // Only traverse into parents with a leaf as descendant and
            // accept leaf objects equal to one of the leaves
            BValue value = parent.asComponent().get(slot.asProperty());
            if (value.isComponent()) {
                for (int i = 0; i < leaves.length; i++) {
                    // The slot is accepted when its value has a leaf below it or is a leaf. The
                    // visible tree is then limited to paths that lead to the leaves.
                    if (leaves[i].isDescendentOf(value.asComponent())) {
                        result = true;
                        break;
                    }
                    if (leaves[i] == value.asComponent()) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    BComponent[] leaves = null;

}
