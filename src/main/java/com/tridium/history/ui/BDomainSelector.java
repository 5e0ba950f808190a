/*
 * Builds a one-column panel where the user either keeps an inherited domain or picks one from a
 * dropdown of the given domain names. The two toggle commands share one group, so only one radio
 * button is on at a time. Each command's doInvoke turns the dropdown on or off. getDomain reads
 * the dropdown only when the selected option is active.
 */
package com.tridium.history.ui;

import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

public class BDomainSelector
  extends BGridPane
{
  public BDomainSelector()
  {
    // A domain list is required, so construction without one is refused outright.
    throw new UnsupportedOperationException();
  }

  public BDomainSelector(String[] domainNames, Lexicon lex)
  {
    super(1);  // 1 column

    BModule module = Sys.getModuleForClass(BDomainSelector.class);
    inheritedCmd = new InheritedCommand(this, module, "setToInherited");
    selectedCmd = new SelectedCommand(this, module, "setToSelected");

    // Grouping the two toggles makes their radio buttons mutually exclusive; selecting one
    // deselects the other.
    ToggleCommandGroup group = new ToggleCommandGroup();
    group.add(inheritedCmd);
    group.add(selectedCmd);

    BRadioButton inheritedButton = new BRadioButton(inheritedCmd);
    BRadioButton selectedButton = new BRadioButton(selectedCmd);
    // The inherited option starts selected, which matches the dropdown being disabled further
    // down.
    inheritedCmd.setSelected(true);

    domainChoice = new BListDropDown();
    BList list = domainChoice.getList();
    for (int i = 0; i < domainNames.length; ++i)
    {
      list.addItem(domainNames[i]);
    }
    // Preselects the first name only when the list is non-empty, so an empty array leaves nothing
    // selected.
    if (domainNames.length > 0)
    {
      domainChoice.setSelectedIndex(0);
    }
    domainChoice.setEnabled(false);

    add("inherited", inheritedButton);
    add("selected", selectedButton);
    // The dropdown sits in a border pane with an inset of 18 on one side and zero on the others.
    add("domains", new BBorderPane(domainChoice, 0, 0, 0, 18));
  }

  public String getDomain()
  {
    // While the inherited option is on, an empty string is returned whatever the dropdown shows.
    if (inheritedCmd.isSelected())
    {
      return "";
    }
    return (String) domainChoice.getSelectedItem();
  }

  class InheritedCommand
    extends ToggleCommand
  {
    public InheritedCommand(BWidget owner, BModule module, String key)
    {
      super(owner, module, key);
    }

    public CommandArtifact doInvoke()
    {
      domainChoice.setEnabled(false);
      return null;
    }
  }

  class SelectedCommand
    extends ToggleCommand
  {
    public SelectedCommand(BWidget owner, BModule module, String key)
    {
      super(owner, module, key);
    }

    public CommandArtifact doInvoke()
    {
      domainChoice.setEnabled(true);
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BDomainSelector.class);


  @Override
  public Type getType() { return TYPE; }

  private ToggleCommand inheritedCmd;
  private SelectedCommand selectedCmd;
  private BListDropDown domainChoice;
}
