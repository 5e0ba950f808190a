/*
 * First wizard step, which collects the host name, the platform and station ports, and a username
 * and password for each. enter copies the model's current values into the fields under a loading
 * flag, and exit writes them back to the model, looking up or mounting the host. Editing the host
 * or a port fires addressModified, which clears the model's platform and fills in credentials
 * saved for the matching connection realm. Editing a username fires checkMode, which sets mode 2
 * only when every text field but the passwords is non-empty. Both actions go through invoke and
 * are handled by doAddressModified and doCheckMode.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.platform.ui.BDaemonCnxHandler;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.auth.BCnxHandler;
import com.tridium.workbench.auth.CredentialsList;
import com.tridium.workbench.fieldeditors.BPasswordFE;
import com.tridium.workbench.nav.BFoxCnxHandler;

import javax.baja.naming.BHost;
import javax.baja.naming.BIpHost;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BGridPane;

public class BFirstStep
  extends BUpgradeWizardStep
{

  /**
   * Fired by host and port edits; the event's widget tells which field changed.
   */
  public static final Action addressModified = newAction(0, new BWidgetEvent(), null);
  public void addressModified(BWidgetEvent evt) { invoke(addressModified, evt, null); }

  /**
   * Fired by username edits and called directly after loading or address handling.
   */
  public static final Action checkMode = newAction(0, null);
  @Override
  public void checkMode() { invoke(checkMode, null, null); }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BFirstStep.class);

////////////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////////////

  public BFirstStep()
  {
    // No-Arg method for use with reflected instantiation
    super(null);
  }

  /**
   * Builds a four-column grid: a host row, a header row, then platform and station rows of label,
   * username, password and port; null widgets pad the empty cells so each row keeps four cells.
   */
  public BFirstStep(UpgradeWizardModel wizardModel)
  {
    super(wizardModel);

    BGridPane ledgerPane = new BGridPane(4);
    ledgerPane.setHalign(BHalign.left);
    ledgerPane.setValign(BValign.top);
    ledgerPane.setColumnGap(10);
    ledgerPane.setRowGap(6);

    // Host line
    ledgerPane.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.first.host"), true));
    ledgerPane.add(null, hostTextField = new BTextField());
    ledgerPane.add(null, new BNullWidget());
    ledgerPane.add(null, new BNullWidget());
    // Host and port edits trigger addressModified, and username edits only trigger checkMode;
    // password edits are linked to neither, matching doCheckMode, which ignores passwords.
    linkTo(hostTextField, BTextField.textModified, addressModified);

    // Header line
    ledgerPane.add(null, new BNullWidget());
    ledgerPane.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.first.username"), true));
    ledgerPane.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.first.password"), true));
    ledgerPane.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.first.port"), true));

    // Platform line
    ledgerPane.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.first.platform"), true));
    ledgerPane.add(null, platformUsernameTextField = new BTextField());
    ledgerPane.add(null, platformPasswordFE = new BPasswordFE());
    ledgerPane.add(null, platformPortTextField = new BTextField("", 6));
    linkTo(platformPortTextField, BTextField.textModified, addressModified);
    linkTo(platformUsernameTextField, BTextField.textModified, checkMode);

    // Station line
    ledgerPane.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.first.station"), true));
    ledgerPane.add(null, stationUsernameTextField = new BTextField());
    ledgerPane.add(null, stationPasswordFE = new BPasswordFE());
    ledgerPane.add(null, stationPortTextField = new BTextField("", 6));
    linkTo(stationPortTextField, BTextField.textModified, addressModified);
    linkTo(stationUsernameTextField, BTextField.textModified, checkMode);

    setContent(ledgerPane);
  }

////////////////////////////////////////////////////////////////////////////
// BUpgradeWizardStep
////////////////////////////////////////////////////////////////////////////  

  @Override
  public String getSectionName()
  {
    return "first";
  }

  @Override
  public String getStepName()
  {
    return "first";
  }

////////////////////////////////////////////////////////////////////////////
// Control
////////////////////////////////////////////////////////////////////////////  

  @Override
  public void enter()
  {
    // loading suppresses both actions while fields are filled by code; finally clears it even if
    // loading throws, and then a single checkMode sets the mode.
    loading = true;
    try
    {
      // load host
      if( getWizardModel().host != null )
        hostTextField.setText( getWizardModel().host.getHostname() );

      // load platform
      platformPortTextField.setText(getWizardModel().platformPort.toString());
      platformUsernameTextField.setText(getWizardModel().platformCredentials.getUsername());
      platformPasswordFE.loadValue(getWizardModel().platformCredentials.getPassword());

      // load station
      stationPortTextField.setText(getWizardModel().stationPort.toString());
      stationUsernameTextField.setText(getWizardModel().stationCredentials.getUsername());
      stationPasswordFE.loadValue(getWizardModel().stationCredentials.getPassword());
    }
    finally
    {
      loading = false;
    }

    checkMode();
  }

  @Override
  public boolean exit(int direction)
  {
    try
    {
      // Reuses a host already registered under the typed name, otherwise creates and mounts one; a
      // name mapped to a non-IP host fails the cast, and exit returns false.
      BIpHost host = (BIpHost)BHost.getHost(hostTextField.getText());

      if( host == null )
      {
        host = new BIpHost(hostTextField.getText());
        BHost.mount(host);
      }

      getWizardModel().host = host;

      // Ports go through BInteger.make; a parse error, such as a non-numeric port, lands in the
      // catch and exit returns false, though the host is already stored in the model by then.
      getWizardModel().platformPort  = BInteger.make(platformPortTextField.getText());
      getWizardModel().stationPort  = BInteger.make(stationPortTextField.getText());
      getWizardModel().platformCredentials = new BUsernameAndPassword(
        platformUsernameTextField.getText(),
        (BPassword)platformPasswordFE.saveValue());
      getWizardModel().stationCredentials = new BUsernameAndPassword(
        stationUsernameTextField.getText(),
        (BPassword)stationPasswordFE.saveValue());

      return true;
    }
    catch( Exception e )
    {
      return false;
    }
  }

////////////////////////////////////////////////////////////////////////////
// Modification
////////////////////////////////////////////////////////////////////////////

  public void doCheckMode()
  {
    // Ignored during enter's loading, since enter calls checkMode itself afterwards.
    if( loading ) return;

    try
    {
      // For example, an empty station port gives mode 0. Ports are not parsed here, so a port of
      // "abc" still yields mode 2 and only exit rejects it.
      if( hostTextField.getText().length() == 0 ||
        platformPortTextField.getText().length() == 0 ||
        platformUsernameTextField.getText().length() == 0 ||
        stationPortTextField.getText().length() == 0 ||
        stationUsernameTextField.getText().length() == 0 )
      {
        mode = 0;
      }
      else
      {
        mode = 2;
      }
    }
    catch( Exception e )
    {
      mode = 0;
    }

    // The mode is pushed to the model on every check, while BFinishStep sends only changes.
    getWizardModel().update(mode);
  }

////////////////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////////////////

  @Override
  public int getMode() { return mode; }

////////////////////////////////////////////////////////////////////////////
// Address Entry
////////////////////////////////////////////////////////////////////////////

  public void doAddressModified(BWidgetEvent event)
  {
    if( loading ) return;
    // Any address edit discards the model's platform, so a platform made for the previous address
    // is not kept.
    getWizardModel().platform = null;

    try
    {
      // A host edit refreshes both station and platform credentials, while a port edit refreshes
      // only its own side. Saved credentials are looked up by the handler's realm and, if found,
      // replace what the user typed.
      if( event.getWidget() == hostTextField || event.getWidget() == stationPortTextField )
      {
        BCnxHandler handler = saveStationAddress();

        if( handler != null )
        {
          String realm = handler.toAuthenticationRealm();

          if( realm != null )
          {
            BICredentials cred = CredentialsList.INSTANCE.lookup(realm);

            if( cred != null )
            {
              BUsernameAndPassword uandp = (BUsernameAndPassword)cred;
              stationUsernameTextField.setText(uandp.getUsername());
              stationPasswordFE.loadValue(uandp.getPassword());
            }
          }
        }
      }

      if( event.getWidget() == hostTextField || event.getWidget() == platformPortTextField )
      {
        BCnxHandler handler = savePlatformAddress();

        if( handler != null )
        {
          String realm = handler.toAuthenticationRealm();

          if( realm != null )
          {
            BICredentials cred = CredentialsList.INSTANCE.lookup(realm);

            if( cred != null )
            {
              BUsernameAndPassword uandp = (BUsernameAndPassword)cred;
              platformUsernameTextField.setText(uandp.getUsername());
              platformPasswordFE.loadValue(uandp.getPassword());
            }
          }
        }
      }
    }
    catch( Exception e ) {}

    // Errors from lookup or casting are dropped, and the mode is still rechecked because the
    // username fields may have changed.
    checkMode();
  }

  /**
   * Builds a station connection handler from the host and station port for realm lookup; an empty
   * host clears it, and an unparsable port leaves the host set with the port untouched, since the
   * parse exception is ignored.
   */
  public BCnxHandler saveStationAddress()
  {
    BFoxCnxHandler handler = new BFoxCnxHandler(TYPE.getModule().getLexicon(), "open.station");

    try
    {
      if( hostTextField.getText().length() == 0 )
      {
        handler.clearCnx();
      }
      else
      {
        handler.setHost(new BIpHost(hostTextField.getText()));
        handler.setPort(Integer.parseInt(stationPortTextField.getText()));
      }
    }
    catch( Exception e )
    {
      //ignore
    }

    return handler;
  }

  /**
   * Same steps as saveStationAddress, using a daemon handler and the platform port.
   */
  public BCnxHandler savePlatformAddress()
  {
    BDaemonCnxHandler handler = new BDaemonCnxHandler(TYPE.getModule().getLexicon(), "open.daemon");

    try
    {
      if( hostTextField.getText().length() == 0 )
      {
        handler.clearCnx();
      }
      else
      {
        handler.setHost(new BIpHost(hostTextField.getText()));
        handler.setPort(Integer.parseInt(platformPortTextField.getText()));
      }
    }
    catch( Exception e )
    {
      //ignore
    }

    return handler;
  }

////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////

  private BTextField  hostTextField;
  private BTextField  platformPortTextField;
  private BTextField  platformUsernameTextField;
  private BPasswordFE platformPasswordFE;
  private BTextField  stationPortTextField;
  private BTextField  stationUsernameTextField;
  private BPasswordFE stationPasswordFE;

  /**
   * True only during enter, keeping field updates from firing address and mode handling.
   */
  private boolean     loading = false;
  /**
   * Starts at 0 and is recomputed by doCheckMode from the field contents.
   */
  private int         mode = 0;
}
