// Stand-in for the station's runtime platform API (javax.baja.nre.platform): the runtime profiles a
// module's parts are built for.
package javax.baja.nre.platform;

public enum RuntimeProfile
{
  rt
}
