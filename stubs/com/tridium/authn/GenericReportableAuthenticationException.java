// Stand-in for the station's sign-in framework (com.tridium.authn): a login failure whose cause is
// reported to the user by its default message.
package com.tridium.authn;

import javax.baja.security.AuthenticationException;
import javax.baja.security.ReportCauseAuthenticationException;

public class GenericReportableAuthenticationException
  extends AuthenticationException
  implements ReportCauseAuthenticationException
{
  public GenericReportableAuthenticationException(LoginFailureCause cause)
  {
    super(cause.getDefaultFailureMessage(), cause);
  }

  public String getCauseMessage() { return getLoginFailureCause().getDefaultFailureMessage(); }
}
