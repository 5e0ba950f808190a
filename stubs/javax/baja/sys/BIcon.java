// Stand-in for the framework core (javax.baja.sys): an icon named by its image file; nothing is painted.
package javax.baja.sys;

public final class BIcon extends BSimple
{
  public static final BIcon DEFAULT = new BIcon("");

  public static BIcon std(String name) { return new BIcon("module://icons/x16/" + name); }
  public static BIcon make(String uri) { return new BIcon(uri); }
  public static BIcon make(javax.baja.naming.BOrd ord) { return make(ord.toString()); }
  public static BIcon make(BIcon base, BIcon overlay) { return base; }
  /** An icon of layered images; here the first (bottom) one. */
  public static BIcon make(javax.baja.naming.BOrdList layers) { return make(layers.get(0).toString()); }

  private BIcon(String uri) { this.uri = uri; }

  public String getImageUri() { return uri; }
  /** The ords the icon is made of (none for the default icon). */
  public javax.baja.naming.BOrdList getOrdList() { return uri.isEmpty() ? javax.baja.naming.BOrdList.NULL : javax.baja.naming.BOrdList.make(javax.baja.naming.BOrd.make(uri)); }
  public String encodeToString() { return uri; }
  public BObject decodeFromString(String s) throws java.io.IOException { return make(s); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIcon.class);

  private final String uri;
}
