/*
 * Shows a platform daemon's host details in a two-column ledger next to a column of action
 * buttons, and ties each button to a command that works through the daemon session. The
 * constructor builds the fixed widgets once. doLoadSession fills them from the session's host
 * properties and the daemon platform, removes rows for features the host lacks, rebuilds the
 * button column and sets which commands are enabled. It then queries several daemon servlets for
 * warning flags, shows the content and starts the refresh timer. doRefresh, driven by that timer,
 * re-reads host properties and updates only the clock, CPU, memory and filesystem values, while
 * paint overlays a warning box built from the flags. Commands that make the daemon restart go
 * through RestartSessionCommand, which shares RESTART_LOCK and the restarting flag with doRefresh
 * so a refresh cannot run while the session is being replaced.
 */
package com.tridium.platDaemon.ui.config;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.BVersion;
import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BModelPart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.install.part.BVmPart;
import com.tridium.platDaemon.ui.BDaemonLogSettingsView;
import com.tridium.platDaemon.ui.BDaemonSSLSettingsView;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.BOutputDialog;
import com.tridium.platDaemon.ui.acctmgt.BNativeUserTable;
import com.tridium.platDaemon.ui.appsurrogate.RebootCommand;
import com.tridium.platDaemon.ui.commissioningwizard.CommissioningWizardModel;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonAccessLevel;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.DaemonTimeUtil;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.message.CheckAuthenticationReadonlyMessage;
import com.tridium.platform.daemon.message.CheckDefaultCredentialsMessage;
import com.tridium.platform.daemon.message.DaemonDebugMessage;
import com.tridium.platform.daemon.message.DaemonMessage;
import com.tridium.platform.daemon.message.QnxInetdMessage;
import com.tridium.platform.daemon.message.SshdMessage;
import com.tridium.platform.daemon.message.SystemPasswordMessage;
import com.tridium.platform.daemon.message.UpdateDaemonMessage;
import com.tridium.platform.daemon.message.UpdateSSLSettingsMessage;
import com.tridium.platform.daemon.message.UpdateTimeMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.LabelUtil;
import com.tridium.util.BSessionInfo;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.auth.WbAuthenticationClient;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.NHyperlinkInfo;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.text.DecimalFormat;
import java.util.logging.Level;

import javax.baja.file.FilePath;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.naming.ViewQuery;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.CancelledAuthenticationException;
import javax.baja.security.ChangeUserAuthenticationException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.wizard.BWizard;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BPlatformAdministration is the configuration view for a platform daemon connection
 * 
 */
public class BPlatformAdministration
  extends BDaemonSessionView
{
  /**
   * Builds the whole widget tree once: ledger rows in display order, one instance of every
   * command, and the scrolling title pane. Labels start empty, and nothing is shown until
   * doLoadSession calls setContent with titlePane.
   */
  public BPlatformAdministration()
  { 
    // Two columns, so every row is a caption cell followed by a value cell; an odd number of cells
    // would shift every later row.
    ledger = new BGridPane(2);
    ledger.setRowAlign(BValign.top);
    ledger.setHalign(BHalign.left);
    ledger.setRowGap(5);
    
    // Rows appear in the order they are added here; doLoadSession may later remove a row but never
    // adds one back.
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.bajaVersion"), bajaVersionLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.daemonVersion"), daemonVersionLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.homeDir"), homeDirLabel = new BLabel("", BHalign.left));
    // The user home row is built from two explicit cells instead of addLabelWidgetPair so both
    // cells stay reachable as fields and can be removed on hosts that are not Niagara 4.
    ledger.add(null, userHomeDirDescription = LabelUtil.makeLabel(LexiconText.make(TYPE, "PlatformAdministration.userHomeDir"), true));
    ledger.add(null, userHomeDirLabel = new BLabel("", BHalign.left));

    // The port rows only get their text in setDaemonHttpPortLabels, which picks between a plain
    // number and a status message.
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.address"), addressLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.port"),     daemonHttpPortLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.httpsPort"),     daemonHttpsPortLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.hostId"), hostIdLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.model"), modelLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.product"), productLabel = new BLabel("", BHalign.left));
  
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.date"), dateLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.time"), timeLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.tz"),   tzLabel   = new BLabel("", BHalign.left));
  
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.os"),   osLabel   = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.nre"),   nreLabel   = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.arch"), archLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.runtimeProfiles"), runtimeProfilesLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.vm"), vmLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.niagaraStationsEnabled"), niagaraStationsLabel = new BLabel("", BHalign.left));
    // The sedonaLabel and sedonaStatus cells are kept as fields for the same reason as the user
    // home row: doLoadSession removes both when the platform reports no support.
    ledger.add(null, sedonaLabel = LabelUtil.makeLabel(LexiconText.make(TYPE, "PlatformAdministration.sedonaSupport"), true));
    ledger.add(null, sedonaStatus = new BLabel("", BHalign.left));
    // Same two-cell pattern for the niagara R2 row, removed together when unsupported.
    ledger.add(null, niagaraR2Label = LabelUtil.makeLabel(LexiconText.make(TYPE, "PlatformAdministration.niagaraR2Support"), true));
    ledger.add(null, niagaraR2Status = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.numCpus"), numCpusLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.currentCpuUsage"), currentCpuLabel = new BLabel("", BHalign.left));
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.overallCpuUsage"), overallCpuLabel = new BLabel("", BHalign.left));
  
    // Five columns per drive row: name, total, free, and two file-count cells. Hosts that do not
    // show counts get BNullWidget placeholders, so every row stays five cells wide and the columns
    // line up.
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.filesystem"), filesystemPane = new BGridPane(5));
    filesystemPane.setColumnAlign(BHalign.fill);
  
    // Two columns holding a header row (total, free) above a value row; the value labels are right
    // aligned so the numbers line up under their headers.
    BGridPane memoryPane = new BGridPane(2);
    memoryPane.setColumnAlign(BHalign.fill);

    memoryPane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "PlatformAdministration.totalKb"), true));
    memoryPane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "PlatformAdministration.freeKb"), true));
    // These two labels are rewritten on load and on every refresh, so they must stay the same
    // instances.
    memoryPane.add(null, totalPhysicalMemoryLabel = new BLabel("", BHalign.right));
    memoryPane.add(null, freePhysicalMemoryLabel = new BLabel("", BHalign.right));

    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.physicalMemory"), memoryPane);
  
    // Single column holding one label per generic platform part, emptied and refilled on every
    // load.
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "PlatformAdministration.other"), otherGrid = new BGridPane(1));

    // Emptied and refilled on every load, so which buttons appear depends on the host that is
    // connected.
    buttons = new BGridPane(1);
    buttons.setColumnAlign(BHalign.fill);
    buttons.setValign(BValign.top);
    
    // Each command is created once and reused across loads; doLoadSession wraps them in new
    // BButton instances and sets their enabled state. detailsCommand gets this view as its
    // DaemonSessionTaskListener.
    detailsCommand = new ConfigDetailsCommand(this);
    authCommand = new AuthenticationCommand(); 
    manageUsersCommand = new UserManagementCommand();
    sslSettingsCommand = new SSLSettingsCommand();
    updatePortCommand = new UpdatePortCommand();
    updateTimeCommand = new UpdateTimeCommand();
    logSettingsCommand = new LogSettingsCommand();
    daemonOutputDialogCommand = new DaemonOutputDialogCommand();
    systemLogDialogCommand = new SystemLogDialogCommand();
    runtimeProfilesCommand = new RuntimeProfileCommand();
    // Kept with its concrete type because other commands call doReboot on it, and doLoadSession
    // calls checkEnabled.
    rebootCommand = new RebootCommand(this);
    systemPasswordCommand = new UpdateSystemPasswordCommand();
    commissioningCommand = new CommissioningCommand();
    backupCommand = new BackupCommand();
    advancedOptionsCommand = new AdvancedOptionsCommand();
    configureNreCommand = new NreConfigurationCommand();
  
    // Buttons go in the left column and the ledger in the right; both are padded by border panes
    // and aligned to the top.
    BGridPane contentGrid = new BGridPane(2);
    contentGrid.setRowAlign(BValign.fill);
    contentGrid.setHalign(BHalign.left);
    contentGrid.setValign(BValign.top);
    contentGrid.add(null, new BBorderPane(buttons, 4, 8, 4, 8));
    contentGrid.add(null, new BBorderPane(ledger, 0, 8, 0, 8));
    contentGrid.setStyleId("platform-admin-grid");

    // The scroll pane lets the tall ledger scroll, and its viewport takes the theme's control
    // background.
    BScrollPane scrollPane = new BScrollPane(contentGrid);
    scrollPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
    scrollPane.setViewportBackground(Theme.scrollPane().getControlBackground(scrollPane));

    // titlePane is only made the visible content at the end of a successful doLoadSession.
    titlePane = new BTitlePane(getTypeDisplayName(null), scrollPane);
  }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }

  /**
   * TYPE owns the lexicon keys in every LexiconText.make call here, and its module is passed to
   * every command constructor.
   */
  public static final Type TYPE = Sys.loadType(BPlatformAdministration.class);

////////////////////////////////////////////////////////////////
// BWidget
////////////////////////////////////////////////////////////////

  protected void doLoadSession(BDaemonSession session, Context cx) throws AuthenticationException
  {
    // Fills every ledger value, rebuilds the buttons and updates the warning flags that paint
    // reads. A ConnectException, including the one thrown below when no platform is available, is
    // swallowed: the old content stays and the timer is not started. Runtime exceptions pass
    // through unchanged, and any other exception is wrapped in BajaRuntimeException.
    try
    {
      BDaemonPlatform platform = getDaemonPlatform();
      if (platform == null)
      {
        // Thrown only so that control jumps to the ConnectException handler at the end, skipping
        // all the queries below.
        throw new ConnectException("Not connected to the platform!");
      }

      // A missing baja part blanks the label instead of failing.
      BPart bajaPart = platform.getSingleModulePart("baja", this);

      if (bajaPart == null) bajaVersionLabel.setText("");
      else bajaVersionLabel.setText(bajaPart.getVersion().toString(cx));

      BHostProperties sessionHostProperties = session.getHostProperties();

      String daemonVersion = sessionHostProperties.getDaemonVersion();
      // A daemon that reports the literal "unknown" is shown as version "3.0"; any other string is
      // shown as it is.
      if (!daemonVersion.equals("unknown")) daemonVersionLabel.setText(daemonVersion);
      else daemonVersionLabel.setText("3.0");

      // query the home directory to see if it is valid and that security will allow us to read it
      BDaemonDirectoryStore sysHome = BDaemonDirectoryStore.make(session.getFileSpace(), new FilePath("!"), false, false, true, null);
      // Reading the local path forces the store for "!" to be resolved, so a home directory that
      // cannot be read surfaces as an exception here.
      homeDirLabel.setText(sysHome.getLocalPath());

      // if the daemon supports user home's, query the home directory for the current logged in user
      if (sessionHostProperties.isNiagara4())
      {
        // "~" resolves to the home directory of the user logged into this session, which is only
        // queried on Niagara 4 hosts.
        BDaemonDirectoryStore userHome = BDaemonDirectoryStore.make(session.getFileSpace(), new FilePath("~"), false, false, true, null);
        userHomeDirLabel.setText(userHome.getLocalPath());
      }
      else
      {
        // The parent checks make the removal safe to repeat, since doLoadSession runs again after
        // user, password and options changes.
        if (userHomeDirDescription.getParent() == ledger) ledger.remove(userHomeDirDescription);
        if (userHomeDirLabel.getParent() == ledger) ledger.remove(userHomeDirLabel);
      }

      try
      {
        // timeZones is shared with doRefresh and UpdateTimeCommand. If the lookup throws, the
        // fallback is a one-element array holding the OS time zone, so the length is still 1 and
        // the time command can stay enabled.
        timeZones = DaemonTimeUtil.getLocalTimeZones(session);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        timeZones = new BTimeZone[] {DaemonTimeUtil.getOsTimeZone(session)};
      }

      // Shows the remote host's navigation display name, not necessarily a numeric address.
      addressLabel.setText(session.getRemoteHost().getNavDisplayName(null));
      hostIdLabel.setText(platform.getHostId());
      // Enabled profile names are joined with commas and no spaces, so profiles a and b show as
      // "a,b".
      runtimeProfilesLabel.setText(String.join(",", platform.getEnabledRuntimeProfileNames()));
      archLabel.setText(platform.getArchPart().getPartName());
      // Shows one of two lexicon texts depending on the platform's stations-enabled flag.
      niagaraStationsLabel.setText(platform.getNiagaraStationsEnabled() ? 
          getLexicon().getText("PlatformAdministration.niagaraStationsEnabled.enabled") : 
          getLexicon().getText("PlatformAdministration.niagaraStationsEnabled.disabled"));


      
      // Supported hosts show enabled or disabled. Unsupported hosts get the "unsupported" text,
      // and then both cells are removed, so the row is not displayed.
      if (platform.getSedonaSupported())
      {
        sedonaStatus.setText(platform.getSedonaEnabled() ?
                             getLexicon().getText("PlatformAdministration.sedonaSupport.enabled") :
                             getLexicon().getText("PlatformAdministration.sedonaSupport.disabled"));
      }
      else
      {
        sedonaStatus.setText(getLexicon().getText("PlatformAdministration.sedonaSupport.unsupported"));
        if (sedonaStatus.getParent() == ledger) ledger.remove(sedonaStatus);
        if (sedonaLabel.getParent() == ledger) ledger.remove(sedonaLabel);
      }

      // Same supported, enabled and removed handling as the sedona row, using the R2 flags and
      // lexicon keys.
      if (platform.getNiagaraR2Supported())
      {
        niagaraR2Status.setText(platform.getNiagaraR2Enabled() ?
                             getLexicon().getText("PlatformAdministration.niagaraR2Support.enabled") :
                             getLexicon().getText("PlatformAdministration.niagaraR2Support.disabled"));
      }
      else
      {
        niagaraR2Status.setText(getLexicon().getText("PlatformAdministration.niagaraR2Support.unsupported"));
        if (niagaraR2Status.getParent() == ledger) ledger.remove(niagaraR2Status);
        if (niagaraR2Label.getParent() == ledger) ledger.remove(niagaraR2Label);
      }

      // set the http and https port labels
      setDaemonHttpPortLabels(session);


      // A null or whitespace-only description falls back to the part name, which is then formatted
      // together with the OS part version.
      BOsPart osPart = platform.getOsPart();
      String osText = osPart.getDescription();
      if (osText == null || osText.trim().length() == 0)
      {
        osText = osPart.getPartName();
      }
      osLabel.setText(BVersion.formatNameVersion(osText, osPart.getVersion(), cx));
      
      // setUp the nre Label value 
      BNrePart nrePart = platform.getNrePart(); 
      // A null NRE part shows the lexicon's unknown value instead of a name and version.
      if (nrePart.isNull())
      {
        nreLabel.setText(getLexicon().getText("PlatformAdministration.unknownValue"));
      }
      else
        nreLabel.setText(BVersion.formatNameVersion(nrePart.getPartName(), nrePart.getVersion(), cx));
      
      // Model Related Values
      BModelPart modelPart = platform.getModelPart();
      String modelName;
      // A null reference and a null part object are treated alike; both show the lexicon "none"
      // text for the model and, below, for the product.
      if (modelPart == null || modelPart.isNull())
        modelName =getLexicon().getText("PlatformAdministration.noneValue");
      else
        modelName = modelPart.getPartName();
      modelLabel.setText(modelName);
      
      String productName;
      if (modelPart == null || modelPart.isNull())
        productName = getLexicon().getText("PlatformAdministration.noneValue");
      else
      {
        productName = modelPart.getDescription();
        // When the description is "unknown" in any case, or empty, the product is derived from the
        // model name. The one model name listed in the switch maps to a fixed product string, and
        // every other model falls back to the model name itself.
        if  ("unknown".equalsIgnoreCase(productName) || "".equalsIgnoreCase(productName))
        {
          switch(modelName)
          {
            case "TITAN":
              productName = "JACE-8000"; break;
            default:
              productName = modelName;
          }
        }
      }
      productLabel.setText(productName);

      // setUp the VM Version Value
      BVmPart vmPart = platform.getVmPart();
      // Three outcomes: "none" when the part is absent, the platform lexicon's unspecified-VM
      // label, or the name and version.
      if ( vmPart == null || vmPart.isNull())
        vmLabel.setText(getLexicon().getText("PlatformAdministration.noneValue"));
      else if (vmPart.getUnspecified())
        vmLabel.setText(Lexicon.make("platform").getText("unspecifiedVm.label"));
      else
        vmLabel.setText(BVersion.formatNameVersion(vmPart, cx));
      
      // The CPU count is shown as reported, with no check for a negative value.
      numCpusLabel.setText(String.valueOf(sessionHostProperties.getNumCpus()));

      // A negative value means the daemon gave no reading and shows the unavailable text; for
      // example -1 shows that text and 37 shows "37%".
      int currentCpu = sessionHostProperties.getCurrentCpuUsage();
      if (currentCpu < 0)
      {
        currentCpuLabel.setText(getLexicon().getText("PlatformAdministration.unavailable"));
      }
      else
      {
        currentCpuLabel.setText(String.valueOf(currentCpu) + '%');
      }

      int overallCpu = sessionHostProperties.getOverallCpuUsage();
      if (overallCpu < 0)
      {
        overallCpuLabel.setText(getLexicon().getText("PlatformAdministration.unavailable"));
      }
      else
      {
        overallCpuLabel.setText(String.valueOf(overallCpu) + '%');
      }

      // Memory is formatted with DaemonFileUtil.kbFormat to match the KB headers in memoryPane; a
      // negative value shows unavailable.
      int freeMem = sessionHostProperties.getFreePhysicalMemory();
      if (freeMem < 0) freePhysicalMemoryLabel.setText(getLexicon().getText("PlatformAdministration.unavailable"));
      else freePhysicalMemoryLabel.setText(DaemonFileUtil.kbFormat.format(freeMem));

      int totalMem = sessionHostProperties.getTotalPhysicalMemory();
      if (totalMem < 0) totalPhysicalMemoryLabel.setText(getLexicon().getText("PlatformAdministration.unavailable"));
      else totalPhysicalMemoryLabel.setText(DaemonFileUtil.kbFormat.format(totalMem));

      // The pane is rebuilt from scratch so that the named value cells added below are not
      // duplicated on a reload.
      filesystemPane.removeAll();

      //add the header entries into the filesystemPane
      filesystemPane.add(null, new BNullWidget());
      // The first header cell is a BNullWidget, which leaves the name column's header blank.
      filesystemPane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "PlatformAdministration.totalKb"), true, BHalign.center));
      filesystemPane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "PlatformAdministration.freeKb"), true, BHalign.center));

      // File-count columns appear only when the OS name starts with one of the two prefixes
      // checked here. Otherwise both header cells, and below both cells of every drive row, are
      // BNullWidget placeholders, so the grid keeps five columns.
      boolean tridiumQnx = sessionHostProperties.getOsName().startsWith("qnx-jace") || sessionHostProperties.getOsName().startsWith("tridium-qnx7");
      if (tridiumQnx)
      {
        filesystemPane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "PlatformAdministration.currentFileCount"), true, BHalign.center));
        filesystemPane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "PlatformAdministration.maxFileCount"), true, BHalign.center));
      }
      else
      {
        filesystemPane.add(null, new BNullWidget());
        filesystemPane.add(null, new BNullWidget());
      }

      //add all the drives from the daemon to the filesystemPane
      SlotCursor<Property> c = sessionHostProperties.getFilesystemAttributes().getProperties();
      // Each property of the filesystem attributes is one drive. Its slot name is unescaped for
      // display, but the raw name is used as the prefix for the cell keys.
      while (c.next())
      {
        Property p = c.property();
        filesystemPane.add(null, new BLabel(SlotPath.unescape(p.getName()), BHalign.left));

        // Every property value is expected to be a BFilesystemAttributes; any other type would
        // throw ClassCastException, which propagates as a runtime exception.
        BFilesystemAttributes attrs = (BFilesystemAttributes) c.get();

        // Value cells are added under the property name plus a suffix ("total", "free", and below
        // "currentFile" and "maxFile"), so doRefresh can find them with filesystemPane.get. Name
        // and placeholder cells are unnamed because they never change.
        filesystemPane.add(p.getName()+"total", new BLabel(DaemonFileUtil.kbFormat.format(attrs.getTotalSpace()), BHalign.right));
        filesystemPane.add(p.getName()+"free", new BLabel(DaemonFileUtil.kbFormat.format(attrs.getFreeSpace()), BHalign.right));

        if (tridiumQnx)
        {
          // A negative file count shows the unavailable text; zero or above is shown as a number.
          String currentFileText = (attrs.getCurrentFileCount() < 0) ? getLexicon().getText("PlatformAdministration.unavailable") :
              String.valueOf(attrs.getCurrentFileCount());

          String maxFileText = (attrs.getMaxFileCount() < 0) ? getLexicon().getText("PlatformAdministration.unavailable") :
              String.valueOf(attrs.getMaxFileCount());

          filesystemPane.add(p.getName()+"currentFile", new BLabel(currentFileText, BHalign.right));
          filesystemPane.add(p.getName()+"maxFile", new BLabel(maxFileText, BHalign.right));
        }
        else
        {
          filesystemPane.add(null, new BNullWidget());
          filesystemPane.add(null, new BNullWidget());
        }
      }

      // The property array is read once. An empty array produces a single "none" label, and
      // otherwise there is one label per part.
      final Property[] otherProps = platform.getOtherParts().getPropertiesArray();
      otherGrid.removeAll();

      if (otherProps.length == 0)
      {
        otherGrid.add(null, new BLabel(getLexicon().getText("PlatformAdministration.noneValue")));
      }
      else
      {
        for(Property otherProp : otherProps)
        {
          // Each other part is cast to BGenericPart and formatted as a name and version.
          BGenericPart part = (BGenericPart)platform.getOtherParts().get(otherProp);
          otherGrid.add(null, new BLabel(BVersion.formatNameVersion(part, cx)));
        }
      }
      
      // The button column is rebuilt in this fixed order; conditional buttons appear only when the
      // host supports the servlet or feature checked beside them.
      buttons.removeAll();

      buttons.add(null, new BButton(detailsCommand));
      // Niagara 4 hosts with the "acctmgt" servlet get the user manager button; every other host
      // gets the authentication wizard button instead, never both.
      if( sessionHostProperties.isNiagara4() && sessionHostProperties.supportsServlet("acctmgt"))
        buttons.add(null, new BButton(manageUsersCommand));
      else
        buttons.add(null, new BButton(authCommand));
      if( sessionHostProperties.supportsServlet("systempw"))
        buttons.add(null, new BButton(systemPasswordCommand));
      buttons.add(null, new BButton(updatePortCommand));
      buttons.add(null, new BButton(sslSettingsCommand));
      buttons.add(null, new BButton(updateTimeCommand));
      // Whether the advanced options button appears is decided by AdvancedOptionsPrompt from the
      // session.
      if (AdvancedOptionsPrompt.sessionSupportsAdvancedOptions(session))
      {
        buttons.add(null, new BButton(advancedOptionsCommand));
      }
      buttons.add(null, new BButton(logSettingsCommand));
      buttons.add(null, new BButton(daemonOutputDialogCommand));
      if (sessionHostProperties.supportsServlet("qnx"))
      {
        buttons.add(null, new BButton(systemLogDialogCommand));
      }
      buttons.add(null, new BButton(runtimeProfilesCommand));
      if (sessionHostProperties.supportsServlet("nreconfig"))
      {
        buttons.add(null, new BButton(configureNreCommand));
      }

      buttons.add(null, new BButton(backupCommand));
      buttons.add(null, new BButton(commissioningCommand));

      buttons.add(null, new BButton(rebootCommand));

      // Backup is disabled while any station is starting or stopping. Hosts that are not Niagara 4
      // must also have no station running.
      backupCommand.setEnabled(  !BStationSurrogate.isAnyStationStarting(session) && !BStationSurrogate.isAnyStationStopping(session) && 
                               (sessionHostProperties.isNiagara4() || !BStationSurrogate.isAnyStationRunning(session)));

      // The reboot command works out its own enabled state.
      rebootCommand.checkEnabled();

      // Changing the time needs full access and at least one known time zone. The fallback above
      // keeps the length at 1 when the zone lookup fails.
      updateTimeCommand.setEnabled(sessionHostProperties.hasFullAccess() && timeZones.length > 0);
      
      // update port requires non TLS only mode
      boolean daemonTlsOnly = sessionHostProperties.getSslSupported() &&  // TLS supported
                              sessionHostProperties.getSslSettings() != null  &&  // SSL info provided in session
                              sessionHostProperties.getSslSettings().getSslLicensed() &&  // best guess from available info
                              sessionHostProperties.getSslSettings().getSslEnabled() &&   // TLS is enabled
                              sessionHostProperties.getSslSettings().getSslOnly();        // TLS only mode
      // Port change is disabled only when every condition in the chain holds. The null check comes
      // before the settings getters, so a session without SSL settings short-circuits to false.
      updatePortCommand.setEnabled(!(daemonTlsOnly));

      // The same null-first chain, requiring SSL support, settings present and a licence.
      sslSettingsCommand.setEnabled(
          sessionHostProperties.getSslSupported() && sessionHostProperties.getSslSettings() != null &&
          sessionHostProperties.getSslSettings().getSslLicensed());
      
      // commissioning requires full access on a Niagara 4 host without R2 enabled and without a local Niagara home
      boolean canCommission = sessionHostProperties.isNiagara4() &&
                              sessionHostProperties.getAccessLevel().atLeast(BDaemonAccessLevel.full) &&
                              !sessionHostProperties.getNiagaraR2Enabled() &&
                              !session.usesLocalNiagaraHome();
      // canCommission combines the four conditions above, which are Niagara 4, full access, R2 not
      // enabled, and no local Niagara home.
      commissioningCommand.setEnabled(canCommission);

      // Runtime profiles also require writable software and a session without a local Niagara
      // home.
      runtimeProfilesCommand.setEnabled(sessionHostProperties.isNiagara4() && !sessionHostProperties.getNiagaraR2Enabled() &&
                                        !sessionHostProperties.getIsSoftwareReadonly() &&
                                        !session.usesLocalNiagaraHome());

      // Must run before the two setEnabled calls below, because both read authenticationReadonly.
      checkAuthenticationReadonly();
      // The authentication wizard needs Niagara 4, restricted access or higher, and authentication
      // that is not read-only.
      authCommand.setEnabled(sessionHostProperties.isNiagara4() && sessionHostProperties.getAccessLevel().atLeast(BDaemonAccessLevel.restricted) && !authenticationReadonly);
      manageUsersCommand.setEnabled(sessionHostProperties.isNiagara4() && !authenticationReadonly);
      // check if the default password is present in the current session
      checkFactoryDefaultCredentials();

      // check for the SSHD message
      if( sessionHostProperties.supportsServlet("qnxsshd") || sessionHostProperties.supportsServlet("sshd"))
      {
        // The legacy flag picks which form of the SSH message is sent. SSH counts as enabled when
        // the reply carries a port attribute, meaning it does not default to -1, and any failure
        // clears the flag. When neither servlet is supported, sshdEnabled keeps its earlier value.
        boolean isLegacy = sessionHostProperties.supportsServlet("qnxsshd") ;

        try
        {
          SshdMessage msg = new SshdMessage(isLegacy);
          XElem elem = XParser.make(session.getInputStream(msg, 0)).parse();

          sshdEnabled = elem.geti("port", -1) != -1;
        }
        catch(Exception e)
        {
          sshdEnabled = false;
        }
      }
      if( sessionHostProperties.supportsServlet("systempw") )
      {
        try
        {
          // The reply's "default" and "readonly" attributes set the two flags, each defaulting to
          // false; any failure resets both. Without the "systempw" servlet both keep their earlier
          // values.
          XElem systemPasswordElem = XParser.make(session.getInputStream(new SystemPasswordMessage(), "text/xml")).parse();
          factoryDefaultSystemPassword = systemPasswordElem.getb("default", false);
          systemPasswordReadonly = systemPasswordElem.getb("readonly", false);
        }
        catch (Exception ex)
        {
          factoryDefaultSystemPassword = false;
          systemPasswordReadonly = false;
        }
      }
      

      // Reads systemPasswordReadonly, which is set just above.
      systemPasswordCommand.setEnabled(  sessionHostProperties.isNiagara4() && !systemPasswordReadonly);

      // check for Daemon Debug message
      try
      {
        // daemonDebugEnabled is only read when the "debug" servlet exists, and any failure clears
        // it.
        if (session.getHostProperties().supportsServlet("debug"))
        {
          XElem debugElem = XParser.make(session.getInputStream(new DaemonDebugMessage())).parse();
          daemonDebugEnabled = debugElem.getb("daemonDebug", false);
        }
      }
      catch(Exception e)
      {
        daemonDebugEnabled = false;
      }


      // check for QNX services message
      try
      {
        if (session.getHostProperties().supportsServlet("qnxinetd"))
        {
          // FTP and telnet count as enabled when the reply carries the "fp" and "tp" attributes; a
          // missing attribute defaults to -1 and means disabled.
          XElem elem = XParser.make(session.getInputStream(QnxInetdMessage.getInstance())).parse();

          ftpEnabled    = elem.geti("fp", -1) != -1;
          telnetEnabled = elem.geti("tp", -1) != -1;
        }
      }
      catch(Exception e)
      {
        ftpEnabled = false;
        telnetEnabled = false;
      }
      // Content is shown only after every step above succeeded, and the refresh timer starts last,
      // so doRefresh only runs once the labels and named filesystem cells exist.
      setContent(titlePane);

      startRefreshTimer();
    }
    catch(ConnectException ce)
    {
      // Ignored exception
    }
    catch(RuntimeException re)
    {
      // ripple through Runtime/BajaRuntime exceptions
      throw re;
    }
    catch(Exception e)
    {
      // Checked exceptions become BajaRuntimeException with the original as cause.
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Sets the HTTP and HTTPS port labels. A null key means "show the plain port number", and a
   * non-null key names the lexicon message shown instead. No SSL support, no licence, or SSL
   * disabled each set an HTTPS message. SSL-only mode sets the HTTP message, formatted with the
   * HTTP port, while HTTPS shows its port. SSL enabled but not exclusive leaves both keys null, so
   * both ports show as numbers.
   */
  protected void setDaemonHttpPortLabels(BDaemonSession session) 
  {
    String httpsLabel = null;
    String httpLabel = null;

    //check both http and https
    if (session.getHostProperties().getSslSupported()) 
    {
      BPlatformSSLSettings settings = session.getHostProperties().getSslSettings();
      // Only reached when SSL is supported, and settings come from the host properties.
      if (settings.getSslLicensed()) 
      {
        if (settings.getSslEnabled()) 
        {
          if (settings.getSslOnly()) 
          {
            httpLabel = "PlatformAdministration.port.disabled";
          }
        }
        else 
        {
          httpsLabel = "PlatformAdministration.command.sslSettings.status.sslDisabled";
        }
      }
      else 
      {
        httpsLabel = "PlatformAdministration.command.sslSettings.status.sslNotLicensed";
      }
    }
    else 
    {
      httpsLabel = "PlatformAdministration.sslNotSupported";
    }

    // set the labels
    if (httpLabel == null) 
    {
      daemonHttpPortLabel.setText(String.valueOf(session.getHostProperties().getHttpPort()));
    }
    else 
    {
      // The HTTP message gets the port number as its single argument, so the disabled message can
      // still show which port it was.
      daemonHttpPortLabel.setText(getLexicon().getText(httpLabel,
              new Object[]{String.valueOf(session.getHostProperties().getHttpPort())}));
    }

    if (httpsLabel == null) 
    {
      // Reached only when SSL is supported, licensed and enabled, so the SSL port is meaningful
      // here.
      daemonHttpsPortLabel.setText(String.valueOf(session.getHostProperties().getSslSettings().getSslPort()));
    }
    else 
    {
      // HTTPS status messages are shown lowercased.
      daemonHttpsPortLabel.setText(TextUtil.toLowerCase(getLexicon().getText(httpsLabel)));
    }
  }


  /**
   * Asks the daemon whether the session uses factory default credentials, reading the "default"
   * and "name" attributes of the user element under auth. The results go into locals and are
   * assigned together only after the reply is fully parsed. A missing auth or user element gives
   * false and null, and any exception also resets both. paint and UserManagementCommand read these
   * fields.
   */
  private void checkFactoryDefaultCredentials()
  {
    try
    {
      boolean tempDefaultCredentials = false;
      String tempDefaultUsername = null;

      XElem authInfo = XParser.make(getDaemonSession().getInputStream(new CheckDefaultCredentialsMessage(), "text/xml")).parse();
      XElem authElem = authInfo.elem("auth");
      if (authElem != null)
      {
        XElem userElem = authElem.elem("user");
        if (userElem != null)
        {
          tempDefaultCredentials = userElem.getb("default", false);
          tempDefaultUsername = userElem.get("name", null);
        }
      }

      factoryDefaultCredentials = tempDefaultCredentials;
      factoryDefaultUsername = tempDefaultUsername;
    }
    catch(Exception ignored)
    {
      factoryDefaultUsername = null;
      factoryDefaultCredentials = false;
    }
  }

  /**
   * Reads the "readonly" attribute of the auth element from the daemon. A missing element or any
   * exception leaves authenticationReadonly false, and the value is assigned only after a complete
   * parse.
   */
  private void checkAuthenticationReadonly()
  {
    try
    {
      boolean tempAuthenticationReadonly = false;
      XElem authInfo = XParser.make(getDaemonSession().getInputStream(new CheckAuthenticationReadonlyMessage(), "text/xml")).parse();

      XElem authElem = authInfo.elem("auth");
      if (authElem !=  null)
      {
        tempAuthenticationReadonly = authElem.getb("readonly",false);
      }

      authenticationReadonly = tempAuthenticationReadonly;
    }
    catch(Exception ignored)
    {
      authenticationReadonly = false;
    }
  }



  /**
   * Restarts polling on reactivation only when a session exists and no timer is already running,
   * so activation never starts a second timer.
   */
  public void activated()
  {
    super.activated();
    if (getDaemonSession() != null && !isRefreshTimerRunning()) startRefreshTimer();
  }
  
  /**
   * Stops polling the daemon while the view is not active.
   */
  public void deactivated()
  {
    super.deactivated();
    stopRefreshTimer();
  }

  /**
   * Runs under RESTART_LOCK, the lock RestartSessionCommand.send holds while it replaces the
   * session, so a refresh never runs in the middle of that; it also returns at once when
   * restarting is set. It updates only the live values, and relies on the named cells that
   * doLoadSession created.
   */
  public void doRefresh()
  {
    synchronized (RESTART_LOCK)
    {
      if (restarting)
      {
        return;
      }

      if (getDaemonSession() == null) return;
      try
      {
        // Re-fetches the host properties that all the getters below read.
        getDaemonSession().updateHostProperties();

        // timeZones is null until the first load, so the clock is not updated before doLoadSession
        // has run.
        if (timeZones != null && timeZones.length > 0)
        {
          XElem currentTimeElem = DaemonTimeUtil.getCurrentTimeElem(getDaemonSession());

          BTimeZone tz = null;
          BAbsTime dateTime = null;

          // With no time element, tz and dateTime stay null; the zone label is cleared, and the
          // date and time labels keep their previous text.
          if (currentTimeElem != null)
          {
            tz = DaemonTimeUtil.getLocalTimeZone(currentTimeElem, timeZones);
            dateTime = DaemonTimeUtil.getLocalTime(getDaemonSession(), currentTimeElem, tz, timeZones);
          }

          tzLabel.setText(tz == null ? "" : tz.toString());
          if (dateTime != null)
          {
            dateLabel.setText(dateTime.toDateString(null));

            // Built as hour, colon, minute padded to two digits, a space, then the zone display
            // name for daylight or standard time. For example, 9 hours and 5 minutes gives "9:05",
            // and the hour is not padded.
            StringBuilder timeString = new StringBuilder();
            timeString.append(dateTime.getHour());
            timeString.append(':');
            if (dateTime.getMinute() < 10) timeString.append('0');
            timeString.append(dateTime.getMinute());
            timeString.append(" ");
            timeString.append(dateTime.getTimeZone().getDisplayName(dateTime.inDaylightTime(), null));

            timeLabel.setText(timeString.toString());
          }
        }
      
        // Unlike doLoadSession, a negative reading here leaves the previous text instead of
        // switching to unavailable.
        int currentCpu = getDaemonSession().getHostProperties().getCurrentCpuUsage(); 
        if (currentCpu >= 0)
        {
          currentCpuLabel.setText(String.valueOf(currentCpu) + '%');
        }
      
        int overallCpu = getDaemonSession().getHostProperties().getOverallCpuUsage();
        if (overallCpu >= 0)
        {
          overallCpuLabel.setText(String.valueOf(overallCpu) + '%');
        }
      
        int freeMem = getDaemonSession().getHostProperties().getFreePhysicalMemory();
        if (freeMem >= 0)
        {
          freePhysicalMemoryLabel.setText(DaemonFileUtil.kbFormat.format(freeMem));
        }
      
        int totalMem = getDaemonSession().getHostProperties().getTotalPhysicalMemory();
        if (totalMem >= 0)
        {
          totalPhysicalMemoryLabel.setText(DaemonFileUtil.kbFormat.format(totalMem));
        }

        // Updates existing cells by their names. A drive that appeared since the last load has no
        // cells and is skipped by the null checks, and a drive that disappeared keeps its last
        // values.
        SlotCursor<Property> c = getDaemonSession().getHostProperties().getFilesystemAttributes().getProperties();
        while (c.next())
        {
          Property p = c.property();
          BFilesystemAttributes attrs = (BFilesystemAttributes) c.get();
          BLabel totalLabel = (BLabel) filesystemPane.get(p.getName()+"total");
          if (totalLabel != null) totalLabel.setText(DaemonFileUtil.kbFormat.format(attrs.getTotalSpace()));
          BLabel freeLabel = (BLabel) filesystemPane.get(p.getName()+"free");
          if (freeLabel != null) freeLabel.setText(DaemonFileUtil.kbFormat.format(attrs.getFreeSpace()));

          // The file-count cells exist only when doLoadSession added them for one of the two OS
          // prefixes, so on other hosts these lookups return null.
          BLabel currentFileLabel = (BLabel) filesystemPane.get(p.getName()+"currentFile");
          if (currentFileLabel != null)
          {
            String text = (attrs.getCurrentFileCount() < 0) ? getLexicon().getText("PlatformAdministration.unavailable") :
                String.valueOf(attrs.getCurrentFileCount());
            currentFileLabel.setText(text);
          }

          BLabel maxFileLabel = (BLabel) filesystemPane.get(p.getName()+"maxFile");
          if (maxFileLabel != null)
          {
            String text = (attrs.getMaxFileCount() < 0) ? getLexicon().getText("PlatformAdministration.unavailable") :
                String.valueOf(attrs.getMaxFileCount());
            maxFileLabel.setText(text);
          }
        }
      }
      catch (ConnectException e)
      {
        // Suppress exception because the refresh will attempt to connect and
        // will fail if connection has been dropped. This allows the user the check
        // if the connection has been lost without popping up an annoying dialog.
      }
      catch (AuthenticationException ae)
      {
        // An authentication failure during refresh is passed to reauthenticate instead of being
        // suppressed.
        reauthenticate(ae);
      }
    }
  }

  /**
   * Paints the view, then, when any warning flag is set, draws a translucent yellow box near the
   * lower right holding the warning icon and one line per warning. The lines follow the fixed
   * order of the checks below.
   */
  public void paint(Graphics g)
  {
    super.paint(g);
    
    StringBuilder faultBuilder = new StringBuilder();

    if (factoryDefaultCredentials)
    {
      faultBuilder.append(LexiconText.make(TYPE, "PlatformAdministration.defaultCredentialsWarning").getText(null));
    }
    if (sshdEnabled)
    {
      // A newline is added only before the second and later messages, so a single warning has no
      // leading blank line.
      if (faultBuilder.length() != 0) faultBuilder.append("\n");
      faultBuilder.append(LexiconText.make(TYPE, "PlatformAdministration.sshdEnabledWarning").getText(null));
    }

    if (factoryDefaultSystemPassword)
    {
      if (faultBuilder.length() != 0) faultBuilder.append("\n");
      faultBuilder.append(LexiconText.make(TYPE, "PlatformAdministration.defaultSystemPasswordWarning").getText(null));
    }

    if (daemonDebugEnabled)
    {
      if (faultBuilder.length() != 0) faultBuilder.append("\n");
      faultBuilder.append(LexiconText.make(TYPE, "PlatformAdministration.daemonDebugEnabledWarning").getText(null));
    }

    if (telnetEnabled)
    {
      if (faultBuilder.length() != 0) faultBuilder.append("\n");
      faultBuilder.append(LexiconText.make(TYPE, "PlatformAdministration.telnetEnabledWarning").getText(null));
    }

    if (ftpEnabled)
    {
      if (faultBuilder.length() != 0) faultBuilder.append("\n");
      faultBuilder.append(LexiconText.make(TYPE, "PlatformAdministration.ftpEnabledWarning").getText(null));
    }

    // The box is drawn only when at least one warning was collected.
    if (faultBuilder.length() != 0)
    {
      // The label is sized to its preferred size. The box sits 20 px in from the right and bottom
      // edges but never closer than 10 px to the left or top. For example, with a width of 800 and
      // a message width of 300, mx is max(10, 800-300-20) = 480, and the box spans x 470 to 790.
      double w = getWidth();
      double h = getHeight();
      
      BLabel msg = new BLabel(faultBuilder.toString(), BHalign.left);
      msg.setImage(faultIcon);
      msg.computePreferredSize();
      
      double mw = msg.getPreferredWidth();
      double mh = msg.getPreferredHeight();
      
      double mx = Math.max(10, w-mw-20);
      double my = Math.max(10, h-mh-20);
      
      // The label is laid out at its own origin, and the graphics are translated to (mx, my)
      // before painting, so it needs no offset of its own.
      msg.setBounds(0, 0, mw, mh);
      msg.doLayout(null);

      // Alpha 180 of 255 leaves the view partly visible under the yellow fill.
      g.setBrush(BColor.make(255, 255, 0, 180));
      g.fillRect(mx-10, my-10, mw+20, mh+20);
      
      g.setBrush(BColor.black);
      g.strokeRect(mx-10, my-10, mw+20, mh+20);
      
      g.translate(mx, my);
      msg.paint(g);
    }    
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  private class UpdateTimeCommand extends AsyncCommand
  {
    /**
     * Prompts for date, time and zone, sends them to the daemon, then warns about or acts on a
     * zone change before refreshing. Any Throwable is reported through CommandUtil.error.
     */
    public UpdateTimeCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.updateTime");
    }

    @Override
    public void doInvokeAsync()
    {
      try
      {
        // A null answer means the prompt was cancelled, and nothing is sent.
        BTimePrompt answer = BTimePrompt.prompt(BPlatformAdministration.this, getDaemonSession(), timeZones);
        if (answer != null)
        {
          // Read before the update is sent, so it holds the zone as it was before this change.
          BTimeZone currentTz = DaemonTimeUtil.getLocalTimeZone(getDaemonSession());
          // The last argument is true only for hosts that are not Niagara 4.
          getDaemonSession().sendMessage(new UpdateTimeMessage(answer.getDateTime(), answer.getBajaTimeZoneId(),
                                                               answer.getTimeZone(),
                                                               !getDaemonSession().getHostProperties().isNiagara4()));

          // the applied time zone differs from the chosen one
          if (!answer.getTimeZone().getId().equals(answer.getBajaTimeZoneId()))
          {
            // Shown when the applied zone's id differs from the chosen id, with both passed into
            // the message.
            BDialog.warning(BPlatformAdministration.this,
                            getLexicon().getText("PlatformAdministration.command.updateTime.usingUtcTitle"),
                            getLexicon().getText("PlatformAdministration.command.updateTime.usingUtcMessage",
                                                 new Object[]{answer.getBajaTimeZoneId(), answer.getTimeZone()}));
          }
          else if (!currentTz.getId().equals(answer.getTimeZone().getId()))
          {
            // On this one model name, a zone change offers a reboot. Answering yes reboots and
            // returns, skipping the refresh.
            if (getDaemonSession().getHostProperties().getModelName().equals("JNXS"))
            {
              if (BDialog.yes == BDialog.confirm(BPlatformAdministration.this,
                                                 getLexicon().getText("PlatformAdministration.command.updateTime.tzTitle"),
                                                 getLexicon().getText("PlatformAdministration.command.updateTime.nxs.tzMessage",
                                                                      new Object[]{answer.getBajaTimeZoneId()})))
              {
                rebootCommand.doReboot();
                return;
              }
            }
            else if (areAppsRunning())
            {
              // On other models the user is only warned, and only when apps are running.
              BDialog.warning(BPlatformAdministration.this,
                              getLexicon().getText("PlatformAdministration.command.updateTime.tzTitle"),
                              getLexicon().getText("PlatformAdministration.command.updateTime.tzMessage",
                                                   new Object[]{answer.getBajaTimeZoneId()}));
            }
          }
          // Reached after the warnings and when the reboot is declined, so the time labels pick up
          // the new values.
          refresh();
        }
      }
      catch (Throwable t)
      {
        CommandUtil.error(this, t);
      }
    }
  }

  private class RestartSessionCommand extends Command
  {
    /**
     * Base for commands that make the daemon restart and then move the workbench to a new session.
     * Subclasses choose the message and port, and send does the stop, restart, reconnect sequence.
     */
    public RestartSessionCommand(BPlatformAdministration platAdmin, BModule module, String label)
    {
      super(platAdmin, module, label);
    }

    /**
     * For SSL changes, if the current session reports that the new settings need a downgrade, the
     * new session is built on the host's HTTP port; otherwise it is a new session at the given
     * port.
     */
    public void send(UpdateSSLSettingsMessage message, int port)
      throws ConnectException, AuthenticationException
    {
      BDaemonSession newSession;
      if (getDaemonSession().shouldDowngrade(message.getSettings()))
      {
        newSession = BDaemonSession.make(getDaemonSession().getHost(),
                                         getDaemonSession().getHostProperties().getHttpPort());
      }
      else
      {
        // Create a session at the new port.
        newSession = getDaemonSession().newSession(port);
      }

      send(message, port, newSession);
    }

    public void send(DaemonMessage message, int port)
      throws ConnectException, AuthenticationException
    {
      // For any other message the new session is always opened at the given port.
      send(message, port, getDaemonSession().newSession(port));
    }

    public void send(DaemonMessage message, int port, BDaemonSession newSession)
      throws ConnectException, AuthenticationException
    {
      // Stops the refresh timers of every view on this host, so none of them polls the daemon
      // while it restarts.
      BDaemonSessionView.stopAllRefreshTimers(getWbShell(), getDaemonSession().getHost());
      
      // Get the credentials from the current session.
      BUsernameAndPassword currentCredentials = (BUsernameAndPassword) getDaemonSession().getCredentials();
      
      // The shell is taken before the old session is disconnected, because reconnect needs it
      // afterwards.
      BWidgetShell shell = getOwner().getShell();
      
      // Create a new copy of the credentials to avoid synchronization issues.
      final BUsernameAndPassword credentials = new BUsernameAndPassword(currentCredentials.getUsername(), currentCredentials.getPassword());

      synchronized(RESTART_LOCK)
      {
        try
        {
          // Set under the lock and cleared in finally, so the flag is reset even when the send or
          // reconnect throws.
          restarting = true;

          // send message to do the restart
          sendMessage(message, shell);

          // Set the credentials on the new session.
          newSession.setCredentials(credentials, false);
    
          // The credentials go on the new session before the hyperlink, so the workbench can log
          // in without prompting.
          reconnect(credentials, shell, newSession);
        }
        catch (Exception e)
        {
          // On failure, a new session that never connected is removed from the host's navigation
          // children before the exception is rethrown.
          log.log(Level.SEVERE, "Failed to send restart session command", e);
          if (!newSession.isConnected())
          {
            newSession.getHost().removeNavChild(newSession);
          }
          throw e;
        }
        finally
        {
          restarting = false;
        }
      }
      
      // Only reached when no exception was thrown, so a failed restart leaves this view's timer
      // stopped.
      startRefreshTimer();
    }

    /**
     * Enters the busy state only on workbench shells. It sends the message, disconnects the old
     * session, and waits 3500 ms for the daemon to come back. An interrupt ends the wait early,
     * and the busy state is exited in finally in every case.
     */
    protected void sendMessage(DaemonMessage message, BWidgetShell shell)
    throws ConnectException
  {
    final boolean useShell = shell != null && shell instanceof BWbShell;
    try
    {
      if (useShell) shell.enterBusy();
      // Send the message to the platform.
      getDaemonSession().sendMessage(message);
      // Disconnect from the current session.
      getDaemonSession().disconnect(false);
      // Wait for the daemon to restart.
      Thread.sleep(3500);
    }
    catch (InterruptedException e)
    {
      // Stop waiting if the thread is interrupted.
      return;
    }
    finally
    {
      if (useShell) shell.exitBusy();
    }
  }
    
    /**
     * Opens the new session only on workbench shells, replacing the current view with this view
     * type at the new session's normalized ORD. On other shells nothing is opened. A Niagara
     * workbench shell with an active ORD target also gets its navigation tree synchronized.
     */
    private void reconnect(BUsernameAndPassword credentials, BWidgetShell shell, BDaemonSession newSession)
    {
      // Attempt to connect again using the new session.
      if (shell != null && shell instanceof BWbShell)
      {
        final BWbShell wbShell = (BWbShell)shell;
        final BOrd hyperlinkOrd = BOrd.make(newSession.getAbsoluteOrd().normalize(), new ViewQuery(TYPE.toString()));
        
        wbShell.hyperlink(new NHyperlinkInfo(hyperlinkOrd, BHyperlinkMode.replace, true, credentials));

        // Need to sync tree for Niagara workbench in case the session
        // has an active OrdTarget.
        if (shell instanceof BNiagaraWbShell)
        {
          final BNiagaraWbShell nwbShell = (BNiagaraWbShell)shell;
          if (nwbShell.getActiveOrdTarget() != null)
          {
            nwbShell.syncTree();
          }
        }
      }
    }
  }
  


  private class UpdatePortCommand extends RestartSessionCommand
  {
    public UpdatePortCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.updatePort");
    }

    /**
     * Asks for a new HTTP port. A value of zero or less, or the current port, does nothing.
     * Otherwise the daemon is told to change ports and the view reconnects as the comments below
     * explain, and any failure shows an error dialog.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        int newPort = BPortPrompt.getPort(BPlatformAdministration.this, getDaemonSession().getHostProperties().getHttpPort());

        if (newPort > 0 && newPort != getDaemonSession().getHostProperties().getHttpPort())
        {
          // if we update the port with a connection on the system port, we just go back to
          // the system port, this is important because we might not be able to connect to
          // the offline port
          if (getDaemonSession().getRemotePort() == getDaemonPlatform().getPort())
          {
            // Connected on the platform's configured port, so the new port is used for
            // reconnecting.
            send(new UpdateDaemonMessage(newPort), newPort);
          }
          else // otherwise, we stay on the same port when reconnecting
          {
            send(new UpdateDaemonMessage(newPort), getDaemonSession().getRemotePort());
          }
        }
      }
      catch (Exception e)
      {
        BDialog.error(BPlatformAdministration.this, 
                      getLexicon().getText("PlatformAdministration.command.updatePort.errorTitle"),
                      getLexicon().getText("PlatformAdministration.command.updatePort.errorMessage"),
                      e);
      }
      return null;
    }
  }

  private class UserManagementCommand extends Command
  {
    public UserManagementCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.manageUsers");
    }

    /**
     * Shows the native user table in a dialog. While factory default credentials remain, and the
     * session user is not that default account, the dialog reopens until the user cancels. Refresh
     * timers for the host are stopped throughout and restarted in finally.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      // Snapshot taken before the dialog, so finally reloads the view only when defaults were
      // present at the start, which clears the warning and resets button states.
      boolean factoryDefaultsWerePresent = factoryDefaultCredentials;
      try
      {
        BDaemonSessionView.stopAllRefreshTimers(getWbShell(), getDaemonSession().getHost());

        if (factoryDefaultCredentials)
        {
          BSessionInfo sessionInfo = getDaemonSession().getSessionInfo();

          // A null default username makes this comparison false, which selects the "not logged in"
          // message.
          if (sessionInfo.getUsername().equalsIgnoreCase(factoryDefaultUsername))
          {
            BDialog.open(BPlatformAdministration.this,
              lexicon.getText("UserManager.defaultCredentialsDetected.title"),
              lexicon.getText("UserManager.defaultCredentialsLoggedIn.header"),
              BDialog.ok, BDialog.WARNING_ICON, (String) null);
          }
          else
          {
            BDialog.open(BPlatformAdministration.this,
              lexicon.getText("UserManager.defaultCredentialsDetected.title"),
              lexicon.getText("UserManager.defaultCredentialsNotLoggedIn.header"),
              BDialog.ok, BDialog.WARNING_ICON, (String) null);
          }
        }

        BGridPane headerContent = new BGridPane(1);
        headerContent.setColumnAlign(BHalign.left);

        if (authenticationReadonly)
        {
          headerContent.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "UserManager.label.readonly"), true));
        }
        headerContent.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "UserManager.label.users"), true));

        BFlowPane header = new BFlowPane(BHalign.left);
        header.add(null, headerContent);

        BNativeUserTable userTable = new BNativeUserTable(true);
        userTable.loadSession(getDaemonSession());

        BEdgePane userPane = new BEdgePane(null, userTable.getFipsCheckBox(), null, null, new BBorderPane(userTable, BBorder.inset, BInsets.DEFAULT));
        // 004 and 000 are octal literals, with the values 4 and 0.
        BEdgePane layoutPane = new BEdgePane(new BBorderPane(header, 004, 000, 000, 004),
            new BBorderPane(userTable.getButtonPane(), 4, 0, 0, 0),
            null, null,
            userPane);

        BConstrainedPane content = new BConstrainedPane(layoutPane);
        // The dialog content is at least 650 by 300.
        content.setMinSize(650, 300);

        // When no defaults were present at the start, the loop body runs once and exits.
        do
        {
          BDialog.open(BPlatformAdministration.this, getLexicon().getText(("UserManager.viewDesc")), content, BDialog.ok);

          // Skip this if we don't have factory default credentials.
          if (factoryDefaultCredentials)
          {
            // Re-queries the daemon after each close, so removing the default account in the table
            // ends the loop.
            checkFactoryDefaultCredentials();

            BSessionInfo sessionInfo = getDaemonSession().getSessionInfo();


            // Returning from inside the try still runs the finally block, so the reload and timer
            // restart happen on every exit path.
            if (!factoryDefaultCredentials || sessionInfo.getUsername().equalsIgnoreCase(factoryDefaultUsername))
            {
              return null;
            }

            int result = BDialog.open(BPlatformAdministration.this,
                lexicon.getText("UserManager.mustRemoveDefault.title"),
                lexicon.getText("UserManager.mustRemoveDefault.header"),
                BDialog.ok | BDialog.cancel, BDialog.ERROR_ICON, (String) null);
            // Cancel gives up on forcing removal, and finally still runs.
            if (result == BDialog.cancel)
            {
              return null;
            }
          }
        } while (factoryDefaultCredentials);
      }
      finally
      {
        if (factoryDefaultsWerePresent) doLoadSession(getDaemonSession(), null);
        BDaemonSessionView.startAllRefreshTimers(getWbShell(), getDaemonSession().getHost());
      }

      return null;
    }
  }

  private class AuthenticationCommand extends Command
  {
    public AuthenticationCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.updateAuth");
    }
    
    /**
     * Runs the authentication wizard with refresh timers stopped. An error is reported instead of
     * thrown, and finally reloads the view when factory defaults were present and restarts the
     * timers.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      boolean factoryDefaultsWerePresent = factoryDefaultCredentials;
      try
      {
        BDaemonSessionView.stopAllRefreshTimers(getWbShell(), getDaemonSession().getHost());
        BWizard.open(BPlatformAdministration.this, new AuthenticationWizardModel(getDaemonSession()));
      }
      catch (Throwable t)
      {
        CommandUtil.error(this, t);
        return null;
      }
      finally
      {
        if (factoryDefaultsWerePresent) doLoadSession(getDaemonSession(), null);
        BDaemonSessionView.startAllRefreshTimers(getWbShell(), getDaemonSession().getHost());
      }
      return null;
    }
  }
  
  private class ConfigDetailsCommand extends AsyncCommand
  {
    public ConfigDetailsCommand(DaemonSessionTaskListener taskListener)
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.configDetails");
      this.taskListener = taskListener;
    }
    
    @Override
    public void doInvokeAsync() 
    {
      try
      {
        // The platform is cast to BRemoteDaemonPlatform, and the dialog offers copy and close
        // commands. Any exception is rethrown wrapped with a lexicon message.
        BConfigDetailsPane pane = new BConfigDetailsPane((BRemoteDaemonPlatform) getDaemonPlatform(), getAppSurrogates(), taskListener);
        BCommandDialog.open(BPlatformAdministration.this, 
                            getLexicon().getText("PlatformAdministration.command.configDetails.label"), 
                            pane, 
                            new DialogCommand[] {pane.getCopyCommand(), DialogCommand.makeClose(pane)});      
        
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(getLexicon().getText("PlatformAdministration.command.configDetails.exception"), e);
      }
    }
  
    /**
     * The view passed in at construction; the details pane receives it as its task listener.
     */
    private DaemonSessionTaskListener taskListener = null;
  }
  
  private class LogSettingsCommand extends Command
  {
    public LogSettingsCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.logSettings");
    }

    /**
     * Loads the log settings view, blocking until loaded, and shows it in a message dialog.
     * saveValue runs after the dialog closes without checking how it was closed, then the view
     * refreshes.
     */
    public CommandArtifact doInvoke()
      throws Exception 
    {
      BDaemonLogSettingsView view = new BDaemonLogSettingsView();
      view.loadValue(getDaemonSession(), BLOCK_UNTIL_LOADED_CX);

      BCommandDialog.message(getOwner(), 
                             getLexicon().getText("PlatformAdministration.command.logSettings.dlgTitle"), 
                             view);

      view.saveValue();

      // refresh the view after the log settings have changed
      refresh();

      return null;
    }
  }

  private class SSLSettingsCommand extends RestartSessionCommand
  {
    public SSLSettingsCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.sslSettings");
    }

    /**
     * Shows the SSL settings view with save and cancel. Only an ok result sends the new settings,
     * which makes the daemon restart, and the workbench reconnects through the SSL overload of
     * send, including its downgrade check.
     */
    public CommandArtifact doInvoke()
      throws Exception 
    {
      BDaemonSSLSettingsView view = new BDaemonSSLSettingsView();
      view.loadValue(getDaemonSession(), BLOCK_UNTIL_LOADED_CX);
      
      DialogCommand[] command = new DialogCommand[] {view.getSaveCommand(), DialogCommand.makeCancel(view)};
      String title = getLexicon().getText("PlatformAdministration.command.sslSettings");
      int retVal = BCommandDialog.open(getOwner(), title, view, command);
      if (retVal == BDialog.ok)
      {
        BPlatformSSLSettings current = getDaemonPlatform().getPlatformSSLSettings();
        BPlatformSSLSettings newSettings = view.getSettings();
        
        // inform user that changing this setting requires a reboot
        if (!current.getUseExtendedMasterSecret().equals(newSettings.getUseExtendedMasterSecret()))
        {
          BDialog.info(BPlatformAdministration.this, 
              getLexicon().getText("PlatformAdministration.command.sslSettings.extendedMasterSecret.reboot.title"), 
              getLexicon().getText("PlatformAdministration.command.sslSettings.extendedMasterSecret.reboot"));
        }

        // The algorithm update flag is true only for Niagara 4 hosts.
        boolean updateAlgorithm = getDaemonSession().getHostProperties().isNiagara4();
        if (current != null && 
            getDaemonSession().getRemotePort() == current.getSslPort())
        {
          // Connected on the current SSL port, so the reconnect follows the new SSL port.
          send(new UpdateSSLSettingsMessage(newSettings, updateAlgorithm), newSettings.getSslPort());
        }
        else // otherwise, we stay on the same port when reconnecting
        {
          send(new UpdateSSLSettingsMessage(newSettings, updateAlgorithm), getDaemonSession().getRemotePort());
        }
      }
      
      return null;
    }
  }

  
  /**
   * Command to open the daemon output dialog
   *
   */
  private class DaemonOutputDialogCommand extends Command
  {
    public DaemonOutputDialogCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.outputDialog");
    }
    
    /**
     * Opens the daemon output dialog for the current session and returns no artifact.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      BOutputDialog dlg = new BOutputDialog(getOwner(), getDaemonSession());
      dlg.open();
      
      return null;
    }
  }
  
  private class SystemLogDialogCommand extends Command
  {
    public SystemLogDialogCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.systemLogDialog");
    }
    
    public CommandArtifact doInvoke() throws Exception
    {
      // Only reachable on hosts with the "qnx" servlet, because doLoadSession shows this button
      // only then.
      BSystemLogDialog dlg = new BSystemLogDialog(getOwner(), getDaemonSession());
      dlg.open();
      
      return null;
    }
  }

  public class RuntimeProfileCommand extends Command
  {
    public RuntimeProfileCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.runtimeProfile");

    }
    /**
     * The profile label is refreshed from the platform after the wizard closes, whatever the
     * wizard's outcome.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      BWizard.open(BPlatformAdministration.this, new RuntimeProfileWizardModel(BPlatformAdministration.this, getDaemonSession()));
      runtimeProfilesLabel.setText(String.join(",", getDaemonPlatform().getEnabledRuntimeProfileNames()));
      return null;
    }
  }
  
  /**
   * Command to update the system password.
   */
  private class UpdateSystemPasswordCommand extends Command
  {
    public UpdateSystemPasswordCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.systemPassword");
    }

    /**
     * The snapshot is taken before the prompt. The view reloads only when the prompt reports
     * success and the default system password had been flagged, so the warning goes away.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      boolean factorySystemPassphraseWasPresent = factoryDefaultSystemPassword;
      
      // if update was successful and default password was present then re-load session to refresh the current state
      if (SystemPasswordPrompt.updateSettings(BPlatformAdministration.this, getDaemonSession()) && factorySystemPassphraseWasPresent)
        doLoadSession(getDaemonSession(), null);
      return null;
    }
  }
  
  /**
   * Command to edit the daemon advanced options.
   * 
   */
  public class AdvancedOptionsCommand extends Command
  {
    public AdvancedOptionsCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.advancedOptions");
    }
    
    /**
     * Invoke the command
     */
    public CommandArtifact doInvoke() throws Exception
    {
      // The current default-credentials flag is passed to the prompt, and a successful update
      // reloads the whole view.
      if (AdvancedOptionsPrompt.updateSettings(BPlatformAdministration.this, getDaemonSession(), factoryDefaultCredentials))
      {
        // if update was successful refresh the data
        doLoadSession(getDaemonSession(), null);
      }
      return null;
    }
  }



  public class NreConfigurationCommand extends Command
  {

    public NreConfigurationCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.nreConfiguration");
    }

    @Override
    public CommandArtifact doInvoke() throws Exception
    {
      // A null prompt or no changes sends nothing. After sending, a RAM disk change offers a
      // reboot. Otherwise, running apps lead to an offer to restart them, or to reboot when
      // station restart is not allowed, and with no apps running an info dialog is shown.
      try
      {
        BNreConfigurationPrompt prompt = BNreConfigurationPrompt.prompt(BPlatformAdministration.this, getDaemonSession());
        if (prompt != null && prompt.changesOccurred)
        {
          getDaemonSession().sendMessage(prompt.updateMessage);
          if (prompt.ramDiskChangeOccurred)
          {
            int retVal = BDialog.confirm(BPlatformAdministration.this,
                    getLexicon().getText("PlatformAdministration.command.nreConfiguration.finishTitle"),
                    getLexicon().getText("PlatformAdministration.command.nreConfiguration.finishMessageReboot"));

            if (BDialog.yes == retVal)
            {
              rebootCommand.doReboot();
            }
          }
          else
          {
            if( areAppsRunning() )
            {
              int retVal = BDialog.confirm(BPlatformAdministration.this,
                      getLexicon().getText("PlatformAdministration.command.nreConfiguration.finishTitle"),
                      getLexicon().getText("PlatformAdministration.command.nreConfiguration.finishMessageRestart"));

              if (BDialog.yes == retVal)
              {
                if(getDaemonSession().getHostProperties().getAllowStationRestart())
                {
                  BAppSurrogate[] apps = getAppSurrogates();

                  // restart each running application
                  for( BAppSurrogate app : apps )
                  {
                    // Only apps that are running are restarted, each asynchronously.
                    if( app.isAppRunning() )
                      app.restartAppAsync();
                  }
                }
                else
                {
                  // reboot the system if station restart is not allowed
                  rebootCommand.doReboot();
                }
              }
            }
            else
            {
              BDialog.info(BPlatformAdministration.this,
                      getLexicon().getText("PlatformAdministration.command.nreConfiguration.finishTitle"),
                      getLexicon().getText("PlatformAdministration.command.nreConfiguration.finishMessage"));
            }

          }
        }
      }
      catch (Throwable t)
      {
        CommandUtil.error(this, t);
      }
      return null;
    }
  }

  public class CommissioningCommand extends Command
  {
    public CommissioningCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.commissioning");
    }

    /**
     * The host model is checked first; a model that cannot be commissioned gets an error naming
     * the model, and the wizard is not opened.
     */
    public CommandArtifact doInvoke()
    {
      // verify that the host model allows commissioning
      if (!CommissioningWizardModel.hostModelAllowsCommissioning(getDaemonSession()))
      {
        BDialog.error(getOwner(), getLexicon().getText("CommissioningWizard.cannotCommission", new Object[]{getDaemonSession().getHostProperties().getModelName()}) );
        return null;
      }

      try
      {
        BDaemonSessionView.stopAllRefreshTimers(getWbShell(), getDaemonSession().getHost());
        // Refresh timers stay stopped while the wizard runs, and finally restarts them even after
        // an error.
        BWizard.open(getOwner(), new CommissioningWizardModel(getOwner(), getDaemonSession(), false));
      }
      catch (Throwable t)
      {
        CommandUtil.error(this, t);
        return null;
      }
      finally
      {
        BDaemonSessionView.startAllRefreshTimers(getWbShell(), getDaemonSession().getHost());
      }
 
      return null;
    }
  }

  public class BackupCommand extends AsyncCommand
  {
    public BackupCommand()
    {
      super(BPlatformAdministration.this, TYPE.getModule(), "PlatformAdministration.command.backup");
    }

    @Override
    public void doInvokeAsync()
    {
      // Backs up through a running station when there is one, otherwise through the daemon. Any
      // Throwable, including a cancelled login, is reported through CommandUtil.error.
      try
      {
        BStationSurrogate[] stations = BStationSurrogate.makeAll(getDaemonSession());

        // dump out if any of the stations status return Starting or Stopping
        for(BStationSurrogate station : stations)
        {
          // Any station that is starting or stopping aborts the backup with an error naming that
          // station.
          if( station.isStationStarting() )
          {
            BDialog.error(getOwner(),
                          getLexicon().getText("PlatformAdministration.command.backup.stationStartingTitle"),
                          getLexicon().getText("PlatformAdministration.command.backup.stationStartingMessage", new Object[]{station.getStationName()}));
                          return;
          }
          if( station.isStationStopping() )
          {
            BDialog.error(getOwner(),
                          getLexicon().getText("PlatformAdministration.command.backup.stationStoppingTitle"),
                          getLexicon().getText("PlatformAdministration.command.backup.stationStoppingMessage", new Object[]{station.getStationName()} ));
            return;
          }
        }

        // if any station is currently running, perform backup via station connection by default
        if( BStationSurrogate.isAnyStationRunning(getDaemonSession()) )
        {
          // Only the first running station in array order is used, and the user must confirm
          // before connecting.
          for(BStationSurrogate station : stations)
          {
            // once we find the first running station , fire the backup directly on the station
            if( station.isStationRunning() )
            {
              if( BDialog.yes !=
                  BDialog.confirm(getOwner(),
                                  getLexicon().getText("PlatformAdministration.command.backup.connectStationTitle"),
                                  getLexicon().getText("PlatformAdministration.command.backup.connectStationMessage", new Object[]{station.getStationName()} ),
                                  BDialog.yesNo))
              {
                return;
              }

              // attempt to connect to station
              BOrd stationOrd = station.getFoxsOrd();
              // The secure station ORD is preferred, with the plain one used when the secure ORD
              // is null.
              if( stationOrd.isNull() ) stationOrd = station.getFoxOrd();

              // we will need to attempt a reconnect here if the password is incorrect, so go into a loop to do so

              OrdTarget target = null;
              // Retries until the ORD resolves. A cancelled login is rethrown, a change-user
              // request removes the saved user for that realm and tries again, other
              // authentication failures try again, and an unresolved ORD quietly ends the command.
              while(target == null)
              {
                WbAuthenticationClient authenticationClient = new WbAuthenticationClient(getOwner());
                try
                {
                  target = stationOrd.resolve(BLocalHost.INSTANCE, null, authenticationClient);
                }
                catch (CancelledAuthenticationException e)
                {
                  throw e;
                }
                catch (ChangeUserAuthenticationException e)
                {
                  AuthUtil.removeSavedUser(e.getAuthenticationRealm().getAuthenticationRealmName());
                }
                catch (AuthenticationException e)
                {
                  authenticationClient.setException(e);
                }
                catch(UnresolvedException e)
                {
                  return;
                }
              }

              // we should have a valid station target, invoke the backup manager via reflection
              Class<?> cls = Sys.loadClass("backup", "com.tridium.backup.ui.BBackupManager");
              Method method = cls.getMethod("stationBackupCommand", new Class[]{BWidget.class, BObject.class});
              method.invoke(null, new Object[]{getOwner(), target.get()});
              return;
            }
          }
          // Reached only if a station was reported running but none in the array reports running;
          // no backup is done.
          return;
        }

        // no station is running, use the daemon to back up the platform
        Command cmd = new BackupDistCommand(getOwner(), getDaemonPlatform(), getCurrentContext());
        cmd.invoke();
      }
      catch (Throwable t)
      {
        CommandUtil.error(this, t);
      }
    }
  }

  /**
   * Fields are typed Command so doLoadSession can call setEnabled on each; every one is assigned
   * once in the constructor.
   */
  private Command updatePortCommand;
  private Command authCommand;
  private Command manageUsersCommand;
  private Command updateTimeCommand;
  private Command detailsCommand;
  private Command logSettingsCommand;
  private Command daemonOutputDialogCommand;
  private Command systemLogDialogCommand;
  private RebootCommand rebootCommand;
  private Command runtimeProfilesCommand;
  private Command commissioningCommand;
  private Command backupCommand;
  private Command sslSettingsCommand;
  private Command systemPasswordCommand;
  private Command advancedOptionsCommand;
  private Command configureNreCommand;

  private BLabel bajaVersionLabel;

  private BLabel daemonVersionLabel;

  private BLabel homeDirLabel;
  /**
   * This field and userHomeDirLabel are removed from the ledger on hosts that are not Niagara 4.
   */
  private BLabel userHomeDirDescription;
  private BLabel userHomeDirLabel;

  private BLabel addressLabel;

  private BLabel hostIdLabel;

  private BLabel archLabel;

  private BLabel osLabel;

  private BLabel nreLabel;

  /**
   * Both port labels are set only in setDaemonHttpPortLabels.
   */
  private BLabel daemonHttpPortLabel;
  private BLabel daemonHttpsPortLabel;

  private BLabel modelLabel;

  private BLabel productLabel;

  private BLabel runtimeProfilesLabel;

  private BLabel vmLabel;

  private BLabel niagaraStationsLabel;

  private BLabel timeLabel;

  private BLabel dateLabel;

  private BLabel tzLabel;

  private BLabel numCpusLabel;

  private BLabel currentCpuLabel;

  private BLabel overallCpuLabel;

  /**
   * Holds named value cells keyed by drive name plus suffix; doRefresh finds them by those names.
   */
  private BGridPane filesystemPane;

  private BLabel totalPhysicalMemoryLabel;

  private BLabel freePhysicalMemoryLabel;

  /**
   * Null until the first doLoadSession; after that it holds at least the OS zone when the full
   * lookup fails.
   */
  private BTimeZone[] timeZones;

  /**
   * Set by checkFactoryDefaultCredentials; it drives a paint warning, the user manager's reopen
   * loop and the advanced options prompt.
   */
  private boolean factoryDefaultCredentials;

  /**
   * Null when the daemon reports no default user or the query fails.
   */
  private String factoryDefaultUsername;

  private boolean authenticationReadonly;

  /**
   * This and the flags below default to false, are updated in doLoadSession, and each adds one
   * line to the warning box in paint.
   */
  private boolean sshdEnabled;

  private boolean factoryDefaultSystemPassword;

  private boolean systemPasswordReadonly;

  private boolean daemonDebugEnabled;

  private boolean ftpEnabled;

  private boolean telnetEnabled;

  private BLabel sedonaLabel;

  private BLabel sedonaStatus;

  private BLabel niagaraR2Label;

  private BLabel niagaraR2Status;

  private BGridPane buttons;

  private BGridPane otherGrid;

  private BGridPane ledger;
  
  private BTitlePane titlePane;

  /**
   * One shared icon for the warning box in every instance.
   */
  static BImage faultIcon = BImage.make("module://icons/x32/warning.png");
  
  /**
   * The number pattern comes from the "Formats.mb" key of the platform lexicon.
   */
  public static DecimalFormat mbFormat = new DecimalFormat(Lexicon.make("platform").getText("Formats.mb"));
  
  //
  // Restarting
  
  private final Object RESTART_LOCK = new Object();
  /**
   * RESTART_LOCK is an instance field, so it coordinates only this view's refresh with its own
   * restart commands; restarting is read and written only while that lock is held.
   */
  private boolean restarting = false;
  
}
