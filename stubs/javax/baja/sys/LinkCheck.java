// Stand-in for the framework core (javax.baja.sys): whether a link may be made, and why not.
package javax.baja.sys;

public final class LinkCheck
{
  public static LinkCheck makeValid() { return new LinkCheck(true, null); }
  public static LinkCheck makeInvalid(String reason) { return new LinkCheck(false, reason); }

  private LinkCheck(boolean valid, String reason) { this.valid = valid; this.reason = reason; }

  public boolean isValid() { return valid; }
  public String getInvalidReason() { return reason; }

  private final boolean valid;
  private final String reason;
}
