// Stand-in for the station's runtime platform API (javax.baja.nre.platform): the runtime profiles a
// module's parts are built for.
package javax.baja.nre.platform;

public enum RuntimeProfile
{
  rt, ux, wb, se, doc;

  /** The profile of the name, or the default when the name is null or no profile's. */
  public static RuntimeProfile valueOf(String name, RuntimeProfile def)
  {
    if (name == null) return def;
    try { return valueOf(name); }
    catch (IllegalArgumentException e) { return def; }
  }
}
