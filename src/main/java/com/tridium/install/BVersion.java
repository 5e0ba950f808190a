package com.tridium.install;

import com.tridium.install.part.BPart;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.io.BIEncodable;
import javax.baja.nre.util.TextUtil;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;
import javax.baja.util.Version;

/**
 * BVersion represents the version number of
 * a module or platform.  It holds a Baja build
 * version, a vendor and a vendor version.
 */
public class BVersion
  extends BStruct
  implements BIComparable, BIEncodable
{

  //////////////////////////////////////////////////////////////////////////
  // Accessors
  //////////////////////////////////////////////////////////////////////////

  /*
  Longer format of the version number (eg. 5.0.1.0-MS.000.002).
  */
  public static final Property bajaVersionString = newProperty(1, "", null);
  public String getBajaVersionString() { return getString(bajaVersionString); }
  public void setBajaVersionString(String v) { setString(bajaVersionString, v, null); }

  /*
  Name of the vendor.
  */
  public static final Property vendor = newProperty(1, "", null);
  public String getVendor() { return getString(vendor); }
  public void setVendor(String v) { setString(vendor, v, null); }

  /*
  Shorter format of the version number (eg. 5.0.0).
  */
  public static final Property vendorVersionString = newProperty(1, "", null);
  public String getVendorVersionString() { return getString(vendorVersionString); }
  public void setVendorVersionString(String v) { setString(vendorVersionString, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVersion.class);

  /**
   * default constructor.
   */
  public BVersion()
  {
  }

  public BVersion(String vVersion)
  {
    this(null, vVersion);
  }
  
  public BVersion(String vVendor, String vVersion)
  {
    // Null or blank arguments are stored as empty strings so the getters never return null.
    if (vVendor != null && vVendor.trim().length() > 0)
      setVendor(vVendor);
    else
      setVendor("");
    if (vVersion != null && vVersion.trim().length() > 0)
      setVendorVersionString(vVersion);
    else
      setVendorVersionString("");
  }

  /**
   * Compares two versions for sorting purposes.
   *
   * @param secondVersion  version to compare
   * @return Returns a negative integer, zero, or a positive integer as this
   *   object is less than, equal to, or greater than the specified object.
   */
  public int compareTo(Object secondVersion)
  {
    // Throws ClassCastException for any non-null argument that is not a BVersion.
    BVersion sv = (BVersion)secondVersion;
    if (sv == null) return 1;

    // Vendor ordering ignores case; versions are compared only within one vendor, with a missing
    // version sorting first.
    int result = TextUtil.toLowerCase(getVendor()).compareTo(
                 TextUtil.toLowerCase(sv.getVendor()));

    if (result == 0)
    {
      if (sv.getVendorVersion() == null)
        return getVendorVersion() == null ? 0 : 1;

      if (getVendorVersion() == null)
        return -1;

      result = getVendorVersion().compareTo(sv.getVendorVersion());
    }
    return result;
  }

  public static boolean meets(Version v, BDependency depend)
  {
    return meetsVersionRequirement(v, depend.getVersion().getVendorVersion(), depend.getVersionRelation());
  }

  public static boolean meetsVersionRequirement(Version v, Version required, BVersionRelation relation)
  {
    int c = checkVersionRequirement(v, required);
    // Any relation other than minimum or maximum, including null, is treated as an exact match
    // requirement.
    if (relation == BVersionRelation.minimum)
      return (c & MEETS_MINIMUM) > 0;
    else
      if (relation == BVersionRelation.maximum)
        return (c & MEETS_MAXIMUM) > 0;
      else
        return (c & SAME_VERSION) > 0;
  }

  public boolean meets(BDependency depend)
  {
    return meetsVersionRequirement(depend.getVersion(), depend.getVersionRelation());
  }

  public boolean meetsVersionRequirement(BVersion required, BVersionRelation relation)
  {
    int c = checkVersionRequirement(required);

    if (relation == BVersionRelation.minimum)
      return (c & MEETS_MINIMUM) > 0;
    else
      if (relation == BVersionRelation.maximum)
        return (c & MEETS_MAXIMUM) > 0;
      else
        return (c & SAME_VERSION) > 0;
  }

  /**
   * Returns exactly one of the bit constants describing how this version stands against the
   * required one.
   */
  public int checkVersionRequirement(BVersion required)
  {
    // Make sure the vendors are the same.  If a vendor is not
    // specified, any vendor is accepted.
    if (!required.getVendor().equalsIgnoreCase(getVendor()) &&
        required.getVendor().trim().length() != 0 &&
        getVendor().trim().length() != 0)
    {
      return DIFFERENT_VERSION;
    }

    // Make sure the version matches.
    int result;
    // A null vendor version means the string had no leading digits or dots, so it is treated as
    // unspecified.
    if (required.getVendorVersion() == null)
    {
      if (getVendorVersion() != null)
        return MORE_SPECIFIC_VERSION;
      else
        result = 0;
    }
    else
    {
      if (getVendorVersion() == null)
      {
        return LESS_SPECIFIC_VERSION;
      }
      else
      {
        result = getVendorVersion().compareTo(required.getVendorVersion());
      }
    }
    if (result == 0)
    {
      // Same version; the vendors only differ when one of them is unspecified.
      if (required.getVendor().equalsIgnoreCase(getVendor()))
        return SAME_VERSION;
      else
        return EQUIVALENT_VERSION;
    }
    else
    {
      if (result < 0)
        return EARLIER_VERSION;
      else
        return LATER_VERSION;
    }
  }

  /**
   * Static form compares bare versions with no vendor, so it only ever yields SAME, EARLIER or
   * LATER; a null required version matches anything.
   */
  public static int checkVersionRequirement(Version check, Version required)
  {
    int result;
    if (required == null)
    {
      result = 0;
    }
    else
    {
      // A missing version counts as earlier than any required one.
      if (check == null)
        result = -1;
      else
        result = check.compareTo(required);
    }
    if (result == 0)
    {
      return SAME_VERSION;
    }
    else
    {
      if (result < 0)
        return EARLIER_VERSION;
      else
        return LATER_VERSION;
    }
  }

  /**
   * Compares two versions, returning true if they
   * are the same version.
   */
  public synchronized boolean equivalent(Object obj)
  {
    if (obj instanceof BVersion)
    {
      BVersion v = (BVersion)obj;
      // Vendor versions must match exactly, including both being absent; vendors must match
      // ignoring case.
      if (getVendorVersion() == null)
      {
        if (v.getVendorVersion() != null)
          return false;
      }
      else
      {
        if (v.getVendorVersion() == null)
          return false;

        if (!getVendorVersion().equals(v.getVendorVersion()))
          return false;
      }
      return v.getVendor().equalsIgnoreCase(getVendor());
    }
    else
      return false;
  }

  /**
   * Returns the vendor followed by the vendor version.
   *
   * @param context  context to lookup lexicon text
   * @return  text representation of the version
   */
  public String toString(Context context)
  {
    StringBuffer result = new StringBuffer();

    if (getVendor().length() > 0)
      result.append(getVendor()).append(" ");

    // With neither vendor nor version set the result is empty, which formatNameVersion treats as
    // no version.
    if (getVendorVersion() != null)
      result.append(getVendorVersion());
    return result.toString().trim();
  }

  /**
   * Parses the Baja build version number and
   * creates a Version object.
   */
  public Version getBajaVersion()
  {
    if (getVersionString(getBajaVersionString()).trim().length() > 0)
      return new Version(getVersionString(getBajaVersionString()));
    else
      return null;
  }

  /**
   * Vendor version.
   */
  public Version getVendorVersion()
  {
    if (vendorVersionObject == null
        && getVersionString(getVendorVersionString()).trim().length() > 0)
    {
      vendorVersionObject = new Version(getVersionString(getVendorVersionString()));
    }

    return vendorVersionObject;
  }

  public void setVendorVersion(Version value)
  {
    // Skipped while changed() is running so the cached object it just built is not overwritten.
    if (setting)
      return;

    vendorVersionObject = value;
    if (value == null)
      setVendorVersionString("");
    else
      setVendorVersionString(value.toString());
  }

  /**
   * Gets the leading part of a version string made of digits and dots.
   */
  private String getVersionString(String value)
  {
    if (value == null)
      return "";

    for (int i = 0; i < value.length(); i++)
    {
      if (value.charAt(i) != '.' && !Character.isDigit(value.charAt(i)))
      {
        return value.substring(0, i);
      }
    }
    return value;
  }

  public void changed(Property prop, Context context)
  {
    synchronized(settingMonitor)
    {
      // Raised so setVendorVersion, if reached while the property change is handled, does nothing.
      setting = true;
      try
      {
        if (prop == vendorVersionString)
        {
          String propValue = propertyValueToString(prop, context);
          // A string with no leading digit and dot prefix clears the cache; otherwise only that
          // prefix is parsed, e.g. "4.2.1-beta" becomes 4.2.1.
          if (getVersionString(propValue).trim().length() == 0)
            vendorVersionObject = null;
          else
            vendorVersionObject = new Version(getVersionString(propValue));
        }
      }
      finally
      {
        setting = false;
      }
    }
  }

  public static String formatNameVersion(BPart part, Context cx)
  {
    return formatNameVersion(part.getPartName(), part.getVersion(), cx);
  }

  public static String formatNameVersion(String name, BVersion version, Context cx)
  {
    String versionText = version.toString(cx);
    // An empty or "0" version prints the bare name.
    if (versionText.trim().length() == 0 || versionText.equals("0"))
    {
      return name;
    }
    else
    {
      return nameVersionText.getText(cx, new Object[] { name, versionText });
    }
  }

  public static BVersion makeZero()
  {
    return new BVersion();
  }

////////////////////////////////////////////////////////////////
// Encoder
////////////////////////////////////////////////////////////////

  /**
   * Write bytes to output stream.  Binary encoding should be
   * optimized for speed, versioned, and flat as possible.
   */
  public void encode(DataOutput out) throws IOException
  {
    // Field order must match decode and encodeToString/decodeFromString.
    out.writeUTF(getBajaVersionString());
    out.writeUTF(getVendor());
    out.writeUTF(getVendorVersionString());
  }

  /**
   * Read bytes from input stream and decode and return new instance.
   */
  public BObject decode(DataInput in) throws IOException
  {
    BVersion result = new BVersion();
    result.setBajaVersionString(in.readUTF());
    result.setVendor(in.readUTF());
    result.setVendorVersionString(in.readUTF());
    return result;
  }

  /**
   * Semicolon separated string encoding of this version.
   */
  public String encodeToString() throws IOException
  {
    StringBuffer result = new StringBuffer(128);
    result.append(getBajaVersionString());
    result.append(';');
    result.append(getVendor());
    result.append(';');
    result.append(getVendorVersionString());
    return result.toString();
  }

  /**
   * Decode a string that represents this version.
   */
  public BObject decodeFromString(String s) throws IOException
  {
    BVersion result = new BVersion();
    // Expects exactly two semicolons; fewer fields throw ArrayIndexOutOfBoundsException, and a
    // semicolon inside a field would shift the values.
    String[] values = TextUtil.split(s, ';');
    result.setBajaVersionString(values[0]);
    result.setVendor(values[1]);
    result.setVendorVersionString(values[2]);
    return result;
  }

  private Version vendorVersionObject = null;

  private boolean setting = false;
  private final String settingMonitor = new String("Setting");

  public static final LexiconText nameVersionText = LexiconText.make("platform", "Version.nameVersion");

  /**
   * Same value as makeZero(), but shared, so it should not be modified.
   */
  public static final BVersion ZERO = new BVersion();

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int LATER_VERSION = 1;
  /**
   * Results are single bits so they can be tested against the MEETS_ masks with a bitwise and.
   */
  public static final int SAME_VERSION = 2;
  public static final int EARLIER_VERSION = 4;
  public static final int DIFFERENT_VERSION = 8;
  public static final int EQUIVALENT_VERSION = 16;
  public static final int MORE_SPECIFIC_VERSION = 32;
  public static final int LESS_SPECIFIC_VERSION = 64;

  /**
   * MEETS_MINIMUM is LATER, SAME, EQUIVALENT, DIFFERENT, MORE_SPECIFIC and LESS_SPECIFIC
   * (1+2+16+32+64 = 115, plus DIFFERENT 8 would be 123); as written 115 = 64+32+16+2+1, so
   * DIFFERENT and EARLIER fail a minimum.
   */
  public static final int MEETS_MINIMUM = 115;
  /**
   * 118 = 64+32+16+4+2, so EARLIER, SAME and the equivalence/specificity bits meet a maximum while
   * LATER and DIFFERENT do not.
   */
  public static final int MEETS_MAXIMUM = 118;

}
