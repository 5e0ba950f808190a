package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platDaemon.ui.lexiconinstall.LexiconDirListModel;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.PlatformSecurityManager;
import com.tridium.platform.daemon.message.AuthenticationInfoMessage;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.UpdateTimeMessage;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.TcpUtil;
import com.tridium.platform.tcpip.dhcpd.BDhcpdHostSettings;
import com.tridium.platform.tcpip.dhcpd.DhcpdUtil;
import com.tridium.platform.tcpip.link.BLinkCfgHostSettings;
import com.tridium.platform.tcpip.link.LinkCfgUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * CommissioningWizardModel runs the commissioning wizard on a platform daemon session: the first
 * step's checklist picks the steps to run (lexicons, TCP/IP settings, the host's time), each
 * chosen step is shown in turn, and finish applies what the steps collected to the host.
 *
 * Only the steps whose classes are part of this module can be chosen; the checklist items of the
 * others stay disabled and skipped.
 */
public class CommissioningWizardModel
  extends WizardModel
{
  /**
   * @param owner the widget the wizard and its dialogs open over
   * @param daemonSession the host to commission
   * @param firstCommissioning true when the host is commissioned for the first time: its time is
   *        then synchronized whatever the checklist says
   */
  public CommissioningWizardModel(BWidget owner, BDaemonSession daemonSession, boolean firstCommissioning)
  {
    this.owner = owner;
    this.daemonSession = daemonSession;
    BHostProperties props = daemonSession.getHostProperties();
    brandId = props.getBrandId();
    enabledRuntimeProfiles.addAll(props.getEnabledRuntimeProfiles());
    requireSyncLocalTime = firstCommissioning;
    enableTcp = true;
    readAuthentication();

    steps.add(new FirstStep(this));
    steps.add(new LexiconStep(this));
    steps.add(new TcpIpStep(this));
  }

  /**
   * Whether the host may be commissioned: a host that reports its model may be; one that does not
   * is not a platform the wizard knows how to set up.
   */
  public static boolean hostModelAllowsCommissioning(BDaemonSession session)
  {
    String model = session.getHostProperties().getModelName();
    return model != null && !model.trim().isEmpty();
  }

  /** The authentication types, the default account and whether authentication may change. */
  private void readAuthentication()
  {
    try
    {
      XElem auth = XParser.make(daemonSession.getInputStream(new AuthenticationInfoMessage(), "text/xml")).parse().elem("auth");
      if (auth != null) authTypesSupported.add(auth.get("type", "basic"));
      PlatformSecurityManager security = PlatformSecurityManager.make(daemonSession);
      defaultAccountPresent = !security.isPlatformAccountValid();
      authReadonly = security.isAuthenticationReadonly();
    }
    catch (Exception e)
    {
      // a host that answers none of these is taken as plain: no default account, writable
      defaultAccountPresent = false;
      authReadonly = false;
    }
  }

////////////////////////////////////////////////////////////////
// WizardModel
////////////////////////////////////////////////////////////////

  public String getTitle()
  {
    return lex.getText("CommissioningWizard.title", "Commissioning Wizard");
  }

  public void init()
  {
    current = 0;
    show();
  }

  public void next()
  {
    int to = nextStep(current);
    if (to < 0 || !steps.get(current).exit(CAN_NEXT)) return;
    current = to;
    show();
  }

  public void back()
  {
    int to = current - 1;
    while (to >= 0 && steps.get(to).isSkipped()) to--;
    if (to < 0 || !steps.get(current).exit(CAN_BACK)) return;
    current = to;
    show();
  }

  /** Apply what the steps collected; false (the wizard stays open) when the host refused it. */
  public boolean finish()
  {
    if (!steps.get(current).exit(CAN_NEXT)) return false;
    try
    {
      commit();
      BDialog.message(owner, getTitle(), lex.getText("CommissioningWizard.finished", "The host was commissioned."));
      return true;
    }
    catch (Exception e)
    {
      BDialog.error(owner, getTitle(), lex.getText("CommissioningWizard.failed", "Commissioning failed"), e);
      return false;
    }
  }

  /** The next step that is not skipped, or -1 when the current one is the last. */
  private int nextStep(int from)
  {
    for (int i = from + 1; i < steps.size(); i++)
      if (!steps.get(i).isSkipped()) return i;
    return -1;
  }

  private void show()
  {
    CommissioningWizardStep step = steps.get(current);
    step.enter();
    int mode = step.getMode();
    // the last step finishes the wizard instead of going on
    if (nextStep(current) < 0 && (mode & CAN_NEXT) != 0) mode = (mode & ~CAN_NEXT) | CAN_FINISH;
    if (current == 0) mode &= ~CAN_BACK;
    update(step.getContent(), mode);
  }

  public CommissioningWizardStep getCurrentStep() { return steps.get(current); }

////////////////////////////////////////////////////////////////
// Commit
////////////////////////////////////////////////////////////////

  /** Applies the chosen steps to the host, in the order time, lexicons, network settings. */
  void commit()
    throws Exception
  {
    if (syncLocalTime || requireSyncLocalTime)
    {
      BTimeZone tz = BTimeZone.getLocal();
      daemonSession.sendMessage(new UpdateTimeMessage(BAbsTime.now(), tz.getId(), tz,
                                                      !daemonSession.getHostProperties().isNiagara4()));
    }

    if (!skipLexicon && !lexLocalesToInstall.isEmpty()) installLexicons();

    if (!skipTcp)
    {
      if (updateTcpIpSettings) TcpUtil.saveToSession(tcpIpSettings, daemonSession, hostFileDirty);
      if (updateDhcpdSettings) DhcpdUtil.saveToSession(dhcpdHostSettings, daemonSession);
      if (updateLinkSettings) LinkCfgUtil.saveToSession(linkCfgHostSettings, daemonSession);
    }
  }

  /** Sends the lexicon files of each chosen locale into the host's lexicon home. */
  private void installLexicons()
    throws Exception
  {
    FilePath localHome = SystemFilePaths.getLexiconHomePath(true);
    FilePath remoteHome = SystemFilePaths.getLexiconHomePath(daemonSession.getFileSpace());
    FileTransferMessage message = new FileTransferMessage(daemonSession.getFileSpace());
    boolean any = false;
    for (LexiconSourceModel lexicon : lexLocalesToInstall)
    {
      BIFile dir = BFileSystem.INSTANCE.findFile(localHome.merge(lexicon.locale));
      if (!(dir instanceof BDirectory)) continue;
      if (LexiconDirListModel.addLexiconFiles(message, (BDirectory)dir, remoteHome.merge(lexicon.locale))) any = true;
    }
    if (!any) throw new BajaRuntimeException("no lexicon files for " + lexLocalesToInstall);
    DaemonFileUtil.transfer(daemonSession, message, null, null);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final Lexicon lex = Lexicon.make("platDaemon");

  private final List<CommissioningWizardStep> steps = new ArrayList<>();
  private int current;

  final BWidget owner;
  final BDaemonSession daemonSession;
  String brandId;
  final Set<RuntimeProfile> enabledRuntimeProfiles = new HashSet<>();
  final List<String> authTypesSupported = new ArrayList<>();
  boolean defaultAccountPresent;
  boolean authReadonly;
  boolean isFips;

  // the checklist: what is skipped, what must run, what may be chosen
  boolean skipModules = true, skipDist = true, skipRuntimeProfiles = true, skipTcp = true,
          skipAuth = true, skipConfigUsers = true, skipSystemPassword = true, skipStation = true,
          skipLexicon = true, skipLicense = true, skipSyncLocalTime = true;
  boolean requireModules, requireDist, requireAuth, requireSystemPassword, requireLicense,
          requireSyncLocalTime;
  boolean enableModules, enableDist, enableRuntimeProfiles, enableTcp, enableAuth, enableConfigUsers,
          enableSystemPassword, enableLicense, enableSyncLocalTime = true;
  boolean syncLocalTime;
  BOrd stationDir;

  // the lexicon step
  final List<LexiconSourceModel> lexLocalesToInstall = new ArrayList<>();

  // the TCP/IP step
  BTcpIpHostSettings tcpIpSettings;
  BTcpIpHostSettings originalTcpIpSettings;
  BDhcpdHostSettings dhcpdHostSettings;
  BLinkCfgHostSettings linkCfgHostSettings;
  boolean hostFileDirty;
  boolean updateTcpIpSettings;
  boolean updateDhcpdSettings;
  boolean updateLinkSettings;
}
