package com.tridium.orion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BIComparable;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

/**
 * Wrap Version object to include BValue support
 *
 */
public final class BSchemaVersion
    extends BSimple
    implements BIComparable
{

    /**
     * Make an BSchemaVersion from a string.
     */
    private BSchemaVersion(String v)
    {
        // The original text is kept, so "1.0" and "1.00" can encode differently yet still compare
        // equal through Version.
        this.version = new Version(v);
        this.string = v;
    }

    /**
     * Factory method.
     */
    public static BSchemaVersion make(String v)
    {
        return new BSchemaVersion(v);
    }

    /**
     * Major version number starting with 0 when uninitialized.
     */
    public int major()
    {
        return version.major();
    }

    /**
     * Minor version number, or zero when not set.
     */
    public int minor()
    {
        return version.minor();
    }

    /**
     * Build version number, or zero when not set.
     */
    public int build()
    {
        return version.build();
    }

    /**
     * Patch number, or zero when not set.
     */
    public int patch()
    {
        return version.patch();
    }

    /**
     * Get most significant to least significant component of version
     * number.  If no number was spefied for an index 0 to size-1,
     * then zero is returned.
     */
    public int get(int index)
    {
        return version.get(index);
    }

    /**
     * Return the number of components in the version.
     */
    public int size()
    {
        return version.size();
    }

    /**
     * Is this the default null version of 0
     */
    public boolean isNull()
    {
        return version.isNull();
    }

    /**
     * Compare as total ordering of 0 (equal to),
     * positive (later than) or negative (earlier than).
     */
    public int compareTo(Object obj)
    {
        // Throws ClassCastException if obj is not a BSchemaVersion.
        return version.compareTo(((BSchemaVersion)obj).version);
    }

    /**
     * Return if this object is equal to the specified object.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof BSchemaVersion)
            return version.equals(((BSchemaVersion)obj).version);
        return false;
    }

    /**
     * Hash of the version, so equal versions hash alike.
     */
    public int hashCode()
    {
        return version.hashCode();
    }

    /**
     * Serialize as version number.
     */
    public String toString(Context context)
    {
        return string;
    }

    /**
     * Encode as version number.
     */
    public void encode(DataOutput out)
        throws IOException
    {
        // Writes the original text, so a decode returns the same string form.
        out.writeUTF(string);
    }

    /**
     * Decode as version number.
     */
    public BObject decode(DataInput in)
        throws IOException
    {
        String s = in.readUTF();
        return BSchemaVersion.make(s);
    }

    /**
     * Encode to string as version number.
     */
    public String encodeToString()
        throws IOException
    {
        return string;
    }

    /**
     * Decode from string as version number.
     */
    public BObject decodeFromString(String s)
        throws IOException
    {
        return BSchemaVersion.make(s);
    }

/////////////////////////////////////////////////////////////////
// Attributes
//
/////////////////////////////////////////////////////////////////
    public static final BSchemaVersion DEFAULT = new BSchemaVersion("0");

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

    public static final BSchemaVersion NULL = DEFAULT;
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSchemaVersion.class);

    private Version version;
    private String string;
}
