// Stand-in for the UI toolkit's bookmarks (javax.baja.ui.bookmark): a bookmark, the ord it opens and
// its icon.
package javax.baja.ui.bookmark;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBookmark extends BBookmarkItem
{
  public static final Property bookmarkOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getBookmarkOrd() { return (BOrd)get(bookmarkOrd); }
  public void setBookmarkOrd(BOrd v) { set(bookmarkOrd, v, null); }

  public static final Property icon = newProperty(0, BIcon.std("bookmark.png"), null);
  public BIcon getIcon() { return (BIcon)get(icon); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBookmark.class);

  public BBookmark() {}
  public BBookmark(String text) { super(text); }
  public BBookmark(String text, BOrd ord, BIcon icon)
  {
    super(text);
    setBookmarkOrd(ord);
    if (icon != null) set(BBookmark.icon, icon, null);
  }
}
