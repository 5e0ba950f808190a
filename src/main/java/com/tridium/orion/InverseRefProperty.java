/*
 * Fixed Property implementation whose metadata comes entirely from constructor arguments. It
 * always reports itself as a frozen, non-dynamic property and refuses conversion to an action or
 * topic. Its type access and finality derive from the runtime class of the default value. Display
 * names come from the declaring module's lexicon, falling back to the unescaped slot name.
 */
package com.tridium.orion;

import com.tridium.sys.schema.Utils;

import java.lang.reflect.Modifier;

import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * This class implements the Property interface and is used
 * as 'Property' objects for OrionTypes's inverse references.
 *
 */
public class InverseRefProperty implements Property
{
//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////
  
    public InverseRefProperty(Type declaringType, String name, Type type, 
                              BValue def, BFacets facets, int flags)
    {
        this.declaringType = declaringType;
        this.name          = name;
        this.type          = type;
        this.def           = def;
        this.facets        = facets;
        this.flags         = flags;
        // The default value must be non-null, since its runtime class drives the access and
        // finality computed here.
        this.typeClass     = def.getClass();
        this.typeAccess    = Utils.getTypeAccess(this.typeClass);
        this.typeFinal     = Modifier.isFinal(this.typeClass.getModifiers());
    }
  
//////////////////////////////////////////////////////////////////
// Property
//////////////////////////////////////////////////////////////////

    public Type getDeclaringType() { return declaringType; }
    public String getName() { return name; }
    public Type getType() { return type; }
    public BFacets getFacets() { return facets; }
    public int getDefaultFlags() { return flags; }
  
    public final boolean isProperty() { return true; }
    public boolean isAction() { return false; }
    public boolean isTopic() { return false; }

    public final Property asProperty() { return this; }
    /**
     * Only the property view exists; asking for an action or topic throws ClassCastException.
     */
    public Action asAction() { throw new ClassCastException(); }
    public Topic asTopic() { throw new ClassCastException(); }

    public final int getTypeAccess()
    {
        return typeAccess;
    }

    public final BValue getDefaultValue()
    {
        // Callers get def.newCopy(true) instead of the stored default itself.
        return def.newCopy(true);
    }

    public final boolean isEquivalentToDefaultValue(BValue obj)
    {
        return def.equivalent(obj);
    }

    public boolean isTypeFinal()
    {
        return typeFinal;
    }

    public boolean isDynamic()
    {
        return false;
    }
  
    public boolean isFrozen()
    {
        return true;
    }
  
    public String getDefaultDisplayName(Context cx)
    {
        try
        {
            String module = declaringType.getModule().getModuleName();
            // Looks up the slot name as a key in the lexicon of the module that declares the type;
            // a found entry is returned without caching.
            String n = Lexicon.make(module, cx).get(name);
            if (n != null) return n;
        }
        catch(Throwable e)
        {
            // A failed lookup is printed and falls through to the unescaped name.
            e.printStackTrace();
        }
    
        if (displayName == null)
        {
            // Computed once and reused on later calls that miss the lexicon.
            displayName = SlotPath.unescape(name);
        }
        return displayName;
    }

    public String toString()
    {
        return name + ": " + type;
    }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

    private Type declaringType;
    private String name;
    private Type type;
    private BValue def;
    private BFacets facets;
    private int flags;
    private String displayName;
  
    private Class<?> typeClass;
    private int typeAccess;
    private boolean typeFinal;

}
