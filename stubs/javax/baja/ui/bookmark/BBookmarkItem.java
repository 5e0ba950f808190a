// Stand-in for the UI toolkit's bookmarks (javax.baja.ui.bookmark): an entry of the bookmark tree,
// a bookmark or a folder, with the text it is shown by.
package javax.baja.ui.bookmark;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BBookmarkItem extends BComponent
{
  public static final Property text = newProperty(0, "", null);
  public String getText() { return getString(text); }
  public void setText(String v) { setString(text, v, null); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBookmarkItem.class);

  protected BBookmarkItem() {}
  protected BBookmarkItem(String text) { setText(text); }
}
