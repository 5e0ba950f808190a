// Stand-in for the framework's view query (javax.baja.naming.ViewQuery): the "view:" part of an ord,
// naming the view (type spec or id) to show.
package javax.baja.naming;

public class ViewQuery implements OrdQuery
{
  public ViewQuery(String body) { this.body = body; }

  public String getScheme() { return "view"; }
  public String getBody() { return body; }
  /** The view id: the body without its parameters. */
  public String getViewId() { int i = body.indexOf('?'); return i < 0 ? body : body.substring(0, i); }
  /** A parameter of the body ("id?a=1;b=2"), or the default. */
  public String getParameter(String name, String def)
  {
    int i = body.indexOf('?');
    if (i >= 0)
      for (String kv : body.substring(i + 1).split(";"))
        if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
    return def;
  }
  public String toString() { return "view:" + body; }

  private final String body;
}
