/*
 * Builds a connection form with editors for a host ord, a port, a foxs toggle, a username and
 * password, and a save-credentials checkbox. The host and toggle editors are linked through their
 * pluginModified events to the addressModified and foxsModified actions. Changing the address
 * reloads the credentials editor from CredentialsList, keyed by the realm string that
 * addressToOrdString builds from host, port and toggle. Toggling foxs resets the port to its
 * default of 4911 or 1911. The getters read each editor's saved value and fall back to a default
 * when reading fails.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.auth.BUsernameAndPasswordFE;
import com.tridium.workbench.auth.CredentialsList;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BIntegerFE;
import com.tridium.workbench.ord.BHostOrdFE;
import com.tridium.workbench.shell.BGeneralOptions;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbPlugin;

/**
 * HostSelectPane allows entry of hostname/ip, port and credentials for console.
 */
public class BHostSelectPane
  extends BEdgePane
{

  public BHostSelectPane()
  {
    // The starting port and toggle follow the general option for an SSL default connection: 4911
    // with foxs on, or 1911 with it off.
    this(BOrd.NULL, BGeneralOptions.make().getIsDefaultConnectionTypeSsl() ? 4911 : 1911,BGeneralOptions.make().getIsDefaultConnectionTypeSsl());
  }

  public BHostSelectPane(BOrd host, int port, boolean useFoxs)
  {
    UiLexicon lex = UiLexicon.bajaui();
    BLabel logoLabel = new BLabel(logo);
    logoLabel.setValign(BValign.top);

    lex.getText("auth.title");
    lex.getText("auth.description");
    String lexHost        = lex.getText("auth.host");
    String lexPort        = lex.getText("auth.port");
    String lexFoxs        = lex.getText("auth.foxs");
    String lexCred        = lex.getText("auth.credentials");
    String lexSaveCred    = lex.getText("auth.saveCredentials");

    BFont bold = Theme.widget().getBoldText();

    // login summary section
    BGridPane sum = new BGridPane(2);
    sum.setHalign(BHalign.left);
    sum.add(null, new BLabel(lexHost, bold));
    hostOrdFE = new BHostOrdFE();
    BFacets facets = BFacets.make("ordRelativize", BBoolean.FALSE, "mruAutoSave", BBoolean.FALSE);

    BGeneralOptions gopt = BGeneralOptions.make();
    boolean allowCaching = gopt.getAllowUserCredentialCaching();

    // When caching is not allowed, the shared AuthUtil flag is cleared first, so the checkbox
    // starts unchecked as well as disabled.
    if(!allowCaching)
      AuthUtil.saveCredentials = false;
    saveCredentials = new BCheckBox(lexSaveCred, AuthUtil.saveCredentials);
    saveCredentials.setEnabled(allowCaching);

    hostOrdFE.loadValue(host, facets);

    // The link is kept in a field so that getHostOrd can remove and recreate it.
    link = linkTo(hostOrdFE, BHostOrdFE.pluginModified,  addressModified);

    sum.add(null, hostOrdFE);
    sum.add(null, new BLabel(lexPort, bold));
    portFE = new BIntegerFE();
    portFE.loadValue(BInteger.make(port));
    sum.add(null, portFE);
    sum.add(null, new BLabel(lexFoxs, bold));
    useFoxsFE = new BBooleanFE();
    useFoxsFE.loadValue(BBoolean.make(useFoxs));
    sum.add(null, useFoxsFE);
    linkTo(useFoxsFE, BWbPlugin.pluginModified,  foxsModified);

    credentialsEditor = new BUsernameAndPasswordFE();
    credentialsEditor.loadValue(new BUsernameAndPassword());
    //cred section
    BGridPane credInput = new BGridPane(1);
    credInput.setHalign(BHalign.left);
    credInput.add(null, new BLabel(lexCred, bold));
    credInput.add(null, new BBorderPane(credentialsEditor, 0, 0, 0,20));

    BGridPane content = new BGridPane(1);
    content.setHalign(BHalign.left);
    content.setRowGap(10);
    content.add(null, sum);
    content.add(null, credInput);
    content.add(null, saveCredentials);

    setCenter(new BBorderPane(content,5,5,5,5));

    // Builds the lookup key from the useFoxs argument rather than from the editor's value. The box
    // is cleared only when the host editor holds more than "ip:" and no stored credential with a
    // non-empty username exists for that realm.
    if ( (host != BOrd.NULL))
    {
      String text = addressToOrdString(this.getHostOrd(), this.getPort(), useFoxs);
      BUsernameAndPassword cred = (BUsernameAndPassword)CredentialsList.INSTANCE.lookup(text);
      try
      {
        // clear the checkbox when no credentials are stored for a real host
        if ( (!hostOrdFE.saveValue().equals(BOrd.make("ip:"))) &&
           (cred == null || cred.getUsername() == null || cred.getUsername().isEmpty()))
        saveCredentials.setSelected(false);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // Loads any stored credentials for the starting address into the credentials editor.
    doAddressModified();
  }

  public String getHostString()
  {
    try
    {
      return hostOrdFE.saveValue().toString();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public int getPort()
  {
    try
    {
      return ((BInteger)portFE.saveValue()).getInt();
    }
    catch (Exception e)
    {
      // Falls back to 1911 when the editor cannot save its value, whatever the foxs toggle says.
      return 1911;
    }
  }

  public boolean getUseFoxs()
  {
    try
    {
      return ((BBoolean)useFoxsFE.saveValue()).getBoolean();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public BOrd getHostOrd()
  {
    try
    {
      // The addressModified link is removed before setModified and a new one is created
      // afterwards, replacing the link field, before the value is read. This happens on every
      // call, including the calls from getRealm and doAddressModified.
      remove(link);
      hostOrdFE.setModified();

      link = linkTo(hostOrdFE, BHostOrdFE.pluginModified,  addressModified);
      
      return (BOrd) hostOrdFE.saveValue();
    }
    catch (Exception e)
    {
      return BOrd.NULL;
    }
  }

  public BICredentials getCredentials()
  {
    try
    {
      // On failure, prints the trace and returns an empty username and password instead of null.
      return (BICredentials)credentialsEditor.saveValue();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return new BUsernameAndPassword();
    }
  }

  public boolean getRememberCredentials() { return saveCredentials.isSelected(); }

  public String getRealm() { return addressToOrdString(this.getHostOrd(), this.getPort(), this.getUseFoxs()); }

  /**
   * The port is appended only when it differs from the protocol's default. So host ord H with port
   * 1911 and foxs off gives "H|fox:", while port 4912 with foxs on gives "H|foxs:4912".
   */
  protected String addressToOrdString(BOrd hostOrd, int port, boolean useFoxs )
  {
    String ord = hostOrd.toString();
    if (useFoxs)
    {
      ord = ord + "|foxs:";
      if (port != 4911)
        ord = ord + port;
    }
    else
    {
      ord = ord + "|fox:";
      if (port != 1911)
        ord = ord + port;
    }

    return ord;
  }
  
  ////////////////////////////////////////////////////////////////
  // Events
  ////////////////////////////////////////////////////////////////

  public static final Action addressModified = newAction(0, null);
  public void addressModified() { invoke(addressModified, null, null); }
  
  public static final Action foxsModified = newAction(0, null);
  public void foxsModified() { invoke(foxsModified, null, null); }

  public void doAddressModified()
  {
    try
    {
      String text = addressToOrdString(this.getHostOrd(), this.getPort(), this.getUseFoxs());
      // The realm string is the lookup key. With no stored entry, the editor is reset to an empty
      // username and password rather than keeping the last values typed.
      BUsernameAndPassword cred = (BUsernameAndPassword)CredentialsList.INSTANCE.lookup(text);

      if (cred != null)
        credentialsEditor.loadValue(cred);
      else
        credentialsEditor.loadValue(new BUsernameAndPassword());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  /**
   * The port follows the toggle, 4911 when on and 1911 when off, and overwrites any port entered
   * by hand.
   */
  public void doFoxsModified()
  {
    if (getUseFoxs()){
      portFE.loadValue(BInteger.make(4911));
    }
    else
      portFE.loadValue(BInteger.make(1911));

  }
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHostSelectPane.class);

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  public static final BImage logo = BImage.make("module://icons/x32/connect.png");
  public static final BImage keys = BImage.make("module://icons/x16/keys.png");


  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  BIntegerFE portFE;
  BBooleanFE useFoxsFE;
  BHostOrdFE hostOrdFE;
  /**
   * Holds the current link from the host editor to addressModified; it is null until the
   * constructor creates it.
   */
  BLink link = null;
  BUsernameAndPasswordFE credentialsEditor;
  BCheckBox saveCredentials;

}
