// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

import java.util.ArrayList;

/**
 * An oBIX object: its element, name, href, contracts, facets and
 * named children, as read from or written to a server.
 */
public class Obj
{
  public Obj() {}

  public Obj(String name) { this.name = name; }

  /** The element name of this object: obj, ref, op, feed, err, list or a value's. */
  public String getElement() { return element; }
  public void setElement(String e) { element = e; }

  public String getName() { return name; }
  public void setName(String n) { name = n; }

  public Uri getHref() { return href; }
  public void setHref(Uri u) { href = u; }

  /** The href resolved against the hrefs of the parents (the root's is absolute). */
  public Uri getNormalizedHref()
  {
    if (href == null) return null;
    if (parent == null || href.isAbsolute()) return href;
    Uri base = parent.getNormalizedHref();
    return base == null ? href : href.normalize(base);
  }

  public Contract getIs() { return is; }
  public void setIs(Contract c) { is = c; }
  public boolean is(Uri contract) { return is != null && is.contains(contract); }

  public String getDisplay() { return display; }
  public void setDisplay(String s) { display = s; }

  public String getDisplayName() { return displayName; }
  public void setDisplayName(String s) { displayName = s; }

  public Status getStatus() { return status == null ? Status.ok : status; }
  public void setStatus(Status s) { status = s; }

  public boolean isNull() { return isNull; }
  public void setNull(boolean b) { isNull = b; }

  public boolean isWritable() { return writable; }
  public void setWritable(boolean b) { writable = b; }

  public boolean isVal() { return this instanceof Val; }
  public boolean isBool() { return this instanceof Bool; }
  public boolean isInt() { return this instanceof Int; }
  public boolean isReal() { return this instanceof Real; }
  public boolean isStr() { return this instanceof Str; }
  public boolean isEnum() { return this instanceof Enum; }
  public boolean isAbstime() { return this instanceof Abstime; }
  public boolean isReltime() { return this instanceof Reltime; }
  public boolean isOp() { return this instanceof Op; }
  public boolean isErr() { return this instanceof Err; }
  public boolean isList() { return this instanceof List; }
  public boolean isRef() { return "ref".equals(element); }
  public boolean isFeed() { return "feed".equals(element); }

  /** The string of a value object, else null. */
  public String getStr() { return this instanceof Val ? ((Val)this).encodeVal() : null; }

  /** The value of an Int, or of a Real as a long; 0 otherwise. */
  public long getInt() { return this instanceof Int ? ((Int)this).get() : this instanceof Real ? (long)((Real)this).get() : 0; }

  /** The value of a Real, or of an Int as a double; 0 otherwise. */
  public double getReal() { return this instanceof Real ? ((Real)this).get() : this instanceof Int ? ((Int)this).get() : 0; }

  public Obj getParent() { return parent; }

  public Obj getRoot() { Obj o = this; while (o.parent != null) o = o.parent; return o; }

  /** The child of the name, or null. */
  public Obj get(String name)
  {
    for (Obj k : kids) if (name.equals(k.name)) return k;
    return null;
  }

  public Obj[] list() { return kids.toArray(new Obj[0]); }

  public int size() { return kids.size(); }

  public Obj add(Obj kid)
  {
    if (kid.parent != null) kid.parent.kids.remove(kid);
    kid.parent = this;
    kids.add(kid);
    return kid;
  }

  public Obj add(String name, Obj kid) { kid.name = name; return add(kid); }

  /** Put the new child in the place of the old one. */
  public void replace(Obj old, Obj kid)
  {
    int i = kids.indexOf(old);
    if (i < 0) { add(kid); return; }
    if (kid.name == null) kid.name = old.name;
    old.parent = null;
    kid.parent = this;
    kids.set(i, kid);
  }

  public String toDisplayString()
  {
    if (display != null) return display;
    if (this instanceof Val) return ((Val)this).encodeVal();
    return displayName != null ? displayName : (name != null ? name : element);
  }

  public String toDisplayName() { return displayName != null ? displayName : name; }

  public String toString() { return obix.io.ObixEncoder.toString(this); }

  /** Print the object as XML to standard output. */
  public void dump() { System.out.println(this); }

  String element = "obj";
  String name;
  Uri href;
  Contract is;
  String display, displayName;
  Status status;
  boolean isNull, writable;
  Obj parent;
  final ArrayList<Obj> kids = new ArrayList<>();
}
