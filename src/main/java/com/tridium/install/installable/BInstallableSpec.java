/*
 * Identifies an installable by name, version and type spec in a struct that can serve as an index
 * key. It converts to an exact-version dependency, and it serializes two ways: binary through
 * DataOutput and DataInput, or as text in five semicolon-separated fields. decode and
 * decodeFromString each build and return a new instance instead of filling the receiver, so they
 * can be called on DEFAULT.
 */
package com.tridium.install.installable;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.io.BIEncodable;
import javax.baja.nre.util.TextUtil;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;

/**
 * BInstallableSpec is a BStruct specifying the installable name,
 * version, and type which can used for indexing.
 */
public class BInstallableSpec
  extends BStruct
  implements BIEncodable
{
  /**
   * Default constructor
   */
  public BInstallableSpec()
  {
  }

  /**
   * The vendor version is carried over through its string form into a BVersion.
   */
  public BInstallableSpec(String name, Version vendorVersion, Type instType)
  {
    this(name, new BVersion(vendorVersion.toString()), instType);
  }
  /**
   * Only the type spec of instType is stored, not the Type itself.
   */
  public BInstallableSpec(String name, BVersion version, Type instType)
  {
    setInstallableName(name);
    setVersion(version);
    setInstallableType(instType.getTypeSpec());
  }
  /**
   * Passes a copy of the installable's version rather than the instance that the installable holds
   * as its own property value.
   */
  public static BInstallableSpec make(BInstallable inst)
  {
    return new BInstallableSpec(inst.getInstallableName(),
                              (BVersion) inst.getVersion().newCopy(),
                              inst.getType());
  }
  /**
   * The resulting dependency uses the exact version relation and the stored type spec, so it names
   * this specific installable version.
   */
  public BDependency asDependency()
  {
    return new BDependency(getInstallableName(), getVersion(),
                           BVersionRelation.exact, getInstallableType());
  }

//////////////////////////////////////////////////////////////////////////
// Property "installableName"
////////////////////////////////////////////////////////////////////////// 

  public static final Property installableName = newProperty(Flags.READONLY, "", null); 

  
  /** Get the {@code installableName} property.
 * Installable name
   * @see #installableName
   */    
  public String getInstallableName() { return getString(installableName); } 

  /** Set the {@code installableName} property.
 * Installable name
   * @see #installableName
   */    
  public void setInstallableName(String v) { setString(installableName, v, null); } 

//////////////////////////////////////////////////////////////////////////
// Property "version"
////////////////////////////////////////////////////////////////////////// 

  public static final Property version = newProperty(Flags.READONLY, new BVersion(), null); 

  
  /** Get the {@code version} property.
 * Installable version
   * @see #version
   */    
  public BVersion getVersion() { return (BVersion)get(version); } 

  /** Set the {@code version} property.
 * Installable version
   * @see #version
   */    
  public void setVersion(BVersion v) { set(version, v, null); } 

//////////////////////////////////////////////////////////////////////////
// Property "installableType"
////////////////////////////////////////////////////////////////////////// 

  public static final Property installableType = newProperty(Flags.READONLY, BTypeSpec.NULL, null); 

  
  /** Get the {@code installableType} property.
 * Installable type
   * @see #installableType
   */    
  public BTypeSpec getInstallableType() { return (BTypeSpec)get(installableType); } 

  /** Set the {@code installableType} property.
 * Installable type
   * @see #installableType
   */    
  public void setInstallableType(BTypeSpec v) { set(installableType, v, null); } 

//////////////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////////////// 

  @Override 
  public Type getType() { return TYPE; } 
  /**
   * The loaded Type for this struct.
   */
  public static final Type TYPE = Sys.loadType(BInstallableSpec.class); 

  /**
   * Formats the same way as BInstallable.toString(Context): the bare name when the version renders
   * blank, otherwise the lexicon's name-and-version pattern.
   */
  public String toString(Context cx)
  {
    String versionString = getVersion().toString(cx);
    if (versionString.trim().length() == 0)
      return getInstallableName();
    else
      return BVersion.nameVersionText.getText(cx,
                                              new Object[]{getInstallableName(), versionString});
  }
  
  /**
   * The write order is name, version, then type spec, and decode must read the fields back in this
   * same order.
   */
  public void encode(DataOutput out) throws IOException
  {
    out.writeUTF(getInstallableName());
    getVersion().encode(out);
    getInstallableType().encode(out);
  }

  public BObject decode(DataInput in) throws IOException
  {
    BInstallableSpec result = new BInstallableSpec();
    result.setInstallableName(in.readUTF());
    // BVersion.ZERO and BTypeSpec.DEFAULT serve only as decoders here; each decode call returns a
    // new object.
    result.setVersion((BVersion) BVersion.ZERO.decode(in));
    result.setInstallableType((BTypeSpec) BTypeSpec.DEFAULT.decode(in));
    return result;
  }
  
  public String encodeToString() throws IOException
  {
    // The text form is name;bajaVersion;vendor;vendorVersion;typeSpec. For example, name "x", baja
    // version "1.0", vendor "v" and vendor version "2.0" give "x;1.0;v;2.0;" followed by the type
    // spec text.
    StringBuffer result = new StringBuffer(128);
    result.append(getInstallableName());
    result.append(';');
    result.append(getVersion().getBajaVersionString());
    result.append(';');
    result.append(getVersion().getVendor());
    result.append(';');
    result.append(getVersion().getVendorVersionString());
    result.append(';');
    result.append(getInstallableType().encodeToString());
    return result.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    BInstallableSpec result = new BInstallableSpec();
    // The input is split on ';' and fields 0 to 4 are read, so the round trip holds only when no
    // field contains ';'. Input with fewer than five fields fails with an index error.
    String[] values = TextUtil.split(s, ';');
    result.setInstallableName(values[0]);
    // The three version fields are set in place on the new instance's default version object
    // instead of a new version being assigned.
    result.getVersion().setBajaVersionString(values[1]);
    result.getVersion().setVendor(values[2]);
    result.getVersion().setVendorVersionString(values[3]);
    result.setInstallableType((BTypeSpec) BTypeSpec.DEFAULT.decodeFromString(values[4]));
    return result;
  }

  /**
   * Default instance.
   */
  public static final BInstallableSpec DEFAULT = new BInstallableSpec();
}
