/*
 * Builds the install scenario for a software step that upgrades out-of-date modules. The scenario
 * handed in is solved first when needed. It is then passed, together with the local installable
 * registry, to InstallScenario.upgradeOutOfDate, and the result replaces the incoming scenario.
 * The step's display text is a fixed entry of the provisioningNiagara lexicon.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BUpgradeOutOfDateStep upgrades the modules of each station's host for which
 * the supervisor holds newer versions.
 */
@NiagaraType
public class BUpgradeOutOfDateStep
  extends BAbstractSoftwareStep
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpgradeOutOfDateStep.class);

  @Override
  public InstallScenario updateInstallScenario(BDeviceStepDetails details, DaemonSessionTaskListener listener,
                                               InstallScenario scenario, NiagaraNetworkJobOp op)
    throws Exception
  {
    // Solving only when isSolved is false avoids repeating work on a scenario that is already
    // solved. Versions are judged against the local installable registry, not against a remote
    // one.
    return InstallScenario.upgradeOutOfDate(scenario.isSolved() ? scenario : scenario.solve(),
                                            LocalInstallableRegistry.getInstance());
  }

  @Override
  public BIcon getIcon() { return icon; }

  @Override
  public String toString(Context cx)
  {
    return lex.getText("UpgradeOutOfDateFactory.description");
  }

  private static final Lexicon lex = Lexicon.make("provisioningNiagara");
  private static final BIcon icon = BIcon.std("backup.png");
}
