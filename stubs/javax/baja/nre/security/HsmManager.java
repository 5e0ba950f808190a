// Stand-in for the runtime's security API (javax.baja.nre.security): the host's hardware security
// module. The stand-in host has none.
package javax.baja.nre.security;

public class HsmManager
{
  /** Whether the host has a hardware security module. */
  public boolean hasHsmEngine() { return false; }
}
