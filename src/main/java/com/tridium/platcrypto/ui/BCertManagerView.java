/*
 * Workbench view that shows four certificate tabs for a crypto manager taken from the loaded
 * value: server certificates from the key store, the system trust store, the user trust store
 * (with the untrusted store when it can be used), and exemptions. The constructor builds the
 * description panes and button grids once. doLoadValue resolves the manager and warns when the
 * connection is not secure or unrestricted policy files are missing. It then sets the title,
 * clears the tabs and rebuilds them with fresh tables. loadPane puts each table's commands into
 * rows of buttons beneath a titled pane and adds that pane as a tab. The tables for every tab are
 * built from the shared mgr field.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platcrypto.core.ICryptoManagerProvider;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.shell.BScrollingWidgetPane;
import com.tridium.workbench.shell.WbMain;

import javax.baja.gx.BInsets;
import javax.baja.naming.BISession;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.workbench.tool.BWbTool;
import javax.baja.workbench.view.BWbComponentView;

/**
 * View to assist us in managing our certificate stores.
 *
 */
public class BCertManagerView extends BWbComponentView
{

  //region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCertManagerView.class);

  //endregion Type

  /////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////

  public BCertManagerView()
  {
    // Panes and button grids are created once here; each load only replaces a pane's center and
    // the contents of its button grid.
    tabbedPane              = new BTabbedPane();
    systemCaCertsButtons    = new BGridPane( 1 );
    userCaCertsButtons      = new BGridPane( 1 );
    serverCertsButtons      = new BGridPane( 1 );
    exemptionsButtons       = new BGridPane( 1 );
    systemCaDescription     = new BLabel( lex.getText( "systemcacert.view.tab.description" ), Theme.widget().getBoldText() );
    systemCaCertsPane       = new BEdgePane();
    systemCaCertsPane.setTop( new BBorderPane( left( systemCaDescription ) ) );
    userCaDescription       = new BLabel( lex.getText( "usercacert.view.tab.description" ), Theme.widget().getBoldText() );
    userCaCertsPane         = new BEdgePane();
    userCaCertsPane.setTop( new BBorderPane( left( userCaDescription ) ) );
    serverCertsDescription  = new BLabel( lex.getText( "cert.view.tab.description" ), Theme.widget().getBoldText() );
    serverCertsPane         = new BEdgePane();
    serverCertsPane.setTop( new BBorderPane( left( serverCertsDescription ) ) );
    exemptionsDescription   = new BLabel( lex.getText( "exempt.view.tab.description" ), Theme.widget().getBoldText() );
    exemptionsPane          = new BEdgePane();
    exemptionsPane.setTop( new BBorderPane( left( exemptionsDescription ) ) );

    BEdgePane viewPane = new BEdgePane();
    // The title label starts empty and is set by doLoadValue from the kind of value loaded.
    viewPane.setTop( new BBorderPane( titleLabel = new BLabel( "", BHalign.left ), 0, 0, 10, 0 ) );
    titleLabel.setFont( Theme.label().getLargeBoldFont() );

    viewPane.setCenter( tabbedPane );
    setContent( new BTitlePane( getTypeDisplayName( null ), new BBorderPane( viewPane ) ) );
  }

  /////////////////////////////////////////////////////////////////
// Data Model
/////////////////////////////////////////////////////////////////

  protected void doLoadValue( BObject value, Context cx )
    throws Exception
  {
    // The label stays empty if the value is neither a manager provider nor a daemon session.
    String label = "";
    if( value instanceof ICryptoManagerProvider )
    {
      ICryptoManagerProvider icmp = (ICryptoManagerProvider)value;

      mgr = icmp.getCoreCryptoManager();
      if( value instanceof BCertManagerService )
       ((BCertManagerService)value).poll();
      // The title picks a form by source: a workbench tool adds the brand title, a component adds
      // its session's host in quotes, and any other provider gets the short title.
      if( icmp instanceof BWbTool )
        label = lex.get( "CertManagerView.longTitle" ) + " " + WbMain.brandTitle;
      else if( icmp instanceof BComponent )
      {
        BISession session = ((BComponent)icmp).getSession();
        label = lex.get( "CertManagerView.longTitle" ) +
          " \"" + session.getHost() + "\"";
      }
      else label = lex.get( "CertManagerView.shortTitle" );
    }
    else if( value instanceof BDaemonSession )
    {
      // A daemon session gets a new BPlatCryptoManager bound to it, and the title shows that
      // session's host in quotes.
      mgr   = new BPlatCryptoManager( (BDaemonSession)value );
      label = lex.get( "CertManagerView.longTitle" ) + " \"" + ((BDaemonSession)value).getHost() + "\"";
    }

    if( !mgr.isSecure() )
    {
      int rc = BDialog.open( this, lex.getText( "nonsecure.warning.dialog.title" ),
                             lex.getText( "nonsecure.warning.dialog.msg" ), BDialog.YES | BDialog.NO,
                             BDialog.WARNING_ICON, (String)null );

      // Answering No aborts the load by throwing before the tabs are cleared, so tabs from an
      // earlier load are left as they were.
      if ( rc == BDialog.NO ) throw new Exception( "non-secure connection aborted" );
    }

    // A missing unrestricted policy only triggers a warning; loading continues.
    if ( !CertUtils.hasUnrestrictedPolicyFiles() )
      BDialog.warning( this, lex.getText( "unlimited.strength.title" ),
                       lex.getText( "unlimited.strength.msg" ) );

    titleLabel.setText( label );

    // Tabs must be cleared first, because each loadPane call below adds a new tab; without this,
    // every reload would append four more.
    tabbedPane.removeAll();
    // The order of these loadPane calls sets the tab order: server certificates, system CA, user
    // CA, then exemptions.
    BCertsTable serverCerts = new BLocalCertsTable( mgr, mgr.getKeyStore() );
    loadPane( serverCertsPane, serverCerts, serverCertsButtons, tabbedPane, "cert.view.tab.title", cx );
    serverCerts.load();

    BCertsTable systemCaCerts = new BTrustCertsTable( mgr, mgr.getSystemTrustStore() );
    loadPane( systemCaCertsPane, systemCaCerts, systemCaCertsButtons, tabbedPane, "systemcacert.view.tab.title", cx );
    systemCaCerts.load();
    
    ICoreTrustStore untrustedStore = mgr.getUserUntrustedStore();
    
    BCertsTable userCaCerts;
    try
    {
    	untrustedStore.size();//probe the untrusted store; if it is not usable, fall back to the trust store only
    	userCaCerts = new BTrustCertsTable( mgr, mgr.getUserTrustStore(), mgr.getUserUntrustedStore() );
    }
    catch(Exception e)
    {
    	// Any exception from the probe falls back to a table over the user trust store alone.
    	userCaCerts = new BTrustCertsTable( mgr, mgr.getUserTrustStore() );
    }
    loadPane( userCaCertsPane, userCaCerts, userCaCertsButtons, tabbedPane, "usercacert.view.tab.title", cx );
    userCaCerts.load();
    
    BExemptionTable exemptions = new BExemptionTable( mgr, mgr.getExemptionStore() );
    loadPane( exemptionsPane, exemptions, exemptionsButtons, tabbedPane, "exempt.view.tab.title", cx );
    exemptions.load();    
    
  }

  private void loadPane( BEdgePane pane, BCommandBoundTable table, BGridPane buttons, BTabbedPane tabbedPane, String title, Context cx )
  throws Exception
  {
    // The tab's button grid is emptied and refilled from this table's commands, so buttons from a
    // previous load are not kept.
    BGridPane commandPane = buildCommandPane( buttons, table.getCommands() );
    
    // The tab's title key is resolved here through lex.getText, while addTab resolves the same key
    // through LexiconText with the context cx.
    BTitlePane titlePane = BTitlePane.makePane(lex.getText( title ), table);
    makeButtonBorder(titlePane , commandPane);
    pane.setCenter( new BBorderPane( titlePane, BInsets.make(0, 7, 7, 7)));
    // Tabs are added on every load; doLoadValue clears the tabbed pane first.
    addTab( tabbedPane, pane, title, cx );
  }

  private void addTab( BTabbedPane pane, BWidget widget, String title, Context cx )
  {
    // The tab label is a bold label whose text comes from the lexicon key for this view's type,
    // resolved with the context cx.
    pane.addPane( new BLabel( LexiconText.make( TYPE, title ).getText( cx ), Theme.widget().getBoldText() ), widget );
  }

  private void makeButtonBorder(BTitlePane title , BGridPane buttons)
  {
    BBorderPane buttonBorder = new BBorderPane( buttons );
    buttonBorder.setPadding( BInsets.make( 5, 0, 5, 0 ) );
    // The padded button rows go at the bottom of the titled pane, inside a scrolling widget pane.
    title.setBottom( new BScrollingWidgetPane( buttonBorder ) );
  }
  
  private static final int BUTTONS_PER_ROW = 4;  
  
  /**
   * Splits the commands into rows of four, naming each row by the index of its first command; for
   * example, 10 commands give "buttons0" (0 to 3), "buttons4" (4 to 7) and "buttons8" (8 to 9),
   * while zero commands leave a single empty row "buttons0".
   */
  private BGridPane buildCommandPane( BGridPane gridPane, Command[] commands )
  {
    gridPane.removeAll();
    BButtonPane buttons = new BButtonPane();
    gridPane.setColumnAlign( BHalign.center );
    gridPane.add( "buttons0", buttons );
    for( int i = 0; i < commands.length; i++ )
    {
      if( i > 0 && i % BUTTONS_PER_ROW == 0 )
      {
        buttons = new BButtonPane();
        gridPane.add( "buttons" + i, buttons );
      }
      buttons.add( commands[i] );
    }
    return gridPane;
  }
  
  /**
   * Wraps the content in a left-aligned, single-column grid so a description label sits at the
   * left edge of the pane's top.
   */
  private BWidget left( BWidget content )
  {
    BGridPane result = new BGridPane( 1 );
    result.setHalign( BHalign.left );
    result.setColumnAlign( BHalign.left );
    result.add( null, content );
    return result;
  }
  //location of resources
  public final static Lexicon lex = Lexicon.make( "platCrypto" );

  /////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  protected BLabel titleLabel;

  protected BLabel    systemCaDescription;
  protected BLabel    userCaDescription;
  protected BEdgePane systemCaCertsPane;
  protected BEdgePane userCaCertsPane;
  protected BGridPane userCaCertsButtons;
  protected BGridPane systemCaCertsButtons;


  protected BLabel    serverCertsDescription;
  protected BEdgePane serverCertsPane;
  protected BGridPane serverCertsButtons;

  protected BEdgePane exemptionsPane;
  protected BLabel exemptionsDescription;
  protected BGridPane exemptionsButtons;

  protected BLabel    clientKeysDescription;
  protected BEdgePane clientKeysPane;
  protected BGridPane clientKeysButtons;

  protected BTabbedPane tabbedPane = null;
  
  /**
   * The manager the tables are built from; it is assigned in doLoadValue, and a value of neither
   * kind leaves it as it was before.
   */
  ICoreCryptoManager mgr = null;
}
