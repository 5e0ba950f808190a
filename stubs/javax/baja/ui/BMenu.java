// Stand-in for the UI toolkit's menu (javax.baja.ui.BMenu): a list of items; add(name, Command)
// makes the item for the command. open() shows nothing.
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMenu extends BWidget implements javax.baja.ui.menu.BIMenu
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMenu.class);

  public BMenu() {}
  public BMenu(String text) { this.text = text; }
  public BMenu(String text, BImage icon) { this.text = text; this.icon = icon; }

  public String getText() { return text; }
  public void setText(String t) { text = t; }
  public BImage getMenuIcon() { return icon; }

  public BMenuItem add(String name, Command cmd)
  {
    BWidget item = cmd instanceof ToggleCommand ? new BCheckBoxMenuItem((ToggleCommand)cmd) : new BMenuItem(cmd);
    add(name, item);
    return item instanceof BMenuItem ? (BMenuItem)item : null;
  }

  public void addSeparator() { add(null, new BSeparator()); }
  public void addItem(String key, Command command) { add(key, command); }
  public void removeItem(String key) { if (get(key) != null) remove(key); }
  /** Keeps only the items of these names. */
  public void keep(String[] keys) { retainItems(keys); }
  public void retainItems(String[] keys)
  {
    java.util.List<String> keep = java.util.Arrays.asList(keys);
    for (javax.baja.sys.Property p : getDynamicPropertiesArray())
      if (get(p) instanceof BMenuItem && !keep.contains(p.getName())) remove(p);
  }
  public void open(BWidget owner, double x, double y) {}
  public void open(BWidget owner) {}

  /** Invoke the command of the item with this label. */
  public void invokeItem(String label)
  {
    for (BWidget w : getChildWidgets())
      if (w instanceof BAbstractButton && label.equals(((BAbstractButton)w).getText())) ((BAbstractButton)w).press();
  }

  @Override public String describe() { return "Menu \"" + (text == null ? "" : text) + "\""; }

  private String text;
  private BImage icon;
}
