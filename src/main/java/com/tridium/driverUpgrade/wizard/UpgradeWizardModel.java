/*
 * Drives the driver-upgrade wizard as a chain of six linked steps and holds the state those steps
 * share. The constructor creates the first, connect, backup-filename, process, review and finish
 * steps and links them in that order. The back, next and init methods follow each step's priorStep
 * or nextStep link, pass over steps that report isSkipped, and hand the result to update, which
 * records the current step. As the user advances, steps read and write the public fields: host,
 * credentials, ports, platform, backup path, chosen station, bog file and daemon session. Fox
 * session helpers and a license check are built on those fields, and finish can open the
 * conversion job.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BDaemonPlatform;
import com.tridium.install.InstallScenario;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.license.LicenseInfo;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.file.BDirectory;
import javax.baja.file.FilePath;
import javax.baja.fox.BFoxProxySession;
import javax.baja.gx.Size;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.platform.ICancelHint;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.workbench.BWbShell;

public class UpgradeWizardModel extends WizardModel implements ICancelHint
{
  public UpgradeWizardModel(BWidget owner, Context cx) throws Exception
  {
    this.owner = owner;
    this.cx = cx;
    
    // The wizard starts on this step, and init moves forward from it past any skipped steps.
    BFirstStep               first   = new BFirstStep(this);
    this.currentStep = first;
    
    BConnectStep             connect = new BConnectStep(this);
    first.setStepAfterSection(connect);
    
    BChooseBackupFilenameStep backup = new BChooseBackupFilenameStep(this);
    connect.setStepAfterSection(backup);
    
    BProcessBogStep           process = new BProcessBogStep(this);
    backup.setStepAfterSection(process);
    
    BUpgradeReviewStep              review  = new BUpgradeReviewStep(this);
    process.setStepAfterSection(review);
    
    BFinishStep       finish  = new BFinishStep(this);
    review.setStepAfterSection(finish);
  }
  
  public Context getContext()
  {
    return (this.cx);
  }
  
  public BWidget getOwner()
  {
    return (this.owner);
  }
  
  public BUpgradeWizardStep getCurrentStep()
  {
    return (this.currentStep);
  }
  
  @Override
  public void back()
  {
    try
    {
      // The current step can refuse the move in checkBack. The prior step is then looked up before
      // exit(1), so a step with no predecessor is never exited.
      if (!getCurrentStep().checkBack()) { return; }

      BUpgradeWizardStep step = getCurrentStep().priorStep;
      if (step == null) { return; }
      // 1 = moving back
      if (!getCurrentStep().exit(1)) { return; }
      
      // Walks backwards until it reaches a step that is not skipped. For example, if the review
      // step's predecessor is skipped, the wizard lands on the step before that one.
      while ((step != null) && step.isSkipped()) { step = step.priorStep; }
      if (step != null)
      {
        // On the way back, the wizard switches to the step before calling enter. The next method
        // does the reverse and calls enter first.
        update(step);
        step.enter();
      }
    }
    catch(Throwable t)
    {
      BDialog.error(getWizard(),
                    LEX.getText("UpgradeWizard.error.dlgTitle"),
                    LEX.getText("UpgradeWizard.error.dlgMessage"),
                    t);
    }
  }
  
  @Override
  public String getTitle()
  {
    return LEX.getText("UpgradeWizard.title");
  }
  
  @Override
  public void init()
  {
    BUpgradeWizardStep step = this.currentStep;
    
    while ((step != null) && step.isSkipped()) { step = step.nextStep; }
    update(step);
    step.enter();
  }
  
  @Override
  public void next()
  {
    // This check runs on the caller's thread, so a refusal returns at once without starting the
    // worker thread.
    if (!getCurrentStep().checkNext()) { return; }
    
    // Runs exit and enter on a separate thread so slow steps do not block the caller. The finally
    // block calls exitBusy on every path, including the early returns, so the owner is never left
    // busy.
    new Thread()
    {
      public void run()
      {
        try
        { 
          if (owner != null) { owner.enterBusy(); }
          
          BUpgradeWizardStep step = getCurrentStep().nextStep;
          if (step == null) { return; }
          // 2 = moving next
          if (!getCurrentStep().exit(2)) { return; }
          
          while ((step != null) && step.isSkipped()) { step = step.nextStep; }
          if (step != null)
          {
            step.enter();
            update(step);
          }
        }
        catch(Throwable t)
        {
          // Any failure in exit, enter or update is shown in one error dialog, whose title and
          // message come from the lexicon.
          BDialog.error(getWizard(),
                        LEX.getText("UpgradeWizard.error.dlgTitle"),
                        LEX.getText("UpgradeWizard.error.dlgMessage"),
                        t);
        }
        finally
        {
          if (owner != null) { owner.exitBusy(); }
        }
      }
    }.start();
  }
  
  @Override
  public boolean cancel()
  {
    // The confirmation is shown only when the step asks for it. A result of 4 is the yes answer,
    // as the comments in finish show, and any other answer keeps the wizard open.
    if (getCurrentStep().showCancelPrompt())
    {
      int code = BDialog.confirm(getWizard(), LEX.getText("UpgradeWizard.cancel.title"), LEX.getText("UpgradeWizard.cancel.message"));
      
      if (code != 4) { return (false);}
    }
    
    // Even after the user confirms, the current step's own cancel can still veto closing.
    if (!getCurrentStep().cancel()) { return (false); }
    
    return (true);
  }
  
  ////////////////////////////////////////////////////////////////
  // Global methods
  ////////////////////////////////////////////////////////////////
  
  /**
   * Create a session to the local station using the previously specified 
   * host, port, username, and password. The protocol is Fox.
   */
  public BFoxSession foxSession()
  {
    // Uses the stored host, station port and station credentials. The password value is read
    // inside a privileged block.
    return (foxSession(this.host, 
                       this.stationPort.getInt(), 
                       this.stationCredentials.getUsername(), 
                       AccessController.doPrivileged((PrivilegedAction<String>) this.stationCredentials.getPassword()::getValue)));
  }
  
  /**
   * Create a session to the local station using the previously specified 
   * host and station port with the given username and password. The protocol is Fox.
   */
  public BFoxSession foxSession(String userName, String password)
  {
    return (foxSession(this.host, 
      this.stationPort.getInt(), 
      userName, 
      password));
  }

  /**
   * Create a session using the given port, and station credentials.
   * The protocol is Fox.
   */
  public BFoxSession foxSession(int port, String userName, String password)
  {
    return (foxSession(this.host, 
      port, 
      userName, 
      password));
  }
  
  /**
   * Create a Fox session to the given host and port.
   */
  public BFoxSession foxSession(BIpHost host, int port, String userName, String password)
  {
    // All foxSession overloads end here, and the proxy session that is made is cast to
    // BFoxSession.
    return ((BFoxSession) BFoxProxySession.make(host, port, false, userName, password));
  }
  
  /**
   * Is the given license valid for this wizard?
   */
  public boolean isValidSecurityLicense(LicenseInfo licenseInfo)
  {
    // Checks the license against the connected platform's host id, so platform must be set first.
    return (isValidSecurityLicense(licenseInfo, this.platform.getHostId()));
  }
  
  /**
   * Is the given license valid?
   */
  public static boolean isValidSecurityLicense(LicenseInfo licenseInfo, String hostId)
  {
    // All conditions must hold. The license must be non-null, its vendor must match ignoring case,
    // its version must be at least NIAGARA_VERSION, both features must be present, and its host id
    // must match exactly. For example, a license at version 3.5 fails, while one at 3.6 or later
    // can pass.
    return ((licenseInfo           != null)                                                      &&
            (licenseInfo.vendorLicense.getVendor().equalsIgnoreCase("tridium"))                  &&
            (licenseInfo.vendorLicense.getVersion().compareTo(NIAGARA_VERSION) >= 0)             &&
            (licenseInfo.vendorLicense.getFeature("entSecurity") != null)                        &&
            (licenseInfo.vendorLicense.getFeature("intrusion") != null)                          &&
            (licenseInfo.vendorLicense.getHostId().equals(hostId)));
  }
  
  ////////////////////////////////////////////////////////////////
  // Finish
  ////////////////////////////////////////////////////////////////
  
  public boolean finish()
  {
    // 4 = finishing
    if (!getCurrentStep().exit(4)) { return false; }
    
    // The user is asked about the conversion job only when one was created. The method returns
    // true whether they answer yes or no.
    if (this.conversionJobOrd != null)
    {
      BWbShell shell = BWbShell.getWbShell(this.owner);
      // 12 = yes/no buttons, 4 = yes
      int code = BDialog.confirm(this.owner, LEX.getText("UpgradeWizard.conversionJob.dlgTitle"), LEX.getText("UpgradeWizard.conversionJob.dlgMessage"), 12);
      if (4 == code) 
      {
        shell.hyperlink(this.conversionJobOrd);
      }
    }
    return true;
  }
  
  public void update(BUpgradeWizardStep step)
  {
    // The current step is recorded before the superclass update receives the step and its mode.
    currentStep = step;
    update(step, step.getMode());
  }
  
  /**
   * Every step is laid out at a fixed 680 by 480.
   */
  @Override public Size getPreferredSizeOfSteps()  { return new Size(680, 480); }
  
  /** The default port used for platform connections. */
  public int getDefaultPlatformPort() { return (DEFAULT_PLATFORM_PORT); }
  
  /** The default port used for station connections. */
  public int getDefaultStationPort() { return (DEFAULT_STATION_PORT); }
  
  /** Has the user canceled the wizard? */
  public boolean isCanceled() { return (this.canceled); }
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  
  public BWidget                    owner;
  public Context                    cx;
  public boolean                    canceled          = false;
  public BUpgradeWizardStep currentStep        = null;
  public BIpHost                    host              = null;
  public BUsernameAndPassword       platformCredentials    = new BUsernameAndPassword();
  public BUsernameAndPassword       stationCredentials     = new BUsernameAndPassword();
  /**
   * These start at 3011 and 1911. Because foxSession() reads stationPort, changing that field
   * changes where later sessions connect.
   */
  public BInteger                   platformPort      = BInteger.make(DEFAULT_PLATFORM_PORT);
  public BInteger                   stationPort       = BInteger.make(DEFAULT_STATION_PORT);
  public BDaemonPlatform            platform          = null;
  public FilePath                   backupPath        = null;
  public Array<String>              upgrades          = new Array<String>(String.class);
  public InstallScenario            solution          = null;
  public InstallScenario            upgradeSolution   = null;
  public BDirectory[]               stationDirs       = null;
  public int                        selectedStation   = 0;
  /**
   * Indexes stationDirs with selectedStation. Calling it before stationDirs is filled, or with an
   * index out of range, throws an exception.
   */
  public BDirectory getDirToUpgrade() { return stationDirs[this.selectedStation]; }
  public BBogFile                   bogFile           = null;
  public BDaemonSession             daemonSession     = null;
  String                            brandId           = null;
  /**
   * This license state has package access only, so it is shared with the step classes in this
   * package.
   */
  Array<LicenseInfo>                currentLicenses   = new Array<LicenseInfo>(LicenseInfo.class);
  Version                           currentLicenseVersion = null;
  boolean                           skipLicense       = false;
  boolean                           canSkipLicense    = true;
  
  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////
  
  /** The default port used for platform connections. */
  private static final int DEFAULT_PLATFORM_PORT = 3011;
  
  /** The default port used for station connections. */
  private static final int DEFAULT_STATION_PORT = 1911;
  
  /** Ord of the conversion job, if one was created. */
  public BOrd conversionJobOrd = null;
  
  /** Lexicon for the driverUpgrade module. */
  public static final Lexicon LEX = Lexicon.make("driverUpgrade");
  
  /**
   * The minimum license version that isValidSecurityLicense accepts.
   */
  public static final Version NIAGARA_VERSION = new Version("3.6");
}
