// Stand-in for the UI toolkit's titled pane (javax.baja.ui.util.BTitlePane): a title over content.
package javax.baja.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

public class BTitlePane extends BPane
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTitlePane.class);

  /** A title pane with a subtitle. */
  public static BTitlePane makePane(String title, BWidget content, String subtitle) { BTitlePane p = makePane(title, content); p.subtitle = subtitle; return p; }
  private String subtitle;
  public static BTitlePane makePane(String title, BWidget content) { return new BTitlePane(title, content); }

  public BTitlePane() {}
  public void setTitle(String title) { if (getSlot("title") != null) ((BLabel)get("title")).setText(title); else add("title", new BLabel(title)); }
  public String getTitle() { return getSlot("title") == null ? "" : ((BLabel)get("title")).getText(); }
  /** The table in the pane changed: lay out again. */
  public void tableModified() { relayout(); }
  public BWidget getContent() { return (BWidget)get("content"); }
  /** The widget shown below the content. */
  public void setBottom(BWidget w) { if (getSlot("bottom") != null) set("bottom", w); else add("bottom", w); }
  public BTitlePane(String title, BWidget content)
  {
    add("title", new BLabel(title));
    add("content", content);
  }
}
