// Stand-in for the UI toolkit's bookmarks (javax.baja.ui.bookmark): a folder of bookmarks and
// folders (its children).
package javax.baja.ui.bookmark;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBookmarkFolder extends BBookmarkItem
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBookmarkFolder.class);

  public BBookmarkFolder() {}
  public BBookmarkFolder(String text) { super(text); }
}
