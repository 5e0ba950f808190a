package com.tridium.provisioningNiagara.ui.software;

import com.tridium.provisioningNiagara.software.BInstallCleanDistStep;
import com.tridium.provisioningNiagara.ui.BProvisioningStepDialog;
import com.tridium.workbench.auth.BUsernameAndPasswordFE;

import javax.baja.gx.BInsets;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * BInstallCleanDistCredentialsDialog displays a dialog for entering credentials
 * for deploying a clean distribution file. It allows the user to set the default
 * clean distribution credentials for the platform and station
 */
@NiagaraType
public class BInstallCleanDistCredentialsDialog
    extends BProvisioningStepDialog
{
  protected BInstallCleanDistCredentialsDialog(BWidget owner)
  {
    super(owner);
  }

  public static final Type TYPE = Sys.loadType(BInstallCleanDistCredentialsDialog.class);

  @Override
  public Type getType() { return TYPE; }

  /**
   * Opens the dialog with the matching step
   * @param step BInstallCleanDistStep to open the dialog with
   */
  public void show(BInstallCleanDistStep step)
  {
    // The step must be set before open(), because the OK handler writes credentials into it by
    // cast.
    this.result = step;
    setBoundsCenteredOnOwner();
    setResizable(true);
    // Callers such as BInstallCleanDistFactory read isCanceled() right after show returns, so they
    // rely on open() blocking until close.
    open();
  }

  @Override
  protected BWidget buildBody()
  {
    platformFE = new BUsernameAndPasswordFE();
    // Both editors start from empty credentials, so nothing is prefilled from the step.
    platformFE.loadValue(new BUsernameAndPassword());

    stationFE = new BUsernameAndPasswordFE();
    stationFE.loadValue(new BUsernameAndPassword());

    BGridPane contentGrid = new BGridPane(2);
    contentGrid.add(null, new BLabel(lex.getText("InstallCleanDistCredentialsDialog.defaultPlatform")));
    contentGrid.add(null, new BBorderPane(platformFE, 0, 0, 0, 20));
    contentGrid.add(null, new BLabel(lex.getText("InstallCleanDistCredentialsDialog.defaultStation")));
    contentGrid.add(null, new BBorderPane(stationFE, 0, 0, 0, 20));

    return new BBorderPane(contentGrid, BInsets.make(7,7,7,7));
  }

  @Override
  public void doOkButtonPressed(BWidgetEvent event)
      throws Exception
  {
    // Credentials are written to the step only on OK. Cancel leaves the step's defaults untouched.
    BUsernameAndPassword platformCredentials = (BUsernameAndPassword)platformFE.saveValue(new BUsernameAndPassword(), null);
    ((BInstallCleanDistStep)result).setDefaultPlatformCredentials(platformCredentials);
    BUsernameAndPassword stationCredentials = (BUsernameAndPassword)stationFE.saveValue(new BUsernameAndPassword(), null);
    ((BInstallCleanDistStep)result).setDefaultStationCredentials(stationCredentials);
    isCanceled = false;
    close();
  }
  
  @Override
  public void doCancelButtonPressed(BWidgetEvent event)
  {
    // Cancel sets the flag explicitly. Closing any other way keeps the initial true, which
    // callers read as canceled.
    isCanceled = true;
    close();
  }

  /**
   * Whether the dialog was canceled
   * @return <code>true</code> if the dialog was canceled
   */
  public boolean isCanceled()
  {
    return isCanceled;
  }

  private BUsernameAndPasswordFE platformFE;
  private BUsernameAndPasswordFE stationFE;
  private boolean isCanceled = true;

  /** BInstallCleanDistCredentialsDialog Lexicon */
  public final static Lexicon lex = Lexicon.make("provisioningNiagara");
}
