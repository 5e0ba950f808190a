// Stand-in for the UI toolkit's find/replace pane (com.tridium.ui.BFindPane): a find field and a
// replace field; every edit hands the listener the pattern and the replacement.
package com.tridium.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.FindPattern;

public class BFindPane extends BGridPane
{
  public interface Listener
  {
    void findPatternModified(FindPattern p, String replace);
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFindPane.class);

  public BFindPane() { this(null, false, false, null); }

  public BFindPane(BWidget owner, boolean replace, boolean regex, Listener listener)
  {
    super(2);
    this.listener = listener;
    add("find", find);
    if (replace) add("replace", this.replace);
  }

  /** Set the find and replace text, as a user would, and tell the listener. */
  public void setText(String findText, String replaceText)
  {
    find.setText(findText);
    replace.setText(replaceText);
    if (listener != null) listener.findPatternModified(new FindPattern(findText, false), replaceText);
  }

  /** Keep the last pattern for the next find; the stand-in keeps nothing. */
  public void save() {}

  private final Listener listener;
  private final BTextField find = new BTextField(""), replace = new BTextField("");
}
