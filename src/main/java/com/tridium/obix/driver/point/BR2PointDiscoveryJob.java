package com.tridium.obix.driver.point;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Contract;
import obix.Obj;
import obix.Uri;

/**
 *  BR2PointDiscoveryJob discovers points through a BR2PointDeviceExt,
 *  optionally filtering out UI nodes and internal properties.
 */
public class BR2PointDiscoveryJob
    extends BObixPointDiscoveryJob
{

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BR2PointDiscoveryJob.class);
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /** Zero-arg constructor */
  public BR2PointDiscoveryJob()  {}

  /** Construct against a BR2PointDeviceExt */
  public BR2PointDiscoveryJob(BR2PointDeviceExt ext, BValue args)
  {
    super(ext, args);
    // Keep a typed reference so the filters below can read the include flags without casting the
    // base class's extension.
    this.r2Ext = ext;
  }


  @Override
protected boolean checkAddRef(final Obj ref)
  {
    // A ref with no href cannot be followed, so it is never offered for discovery.
    final Uri uri = ref.getNormalizedHref();
    if (uri == null) // can't discover what isn't there!
      return false;

    final Contract c = ref.getIs();
    // Refs that declare no contract are always kept.
    if (c == null)
      return true;

    // UI nodes are kept only when the extension's include-UI-nodes flag is set; other contracts
    // pass through.
    if (c.contains(UI_NODE_URI))
      return r2Ext.getIncludeUiNodes();

    return true;
  }

////////////////////////////////////////////////////////////////
// PointDiscovery
////////////////////////////////////////////////////////////////  

  @Override
protected boolean checkAddResult(final BObixPointDiscoveryResult pr, final Obj res)
  {
    // A null result means nothing was built for this object, so it is never added.
    if (pr == null)
      return false;


    final Contract c = res.getIs();

    // If it's an internal property, only display if the user enabled 
    // "Show Internal Properties".
    if (c == null)
      return true;

    // Internal properties follow the extension's include-internal-props flag; anything else is
    // always kept.
    if (c.contains(INTERNAL_PROP_URI))
      return r2Ext.getIncludeInternalProps();

    return true;

  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private static Uri INTERNAL_PROP_URI = new Uri("t:InternalProp");
  private static Uri UI_NODE_URI = new Uri("t:UiNode");

  protected BR2PointDeviceExt r2Ext;

 }
