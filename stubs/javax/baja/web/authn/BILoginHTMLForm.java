// Stand-in for the station's web framework (javax.baja.web.authn): the login form an authentication
// scheme shows on the login page.
package javax.baja.web.authn;

import javax.baja.sys.Type;

public interface BILoginHTMLForm
{
  Type getType();
}
