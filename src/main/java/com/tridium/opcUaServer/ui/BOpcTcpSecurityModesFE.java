/*
 * Workbench field editor for the OPC TCP security-modes bit set, shown as three checkboxes for
 * bits 1, 2 and 4. Loading copies each bit into its box. Saving rebuilds the bits from the boxes,
 * but first asks the user to confirm when the no-security box is checked. When nothing ends up
 * selected it shows an error dialog and falls back to the type's DEFAULT bits. Dialog titles and
 * messages come from the lexicon of this class.
 */
package com.tridium.opcUaServer.ui;

import com.tridium.opcUaCore.BOpcTcpSecurityModes;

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

@NiagaraType(agent=@AgentOn(types="opcUaCore:OpcTcpSecurityModes"))
public class BOpcTcpSecurityModesFE
  extends BWbFieldEditor
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BOpcTcpSecurityModesFE.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  public BOpcTcpSecurityModesFE()
  {
    none = new BCheckBox(noneText);
    sign = new BCheckBox(signText);
    signEncrypt = new BCheckBox(signEncryptText);

    BGridPane pane = new BGridPane(3);
    pane.add("c0", none, null);
    pane.add("c1", sign, null);
    pane.add("c2", signEncrypt, null);
    setContent(pane);

    // Any click on a box marks the editor modified, so its value is picked up on save.
    linkTo("lk?", none, BCheckBox.actionPerformed, setModified);
    linkTo("lk?", sign, BCheckBox.actionPerformed, setModified);
    linkTo("lk?", signEncrypt, BCheckBox.actionPerformed, setModified);
  }

  protected void doSetReadonly(boolean readonly)
  {
    none.setEnabled( !readonly );
    sign.setEnabled( !readonly );
    signEncrypt.setEnabled( !readonly );
  }

  protected void doLoadValue( BObject value, Context cx )
  {
    BOpcTcpSecurityModes b = (BOpcTcpSecurityModes)value;

    none.setSelected((b.getBits() & 1) != 0);
    sign.setSelected((b.getBits() & 2) != 0);
    signEncrypt.setSelected((b.getBits() & 4) != 0);
  }

  protected BObject doSaveValue( BObject value, Context cx )
  {
    int bits = 0x00;

    if (none.isSelected())
    {
      // "none" is kept only when the user confirms it; otherwise sign and signEncrypt are used instead
      int confirm = BDialog.confirm(this, dialog , message );
      // A confirm result of 4 keeps bit 1. Any other result drops the none choice and sets bits 2
      // and 4 instead. For example, if only none is checked and the user does not confirm, the
      // saved bits are 6 rather than 1.
      if ( confirm == 4 )
      {
        bits |= 1;
      }
      else
      {
        bits |= 2;
        bits |= 4;
      }
    }

    if (sign.isSelected()) {
      bits |= 2;
    }

    if (signEncrypt.isSelected()) {
      bits |= 4;
    }

    // Zero is reachable only when all three boxes are clear, because a checked none box always
    // adds at least one bit.
    if (bits == 0x00)
    {
      BDialog.error(this, nonSelected );
      bits |= BOpcTcpSecurityModes.DEFAULT.getBits();
    }

    return BOpcTcpSecurityModes.make(bits);
  }

  static final String noneText = BOpcTcpSecurityModes.none.getTag(1);
  static final String signText = BOpcTcpSecurityModes.sign.getTag(2);
  static final String signEncryptText = BOpcTcpSecurityModes.signEncrypt.getTag(4);

  private BCheckBox
    none,
    sign,
    signEncrypt;

  public static final Lexicon lex = Lexicon.make(BOpcTcpSecurityModesFE.class);

  private String dialog = BOpcTcpSecurityModesFE.lex.getText("opcUaServer.securityDialog ");
  private String message = BOpcTcpSecurityModesFE.lex.getText("opcUaServer.securityMessage");
  private String nonSelected = BOpcTcpSecurityModesFE.lex.getText("noSecurityMode");
}
