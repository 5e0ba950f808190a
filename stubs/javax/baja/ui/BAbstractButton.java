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

/**
 * Keeps a button's text, image, font and alignment as properties and ties it to an optional
 * command whose label and icon it copies in when set. press() runs doPress, invokes the command
 * and fires actionPerformed, and returns at once while the button or its command is disabled.
 */
public abstract class BAbstractButton extends BWidget
{
  public static final Property text = newProperty(0, "", null);
  public static final Property image = newProperty(0, javax.baja.gx.BImage.NULL, null);
  public static final Property font = newProperty(0, javax.baja.gx.BFont.NULL, null);
  public static final Property foreground = newProperty(0, javax.baja.gx.BBrush.NULL, null);
  public static final Property halign = newProperty(0, javax.baja.ui.enums.BHalign.center, null);
  public static final Property valign = newProperty(0, javax.baja.ui.enums.BValign.center, null);
  public static final Property textToIconAlign = newProperty(0, javax.baja.ui.enums.BAlign.left, null);
  public static final Property textIconGap = newProperty(0, 4d, null);
  public static final Property blink = newProperty(0, false, null);
  public static final Property wordWrapEnabled = newProperty(0, false, null);
  public static final Topic actionPerformed = newTopic(0, null);

  public interface MenuController
  {
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractButton.class);

  public BAbstractButton() {}
  public BAbstractButton(String t) { setText(t); }
  public BAbstractButton(BImage image, String t) { setImage(image); setText(t); }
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
  public BImage getImage() { return (BImage)get(image); }
  public void setImage(BImage v) { set(image, v == null ? BImage.NULL : v, null); }
  public javax.baja.gx.BFont getFont() { return (javax.baja.gx.BFont)get(font); }
  public void setFont(javax.baja.gx.BFont v) { set(font, v == null ? javax.baja.gx.BFont.NULL : v, null); }
  public javax.baja.gx.BBrush getForeground() { return (javax.baja.gx.BBrush)get(foreground); }
  public void setForeground(javax.baja.gx.BBrush v) { set(foreground, v == null ? javax.baja.gx.BBrush.NULL : v, null); }
  public javax.baja.ui.enums.BHalign getHalign() { return (javax.baja.ui.enums.BHalign)get(halign); }
  public javax.baja.ui.enums.BValign getValign() { return (javax.baja.ui.enums.BValign)get(valign); }
  public void setValign(javax.baja.ui.enums.BValign v) { set(valign, v, null); }
  public javax.baja.ui.enums.BAlign getTextToIconAlign() { return (javax.baja.ui.enums.BAlign)get(textToIconAlign); }
  public double getTextIconGap() { return getDouble(textIconGap); }
  public boolean getBlink() { return getBoolean(blink); }
  public boolean getWordWrapEnabled() { return getBoolean(wordWrapEnabled); }

  /** Where the image and text fall in the button's box. */
  public BLabel.Layout getLabelLayout()
  {
    return new BLabel.Layout(new LabelLayout(getText(), getImage(), getFont(), getTextToIconAlign(), getTextIconGap(),
      getHalign(), getValign(), getWidth(), getHeight()));
  }
  public Command getCommand() { return command; }
  /** The command, and whether the button shows its label and its icon. */
  public void setCommand(Command c, boolean showLabel, boolean showIcon) { setCommand(c); if (!showLabel) setText(""); }
  public void setBackground(javax.baja.gx.BBrush b) { background = b == null ? javax.baja.gx.BBrush.NULL : b; }
  public javax.baja.gx.BBrush getBackground() { return background; }
  private javax.baja.gx.BBrush background = javax.baja.gx.BBrush.NULL;
  public void setCommand(Command c)
  {
    if (command != null) command.unregister(this);
    command = c;
    if (c != null) { c.register(this); setText(c.getLabel()); setImage(c.getIcon()); }
  }
  /**
   * In this stub the style is ignored and getButtonStyle always gives normal, unlike the toolkit,
   * where the button style is a property that is kept and read back.
   */
  public void setButtonStyle(BButtonStyle s) {}
  public void setFocusTraversable(boolean b) {}
  public void setStyleId(String id) {}
  public void setHalign(javax.baja.ui.enums.BHalign h) { set(halign, h == null ? javax.baja.ui.enums.BHalign.center : h, null); }
  public BButtonStyle getButtonStyle() { return BButtonStyle.normal; }
  public void setMenuController(MenuController c) { menuController = c; }
  public MenuController getMenuController() { return menuController; }
  public void setSelected(boolean v) { selected = v; }
  public boolean isSelected() { return selected; }

  @Override public boolean isEnabled() { return super.isEnabled() && (command == null || command.isEnabled()); }

  /** Does what a click does (when the button is enabled). */
  public void invokeAction() { press(); }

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

  private Command command;
  private MenuController menuController;
  private boolean selected;

  /** Space between the button's border and its content. */
  public void setPadding(javax.baja.gx.BInsets padding) { this.padding = padding; }
  private javax.baja.gx.BInsets padding;
}
