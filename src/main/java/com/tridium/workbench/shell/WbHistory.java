/*
 * Keeps a capped back/forward navigation list of ords for a shell, plus a separate
 * most-recently-used list saved as XML under the Niagara user home. append drops any forward
 * entries, shifts out the oldest entry when the array is full, and moves the current cursor to the
 * new tail. It then pushes the same entry onto the front of the recent list. back and forward only
 * move the cursor, and getBackHistory and getForwardHistory copy the entries on either side of it.
 * load and save read and write recentOrds.xml inside privileged blocks, and toName builds the
 * display names.
 */
package com.tridium.workbench.shell;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.Path;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.Sys;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * WbHistory captures the back/forward history
 * of a BNiagaraWbShell.
 *
 */
public class WbHistory
{

  /**
   * Caps both the back/forward array and the recent list.
   */
  public static final int MAX_HISTORY = 50;

  public WbHistory() { }

  public WbHistory(BNiagaraWbShell shell) {
    this.shell = shell;
  }

  /**
   * Example: with count 5 and current 2 after two back() calls, entries 3 and 4 are cleared, count
   * becomes 3, the new entry goes to index 3 and current becomes 3.
   */
  public Entry append(BOrd ord) {
    // create entry
    Entry entry = new Entry(ord);

    // blindly remove all entries after current
    for (int i = current+1; i < count; ++i)
      list[i] = null;
    // Resetting count throws away forward history; on an empty history current is -1, so count
    // becomes 0.
    count = current+1;

    // if max append and shift
    if (count >= list.length)
    {
      // When full, index 0 is dropped by shifting 1..49 down one slot, and the new entry takes
      // index 49, so count stays at 50.
      count = list.length;
      System.arraycopy(list, 1, list, 0, count-1);
      list[count-1] = entry;
    }
    else
    {
      // append
      list[count++] = entry;
    }
    // After append the cursor always sits on the newest entry.
    current = count-1;

    // add to recent list
    recentAdd(entry);

    return entry;
  }

  public BOrd back() {
    // Returns null at the first entry or on an empty history; otherwise it decrements first, so
    // the returned ord is the one that is now current.
    if (current < 1) return null;
    return list[--current].ord;
  }

  public BOrd forward() {
    // Returns null when the cursor is already on the last entry.
    if (current >= count-1) return null;
    return list[++current].ord;
  }

  public boolean isBackEnabled() {
    return current >= 1;
  }

  public boolean isForwardEnabled() {
    return current< count-1;
  }

  public void dump(String msg) {
    System.out.println("WbHistory " + msg);
    for (int i=0; i<count; ++i)
    {
      String prefix = current == i ? "->" : "  ";
      System.out.println(prefix + i + ": " + list[i].ord);
    }
  }

  Entry[] getBackHistory()
  {
    // Entries are ordered nearest first. Example: with current 3, temp[0] is list[2] and temp[2]
    // is list[0]. The size guard turns current -1 into an empty array.
    Entry[] temp = new Entry[current >= 0 ? current : 0];

    for (int i = 0; i < current; ++i)
      temp[current - i - 1] = list[i];

    return temp;
  }

  Entry[] getForwardHistory()
  {
    // On an empty history (current -1, count 0) the size is 0.
    Entry[] temp = new Entry[count - current - 1];

    for (int i = 0; i < count - current - 1; ++i)
      temp[i] = list[current + i + 1];

    return temp;
  }

  /**
   * Needs at least one append first, because current starts at -1.
   */
  Entry getCurrent() { return list[current]; }

///////////////////////////////////////////////////////////////////////////
// Recent
///////////////////////////////////////////////////////////////////////////

  public int recentIndexOf(BOrd ord)
  {
    // Linear search using ord.equals; returns the first matching index or -1.
    for (int i = 0; i < recent.size(); ++i)
      if (ord.equals(recent.get(i).ord))
        return i;
    return -1;
  }

  public void recentAdd(Entry entry)
  {
    // An existing ord is moved to the front instead of duplicated; a new ord evicts the last
    // (oldest) entry once the list holds MAX_HISTORY.
    int index = recentIndexOf(entry.ord);
    if(index < 0)
    {
      if (recent.size() >= MAX_HISTORY)
        recent.remove(recent.size() - 1);
    }
    else
    {
      recent.remove(index);
    }
    recent.add(0, entry);



  }

  public void recentTouch(BOrd ord)
  {
    // Moves an already-known ord to the front; an unknown ord is ignored.
    int index = recentIndexOf(ord);
    if (index >= 0) {
      Entry entry = recent.get(index);
      recent.remove(index);
      recent.add(0, entry);

    }
  }

  public Entry[] recentList() {
    // Returns a copy with the most recent entry at index 0.
    return recent.toArray(new Entry[recent.size()]);
  }

  public void load() {
    // Entries are appended to the current recent list in file order, with no duplicate check and
    // no cap.
    AccessController.doPrivileged(new LoadPrivilegedAction());
  }
  
  private class LoadPrivilegedAction
    implements PrivilegedAction<Void>
  {
    public Void run()
    {
      try
      {
        File file = new File(Sys.getNiagaraUserHome(), "etc" + File.separator + "recentOrds.xml");
        // A missing file leaves the recent list unchanged.
        if (!file.exists()) return null;
        XElem root = XParser.make(file).parse();
        XElem xEntries[] = root.elems("entry");
        Entry entry = null;
        String name;
        String iconString;
        for( int i = 0; i < xEntries.length; ++i )
        {
          XElem x = xEntries[i];
          name = x.get("name");
          BOrd thisOrd = BOrd.make(x.get("ord"));
          BImage icon = null;
          // The icon attribute is optional; without it the entry's icon stays null.
          iconString = x.get("icon", null);
          if(iconString != null)
          {
            icon = BImage.make(iconString);
          }
          entry = new Entry(name, thisOrd,icon);
          recent.add(entry);
        }
      }
      catch(Exception e)
      {
        // On a parse error, entries added before the failure stay in the list.
        e.printStackTrace();
      }
      // never returns a value
      return null;
    }
  }

  public void save() {
    AccessController.doPrivileged(new SavePrivilegedAction());
  }
  
  private class SavePrivilegedAction
    implements PrivilegedAction<Void>
  {
    public Void run()
    {
      try
      {
        // Entries are written in recent order, most recent first, which load reads back in the
        // same order.
        File file = new File(Sys.getNiagaraUserHome(), "etc" + File.separator + "recentOrds.xml");
        XWriter out = new XWriter(file);
        out.prolog();
        out.w("<recentOrds>\n");
        Entry e;
        for(int i = 0; i < recent.size(); ++i)
        {
          e = recent.get(i);
          out.w("  <entry").attr(" name", e.name).attr(" ord", ""+e.ord);
          if(e.icon != null)
          {
            // Written as BImage.encodeToString so that load can rebuild it with BImage.make.
            out.attr(" icon", e.icon.encodeToString());
          }
          out.w("/>\n");
        }
        out.w("</recentOrds>\n");
        out.close();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      // never return a value
      return null;
    }
  }

  /**
   * Derives a short display name. A trailing ViewQuery (when there are at least two queries)
   * becomes a bracketed suffix and naming falls back to the query before it. Example: a path whose
   * last name is "b" with view id "mod:Foo" gives "b [Foo]".
   */
  public static String toName(BOrd ord)
  {
    if (ord == null) return "null";
    try
    {
      OrdQuery[] q = ord.parse();
      final int len = q.length;
      int lastIndex = len-1;
      OrdQuery last = q[lastIndex];

      // view check
      String view = null;
      if (last instanceof ViewQuery && len >= 2)
      {
        String viewId = ((ViewQuery)last).getViewId();
        if (viewId != null)
        {
          int colon = viewId.indexOf(':');
          // Strips only a prefix ending in a colon that is not the first character.
          if (colon > 0) viewId = viewId.substring(colon+1);
          view = viewId;
        }
        last = q[--lastIndex];
      }

      // base it on last query type
      String name = null;
      if (last.isSession())
      {
        // Session queries are named by the ord text up to and including that query.
        name = BOrd.make(q, 0, lastIndex+1).toString();
      }
      else if (last instanceof Path)
      {
        Path path = (Path)last;
        // A root path (depth 0) is named by up to three queries ending at the path; otherwise the
        // last path segment is used.
        if (path.depth() == 0)
          name = BOrd.make(q, Math.max(0, lastIndex-2), lastIndex+1).toString();
        else
          name = path.nameAt(path.depth()-1);
      }

      // Any other query type falls back to its own text.
      if (name == null) name = last.toString();
      if (view != null) name += " [" + view + ']';
      return name;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Any parse failure falls back to the full ord text.
      return ord.toString();
    }
  }


  /**
   * Holds a display name, ord and optional icon; the ord-only constructor derives the name through
   * toName and leaves icon null.
   */
  public static class Entry
  {
    public Entry(String name, BOrd ord, BImage icon)
    {
      this.name = name;
      this.ord = ord;
      this.icon = icon;
    }
    public Entry(BOrd ord)
    {
      this.name = toName(ord);
      this.ord = ord;
    }

    public String name;
    public BOrd ord;
    public BImage icon;
    public BOrd ordNoView;
    public String viewId;
  }

  /**
   * Valid entries sit at 0..count-1, and current -1 means empty.
   */
  private Entry[] list = new Entry[MAX_HISTORY];
  private int count;
  private int current = -1;
  private ArrayList<Entry> recent = new ArrayList<Entry>();
  private BNiagaraWbShell shell;
}
