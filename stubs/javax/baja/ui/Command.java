// Stand-in for the UI toolkit's command (javax.baja.ui.Command): a named, enabled/disabled action
// owned by a widget; invoke() runs doInvoke() and hands an undoable artifact to the shell's undo manager.
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.util.Lexicon;

public class Command
{
  public Command(BWidget owner, String label)
  {
    this.owner = owner;
    this.label = label;
  }

  public Command(BWidget owner, String label, BImage icon, BAccelerator accelerator, String description)
  {
    this(owner, label);
    this.icon = icon;
    this.accelerator = accelerator;
    this.description = description;
  }

  public Command(BWidget owner, Lexicon lex, String keyBase)
  {
    this(owner, lex == null ? keyBase : lex.get(keyBase + ".label", keyBase));
    this.keyBase = keyBase;
    if (lex != null)
    {
      String d = lex.get(keyBase + ".description", null);
      if (d != null) description = d;
      String i = lex.get(keyBase + ".icon", null);
      if (i != null) icon = BImage.make(i);
    }
  }

  /** A command whose label, description and icon are the keyBase entries of the properties. */
  public Command(BWidget owner, java.util.Properties props, String keyBase)
  {
    this(owner, props == null ? keyBase : props.getProperty(keyBase + ".label", keyBase));
    this.keyBase = keyBase;
    if (props != null)
    {
      description = props.getProperty(keyBase + ".description", description);
      String i = props.getProperty(keyBase + ".icon");
      if (i != null) icon = BImage.make(i);
    }
  }

  public Command(BWidget owner, javax.baja.sys.BModule module, String keyBase) { this(owner, module.getLexicon(), keyBase); }
  /** A command of the lexicon of the named module (a lexicon's module field). */
  public Command(BWidget owner, String module, String keyBase) { this(owner, Lexicon.make(module), keyBase); }

  public BWidget getOwner() { return owner; }
  public BWidgetShell getShell() { return owner == null ? null : owner.getShell(); }
  public String getLabel() { return label; }
  public void setLabel(String label) { this.label = label; }
  public String getDescription() { return description; }
  public void setDescription(String d) { this.description = d; }
  public BImage getIcon() { return icon; }
  public void setIcon(BImage icon) { this.icon = icon; }
  public BAccelerator getAccelerator() { return accelerator; }
  public void setAccelerator(BAccelerator a) { this.accelerator = a; }
  /** The lexicon key the command was made from, else its label (the start program finds commands by it). */
  public String getKeyBase() { return keyBase != null ? keyBase : label; }
  /** The widgets (buttons, menu items) that show the command. */
  public BWidget[] getRegistry() { synchronized (registry) { return registry.toArray(new BWidget[0]); } }
  void register(BWidget w) { synchronized (registry) { if (!registry.contains(w)) registry.add(w); } }
  void unregister(BWidget w) { synchronized (registry) { registry.remove(w); } }
  private final java.util.List<BWidget> registry = new java.util.ArrayList<>();
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }
  public void setFlags(int flags) {}

  /** Run the command; an artifact it returns goes to the shell's undo manager. */
  public CommandArtifact invoke() { return invoke(null); }

  /** Run the command for an input event (null if none). */
  public CommandArtifact invoke(CommandEvent event)
  {
    if (!enabled) return null;
    try
    {
      CommandArtifact a = doInvoke(event);
      BWidgetShell shell = getShell();
      if (a != null && shell != null) shell.getUndoManager().add(this, a);
      return a;
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  public CommandArtifact doInvoke() throws Exception { return null; }
  public CommandArtifact doInvoke(CommandEvent event) throws Exception { return doInvoke(); }

  public Command merge(Command c) { return doMerge(c); }
  protected Command doMerge(Command c) { return null; }

  @Override
  public String toString() { return label; }

  private final BWidget owner;
  private String label;
  private String keyBase;
  private String description;
  protected BImage icon;
  protected BAccelerator accelerator;
  private boolean enabled = true;
  private boolean visible = true;
}
