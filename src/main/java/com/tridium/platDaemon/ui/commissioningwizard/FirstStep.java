/*
 * Builds the wizard's opening checklist, where the user picks which later commissioning steps to
 * run, and moves those picks to and from the shared wizard model. The constructor adds a checkbox
 * only for each feature the host and brand settings allow, so several checkbox fields may stay
 * null. enter() first applies each require flag to the model's skip flag and then loads the
 * checkboxes and their enabled state from the model. exit() writes the selections back as skip
 * flags, and other steps read them, for example through isSkipped(). Each Check registers itself
 * in checks, which lets the Clear All and Check All buttons reach every toggle item.
 */
package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platDaemon.ui.FipsOptionsHelper;
import com.tridium.platform.license.BrandProps;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.ui.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BInsets;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;

/**
 * The first step in the Commissioning Wizard.  This step provides a checklist
 * where the user can decide which of the wizard's other steps to run.  
 */
public class FirstStep extends CommissioningWizardStep
{
                   
  public FirstStep(CommissioningWizardModel wizardModel)
  {
    super(wizardModel);

    BIndentPane indent = new BIndentPane();

    indent.add(getLexiconText("CommissioningWizard.first.header1"));
    indent.indent();
    indent.add(new BBox(0, 3));
    // The FIPS item appears only when the helper says the session shows it; when the option is
    // read-only its command is disabled, which also protects it from Clear All and Check All.
    if (FipsOptionsHelper.getInstance().showFipsOption(wizardModel.daemonSession))
    {
      indent.add(fipsMode = new BCheckBox(new Check("CommissioningWizard.first.fips")));
      fipsMode.setSelected(FipsOptionsHelper.getInstance().checkFipsOption(wizardModel.daemonSession));
      fipsMode.getCommand().setEnabled(!FipsOptionsHelper.getInstance().fipsOptionReadOnly(wizardModel.daemonSession));
    }
    indent.add(installLicense = new BCheckBox(new Check("CommissioningWizard.first.licenseItem")));
    indent.add(configRuntimeProfiles = new BCheckBox(new Check("CommissioningWizard.first.runtimeProfileItem")));
    // Boolean.valueOf treats only a case-insensitive "true" as true, so a missing or malformed
    // brand property leaves station copy available.
    if(Boolean.valueOf(BrandProps.getLocalInstance().get("platform.disableStationCopy", "false")))
    {
      copyStation = null;
    }
    else
    {
      indent.add(copyStation = new BCheckBox(new Check("CommissioningWizard.first.stationItem")));
    }
    indent.add(installLexicon = new BCheckBox(new Check("CommissioningWizard.first.lexItem")));
    indent.add(installModules = new BCheckBox(new Check("CommissioningWizard.first.moduleItem")));
    indent.add(installDistFiles = new BCheckBox(new Check("CommissioningWizard.first.distItem")));
    indent.add(syncDateTime = new BCheckBox(new Check("CommissioningWizard.first.dateTimeItem")));
    indent.add(configTcp = new BCheckBox(new Check("CommissioningWizard.first.tcpItem")));
    
    if (wizardModel.daemonSession.getHostProperties().supportsServlet("systempw"))
    {
      indent.add(configSystemPassword = new BCheckBox(new Check("CommissioningWizard.first.systemPasswordItem")));
    }
    
    // The auth item appears when the host supports more than one auth type or has no "acctmgt"
    // servlet; otherwise configAuth stays null and enter() and exit() skip it.
    if (wizardModel.authTypesSupported.size() > 1 || !wizardModel.daemonSession.getHostProperties().supportsServlet("acctmgt"))
    {  
      indent.add(configAuth = new BCheckBox(new Check("CommissioningWizard.first.authItem")));
    }
    if (wizardModel.daemonSession.getHostProperties().supportsServlet("acctmgt"))
    {
      if (wizardModel.defaultAccountPresent)
      {
        // Built from plain text rather than a Check, so this box is never in checks and the bulk
        // buttons leave it alone. It is disabled in both branches and exit() never reads it; it
        // only shows whether exit() will force auth configuration on.
        removeDefaultUser = new BCheckBox(LEX.getText("CommissioningWizard.first.removeDefaultItem"));
        indent.add(removeDefaultUser);
        if(wizardModel.authReadonly)
        {
          removeDefaultUser.setSelected(false);
          removeDefaultUser.setEnabled(false);
        }
        else
        {
          removeDefaultUser.setSelected(true);
          removeDefaultUser.setEnabled(false);
        }
      }
      // configUsers is created only inside this "acctmgt" branch, so enter() and exit() test the
      // same servlet condition before they touch it.
      indent.add(configUsers = new BCheckBox(new Check("CommissioningWizard.first.usersItem")));
    }
    
    indent.add(new BBox(0, 6));

    BButtonPane buttons = new BButtonPane();
    BButton button;
    buttons.add(button = new BButton(new ClearAll()));
    button.setFont(Theme.widget().getTextFont());
    button.setPadding(BInsets.make(4, 8, 4, 8));
    buttons.add(button = new BButton(new CheckAll()));
    button.setFont(Theme.widget().getTextFont());
    button.setPadding(BInsets.make(4, 8, 4, 8));
    indent.add(buttons);

    setContent(indent);
  }

  public String getStepName()
  {
    return "first";
  }
  
  public String getSectionName()
  {
    return "wizard";
  }

  public void enter()
  {
    if (wizardModel.requireModules)
    {
      wizardModel.skipModules = false;
      // The command is disabled after skipModules is forced to false, so the user can't clear a
      // required item, not even with Clear All.
      installModules.getCommand().setEnabled(false);
    }
    else
    {
      installModules.getCommand().setEnabled(wizardModel.enableModules);
    }
    
    // select last, so it reflects requireModules
    installModules.setSelected(!wizardModel.skipModules);

    if (wizardModel.requireDist)
    {
      wizardModel.skipDist = false;
      installDistFiles.getCommand().setEnabled(false);
    }
    else
    {
      installDistFiles.getCommand().setEnabled(wizardModel.enableDist);
    }
    
    // select last, so it reflects requireDist
    installDistFiles.setSelected(!wizardModel.skipDist);

    // Runtime profiles follow the dist requirement
    if (wizardModel.requireDist)
    {
      wizardModel.skipRuntimeProfiles = false;
      configRuntimeProfiles.getCommand().setEnabled(false);
    }
    else
    {
      configRuntimeProfiles.getCommand().setEnabled(wizardModel.enableRuntimeProfiles);
    }
    
    // select last, so it reflects requireDist
    configRuntimeProfiles.setSelected(!wizardModel.skipRuntimeProfiles);

    configTcp.setSelected(!wizardModel.skipTcp);
    configTcp.getCommand().setEnabled(wizardModel.enableTcp);

    // skipAuth is cleared even when configAuth is null, so a required auth step still runs when
    // its checkbox is absent.
    if (wizardModel.requireAuth)
    {
      wizardModel.skipAuth = false;
    }

    if (configAuth != null)
    {
      configAuth.setSelected(!wizardModel.skipAuth);
      configAuth.getCommand().setEnabled(wizardModel.enableAuth);
    }

    if (wizardModel.daemonSession.getHostProperties().supportsServlet("acctmgt"))
    {
      configUsers.setSelected(!wizardModel.skipConfigUsers);
      configUsers.getCommand().setEnabled(wizardModel.enableConfigUsers);
    }
    
    if (configSystemPassword != null)
    {
      if (wizardModel.requireSystemPassword)
      {
        wizardModel.skipSystemPassword = false;
      }

      configSystemPassword.setSelected(!wizardModel.skipSystemPassword);
      configSystemPassword.getCommand().setEnabled(wizardModel.enableSystemPassword);
    }
    
    // copyStation is null when the brand disables station copy; exit() then treats the station
    // step as skipped.
    if(copyStation != null)
      copyStation.setSelected(!wizardModel.skipStation);
    installLexicon.setSelected(!wizardModel.skipLexicon);
    
    // apply requireLicense before selecting
    if (wizardModel.requireLicense)
    {
      wizardModel.skipLicense = false;
    }
    installLicense.setSelected(!wizardModel.skipLicense);
    installLicense.getCommand().setEnabled(wizardModel.enableLicense);
    
    // apply requireSyncLocalTime before selecting
    if (wizardModel.requireSyncLocalTime)
    {
      wizardModel.skipSyncLocalTime = false;
    }
    syncDateTime.setSelected(!wizardModel.skipSyncLocalTime);
    syncDateTime.getCommand().setEnabled(wizardModel.enableSyncLocalTime);
  }

  /**
   * The direction is ignored and the method always returns true, so leaving this step never fails
   * validation.
   */
  public boolean exit(int direction)
  {
    // A missing FIPS box counts as not selected, so isFips is false on hosts that don't show the
    // option.
    wizardModel.isFips = fipsMode != null ? fipsMode.getSelected() : false;
    wizardModel.skipDist = !installDistFiles.isSelected();
    wizardModel.skipModules = !installModules.isSelected();
    wizardModel.skipTcp = !configTcp.isSelected();

    if (configAuth != null)
    {
      wizardModel.skipAuth = !configAuth.isSelected();
    }
    
    if (wizardModel.daemonSession.getHostProperties().supportsServlet("acctmgt"))
    {
      // This override and the one below run after skipAuth is read from configAuth, so they win.
      // For example, if auth is unchecked but users are checked, skipAuth still ends up false.
      if (wizardModel.defaultAccountPresent && !wizardModel.authReadonly)
      {
        wizardModel.skipAuth = false;
      }
      
      wizardModel.skipConfigUsers = !configUsers.isSelected();
      if(!wizardModel.skipConfigUsers)
      {
        wizardModel.skipAuth = false;
      }
    }

    // A checkbox that was never created counts as a skipped step.
    wizardModel.skipSystemPassword = configSystemPassword == null ? true : !configSystemPassword.isSelected();
    wizardModel.skipStation = copyStation == null ? true : !copyStation.isSelected();
    wizardModel.skipRuntimeProfiles = !configRuntimeProfiles.isSelected();
    wizardModel.skipLexicon = !installLexicon.isSelected();
    wizardModel.skipLicense = !installLicense.isSelected();
    wizardModel.skipSyncLocalTime = !syncDateTime.isSelected();
    wizardModel.syncLocalTime = syncDateTime.isSelected();
    // Clearing stationDir when the station step is skipped keeps a directory chosen earlier from
    // being used.
    if (wizardModel.skipStation)
      wizardModel.stationDir = null;

    return true;
  }

  public int getMode()
  {
    return 2;
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  private class Check
    extends ToggleCommand
  {
    /**
     * The field initializer for checks runs right after super() and before the FirstStep
     * constructor body creates any Check, so the list already exists when this adds to it.
     */
    public Check(String lexTag)
    {
      super(wizardModel.owner, LEX.getText(lexTag));

      checks.add(this);
    }

    public CommandArtifact doInvoke()
    {
      return null;
    }
  }

  private class ClearAll
    extends Command
  {
    public ClearAll()
    {
      super(wizardModel.owner, LEX.getText("CommissioningWizard.first.clearAll"));
    }

    public CommandArtifact doInvoke()
    {
      // Items whose commands enter() disabled, such as required modules or dist files, keep their
      // state.
      checks.stream()
        // Only allow items that are enabled to be affected by the 'clear all' feature
        .filter(Command::isEnabled)
        .forEach(check -> check.setSelected(false));

      return null;
    }
  }

  private class CheckAll
    extends Command
  {
    public CheckAll()
    {
      super(wizardModel.owner, LEX.getText("CommissioningWizard.first.checkAll"));
    }

    public CommandArtifact doInvoke()
    {
      // Because of this filter, disabled items that enter() left unchecked stay unchecked.
      checks.stream()
        // Only allow items that are enabled to be affected by the 'check all' feature
        .filter(Command::isEnabled)
        .forEach(check -> check.setSelected(true));

      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private List<Check> checks = new ArrayList<Check>();

  private BCheckBox installModules;
  private BCheckBox installDistFiles;
  private BCheckBox configTcp;
  /**
   * Null when the auth item is not shown.
   */
  private BCheckBox configAuth;
  private BCheckBox removeDefaultUser;
  /**
   * Null unless the host supports the "acctmgt" servlet.
   */
  private BCheckBox configUsers;
  /**
   * Null unless the host supports the "systempw" servlet.
   */
  private BCheckBox configSystemPassword;
  /**
   * Null when the brand property disables station copy.
   */
  private BCheckBox copyStation;
  private BCheckBox configRuntimeProfiles;
  private BCheckBox installLexicon;
  private BCheckBox installLicense;
  private BCheckBox syncDateTime;
  /**
   * Null unless the FIPS option is shown for this session.
   */
  private BCheckBox fipsMode;
}
