// Stand-in for the station's web framework (javax.baja.web): a web session attribute that is kept
// when the web server restarts and carries its sessions over (its value is serializable).
package javax.baja.web;

import java.io.Serializable;

public final class PersistentSessionAttribute
  implements Serializable
{
  public PersistentSessionAttribute(Serializable attribute) { this.attribute = attribute; }

  public Serializable getAttribute() { return attribute; }

  private final Serializable attribute;
  private static final long serialVersionUID = 1L;
}
