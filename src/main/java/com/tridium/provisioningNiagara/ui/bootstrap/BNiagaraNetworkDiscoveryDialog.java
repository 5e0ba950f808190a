/*
 * Modal option dialog that asks whether network discovery should go by host name or by IP address.
 * The constructor passes an empty title and label to the base dialog. init then sets the lexicon
 * title and replaces the content with a prompt above two radio buttons whose toggle commands share
 * one group. Callers open the dialog, check its result and read getUseHostName. All text comes
 * from lexicon keys prefixed with this type's name.
 */
package com.tridium.provisioningNiagara.ui.bootstrap;

import com.tridium.ui.BOptionDialog;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

/**
 * BNiagaraNetworkDiscoveryDialog prompts the user to choose
 * which method of network discovery to use (hostname or IP address).
 */
@NiagaraType
public class BNiagaraNetworkDiscoveryDialog extends BOptionDialog
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkDiscoveryDialog.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BNiagaraNetworkDiscoveryDialog(BWidget owner)
  {
    // 3: ok and cancel buttons
    super(owner, "", new BLabel(""), 3, null, null);
    // init runs after the super call so that the base dialog already exists when its title and
    // content are replaced.
    init(owner);
  }

////////////////////////////////////////////////////////////////
// Internals
////////////////////////////////////////////////////////////////

  private void init(BWidget owner)
  {
    setTitle(lexValue("title"));
    useHostNameCommand = new ToggleCommand(owner, lexValue("hostName"));
    useIpAddressCommand = new ToggleCommand(owner, lexValue("ipAddress"));

    // Each radio button is driven by its toggle command, so the selection is read back from the
    // commands rather than from the buttons.
    BRadioButton hostNameButton = new BRadioButton(useHostNameCommand, true, false);
    BRadioButton ipAddressButton = new BRadioButton(useIpAddressCommand, true, false);

    // Putting both commands in one group makes them a single either-or choice.
    ToggleCommandGroup<ToggleCommand> group = new ToggleCommandGroup<>();
    group.add(useHostNameCommand);
    group.add(useIpAddressCommand);

    BGridPane grid = new BGridPane(1);
    grid.setHalign(BHalign.left);
    grid.add(null, hostNameButton);
    grid.add(null, ipAddressButton);

    BLabel prompt = new BLabel(lexValue("prompt"), BHalign.left);

    setContent(new BEdgePane(prompt, null, null, null, grid));

    // The preferred size is recomputed because the content was replaced after the base constructor
    // sized the dialog.
    computePreferredSize();
  }

  protected String lexKey(String keySuffix)
  {
    // For example, the suffix title gives the key BNiagaraNetworkDiscoveryDialog.title.
    return getType().getTypeName() + "." + keySuffix;
  }

  protected String lexValue(String keySuffix, Object... parameters)
  {
    return getLexicon().getText(lexKey(keySuffix), parameters);
  }

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  public boolean getUseHostName()
  {
    // True only when the host name command is selected; false is taken by the caller as the IP
    // address choice.
    return useHostNameCommand.isSelected();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private ToggleCommand useHostNameCommand;
  private ToggleCommand useIpAddressCommand;
}
