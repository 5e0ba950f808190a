/*
 * Workbench field editor for the OPC TCP security-policies bit set, shown as three checkboxes for
 * bits 1, 2 and 4. Loading copies each bit of the value into its box, and any click marks the
 * editor modified. Saving ORs the checked bits into a new value. If no box is checked, it shows an
 * error from the class lexicon and saves the DEFAULT bits instead, so a saved value is empty only
 * if DEFAULT itself is.
 */
package com.tridium.opcUaServer.ui;

import com.tridium.opcUaCore.BOpcTcpSecurityPolicies;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

@NiagaraType(agent=@AgentOn(types="opcUaCore:OpcTcpSecurityPolicies"))
public class BOpcTcpSecurityPoliciesFE
    extends BWbFieldEditor
{
                                                                            /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BOpcTcpSecurityPoliciesFE.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BOpcTcpSecurityPoliciesFE()
  {
    Basic128Rsa15 = new BCheckBox(Basic128Rsa15Text);
    Basic256 = new BCheckBox(Basic256Text);
    Basic256Sha256 = new BCheckBox(Basic256Sha256Text);

    // Three columns, so the three boxes sit on one row.
    BGridPane pane = new BGridPane(3);
    pane.add("c0", Basic128Rsa15, null);
    pane.add("c1", Basic256, null);
    pane.add("c2", Basic256Sha256, null);
    setContent(pane);

    linkTo("lk?", Basic128Rsa15, BCheckBox.actionPerformed, setModified);
    linkTo("lk?", Basic256, BCheckBox.actionPerformed, setModified);
    linkTo("lk?", Basic256Sha256, BCheckBox.actionPerformed, setModified);
  }

  protected void doSetReadonly(boolean readonly)
  {
    Basic128Rsa15.setEnabled( !readonly );
    Basic256.setEnabled( !readonly );
    Basic256Sha256.setEnabled( !readonly );
  }

  protected void doLoadValue( BObject value, Context cx )
  {
    BOpcTcpSecurityPolicies b = (BOpcTcpSecurityPolicies)value;

    // Bits above 4 in the loaded value have no box and are not carried into the next save.
    Basic128Rsa15.setSelected((b.getBits() & 1) != 0);
    Basic256.setSelected((b.getBits() & 2) != 0);
    Basic256Sha256.setSelected((b.getBits() & 4) != 0);
  }

  protected BObject doSaveValue( BObject value, Context cx )
  {
    int bits = 0x00;

    if (Basic128Rsa15.isSelected()) {
      bits |= 1;
    }

    if (Basic256.isSelected()) {
      bits |= 2;
    }

    if (Basic256Sha256.isSelected()) {
      bits |= 4;
    }

    // Example: with all boxes clear the bits are 0, so the user sees the error and DEFAULT's bits
    // are used; checking the first and third boxes gives 1 | 4 = 5.
    if (bits == 0x00)
    {
      BDialog.error(this, noPolicySelected);
      bits |= BOpcTcpSecurityPolicies.DEFAULT.getBits();
    }

    return BOpcTcpSecurityPolicies.make(bits);
  }

  /**
   * Box labels come from the tags of the matching policy constants and are read once, when the
   * class loads.
   */
  static final String Basic128Rsa15Text = BOpcTcpSecurityPolicies.basic128Rsa15.getTag(1);
  static final String Basic256Text = BOpcTcpSecurityPolicies.basic256.getTag(2);
  static final String Basic256Sha256Text = BOpcTcpSecurityPolicies.basic256Sha256.getTag(4);

  private BCheckBox
    Basic128Rsa15,
    Basic256,
    Basic256Sha256;

  public static final Lexicon lex = Lexicon.make(BOpcTcpSecurityPoliciesFE.class);

  private String noPolicySelected = BOpcTcpSecurityPoliciesFE.lex.getText("noSecurityPolicy");
}
