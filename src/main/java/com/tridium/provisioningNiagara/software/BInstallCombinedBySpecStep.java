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
import com.tridium.install.installable.InstallableRegistry;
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
import java.util.logging.Logger;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.io.BIEncodable;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

/**
 * BInstallCombinedBySpecStep installs a list of installable specs, skipping module parts
 * that need no change.
 */
@NiagaraType
@NiagaraProperty(
  name = "toInstallList",
  type = "BVector",
  defaultValue = "new BVector()"
)
public class BInstallCombinedBySpecStep
  extends BAbstractSoftwareStep
  implements BIEncodable
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "toInstallList"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code toInstallList} property.
   * @see #getToInstallList
   * @see #setToInstallList
   */
  public static final Property toInstallList = newProperty(0, new BVector(), null);

  /**
   * Get the {@code toInstallList} property.
   * @see #toInstallList
   */
  public BVector getToInstallList() { return (BVector)get(toInstallList); }

  /**
   * Set the {@code toInstallList} property.
   * @see #toInstallList
   */
  public void setToInstallList(BVector v) { set(toInstallList, v, null); }

  //endregion Property "toInstallList"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallCombinedBySpecStep.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BInstallCombinedBySpecStep()
  {
    // required no-arg constructor
  }

  /**
   * Each spec is stored under its escaped display string, so two specs with the same display
   * string map to the same slot name.
   */
  public BInstallCombinedBySpecStep(List<BInstallableSpec> installableSpecs)
  {
    installableSpecs.forEach(spec ->
    {
      // A copy is stored so later changes to the caller's spec do not affect this step.
      getToInstallList().add(SlotPath.escape(spec.toString(null)), spec.newCopy());
    });
  }

  ////////////////////////////////////////////////////////////////
  // BAbstractSoftwareStep
  ////////////////////////////////////////////////////////////////

  @Override
  public InstallScenario updateInstallScenario(BDeviceStepDetails details,
                                               DaemonSessionTaskListener listener,
                                               InstallScenario scenario,
                                               NiagaraNetworkJobOp op)
    throws Exception
  {
    // Starts from the scenario's existing unmet dependencies; matching specs are appended after
    // them.
    List<BDependency> deps = new ArrayList<>(Arrays.asList(scenario.getUnmetDependencies()));
    Property[] properties = getToInstallList().getPropertiesArray();
    InstallableRegistry provisioningRegistry = scenario.getInstallableRegistry();
    // Falls back to the local registry when the scenario carries none.
    if (provisioningRegistry == null)
      provisioningRegistry = LocalInstallableRegistry.getInstance();

    for (int i = 0; i < properties.length; i++)
    {
      BInstallableSpec spec = (BInstallableSpec) getToInstallList().get(properties[i]);
      BDependency dependency = spec.asDependency();
      // The installable is looked up before the type test; the code does not handle a null result
      // from findInstallable.
      BInstallable installable = provisioningRegistry.findInstallable(dependency, listener);
      BDaemonPlatform daemonPlatform = scenario.getTargetPlatform();
      // test MODULE PARTs to see if we need to install
      if (installable.getType().is(BModuleInstallable.TYPE))
      {
        BModulePart modulePart = ((BModuleInstallable) installable).getModulePart();
        BPartInstallStatus installStatus = checkPartStatus(modulePart, daemonPlatform);
        // A module part is queued only when the target platform needs a change; noChange parts are
        // reported and skipped.
        if (installStatus != BPartInstallStatus.noChange)
          deps.add(spec.asDependency());
        else
        {
          details.message("provisioningNiagara", "InstallSoftwareStep.skipInstallableNoChange", modulePart.getPartName());
        }
      }
      else // not a module part
      {
        deps.add(spec.asDependency());
      }
    }
    BDaemonPlatform daemonPlatform = scenario.getTargetPlatform();
    SolutionParameters parameters = new SolutionParameters(listener);
    // License filters are added only for non-NPSDK platforms, which requires fetching licenses
    // from the daemon session.
    if (!daemonPlatform.getIsNpsdk())
    {
      List<LicenseInfo> licenses = daemonPlatform.getDaemonSession().fetchLicenses();
      // Conditionally add distribution filters
      Qnx7DistLicenseFeatureFilter qnx7Filter = new Qnx7DistLicenseFeatureFilter();
      Jre8AzulDistLicenseFeatureFilter jre8AzulFilter = new Jre8AzulDistLicenseFeatureFilter();

      qnx7Filter.setLicenses(licenses);
      jre8AzulFilter.setLicenses(licenses);

      parameters.addFilter(qnx7Filter);
      parameters.addFilter(jre8AzulFilter);
    }

    // The new scenario keeps the target platform, uninstall list, installables and certificate
    // validator, and replaces the dependencies, parameters and registry.
    return new InstallScenario(scenario.getTargetPlatform(), scenario.getModulesToUninstall(),
      deps.toArray(new BDependency[deps.size()]),
      scenario.getToInstall(), BTimeZone.NULL, null, null,
      null, parameters, provisioningRegistry,
      scenario.getCertValidator());

  }
  ////////////////////////////////////////////////////////////////
  // BIEncodable
  ////////////////////////////////////////////////////////////////

  @Override
  public void encode(DataOutput out)
    throws IOException
  {
    Property[] properties = getToInstallList().getPropertiesArray();
    // Binary layout: an int count, followed by each spec's own encoding in slot order.
    out.writeInt(properties.length);
    for (int i = 0; i < properties.length; i++)
    {
      ((BInstallableSpec) getToInstallList().get(properties[i])).encode(out);
    }
  }

  @Override
  public BObject decode(DataInput in)
    throws IOException
  {
    List<BInstallableSpec> specList = new ArrayList<>();
    int size = in.readInt();
    // A negative count yields an empty step and reads nothing more from the stream.
    if (size < 0)
      return new BInstallCombinedBySpecStep();
    for (int i = 0; i < size; i++)
    {
      BInstallableSpec spec = (BInstallableSpec) BInstallableSpec.DEFAULT.decode(in);
      specList.add(spec);
    }
    // Decoding returns a new instance; this object's list is left unchanged.
    return new BInstallCombinedBySpecStep(specList);
  }

  @Override
  public String encodeToString()
    throws IOException
  {
    StringBuilder sb = new StringBuilder();
    Property[] properties = getToInstallList().getPropertiesArray();
    for (int i = 0; i < properties.length; i++)
    {
      // Specs are joined with '|', which decodeFromString splits on, so a spec string containing
      // '|' would not round-trip.
      if (i > 0)
        sb.append('|');
      sb.append(((BInstallableSpec) getToInstallList().get(properties[i])).encodeToString());
    }
    return sb.toString();
  }

  @Override
  public BObject decodeFromString(String s)
    throws IOException
  {
    String[] values = TextUtil.split(s, '|');
    // A null or empty split result gives an empty step.
    if ((values == null) || (values.length == 0))
      return new BInstallCombinedBySpecStep();
    List<BInstallableSpec> specList = new ArrayList<>();
    for (String value : values)
    {
      BInstallableSpec spec = (BInstallableSpec) BInstallableSpec.DEFAULT.decodeFromString(value);
      specList.add(spec);
    }
    return new BInstallCombinedBySpecStep(specList);
  }

  ////////////////////////////////////////////////////////////////
  // Object
  ////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon()
  {
    return BModuleInstallable.TYPE.getTypeInfo().getIcon(null);
  }

  /**
   * Get :toString as the specs to install, separated by semicolons.
   */
  @Override
  public String toString(Context cx)
  {
    StringBuilder sb = new StringBuilder();
    Property[] properties = getToInstallList().getPropertiesArray();
    for (int i = 0; i < properties.length; i++)
    {
      if (i > 0)
        sb.append("; ");
      sb.append(getToInstallList().get(properties[i]).toString(cx));
    }
    // Specs are shown joined with "; ", for example "a; b", inside the lexicon text.
    return lex.getText("InstallBySpecStep.display", new Object[]{sb.toString()});
  }

  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
  
  private static final Logger LOG = Logger.getLogger("provisioningNiagara");
}
