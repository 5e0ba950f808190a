/*
 * Workbench field editor for the OPC HTTPS security-policies bit set, shown as two checkboxes in a
 * grid pane. Loading a value sets each box from one bit, 1 and 2. Saving ORs the bits of the
 * checked boxes into a new value. Clicking any box fires setModified, so the editor knows it has
 * unsaved changes.
 */
package com.tridium.opcUaServer.ui;

import com.tridium.opcUaCore.BOpcHttpsSecurityPolicies;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

@NiagaraType(agent=@AgentOn(types="opcUaCore:OpcHttpsSecurityPolicies"))
public class BOpcHttpsSecurityPoliciesFE
    extends BWbFieldEditor
{                                                                         
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BOpcHttpsSecurityPoliciesFE.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  public BOpcHttpsSecurityPoliciesFE()
  {
    // Three columns, so both checkboxes sit on the first row.
    BGridPane pane = new BGridPane(3);

    pane.add("c0", tls1_0, null);
    pane.add("c1", tls1_1, null);
    setContent(pane);

    linkTo("lk?", tls1_0, BCheckBox.actionPerformed, setModified);
    linkTo("lk?", tls1_1, BCheckBox.actionPerformed, setModified);
  }

  protected void doSetReadonly(boolean readonly)
  {
    tls1_0.setEnabled( !readonly );
    tls1_1.setEnabled( !readonly );
  }

  protected void doLoadValue( BObject value, Context cx )
  {
    BOpcHttpsSecurityPolicies b = (BOpcHttpsSecurityPolicies)value;

    // Bit 1 drives the first box and bit 2 the second. Any other bits in the loaded value are
    // ignored here, and they are not kept on save because doSaveValue starts from zero.
    tls1_0.setSelected((b.getBits() & 1) != 0);
    tls1_1.setSelected((b.getBits() & 2) != 0);
  }

  protected BObject doSaveValue( BObject value, Context cx )
  {
    int bits = 0x00;

    if (tls1_0.isSelected()) {
      bits |= 1;
    }

    if (tls1_1.isSelected()) {
      bits |= 2;
    }

    // With both boxes cleared this returns make(0); no fallback to a default is applied.
    return BOpcHttpsSecurityPolicies.make(bits);
  }

  static final String tls1_0Text = BOpcHttpsSecurityPolicies.tls1_0.getTag(1);
  static final String tls1_1Text = BOpcHttpsSecurityPolicies.tls1_1.getTag(2);

  private BCheckBox
    tls1_0 = new BCheckBox(tls1_0Text),
    tls1_1 = new BCheckBox(tls1_1Text);
}
