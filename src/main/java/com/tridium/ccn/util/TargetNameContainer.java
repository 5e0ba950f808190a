/*
 * Answers whether a name is already taken, either as a slot on the target component or as a key in
 * the dups map.
 */
package com.tridium.ccn.util;

import com.tridium.util.ObjectUtil;

import java.util.HashMap;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;

public class TargetNameContainer implements ObjectUtil.NameContainer
{
    public TargetNameContainer(BComponent t, HashMap<String, BComponent> dups)
    {
        target = t;
        this.dups = dups;
    }

    public boolean contains(String name)
    {
        // Both lookups use the escaped form, so dups keys only match if they are stored as escaped
        // names.
        String escName = SlotPath.escape(name);
        return target.asComponent().getSlot(escName) != null || (dups.get(escName) != null);
    }

    BComponent target;
    HashMap<String, BComponent> dups;    
}
