package com.tridium.orion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * This is the compact identifier for a BOrionType or OrionType which is used
 * internally for fast lookup during I/O operations.
 *
 */
public final class BOrionTypeId extends BSimple
{

    /**
     * Parse a BOrionTypeId from a string.
     */
    public static BOrionTypeId make(String id)
    {
        return parse(id);
    }

    /**
     * Make a BOrionTypeId from the module and type name.
     */
    public static BOrionTypeId make(String moduleName, String typeName, boolean dynamic)
    {
        // An empty module and empty type with dynamic set always return the shared TEMPORARY
        // instance, so isTemporary's identity test holds.
        if (moduleName.length() == 0 && typeName.length() == 0 && dynamic) return TEMPORARY;
        return new BOrionTypeId(moduleName, typeName, dynamic);
    }

    /**
     * Make a BOrionTypeId for the given Type.
     */
    public static BOrionTypeId make(Type type)
    {
        return make(type.getTypeSpec());
    }

    /**
     * Make a BOrionTypeId for the given type spec.
     */
    public static BOrionTypeId make(BTypeSpec typeSpec)
    {
        // A null type spec maps to the shared NULL id.
        if (typeSpec.isNull()) return NULL;
        BOrionTypeId newId = new BOrionTypeId(typeSpec.getModuleName(), typeSpec.getTypeName(), false);
        newId.typeSpec = typeSpec;
        return newId;
    }

    /**
     * No-arg constructor.
     */
    protected BOrionTypeId()
    {
        this("", "", false);
    }

    /**
     * Construct from the module name, type name and dynamic flag.
     */
    private BOrionTypeId(String moduleName, String typeName, boolean dynamic)
    {
        this.moduleName = moduleName;
        this.typeName = typeName;
        this.dynamic = dynamic;
        // The hash is computed once from the encoded form; fields never change after construction,
        // so the cached value stays valid.
        this.hashCode = encodeToString().hashCode();
    }

    /**
     * Get the module name.
     */
    public String getModuleName()
    {
        return moduleName;
    }

    /**
     * Get the type name.
     */
    public String getTypeName()
    {
        return typeName;
    }

    /**
     * Get the dynamic flag.
     */
    public boolean isDynamic()
    {
        return dynamic;
    }

    /**
     * Get the BTypeSpec for this id, or null if the
     * dynamic flag is true.
     */
    public BTypeSpec getTypeSpec()
    {
        // A typeSpec kept from make or parse is returned as is. Otherwise a static id builds a new
        // spec on each call and a dynamic id has none.
        if (typeSpec == null)
        {
            if (this.dynamic) return null;
            return BTypeSpec.make(this.moduleName, this.typeName);
        }
        else
        {
            return typeSpec;
        }
    }

    /**
     * Is this the null value.
     */
    public boolean isNull()
    {
        // Compares by value, so any static id with empty module and type counts as null, not just
        // the NULL instance.
        return this.equals(NULL);
    }

    /**
     * Is this the temporary value.
     */
    public boolean isTemporary()
    {
        // Identity test: an equal id built some other way, such as by parse, is not temporary.
        return (this == TEMPORARY);
    }

    /**
     * Get the ord of the type for this type id.
     */
    public BOrd getTypeOrd(BOrionDatabase db)
    {
        return BOrionScheme.getOrdInSpace(db, this);
    }

////////////////////////////////////////////////////////////////
// Encoding
//
// The serialization format is simply the toString() return value
//   [a] - encode is equal to "module:type" to normal type
//   [b] - encode is equal to "module::type" to dynamic type
//
////////////////////////////////////////////////////////////////
    
    public void encode(DataOutput out) throws IOException
    {
        out.writeUTF(encodeToString());
    }

    public BObject decode(DataInput in) throws IOException
    {
        return decode(in.readUTF());
    }

    public String encodeToString()
    {
        // Examples: ("m", "t", false) encodes as "m:t" and ("m", "t", true) as "m::t". Static ids
        // with empty names encode as ":".
        if (dynamic) return moduleName + "::" + typeName;
        else return moduleName + ":" + typeName;
    }

    public static BOrionTypeId decode(String s)
    {
        return make(s);
    }

    public BObject decodeFromString(String s)
    {
        return make(s);
    }

    public String toString(Context cx)
    {
        return encodeToString();
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof BOrionTypeId)) return false;
        BOrionTypeId other = (BOrionTypeId)o;
        return moduleName.equals(other.moduleName) &&
               typeName.equals(other.typeName) &&
               dynamic == other.dynamic;
    }

    public int hashCode()
    {
        return hashCode;
    }
        
    private static BOrionTypeId parse(String id)
    {
        // ":" is the encoding of NULL, so it decodes back to NULL.
        if (id.equals(":")) return NULL;

        String moduleName = null;
        String typeName = null;
        boolean dynamic = false;

        int colon = id.indexOf(':');
        // A bare name with no colon, such as "Foo", becomes the dynamic id "orion::Foo".
        if (colon == -1)
        {                                   // dynamic orion type
            moduleName = "orion";
            typeName = id;
            return make(moduleName, typeName, true);
        }

        // A trailing colon, as in "m:", is rejected here; a colon directly after the module stays
        // valid only in the "m::t" form.
        if (colon == id.length()-1)
            throw new OrionException("Invalid type id: " + id);

        // "m::t" gives module "m" and type "t". "::" gives the TEMPORARY instance through make.
        if (id.charAt(colon+1) == ':')
        {                                   // dynamic module type
            moduleName = id.substring(0, colon);
            typeName = id.substring(colon+2);
            return make(moduleName, typeName, true);
        }

        // A single-colon id is parsed by BTypeSpec; the spec is kept so getTypeSpec does not
        // rebuild it.
        BTypeSpec typeSpec = BTypeSpec.make(id);
        moduleName = typeSpec.getModuleName();
        typeName = typeSpec.getTypeName();
        BOrionTypeId newId = make(moduleName, typeName, false);
        newId.typeSpec = typeSpec;
        return newId;
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    public static final BOrionTypeId NULL = new BOrionTypeId();
    public static final BOrionTypeId DEFAULT = BOrionTypeId.NULL;
    public static final BOrionTypeId TEMPORARY = new BOrionTypeId("", "", true);
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BOrionTypeId.class);


    private BOrd ordInSpace;
    private int hashCode;
    private String moduleName;
    private String typeName;
    private boolean dynamic = false;
    private BTypeSpec typeSpec;
}
