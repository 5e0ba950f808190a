package com.tridium.nd.virtual;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.file.BFileOverwritePolicy;
import com.tridium.nv.BNiagaraVirtualPolicies;

import javax.baja.agent.BPxView;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Niagara Network extension that can be installed on a Niagara network.
 * <p>
 * The extension provides policies for Niagara virtuals.
 * </p>
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(
    name = "importVirtualPxFilesOnDemand",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "pxFileImportOverwritePolicy",
    type = "niagaraDriver:FileOverwritePolicy",
    defaultValue = "BFileOverwritePolicy.checksum"
  ),
  @NiagaraProperty(
    name = "pxFileImportExecutionTime",
    type = "control:TriggerMode",
    defaultValue = "BManualTriggerMode.make()"
  ),
  @NiagaraProperty(
    name = "virtualPxFileDirectory",
    type = "baja:Ord",
    defaultValue = "BOrd.make(\"file:^nstations\")",
    facets = @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:IDirectory\")")
  ),
  @NiagaraProperty(
    name = "virtualPxFileMediaDirectory",
    type = "baja:Ord",
    defaultValue = "BOrd.make(\"file:^nstations\")",
    facets = @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:IDirectory\")")
  )
})
public final class BNiagaraVirtualNetworkExt
  extends BNiagaraVirtualPolicies
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "importVirtualPxFilesOnDemand"

  /**
   * Slot for the {@code importVirtualPxFilesOnDemand} property.
   * @see #getImportVirtualPxFilesOnDemand
   * @see #setImportVirtualPxFilesOnDemand
   */
  public static final Property importVirtualPxFilesOnDemand = newProperty(0, false, null);

  /**
   * Get the {@code importVirtualPxFilesOnDemand} property.
   * @see [[importVirtualPxFilesOnDemand]]
   */
  public boolean getImportVirtualPxFilesOnDemand() { return getBoolean(importVirtualPxFilesOnDemand); }
  
  /**
   * Set the {@code importVirtualPxFilesOnDemand} property.
   * @see [[importVirtualPxFilesOnDemand]]
   */
  public void setImportVirtualPxFilesOnDemand(boolean v) { setBoolean(importVirtualPxFilesOnDemand, v, null); }

  //endregion Property "importVirtualPxFilesOnDemand"

  //region Property "pxFileImportOverwritePolicy"

  /**
   * Slot for the {@code pxFileImportOverwritePolicy} property.
   * @see #getPxFileImportOverwritePolicy
   * @see #setPxFileImportOverwritePolicy
   */
  public static final Property pxFileImportOverwritePolicy = newProperty(0, BFileOverwritePolicy.checksum, null);

  /**
   * Get the {@code pxFileImportOverwritePolicy} property.
   * @see [[pxFileImportOverwritePolicy]]
   */
  public BFileOverwritePolicy getPxFileImportOverwritePolicy() { return (BFileOverwritePolicy)get(pxFileImportOverwritePolicy); }
  
  /**
   * Set the {@code pxFileImportOverwritePolicy} property.
   * @see [[pxFileImportOverwritePolicy]]
   */
  public void setPxFileImportOverwritePolicy(BFileOverwritePolicy v) { set(pxFileImportOverwritePolicy, v, null); }

  //endregion Property "pxFileImportOverwritePolicy"

  //region Property "pxFileImportExecutionTime"

  /**
   * Slot for the {@code pxFileImportExecutionTime} property.
   * @see #getPxFileImportExecutionTime
   * @see #setPxFileImportExecutionTime
   */
  public static final Property pxFileImportExecutionTime = newProperty(0, BManualTriggerMode.make(), null);

  /**
   * Get the {@code pxFileImportExecutionTime} property.
   * @see [[pxFileImportExecutionTime]]
   */
  public BTriggerMode getPxFileImportExecutionTime() { return (BTriggerMode)get(pxFileImportExecutionTime); }
  
  /**
   * Set the {@code pxFileImportExecutionTime} property.
   * @see [[pxFileImportExecutionTime]]
   */
  public void setPxFileImportExecutionTime(BTriggerMode v) { set(pxFileImportExecutionTime, v, null); }

  //endregion Property "pxFileImportExecutionTime"

  //region Property "virtualPxFileDirectory"

  /**
   * Slot for the {@code virtualPxFileDirectory} property.
   * @see #getVirtualPxFileDirectory
   * @see #setVirtualPxFileDirectory
   */
  public static final Property virtualPxFileDirectory = newProperty(0, BOrd.make("file:^nstations"),
    BFacets.make("targetType", BString.make("baja:IDirectory")));

  /**
   * Get the {@code virtualPxFileDirectory} property.
   * @see [[virtualPxFileDirectory]]
   */
  public BOrd getVirtualPxFileDirectory() { return (BOrd)get(virtualPxFileDirectory); }
  
  /**
   * Set the {@code virtualPxFileDirectory} property.
   * @see [[virtualPxFileDirectory]]
   */
  public void setVirtualPxFileDirectory(BOrd v) { set(virtualPxFileDirectory, v, null); }

  //endregion Property "virtualPxFileDirectory"

  //region Property "virtualPxFileMediaDirectory"

  /**
   * Slot for the {@code virtualPxFileMediaDirectory} property.
   * @see #getVirtualPxFileMediaDirectory
   * @see #setVirtualPxFileMediaDirectory
   */
  public static final Property virtualPxFileMediaDirectory = newProperty(0, BOrd.make("file:^nstations"),
    BFacets.make("targetType", BString.make("baja:IDirectory")));

  /**
   * Get the {@code virtualPxFileMediaDirectory} property.
   * @see [[virtualPxFileMediaDirectory]]
   */
  public BOrd getVirtualPxFileMediaDirectory() { return (BOrd)get(virtualPxFileMediaDirectory); }
  
  /**
   * Set the {@code virtualPxFileMediaDirectory} property.
   * @see [[virtualPxFileMediaDirectory]]
   */
  public void setVirtualPxFileMediaDirectory(BOrd v) { set(virtualPxFileMediaDirectory, v, null); }

  //endregion Property "virtualPxFileMediaDirectory"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  // Type registration for this extension; the static initializer of abstractSubPxViewType further
  // down reads TYPE, so TYPE must be declared and initialized before it.
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualNetworkExt.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public boolean isParentLegal(BComponent c)
  {
    // The extension may only live directly under a Niagara network, which is what lets
    // getNiagaraNetwork cast the parent without a check.
    return c instanceof BNiagaraNetwork;
  }

  @Override
  protected final boolean checkLicense()
  {
    try
    {
      Feature f;
      // Any failure here, including a missing license or missing feature, falls to the catch and
      // counts as unlicensed.
      f = Sys.getLicenseManager().checkFeature("tridium", "niagaraDriver");
      // The feature must carry a true "virtual" attribute; when the attribute is absent the
      // default is false, so virtuals are disabled.
      return f.getb("virtual", false);
    } catch (Exception e)
    {
      System.out.println("niagaraDriver for Niagara Virtuals not licensed...");
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public BStatus getStatus()
  {
    // The extension has no status of its own and always reports the status of its parent network.
    return getNiagaraNetwork().getStatus();
  }

  @Override
  public void postAsync(Runnable runnable)
  {
    // Async work runs on the parent network's worker pool, not on a separate thread of this
    // extension.
    getNiagaraNetwork().getWorkers().process(runnable);
  }

  /**
   * Return the names of the stations beneath the parent Niagara Network.
   *
   * @return an array of the station names found
   */
  @Override
  public String[] getStationNames()
  {
    // Names accumulate in depth-first order of the network tree.
    Array<String> nameArray = new Array<>(String.class);
    findStationNames(getNiagaraNetwork(), nameArray);
    // trim returns an array sized to the names found, which is empty when the network has no
    // stations.
    return nameArray.trim();
  }

  /**
   * Locate Niagara Station components within comp and add names to nameArray
   *
   * @param comp      the current component being searched
   * @param nameArray an array to add found names to
   */
  private void findStationNames(BComponent comp, Array<String> nameArray)
  {
    if (comp == null)
    {
      return;
    }
    // Search stops at a station, so components nested beneath a station are never searched for
    // further stations.
    if (comp instanceof BNiagaraStation)
    {
      nameArray.add(((BNiagaraStation)comp).getStationName());
      return;
    }
    BComponent[] kids = comp.getChildComponents();
    for (int i = 0; i < kids.length; i++)
    {
      // add the names of any child stations
      findStationNames(kids[i], nameArray);
    }
  }

  @Override
  public boolean supportsRemoteType(Type type)
  {
    // Every remote type is accepted; filtering happens only for agent types in
    // supportsRemoteAgentType.
    return true;
  }

  // TYPE's own type info marks the type infos below as not yet resolved
  private static TypeInfo abstractSubPxViewType = TYPE.getTypeInfo();
  // Stays null until first resolution, and also stays null if that resolution fails.
  private static TypeInfo reloadVirtualPxType = null;

  // Acts as a filter and also as a side effect: refusing a Px view may strip the reload action
  // slot from the target.
  public boolean supportsRemoteAgentType(TypeInfo agentTypeInfo, BComponent target)
  {
    // resolve the type infos on first use
    if (TYPE.getTypeInfo() == abstractSubPxViewType)
    {
      try
      {
        // If this lookup throws, the catch sets the field to null, which is no longer TYPE's type
        // info, so resolution is tried only once.
        abstractSubPxViewType = BTypeSpec.make("niagaraDriver", "AbstractSubstitutePxView").getTypeInfo();
        reloadVirtualPxType = BTypeSpec.make("niagaraDriver", "ReloadVirtualPxAction").getTypeInfo();
      }
      catch(Exception ignore)
      {
        // A null value makes the substitute-view check below skip, and only the plain Px view type
        // is then refused.
        abstractSubPxViewType = null;
      }
    }
    // px views are not supported unless importing on demand is enabled
    if (!getImportVirtualPxFilesOnDemand() &&
      (agentTypeInfo.is(BPxView.TYPE) || (abstractSubPxViewType != null && agentTypeInfo.is(abstractSubPxViewType))))
    {
      // remove the reload action from the target if present
      try
      {
        BValue val = target.get("reloadNiagaraVirtualPxViews");
        // The type check ensures that only a slot of the reload action type is removed, never an
        // unrelated slot that happens to use this name.
        if (val != null && val.getType().is(reloadVirtualPxType))
        {
          target.remove("reloadNiagaraVirtualPxViews");
        }
      }
      catch (Exception ignore) {}
      // Px views and substitute Px views are refused whenever on-demand import is off, whether or
      // not the removal above succeeded.
      return false;
    }
    return true;
  }

  private BNiagaraNetwork getNiagaraNetwork()
  {
    // The cast is valid only because isParentLegal limits the parent to a Niagara network; without
    // a parent this returns null and callers fail.
    return (BNiagaraNetwork)getParent();
  }
}
