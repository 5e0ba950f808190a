package com.tridium.provisioningNiagara.software;

import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * A wrapper component for an installable and it's variants.
 *
 */
public class BInstallableSummary
  extends BComponent
{
///////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////

  /*-
  class BInstallableSummary
  {
    properties
    {
      installableName : String
        default {[ "" ]}
      installableType : baja:Type
        default {[ BTypeSpec.DEFAULT ]}
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "installableName"

  /**
   * Slot for the {@code installableName} property.
   * @see #getInstallableName
   * @see #setInstallableName
   */
  public static final Property installableName = newProperty(7, "", null);

  /**
   * Get the {@code installableName} property.
   * @see #installableName
   */
  public String getInstallableName() { return getString(installableName); }

  /**
   * Set the {@code installableName} property.
   * @see #installableName
   */
  public void setInstallableName(String v) { setString(installableName, v, null); }

  //endregion Property "installableName"

  //region Property "installableType"

  /**
   * Slot for the {@code installableType} property.
   * @see #getInstallableType
   * @see #setInstallableType
   */
  public static final Property installableType = newProperty(7, BTypeSpec.DEFAULT, null);

  /**
   * Get the {@code installableType} property.
   * @see #installableType
   */
  public BTypeSpec getInstallableType() { return (BTypeSpec)get(installableType); }

  /**
   * Set the {@code installableType} property.
   * @see #installableType
   */
  public void setInstallableType(BTypeSpec v) { set(installableType, v, null); }

  //endregion Property "installableType"

  // endregion Properties

  // region Type

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallableSummary.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

///////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BInstallableSummary()
  {
  }

  /**
   * Make an InstallableSummary.
   */
  public BInstallableSummary(BInstallable inst)
  {
    // Name and type must be set before addInstallable, because that method checks them and throws
    // on a mismatch.
    setInstallableName(inst.getInstallableName());
    setInstallableType(inst.getType().getTypeSpec());
    addInstallable(inst);
  }

///////////////////////////////////////////////////////////
// Public Methods
///////////////////////////////////////////////////////////

  /**
   * Adds an installable to this summary if it is the same type/name.
   */
  public void addInstallable(BInstallable inst)
  {
    // Sanity check.
    if (!inst.getInstallableName().equals(getInstallableName()))
      throw new IllegalArgumentException("Illegal name " + inst.getInstallableName() + " != " + getInstallableName());

    // One summary holds a single installable name and type. Only the versions vary, one child spec
    // per version.
    if (!inst.getType().getTypeSpec().equals(getInstallableType()))
      throw new IllegalArgumentException("Illegal type " + inst.getType().getTypeSpec() + " != " + getInstallableType());

    // Add a new spec for the dynamic slot if it isn't already there.
    String versionSlot = SlotPath.escape(inst.getVersion().getVendorVersionString());
    // The slot name is the escaped vendor version string, so a duplicate version is silently
    // skipped and the first spec added is kept.
    BInstallableSpec spec = (BInstallableSpec) get(versionSlot);
    if (spec == null)
      add(versionSlot, BInstallableSpec.make(inst));
  }

  /**
   * Return an array of the BVersion configured in this summary object.
   */
  public BVersion[] getVersions()
  {
    List<BVersion> result = new ArrayList<>();

    // Only BInstallableSpec properties count. The name and type properties are skipped by the
    // cursor filter.
    SlotCursor<Property> c = getProperties();
    while (c.next(BInstallableSpec.class))
    {
      BInstallableSpec spec = (BInstallableSpec) c.get();
      result.add(spec.getVersion());
    }

    return result.toArray(new BVersion[result.size()]);
  }

  /**
   * Get the installable spec with the specified version.
   */
  public BInstallableSpec getInstallableSpec(BVersion version)
  {
    // This uses the same escaping as addInstallable. It returns null when that version was never
    // added.
    return (BInstallableSpec) get(SlotPath.escape(version.getVendorVersionString()));
  }

///////////////////////////////////////////////////////////
// BComponent Methods
///////////////////////////////////////////////////////////

  /**
   * These objects are only allowed under a BSoftwareContainer.
   */
  public boolean isParentLegal(BComponent parent)
  {
    // A summary may only be placed under a software container.
    return parent.getType().is(BSoftwareContainer.TYPE);
  }

  /**
   * Get the icon from the type.
   */
  @Override
  public BIcon getIcon()
  {
    // Leasing keeps the component current on the client before its type and name are read.
    lease();
    return getInstallableType().getTypeInfo().getIcon(null);
  }

  /**
   * A summary shows the installable name followed by its type's display name.
   */
  @Override
  public String toString(Context cx)
  {
    lease();
    return getInstallableName() + " (" + getInstallableType().getTypeInfo().getDisplayName(cx) + ')';
  }

  /**
   * Return wrappers around each of the spec components.
   */
  @Override
  public BINavNode[] getNavChildren()
  {
    List<BInstallableNavNode> result = new ArrayList<>();

    SlotCursor<Property> c = getProperties();
    while (c.next(BInstallableSpec.class))
      result.add(new BInstallableNavNode((BInstallableSpec) c.get()));

    // Children are ordered by ascending version, not by slot order.
    result.sort((n1, n2) -> n1.getInstallableSpec().getVersion().compareTo(n2.getInstallableSpec().getVersion()));

    return result.toArray(new BINavNode[result.size()]);
  }
}
