// Stand-in for the web framework's user-agent parser (javax.baja.web.UserAgent): the browser named by
// a request's User-Agent header.
package javax.baja.web;

public class UserAgent
{
  public UserAgent(String header) { this.header = header == null ? "" : header; }

  public boolean isIE() { return header.contains("MSIE") || header.contains("Trident/"); }
  /** The framework's own web-start client. */
  public boolean isNiagaraAxWebStart() { return header.contains("NiagaraAX/"); }
  public boolean isNiagara4WebStart() { return header.contains("Niagara4/"); }
  public String toString() { return header; }

  private final String header;
}
