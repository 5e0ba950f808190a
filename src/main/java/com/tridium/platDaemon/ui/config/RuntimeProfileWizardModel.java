/*
 * Lets the user choose which runtime profiles the host enables. init walks every RuntimeProfile
 * value and skips those the host marks unsupported. It adds one checkbox for each remaining
 * profile, keeping the boxes and profiles lists parallel by index. finish gathers the ticked
 * names, sends them in one message and refreshes the session's host properties.
 */
package com.tridium.platDaemon.ui.config;

import com.tridium.nre.util.SupportLevel;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.message.UpdateRuntimeProfilesEnabledMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;

/**
 * A one step wizard that picks the runtime profiles the host runs: one box a profile the host
 * supports (a required one is ticked and cannot be cleared); finish sends the profiles ticked.
 */
public class RuntimeProfileWizardModel
  extends WizardModel
{
  public RuntimeProfileWizardModel(BWidget owner, BDaemonSession session)
  {
    this.owner = owner;
    this.session = session;
  }

  public String getTitle() { return lex.getText("RuntimeProfileWizard.title", "Runtime Profiles"); }

  public void init()
  {
    BHostProperties props = session.getHostProperties();
    Set<RuntimeProfile> enabled = props.getEnabledRuntimeProfiles();
    BGridPane grid = new BGridPane(1);
    for (RuntimeProfile p : RuntimeProfile.values())
    {
      SupportLevel level = props.getSupportForRuntimeProfile(p);
      if (level == SupportLevel.unsupported) continue;
      // A required profile starts ticked whatever the host reports, and it is disabled so it
      // cannot be cleared.
      BCheckBox box = new BCheckBox(p.name(), enabled.contains(p) || level == SupportLevel.required);
      box.setEnabled(level != SupportLevel.required);
      grid.add(p.name(), box);
      boxes.add(box);
      profiles.add(p);
    }
    update(grid, CAN_FINISH);
  }

  /** Sends the profiles ticked; at least one must be. */
  public boolean finish()
  {
    List<String> names = new ArrayList<>();
    // Index i of boxes matches index i of profiles, because init appends to both lists together.
    for (int i = 0; i < boxes.size(); i++) if (boxes.get(i).isSelected()) names.add(profiles.get(i).name());
    // This check can fail only when no shown profile is required, since a required box is always
    // ticked.
    if (names.isEmpty())
    {
      BDialog.error(owner, getTitle(), lex.getText("RuntimeProfileWizard.none", "Choose one runtime profile at least."));
      return false;
    }
    try
    {
      // Names are joined with commas in the order of RuntimeProfile.values(); for example, two
      // ticked profiles give "first,second".
      session.sendMessage(new UpdateRuntimeProfilesEnabledMessage(String.join(",", names)));
      // The properties are refreshed so later reads of the enabled profiles see the change. A
      // failure here or in the send is shown and keeps the wizard open.
      session.updateHostProperties();
      return true;
    }
    catch (Exception e)
    {
      BDialog.error(owner, getTitle(), e.toString());
      return false;
    }
  }

  private static final Lexicon lex = Lexicon.make("platDaemon");

  private final BWidget owner;
  private final BDaemonSession session;
  final List<BCheckBox> boxes = new ArrayList<>();
  private final List<RuntimeProfile> profiles = new ArrayList<>();
}
