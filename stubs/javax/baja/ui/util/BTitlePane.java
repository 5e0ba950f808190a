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

  public static BTitlePane makePane(String title, BWidget content) { return new BTitlePane(title, content); }

  public BTitlePane() {}
  public BWidget getContent() { return (BWidget)get("content"); }
  public BTitlePane(String title, BWidget content)
  {
    add("title", new BLabel(title));
    add("content", content);
  }
}
