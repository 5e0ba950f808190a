/*
 * Decides for each parent and slot whether a child appears in a tree of refs; RefNode.getChildren
 * asks it about every visible slot. The three shared instances accept every slot, property slots
 * only, and component-valued properties only.
 */
package com.tridium.workbench.ord;

import javax.baja.sys.BObject;
import javax.baja.sys.Slot;

//////////////////////////////////////////////////////////
// RefFilter
///////////////////////////////////////////////////////////

/**
 * RefFilter is used to visibly filter a hierarchy based on object parent and slot.
 */
public interface RefFilter {
    boolean accept(BObject parent, Slot kid);

    //////////////////////////////////////////////////////////////////////////
// Instances
//////////////////////////////////////////////////////////////////////////

    RefFilter all = new RefFilter() {
        public boolean accept(BObject parent, Slot slot) {
            return true;
        }
    };

    RefFilter objects = new RefFilter() {
        public boolean accept(BObject parent, Slot slot) {
            // Rejects action and topic slots and keeps property slots of any value.
            return (slot != null && slot.isProperty());
        }
    };

    RefFilter components = new RefFilter() {
        public boolean accept(BObject parent, Slot slot) {
            // Accepts only properties whose current value is a component; asComplex assumes the
            // parent is complex.
            return (slot != null) && (parent != null) && slot.isProperty() &&
                    parent.asComplex().get(slot.asProperty()).isComponent();
        }
    };
}
