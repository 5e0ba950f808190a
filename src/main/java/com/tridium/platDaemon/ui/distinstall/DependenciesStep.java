/*
 * Builds the dependency-analysis wizard step in its constructor, showing an analyzing dialog while
 * it works. It picks the runtime profiles and platform dependencies for the target, solves an
 * InstallScenario with the selected distribution as the only requested installable, and then
 * either shows why the scenario cannot be committed or stores it on the model with the list of
 * extra software. Depending on the scenario's processing flags it chains a StopAppsStep and then a
 * TcpIpStep after itself. The mode field is what getMode reports: 0 on failure, 4 on success, 2
 * when later steps were chained, and getMode reports 4 instead of 2 if every chained step is
 * skipped.
 */
package com.tridium.platDaemon.ui.distinstall;

import com.tridium.crypto.core.cert.CertificateChainValidator;
import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.DependencyUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.TcpUtil;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.BTextOutputPane;
import com.tridium.ui.theme.Theme;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.baja.gx.BImage;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.Array;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.xml.XElem;

/**
 * Determines the required and conflicting software by comparing
 * the locally available software to the target platform.
 *
 */
public class DependenciesStep
  extends DistInstallWizardStep
{
  public DependenciesStep(DistInstallWizardModel model)
  {
    super(model);

    // The analyzing dialog stays open for the whole solve and is closed in the finally block.
    BDialog dlg = new BDialog(model.getOwner(), getLexicon().getText("DependenciesStep.analyzing.title"), false,
                              new BBorderPane(new BLabel(getLexicon().getText("DependenciesStep.analyzing.message"), BHalign.left), 10, 10, 10, 10));
    BWidgetShell shell = model.getOwner().getShell();
    try
    {
      // mode starts at 0, so any return or exception before success reports 0.
      mode = 0;
      if (shell != null) shell.enterBusy();
      dlg.setBoundsCenteredOnOwner();
      dlg.open();

      // Run the solver on whatever dist file is selected.
      BDistribution dist = getWizardModel().getDistribution();

      BDaemonPlatform targetPlatform = model.getPlatform();
      // The target's preferred verification mode is loaded before solving.
      targetPlatform.loadPreferredVerificationMode();

      Set<RuntimeProfile> updatedRuntimeProfiles;
      // A dist that updates runtime profiles supplies comma-separated names, e.g. "a,b" gives two
      // profiles via RuntimeProfile.valueOf; otherwise the platform's currently enabled profiles
      // are used.
      if (dist.getUpdateRuntimeProfilesEnabled())
      {
        updatedRuntimeProfiles = new HashSet<>();
        for (String profileName : dist.getEnabledRuntimeProfileNames().split(","))
        {
          updatedRuntimeProfiles.add(RuntimeProfile.valueOf(profileName));
        }
      }
      else
      {
        updatedRuntimeProfiles = targetPlatform.getEnabledRuntimeProfiles();
      }

      BDependency[] allDeps;
      // Standalone dists contribute no platform dependencies; others use the dist's updated
      // platform bog, or the current platform's dependencies when that bog is null.
      if (dist.getIsStandalone())
      {
        allDeps = new BDependency[0];
      }
      else
      {
        XElem platformElem = dist.getUpdatedPlatformBog(targetPlatform);
        if (platformElem == null)
        {
          allDeps = DependencyUtil.getPlatformDependencies(targetPlatform, updatedRuntimeProfiles);
        }
        else
        {
          allDeps = DependencyUtil.getBogModuleDeps(platformElem, updatedRuntimeProfiles, targetPlatform.getIsNiagara4());
        }
      }

      InstallScenario requiredScenario =
        InstallScenario.solve(
          targetPlatform,
          model.getTaskHandler(),
          null,
          allDeps,
          new BInstallable[]{model.getDistribution()},
          null,
          LocalInstallableRegistry.getInstance(),
          CertificateChainValidator.make(BPlatCryptoManager.make(targetPlatform)));
      // When the scenario cannot be committed, excluded installables take precedence over
      // unmeetable dependencies in what is shown; both paths mark dependencies unverified.
      if (!requiredScenario.canCommit())
      {
        if (requiredScenario.getExcludedInstallables().length > 0)
        {
          formatExcluded(requiredScenario);
          mode = 0;
          model.setDependenciesVerified(false);
          return;
        }
        formatUnavailable(requiredScenario);
        mode = 0;
        model.setDependenciesVerified(false);
        return;
      }
      model.setRequiredScenario(requiredScenario);

      // ok
      mode = 4;
      model.setDependenciesVerified(true);
      // A scenario that installs one item has nothing extra to list, so this step is marked
      // skipped and shows no content.
      if (requiredScenario.getToInstall().length == 1)
      {
        skipped = true;
        getWizardModel().setDependenciesVerified(true);
      }
      else
      {
        formatRequiredSoftware(requiredScenario);
      }

      // tail is always the last step in the chain, so StopAppsStep, when added, comes before
      // TcpIpStep.
      DistInstallWizardStep tail = this;
      long flags = requiredScenario.getProcessingFlags();
      if ((flags & 1L) > 0 ||
          (flags & 2L) > 0 ||
          (flags & 4L) > 0)
      {
        // Any of flag bits 1, 2 or 4 adds the stop-apps step; bit 1 alone is passed to its
        // constructor.
        StopAppsStep stopAppsStep = new StopAppsStep(model, (flags & 1L) > 0);
        tail.setNextStep(stopAppsStep);
        stopAppsStep.setPriorStep(tail);
        tail = stopAppsStep;
        mode = 2;
      }
      if ((flags & 0x80000L) > 0)
      {
        BTcpIpHostSettings changes = model.getDistribution().getTcpIpChanges();
        BTcpIpHostSettings targetPlatformSettings = new BTcpIpHostSettings();
        TcpUtil.loadFromSession(targetPlatformSettings, model.getSession());
        // TCP/IP updating defaults off; the TcpIpStep is added only when the dist carries changes
        // and neither the changes nor the target's current settings are read-only.
        model.setUpdateTcpIp(false);
        if (changes != null && !changes.getIsReadonly() && !targetPlatformSettings.getIsReadonly())
        {
          TcpIpStep nextStep = new TcpIpStep(model);
          tail.setNextStep(nextStep);
          nextStep.setPriorStep(tail);
          tail = nextStep;
          mode = 2;
        }
      }
    }
    catch (Throwable t)
    {
      // Any failure, including errors, replaces the content with the error text and resets mode to
      // 0.
      setContent(new BTextOutputPane(t));
      mode = 0;
    }
    finally
    {
      if (shell != null) shell.exitBusy();
      dlg.close();
    }
  }

  public String getStepName()
  {
    return "DependenciesStep";
  }

  public boolean isSkipped()
  {
    return skipped;
  }

  public void enter()
  {
  }

  public boolean exit()
  {
    return true;
  }

  public int getMode()
  {
    // Mode 2 is kept only if some following step is not skipped; a chain of skipped steps or no
    // next step reports 4 instead.
    if (mode == 2)
    {
      // find the next step in the chain and if it's null that means there was no next step so bump this
      DistInstallWizardStep nextStep = getNextStep();
      while (nextStep != null && nextStep.isSkipped())
      {
        nextStep = nextStep.getNextStep();
      }

      if (nextStep == null)
      {
        return 4;
      }
    }
    return mode;
  }

  private void formatExcluded(InstallScenario scenario)
  {
    // Shows only the excluded header text, in the same scrolling layout as the other two views.
    BIndentPane pane = new BIndentPane();
    pane.add(this.getLexiconText("DependenciesStep.excludedHeader"));
    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 3, 3, 3, 3));
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    this.setContent(scroll);
  }

  private void formatUnavailable(InstallScenario scenario)
  {
    BIndentPane pane = new BIndentPane();
    pane.add(this.getLexiconText("DependenciesStep.unavailableHeader"));
    pane.indent();
    // Each unmeetable dependency is listed with its icon and toString text, indented between the
    // header and footer.
    for (UnmeetableDependency dep : scenario.getUnmeetableDependencies())
    {
      if (dep.isUnsolvable)
      {
        pane.add(new BLabel(BImage.make(dep.getIcon()), dep.toString(null)));
      }
      else if (dep.isSoftwareReadonly)
      {
        pane.add(new BLabel(BImage.make(dep.getIcon()), dep.toString(null)));
      }
      else
      {
        pane.add(new BLabel(BImage.make(dep.getIcon()), dep.toString(null)));
      }
    }

    pane.unindent();
    pane.add(this.getLexiconText("DependenciesStep.unavailableFooter"));
    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 3, 3, 3, 3));
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    this.setContent(scroll);
  }

  private void formatRequiredSoftware(InstallScenario scenario)
  {
    Array<BInstallable> reqSet = new Array(scenario.getToInstall());
    // Required software is listed sorted by installable name.
    reqSet = reqSet.sort(Comparator.comparing(BInstallable::getInstallableName));

    // build pane for display
    BIndentPane pane = new BIndentPane();
    pane.add(this.getLexiconText("DependenciesStep.requiredHeader"));
    pane.indent();

    for(BInstallable installable : reqSet)
    {
      // Identity comparison leaves the selected distribution itself out of the required list.
      if(installable == getWizardModel().getDistribution())
        continue;

      pane.add(new BLabel(BImage.make(installable.getIcon()), installable.toString(null)));
    }

    pane.unindent();
    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 3, 3, 3, 3));
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    this.setContent(scroll);
  }

  /**
   * Read through getMode; set to 0, 2 or 4 by the constructor.
   */
  private int mode = 0;
  private boolean skipped = false;
}
