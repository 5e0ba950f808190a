// Stand-in for the web framework's user-agent parser (javax.baja.web.UserAgent): the browser named by
// a request's User-Agent header.
package javax.baja.web;

public class UserAgent
{
  public UserAgent(String header) { this.header = header == null ? "" : header; }

  public boolean isIE() { return header.contains("MSIE") || header.contains("Trident/"); }
  public String toString() { return header; }

  private final String header;
}
