/*
 * Supplies manager table columns for BPlatformConnection mixins. Lexicon labels are read once into
 * static strings when the class initialises. Each instance then builds MixinProp columns for
 * status, username, password, port and secure, and getColumns hands back that set in one fixed
 * order.
 */
package com.tridium.provisioningNiagara.ui;

import com.tridium.provisioningNiagara.BPlatformConnection;

import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BMixinMgrAgent;
import javax.baja.workbench.mgr.MgrColumn;

/**
 * BPlatformConnectionMgrColumns provides the manager columns for the BPlatformConnections.
 */
public class BPlatformConnectionMgrColumns extends BMixinMgrAgent
{

  public static final Type TYPE = Sys.loadType(BPlatformConnectionMgrColumns.class);
  
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Returns the same array instance on each call; it puts secure before port, so the table order
   * differs from the order the column fields are declared in.
   */
  @Override
  public MgrColumn[] getColumns()
  {
    return cols;
  }
  
  /////////////////////////////////////////////////////////////////////
  // Private Fields
  /////////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make(BPlatformConnection.class);
  /**
   * lex is declared above these lines, so it is already set when they run, because static
   * initialisers execute in textual order.
   */
  private static String lexUser = lex.getText("platformConnection.username");
  private static String lexPassword = lex.getText("platformConnection.password");
  private static String lexPort = lex.getText("platformConnection.port");
  private static String lexStatus = lex.getText("platformConnection.status");
  private static String lexSecure = lex.getText("platformConnection.secure");

  /**
   * Each MixinProp pairs the mixin type with a property path; here the path is a single property
   * directly on the connection.
   */
  private MgrColumn statusCol = new MgrColumn.MixinProp(BPlatformConnection.TYPE, lexStatus, new Property[] { BPlatformConnection.status }, 4);
  /**
   * The two-step path reaches into the credentials value: first BPlatformConnection.credentials,
   * then username inside the BUsernameAndPassword.
   */
  private MgrColumn userCol = new MgrColumn.MixinProp(BPlatformConnection.TYPE, lexUser, new Property[] { BPlatformConnection.credentials, BUsernameAndPassword.username }, 3);
  /**
   * Same path form as the user column, ending at the password property.
   */
  private MgrColumn passCol = new MgrColumn.MixinProp(BPlatformConnection.TYPE, lexPassword, new Property[] { BPlatformConnection.credentials, BUsernameAndPassword.password }, 3);
  private MgrColumn portCol = new MgrColumn.MixinProp(BPlatformConnection.TYPE, lexPort, new Property[] { BPlatformConnection.port }, 3);
  private MgrColumn secureCol = new MgrColumn.MixinProp(BPlatformConnection.TYPE, lexSecure, new Property[] { BPlatformConnection.secure }, 3);

  /**
   * The column fields above are set before this line because instance initialisers also run in
   * textual order.
   */
  private MgrColumn[] cols = new MgrColumn[] { statusCol, userCol, passCol, secureCol, portCol };
}
