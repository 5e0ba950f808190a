// Stand-in for the framework core (javax.baja.sys): an icon named by its image file; nothing is painted.
package javax.baja.sys;

public final class BIcon extends BSimple
{
  public static final BIcon DEFAULT = new BIcon("");

  public static BIcon std(String name) { return new BIcon("module://icons/x16/" + name); }
  public static BIcon make(String uri) { return new BIcon(uri); }
  public static BIcon make(BIcon base, BIcon overlay) { return base; }

  private BIcon(String uri) { this.uri = uri; }

  public String getImageUri() { return uri; }
  public String encodeToString() { return uri; }
  public BObject decodeFromString(String s) { return make(s); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIcon.class);

  private final String uri;
}
