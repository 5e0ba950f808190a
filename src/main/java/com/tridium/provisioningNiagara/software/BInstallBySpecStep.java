/*
 * An install step that stores a copy of an installable spec and, for a device, adds it to the
 * install scenario as an unmet dependency for the installer to resolve. updateInstallScenario
 * looks the spec up in the local installable registry. For a module, it adds the dependency only
 * when the part's status on the target platform is not noChange, and otherwise logs a skip
 * message. On platforms other than NPSDK, it adds license-based dist filters built from licenses
 * fetched from the device daemon. The step encodes and decodes itself as its spec alone, so only
 * the spec survives a round trip.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BPartInstallStatus;
import com.tridium.install.InstallScenario;
import com.tridium.install.Jre8AzulDistLicenseFeatureFilter;
import com.tridium.install.Qnx7DistLicenseFeatureFilter;
import com.tridium.install.SolutionParameters;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.io.BIEncodable;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

public class BInstallBySpecStep extends BAbstractSoftwareStep
  implements BIEncodable
{

//region Property "toInstall"

  /**
   * Slot for the {@code toInstall} property.
   * @see #getToInstall
   * @see #setToInstall
   */
  public static final Property toInstall = newProperty(0, new BInstallableSpec(), null);

  /**
   * Get the {@code toInstall} property.
   * @see #toInstall
   */
  public BInstallableSpec getToInstall() { return (BInstallableSpec)get(toInstall); }

  /**
   * Set the {@code toInstall} property.
   * @see #toInstall
   */
  public void setToInstall(BInstallableSpec v) { set(toInstall, v, null); }

//endregion Property "toInstall"

//region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BInstallBySpecStep.class);

//endregion Type

//region Constructors

  public BInstallBySpecStep() {}
  public BInstallBySpecStep(BInstallableSpec toInstall)
  {
    // A copy of the spec is stored, so later changes the caller makes to its own instance do not
    // reach this step.
    setToInstall((BInstallableSpec)toInstall.newCopy());
  }

//endregion Constructors

//region Methods

  @Override
  public InstallScenario updateInstallScenario(BDeviceStepDetails details,
                                               DaemonSessionTaskListener listener,
                                               InstallScenario scenario,
                                               NiagaraNetworkJobOp op)
    throws Exception
  {
    // Copies the unmet dependencies into a growable list; the scenario's install list is passed on
    // as it is, so this step adds work only as a dependency to resolve.
    List<BDependency> deps = new ArrayList<BDependency>(Arrays.asList(scenario.getUnmetDependencies()));
    BDependency dependency = getToInstall().asDependency();
    LocalInstallableRegistry provisioningRegistry = LocalInstallableRegistry.getInstance();
    // The installable found here only decides whether the part-status check applies; it is the
    // dependency built from the spec that goes into the scenario, not this installable.
    BInstallable installable = provisioningRegistry.findInstallable(dependency, listener);
    BDaemonPlatform daemonPlatform = scenario.getTargetPlatform();
    if (installable.getType().is(BModuleInstallable.TYPE))
    {
      BModulePart modulePart = ((BModuleInstallable)installable).getModulePart();
      // The status comes from the inherited checkPartStatus for this module part on the target
      // platform; only noChange leads to the skip branch.
      BPartInstallStatus installStatus = checkPartStatus(modulePart, daemonPlatform);
      if(installStatus != BPartInstallStatus.noChange)
      {
        deps.add(getToInstall().asDependency());
      }
      else
      {
        // The skip is reported on the device's step details with the part name as the message
        // argument, and the scenario then goes on without this dependency.
        details.message("provisioningNiagara", "InstallSoftwareStep.skipInstallableNoChange", modulePart.getPartName());
      }
    }
    else
    {
      deps.add(getToInstall().asDependency());
    }

    // The parameters carry the listener plus any filters; on NPSDK platforms no licenses are
    // fetched and no filters are added.
    SolutionParameters parameters = new SolutionParameters(listener);
    if (!daemonPlatform.getIsNpsdk())
    {
      // Licenses are fetched once from the device's daemon session and shared by both filters.
      List<LicenseInfo> licenses = daemonPlatform.getDaemonSession().fetchLicenses();
      Qnx7DistLicenseFeatureFilter qnx7Filter = new Qnx7DistLicenseFeatureFilter();
      Jre8AzulDistLicenseFeatureFilter jre8AzulFilter = new Jre8AzulDistLicenseFeatureFilter();
      qnx7Filter.setLicenses(licenses);
      jre8AzulFilter.setLicenses(licenses);

      parameters.addFilter(qnx7Filter);
      parameters.addFilter(jre8AzulFilter);
    }
    // Unlike the other steps, this uses the longer InstallScenario constructor: the install list
    // comes unchanged from the incoming scenario, the time zone is BTimeZone.NULL, three arguments
    // are null, and the listener reaches the scenario inside the parameters.
    return new InstallScenario(scenario.getTargetPlatform(),
                               scenario.getModulesToUninstall(),
                               deps.toArray(new BDependency[deps.size()]),
                               scenario.getToInstall(),
                               BTimeZone.NULL,
                               null,
                               null,
                               null,
                               parameters,
                               LocalInstallableRegistry.getInstance(),
                               scenario.getCertValidator());
  }

  @Override
  public BIcon getIcon()
  {
    // A spec with a null installable type falls back to the module installable icon; otherwise the
    // icon comes from the type info of the spec's installable type.
    if (getToInstall().getInstallableType().isNull())
    {
      return (BIcon)BModuleInstallable.TYPE.getTypeInfo().getIcon(null);
    }
    return (BIcon)getToInstall().getInstallableType().getTypeInfo().getIcon(null);
  }

  @Override
  public String toString(Context cx)
  {
    return lex.getText("InstallBySpecStep.display", new Object[]{getToInstall().toString(cx)});
  }

  /**
   * The binary form is only the spec's own encoding; nothing else of the step is written.
   */
  public void encode(DataOutput out) throws IOException
  {
    getToInstall().encode(out);
  }

  public BObject decode(DataInput in) throws IOException
  {
    // Reads a spec through the DEFAULT instance and wraps it in a new step, whose constructor
    // copies it again; this instance's own state is not used.
    BInstallableSpec spec = (BInstallableSpec)BInstallableSpec.DEFAULT.decode(in);
    return new BInstallBySpecStep(spec);
  }

  @Override
  public String encodeToString() throws IOException
  {
    // The string form is likewise just the spec's string encoding, which decodeFromString reads
    // back into a new step.
    return getToInstall().encodeToString();
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    BInstallableSpec spec = (BInstallableSpec)BInstallableSpec.DEFAULT.decodeFromString(s);
    return new BInstallBySpecStep(spec);
  }

//endregion Methods

//region LEX

  public static final Lexicon lex = Lexicon.make("provisioningNiagara");

//endregion

}
