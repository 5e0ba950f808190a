/*
 * Keeps one in-process session, authenticated as a built-in super user, which a station VM uses
 * for loopback. getLoopbackSuperSessionId creates, registers and authenticates that session on
 * demand and returns its super id. getLoopbackHttpSessionId reads the HTTP session id attached to
 * the same super session. Both calls run under one monitor and throw outside a station VM. The
 * valid flag is set by doSetAuthenticated and cleared by invalidate, and it decides when the
 * shared session is rebuilt.
 */
package com.tridium.workbench.web.browser;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.LoginFailureCause;
import com.tridium.jetty.NiagaraHttpSession;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.session.NiagaraSession;
import com.tridium.session.NiagaraSuperSession;
import com.tridium.session.SessionManager;

import java.util.Collections;
import java.util.Map;

import javax.baja.security.BPermissionsMap;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BUnrestrictedFolder;

/*internal class*/
final class LoopbackNiagaraSession
        implements NiagaraSession
{
  @Override
  public Map<String, String> getSessionInfo()
  {
    return Collections.emptyMap();
  }

  @Override
  public String getRemoteHost()
  {
    return "localhost";
  }

  @Override
  public long getCreationTime()
  {
    return creationTime;
  }

  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public String getSuperId()
  {
    return superId;
  }

  @Override
  public void setSuperId(final String superId)
  {
    // Changing the super id needs MODIFY_SESSION_IDS when a security manager is installed. Without
    // one, the id is set directly.
    final NiagaraBasicPermission initPermission =
      new NiagaraBasicPermission("MODIFY_SESSION_IDS");
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) sm.checkPermission(initPermission);
    this.superId = superId;
  }

  @Override
  public void doSetAuthenticated(final BUser user)
  {
    valid = true;
  }

  @Override
  public void invalidate()
  {
    valid = false;
  }

  @Override
  public void invalidate(final LoginFailureCause cause)
  {
    valid = false;
  }

  @Override
  public String getAuditTarget()
  {
    return "loopback";
  }

   private String superId;
   private boolean valid;
   private final String id;
   private final long creationTime = System.currentTimeMillis();

   private LoopbackNiagaraSession()
   {
     id = SessionManager.generateSessionId(LoopbackNiagaraSession.class, 25);
   }

   ////////////////////////////////////////////////////////////////
   // Statics
   ////////////////////////////////////////////////////////////////

   // Create a super session for our use
   static String getLoopbackSuperSessionId()
   {
     validateStationVm();

     String superId;
     synchronized (SUPER_SESSION_MONITOR)
     {
       // A new session replaces one that was never authenticated or has since been invalidated, so
       // an invalidated session is rebuilt and authenticated again here.
       if(loopbackSession == null || !loopbackSession.valid)
       {
         loopbackSession = new LoopbackNiagaraSession();
         SessionManager.addSession(loopbackSession);

         BLoopbackAuthenticationScheme loopbackScheme = new BLoopbackAuthenticationScheme();
         final BAuthenticationService authSrv = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
         final LoopbackCallbackHandler callbackHandler = new LoopbackCallbackHandler();
         // Authenticates as SUPER_ADMIN_USER through the loopback scheme, with a callback handler
         // that answers nothing.
         authSrv.authenticate(loopbackSession,
                              SUPER_ADMIN_USER,
                              callbackHandler,
                              loopbackScheme);
       }

       // Reads whatever super id setSuperId stored. The read happens inside the lock, so a
       // concurrent rebuild cannot swap the session between the check and the read.
       superId = loopbackSession.getSuperId();
     }
     return superId;
   }

  static String getLoopbackHttpSessionId()
  {
    validateStationVm();
    // Returns an empty string, not null, when there is no valid session, no super session, or no
    // HTTP session attached to it.
    String id = "";
    synchronized (SUPER_SESSION_MONITOR)
    {
      if(loopbackSession != null && loopbackSession.valid)
      {
        NiagaraSuperSession superSession = SessionManager.getNiagaraSuperSession(loopbackSession);
        if(superSession != null)
        {
          NiagaraHttpSession httpSession = (NiagaraHttpSession)superSession.getSession(NiagaraHttpSession.class);
          if(httpSession != null)
          {
            id = httpSession.getId();
          }
        }
      }
    }
    return id;
  }

   private static void validateStationVm()
   {
     if(!Sys.isStation())
     {
       throw new IllegalStateException("Only a Station VM can loopback");
     }
   }

   private static final Object SUPER_SESSION_MONITOR = new Object();
   static final BUser SUPER_ADMIN_USER = new BUser();
   private static LoopbackNiagaraSession loopbackSession;

   static
   {
     // The shared user gets super-user permissions and may hold sessions concurrently.
     SUPER_ADMIN_USER.setPermissions(BPermissionsMap.SUPER_USER);
     SUPER_ADMIN_USER.setAllowConcurrentSessions(true);
     //Create an unrestricted folder to keep users unrestricted!
     BUnrestrictedFolder parent = new BUnrestrictedFolder();
     parent.add("admin", SUPER_ADMIN_USER);
   }
}
