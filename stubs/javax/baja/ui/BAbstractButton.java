// Stand-in for the UI toolkit's button base (javax.baja.ui.BAbstractButton): text, image, an
// optional command; press() does what a click does (invoke the command, fire actionPerformed).
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.event.BWidgetEvent;

public abstract class BAbstractButton extends BWidget
{
  public static final Property text = newProperty(0, "", null);
  public static final Topic actionPerformed = newTopic(0, null);

  public interface MenuController
  {
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractButton.class);

  public BAbstractButton() {}
  public BAbstractButton(String t) { setText(t); }
  public BAbstractButton(BImage image, String t) { this.image = image; setText(t); }
  public BAbstractButton(Command c) { setCommand(c); }

  public static BAbstractButton make(Command c) { return c instanceof ToggleCommand ? new BToggleButton((ToggleCommand)c) : new BButton(c); }
  public static BAbstractButton make(Command c, boolean showLabel, boolean showIcon)
  {
    BAbstractButton b = make(c);
    if (!showLabel) b.setText("");
    return b;
  }

  public String getText() { return getString(text); }
  public void setText(String t) { setString(text, t == null ? "" : t, null); }
  public BImage getImage() { return image; }
  public void setImage(BImage image) { this.image = image; }
  public Command getCommand() { return command; }
  public void setCommand(Command c)
  {
    command = c;
    if (c != null) { setText(c.getLabel()); image = c.getIcon(); }
  }
  public void setButtonStyle(BButtonStyle s) {}
  public void setFocusTraversable(boolean b) {}
  public void setStyleId(String id) {}
  public void setHalign(javax.baja.ui.enums.BHalign h) {}
  public BButtonStyle getButtonStyle() { return BButtonStyle.normal; }
  public void setMenuController(MenuController c) { menuController = c; }
  public MenuController getMenuController() { return menuController; }
  public void setSelected(boolean v) { selected = v; }
  public boolean isSelected() { return selected; }

  @Override public boolean isEnabled() { return super.isEnabled() && (command == null || command.isEnabled()); }

  /** What a click does. */
  public void press()
  {
    if (!isEnabled()) return;
    doPress();
    if (command != null) command.invoke();
    fire(actionPerformed, new BWidgetEvent(BWidgetEvent.ACTION_PERFORMED, this), null);
  }

  void doPress() {}

  @Override public String describe() { return "Button \"" + getText() + "\"" + (isEnabled() ? "" : " (disabled)"); }

  private BImage image;
  private Command command;
  private MenuController menuController;
  private boolean selected;
}
