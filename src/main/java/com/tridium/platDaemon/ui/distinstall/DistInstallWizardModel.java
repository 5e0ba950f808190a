package com.tridium.platDaemon.ui.distinstall;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.DaemonPlatformUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.part.BNrePart;
import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.PlatformSecurityManager;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.OSUpdateMessage;
import com.tridium.platform.daemon.message.RefreshDaemonBinariesMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.tcpip.TcpUtil;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.gx.Size;
import javax.baja.platform.ICancelHint;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;

/**
 * DistInstallWizardModel installs a distribution file on the host of a daemon session. Its first
 * step solves the distribution's dependencies against the host and chains the steps the install
 * needs (the applications to stop, the TCP/IP changes to review); finish stops the applications,
 * sends the solved software to the host, applies the TCP/IP settings when chosen, and runs the
 * OS update, reboot or daemon update the distribution asks for.
 */
public class DistInstallWizardModel
  extends WizardModel
  implements ICancelHint
{
  public DistInstallWizardModel(BWidget owner, BDistribution distribution, BDaemonSession session)
    throws Exception
  {
    this.owner = owner;
    this.distribution = distribution;
    this.session = session;
    taskHandler = new DaemonSessionTaskHandler(owner);
    platform = BRemoteDaemonPlatform.make(session, taskHandler);
    firstStep = new DependenciesStep(this);
  }

////////////////////////////////////////////////////////////////
// WizardModel
////////////////////////////////////////////////////////////////

  public String getTitle()
  {
    return lex.getText("DistInstaller.wizard.title", new Object[] { distribution.getInstallableFileName() });
  }

  public Size getPreferredSizeOfSteps()
  {
    return new Size(600, 400);
  }

  /** True when every step is skipped: the install needs no question, finish() runs it. */
  public boolean hasNoSteps()
  {
    return shown(firstStep) == null;
  }

  public void init()
  {
    show(shown(firstStep));
  }

  public void next()
  {
    DistInstallWizardStep step = shown(current.getNextStep());
    if (step == null || !current.exit()) return;
    step.setPriorStep(current);
    show(step);
  }

  public void back()
  {
    DistInstallWizardStep step = current.getPriorStep();
    if (step == null || !current.exit()) return;
    show(step);
  }

  /**
   * Installs the distribution; false (the wizard stays open) when the current step keeps it, the
   * dependencies are not met or the install failed.
   */
  public boolean finish()
  {
    if (current != null && !current.exit()) return false;
    if (!dependenciesVerified || requiredScenario == null) return false;
    try
    {
      install();
      return true;
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Cannot install " + distribution.getInstallableFileName(), e);
      BDialog.error(owner, getTitle(), lex.getText("DistInstaller.wizard.failed"), e);
      return false;
    }
  }

  public boolean cancel()
  {
    canceled = true;
    return true;
  }

  /** The first step from this one on that is not skipped. */
  static DistInstallWizardStep shown(DistInstallWizardStep step)
  {
    while (step != null && step.isSkipped()) step = step.getNextStep();
    return step;
  }

  private void show(DistInstallWizardStep step)
  {
    current = step;
    step.enter();
    update(step.getWidget(), step.getMode());
  }

////////////////////////////////////////////////////////////////
// Install
////////////////////////////////////////////////////////////////

  /** Stops the applications, commits the solved scenario, then does what its flags ask. */
  void install()
    throws Exception
  {
    InstallScenario scenario = requiredScenario;

    if (appsToStop.length > 0)
    {
      BAppSurrogate.stopAllApps(session, null, appsToStop, this, taskHandler);
      for (BInstallable inst : scenario.getToInstall())
      {
        if (inst.getPart() instanceof BNrePart)
        {
          DaemonPlatformUtil.doExtraStationShutdownTasks(platform, taskHandler, this);
          break;
        }
      }
    }

    // the dist's DHCP server and link settings go with its TCP/IP settings only
    boolean updateTcpIp = updateTcpIp();
    scenario.setIgnoreDhcpdTransfer(!updateTcpIp || !session.getHostProperties().supportsServlet("dhcpd"));
    scenario.setIgnoreLinkTransfer(!updateTcpIp || !session.getHostProperties().supportsServlet("linkcfg"));

    // a host whose authentication may not change keeps its own
    boolean authReadonly = false;
    try
    {
      authReadonly = PlatformSecurityManager.make(session).isAuthenticationReadonly();
    }
    catch (Exception e)
    {
      log.log(Level.FINE, "Cannot read whether authentication is readonly", e);
    }

    scenario.commit(taskHandler, new StoreCache(), this, authReadonly, Optional.empty());
    processingFlags = scenario.getProcessingFlags();

    if (updateTcpIp && scenario.getTcpIpChanges() != null)
      TcpUtil.saveToSession(scenario.getTcpIpChanges(), session, false);

    if ((processingFlags & 0x20000L) > 0L)
      session.sendMessage(OSUpdateMessage.getInstance(), 60000);

    if ((processingFlags & 0x10000L) > 0L)
      session.sendRebootRequest();
    else if ((processingFlags & 0x40000L) > 0L)
      session.sendMessage(RefreshDaemonBinariesMessage.getInstance());
    else
      for (BAppSurrogate station : stationsToSync)
        ((BStationSurrogate)station).syncStationModulesAsync();
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BWidget getOwner() { return owner; }
  public BDistribution getDistribution() { return distribution; }
  public BDaemonSession getSession() { return session; }
  public BDaemonPlatform getPlatform() { return platform; }
  public DaemonSessionTaskListener getTaskHandler() { return taskHandler; }
  public Logger getLogger() { return log; }

  /** The step shown, or null before the wizard opens. */
  public DistInstallWizardStep getCurrentStep() { return current; }

  /** The applications the daemon runs. */
  BAppSurrogate[] getAppSurrogates()
    throws Exception
  {
    return BAppSurrogate.makeAll(null, session);
  }

  public InstallScenario getRequiredScenario() { return requiredScenario; }
  public void setRequiredScenario(InstallScenario scenario) { requiredScenario = scenario; }

  public boolean getDependenciesVerified() { return dependenciesVerified; }
  public void setDependenciesVerified(boolean verified) { dependenciesVerified = verified; }

  /** True when the install also applies the distribution's TCP/IP settings. */
  public boolean updateTcpIp() { return updateTcpIp; }
  public void setUpdateTcpIp(boolean update) { updateTcpIp = update; }

  void setAppsToStop(BAppSurrogate[] apps) { appsToStop = apps; }
  void setStationsToSync(BAppSurrogate[] stations) { stationsToSync = stations; }

  /** The processing flags of the committed install (0 before it). */
  public long getProcessingFlags() { return processingFlags; }

  /** True when the wizard was canceled. */
  public boolean isCanceled() { return canceled; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("platDaemon");
  private static final Logger log = Logger.getLogger("platDaemon.distInstall");

  private final BWidget owner;
  private final BDistribution distribution;
  private final BDaemonSession session;
  private final DaemonSessionTaskListener taskHandler;
  private final BDaemonPlatform platform;
  private final DistInstallWizardStep firstStep;
  private DistInstallWizardStep current;

  private InstallScenario requiredScenario;
  private boolean dependenciesVerified;
  private boolean updateTcpIp;
  private BAppSurrogate[] appsToStop = new BAppSurrogate[0];
  private BAppSurrogate[] stationsToSync = new BAppSurrogate[0];
  private long processingFlags;
  private volatile boolean canceled;
}
