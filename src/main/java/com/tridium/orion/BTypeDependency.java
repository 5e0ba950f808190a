/*
 * Immutable value recording a dependency from a property of one Orion type to a property of
 * another, with each type given as a BOrionTypeId. It serializes either as four UTF strings or as
 * one comma-separated string, writing each type id in its encoded form. Both forms decode back
 * through BOrionTypeId. Equality covers all four parts, and the hash is built lazily from the same
 * parts. A dependency with null ids and empty properties counts as the NULL value.
 */
package com.tridium.orion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTypeDependency encapsulates the source and destination of an
 * Orion dependency.
 *
 */
public final class BTypeDependency
    extends BSimple
{
    public static BTypeDependency make(BOrionTypeId fromId, String fromProp, BOrionTypeId toId, String toProp)
    {
        BTypeDependency d = new BTypeDependency(fromId, fromProp, toId, toProp);
        // Returns the shared NULL instance when all four parts match it, so a null result of make
        // is that exact object.
        return d.equals(NULL) ? NULL : d;
    }
    
    public static BTypeDependency makeSelf(BOrionTypeId self)
    {
        // The empty from-property is what isSelf tests, and the target is set to the null type id.
        return new BTypeDependency(self, "", BOrionTypeId.NULL, "");
    }
    
    private BTypeDependency(BOrionTypeId fromId, String fromProp, BOrionTypeId toId, String toProp)
    {
        this.fromId = fromId;
        this.fromProp = fromProp;
        this.toId = toId;
        // Rejects a target id that is the TEMPORARY instance; isTemporary checks identity, so only
        // that exact object is refused.
        if (toId.isTemporary()) throw new OrionException("Cannot create dependency on temporary type.");
        this.toProp = toProp;
    }

    public boolean isSelf() { return fromProp.length() == 0; }
    public BOrionTypeId getFromTypeId() { return fromId; }
    public String getFromProperty() { return fromProp; }
    public BOrionTypeId getToTypeId() { return toId; }
    public String getToProperty() { return toProp; }
    
    public String getFromDisplay()
    {
        // Appends the property in parentheses only when one is set.
        if (fromProp.length() == 0) return fromId.toString();
        else return fromId.toString() + " (" + fromProp + ")";
    }

    public boolean isNull()
    {
        // Uses equals, so decoded or directly built instances matching NULL also count as null.
        return this.equals(NULL);
    }

    ////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////
    
    public void encode(DataOutput out) throws IOException
    {
        out.writeUTF(fromId.encodeToString());
        out.writeUTF(fromProp);
        out.writeUTF(toId.encodeToString());
        // Writes the four parts in the fixed order that decode reads them back.
        out.writeUTF(toProp);
    }

    public BObject decode(DataInput in) throws IOException
    {
        BOrionTypeId fromId = (BOrionTypeId)BOrionTypeId.DEFAULT.decodeFromString(in.readUTF());
        String fromProp = in.readUTF();
        BOrionTypeId toId =  (BOrionTypeId)BOrionTypeId.DEFAULT.decodeFromString(in.readUTF());
        String toProp = in.readUTF();
        // Builds directly with the constructor rather than make, so a decoded null value equals
        // NULL but is not the same object.
        return new BTypeDependency(fromId, fromProp, toId, toProp);
    }
    
    public String encodeToString()
        throws IOException
    {
        StringBuffer s = new StringBuffer();
        // For example, a dependency from orion:Foo property bar to orion:Baz property qux encodes
        // as orion:Foo,bar,orion:Baz,qux.
        s.append(fromId.encodeToString()).append(',');
        s.append(fromProp).append(',');
        s.append(toId.encodeToString()).append(',');
        s.append(toProp);
        return s.toString();
    }

    public BObject decodeFromString(String s)
        throws IOException
    {
        // Expects the four comma-separated fields in the order encodeToString writes them.
        String[] split = TextUtil.split(s, ',');
        
        BOrionTypeId fromId = (BOrionTypeId)BOrionTypeId.DEFAULT.decodeFromString(split[0]);
        String fromProp = split[1];
        BOrionTypeId toId =  (BOrionTypeId)BOrionTypeId.DEFAULT.decodeFromString(split[2]);
        String toProp = split[3];
        
        return new BTypeDependency(fromId, fromProp, toId, toProp);
    }

    public String toString(Context cx)
    {
        // Any non-null value renders as fromId.fromProp -> toId.toProp.
        if (isNull()) return "null";
        
        StringBuffer s = new StringBuffer(128);
        s.append(fromId).append('.').append(fromProp);
        s.append(" -> "); 
        s.append(toId).append('.').append(toProp);
        return s.toString();
    }

    public int hashCode()
    {
        // Computed on first use from the same four parts that equals compares, then cached, so
        // equal dependencies hash alike.
        if (hashCode == null)
            hashCode = new Integer((fromId.encodeToString() +
                                    fromProp +
                                    toId.encodeToString() + 
                                    toProp).hashCode());
        return hashCode.intValue();
    }
        
    public boolean equals(Object o)
    {
        if (!(o instanceof BTypeDependency)) return false;
        BTypeDependency d = (BTypeDependency)o;
        
        return fromId.equals(d.fromId) &&
               fromProp.equals(d.fromProp) &&
               toId.equals(d.toId) &&
               toProp.equals(d.toProp);
    }

    ////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////    

    public static final BTypeDependency NULL = new BTypeDependency(BOrionTypeId.NULL, "", BOrionTypeId.NULL, "");
    public static final BTypeDependency DEFAULT = NULL;
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTypeDependency.class);

    private BOrionTypeId fromId;
    private String fromProp;
    private BOrionTypeId toId;
    private String toProp;
    private Integer hashCode;

}
