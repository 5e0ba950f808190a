package javax.baja.workbench;

import javax.baja.sys.Action;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;

/**
 * BWbPlugin is the base class for the widgets which plug into the
 * workbench: views, field editors, side bars and tools.  A plugin
 * reports user edits through the setModified action, which fires
 * pluginModified up to whoever listens.
 */
public abstract class BWbPlugin
  extends BWidget
{
  /** Mark the plugin modified; linked to the modified topics of child widgets. */
  public static final Action setModified = newAction(Flags.HIDDEN, null);
  /** Fired whenever the plugin becomes modified. */
  public static final Topic pluginModified = newTopic(0, null);
  /** Fired when the user commits the plugin (for example enter in a text field). */
  public static final Topic actionPerformed = newTopic(0, null);

  public void setModified() { invoke(setModified, null, null); }

  public void doSetModified()
  {
    if (isLoading() || isModifiedStateLocked()) return;
    modified = true;
    fire(pluginModified, new BWidgetEvent(BWidgetEvent.MODIFIED, this), null);
  }

  public boolean isModified() { return modified; }

  /** Clear the modified state, after a load or a save. */
  public void clearModified() { modified = false; }

  /** True while the plugin loads a value; modifications are ignored then. */
  public boolean isLoading() { return loading; }
  protected void setLoading(boolean v) { loading = v; }

  /** While locked (as often as unlocked), setModified leaves the plugin unmodified. */
  public void lockModifiedState() { ++modifiedLocks; }
  public void unlockModifiedState() { if (modifiedLocks > 0) --modifiedLocks; }
  public boolean isModifiedStateLocked() { return modifiedLocks > 0; }

  /** The single widget the plugin shows (its "content" slot), or null. */
  public BWidget getContent()
  {
    javax.baja.sys.BValue v = getSlot("content") == null ? null : get("content");
    return v instanceof BWidget ? (BWidget)v : null;
  }

  public void setContent(BWidget content)
  {
    BWidget w = content == null ? new javax.baja.ui.BNullWidget() : content;
    if (getSlot("content") == null) add("content", w); else set("content", w);
    relayout();
  }

  /** The workbench shell this plugin is shown in, or null. */
  public BWbShell getWbShell() { return BWbShell.getWbShell(this); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbPlugin.class);

  private boolean modified;
  private boolean loading;
  private int modifiedLocks;
}
