package com.tridium.workbench.web.browser;

import java.util.Map;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.spi.LoginModule;

/**
 * BLoopbackAuthenticationScheme signs the station's own loopback session in
 * (the embedded browser of a station loading the station's pages): its login
 * asks for no credentials and logs in the loopback super user.
 */
/*internal class*/
final class BLoopbackAuthenticationScheme
  extends BAuthenticationScheme
{
  @Override
  public String getSchemeName() { return "LoopbackScheme"; }

  @Override
  public Configuration getLoginConfiguration()
  {
    return new Configuration()
    {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name)
      {
        return new AppConfigurationEntry[] {
          new AppConfigurationEntry(LoopbackLoginModule.class.getName(),
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of())
        };
      }
    };
  }

  /** Logs the loopback super user in; only a station can loop back. */
  public static final class LoopbackLoginModule
    implements LoginModule
  {
    @Override
    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options)
    {
      this.subject = subject;
    }

    @Override
    public boolean login() { return Sys.isStation(); }

    @Override
    public boolean commit()
    {
      subject.getPrincipals().add(LoopbackNiagaraSession.SUPER_ADMIN_USER);
      return true;
    }

    @Override
    public boolean abort() { return true; }

    @Override
    public boolean logout()
    {
      subject.getPrincipals().remove(LoopbackNiagaraSession.SUPER_ADMIN_USER);
      return true;
    }

    private Subject subject;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLoopbackAuthenticationScheme.class);
}
