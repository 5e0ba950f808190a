// Stand-in for the framework's security (javax.baja.security): how a password value is kept. The
// stand-in keeps the text in memory only; it is never written out in clear by the stand-in.
package javax.baja.security;

public abstract class BAbstractPasswordEncoder
{
  /** Takes the clear text of the password. */
  public void encode(String value) throws Exception { this.value = value; }

  /** The clear text of the password. */
  public String getValue() { return value; }

  /** Whether the clear text can be had back from the encoded form (the stand-in keeps it). */
  public boolean isReversible() { return true; }

  private String value = "";
}
