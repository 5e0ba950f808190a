/*
 * Base for platform commands that talk to a platform daemon. getSession reads the host, port and
 * security mode from the command line and builds a plain or secure session. It then sets
 * credentials and connects, prompting again after an authentication failure unless -noinput is
 * given. The task listener methods print each new task message once and suppress repeats.
 */
package com.tridium.platform.command;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.util.CommandLineArguments;

import java.lang.reflect.Method;
import java.net.ConnectException;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Platform command which makes use of a BDaemonSession.
 *
 */
public abstract class BDaemonSessionCommand
  extends BAbstractPlatformCommand
  implements DaemonSessionTaskListener
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSessionCommand.class);

  /**
   * Returns null when no -h host is given. A ConnectException is rethrown as is, and other checked
   * exceptions are wrapped in BajaRuntimeException.
   */
  protected BDaemonSession getSession(CommandLineArguments args)
    throws ConnectException
  {
    // host
    BHost host = getHost(args);
    if (host == null)
    {
      return null;
    }
    
    // port, secure
    BDaemonSession session;
    int port = getPort(args);
    // Port 5011 selects a secure session even without -secure; for example, -p:5011 goes secure.
    if (port == 5011 || args.hasOption("secure"))
    {
      // Looking up type and invoking make() method via reflection saves us
      // from having to deal with platCrypto.jar if it is not present.
      Class<?> secureSessionClass;
      try
      {
        // The secure session type is found by name at runtime. If that type cannot be loaded, the
        // command stops with an error saying platCrypto-se is needed.
        secureSessionClass =
          Sys.getType("platCrypto:DaemonSecureSession").getTypeClass();
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException("Cannot make secure connection" +
                                       " without platCrypto-se installed");
      }
      
      Method make;
      try
      {
        make = secureSessionClass.getMethod(
          "make", BHost.class, int.class);
        
        session = (BDaemonSession)make.invoke(
          secureSessionClass, host, Integer.valueOf(port));
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException("Cannot make secure connection", e);
      }
    }
    else
    {
      session = BDaemonSession.make(host, port);
    }
    
    // credentials
    BUsernameAndPassword cred = getCredentials(session, args);
    // cred is null when a user or password is missing under -noinput.
    session.setCredentials(cred);
    
    // connect
    while(true)
    {
      try
      {
        session.connect();
        break;
      }
      catch(ConnectException ce) { throw ce; }
      catch(AuthenticationException ae)
      {
        // Under -noinput there is nobody to ask, so an authentication failure ends the command.
        if (args.hasOption("noinput")) throw ae;
        println("Authentication failed");
        // Passing null arguments makes getCredentials ignore -usr and -pwd and prompt for both
        // values again.
        cred = getCredentials(session, null);
        session.setCredentials(cred);
      }
      catch(RuntimeException re) { throw re; }
      catch(Exception e)         { throw new BajaRuntimeException(e); }
    }
    
    return session;
  }
  
  protected BHost getHost(CommandLineArguments args)
  {
    String hostOrdArg = args.getOption("h");    
    // The -h value is resolved as an ord and cast to BHost.
    return hostOrdArg == null ? null
            : (BHost)BOrd.make(hostOrdArg).get();
  }
  
  public int getPort(CommandLineArguments args)
  {
    // An explicit -p wins. Otherwise the port is 5011 with -secure and 3011 without it.
    return args.getIntOption("p", args.hasOption("secure") ?
            5011 : 3011);
  }
  
  /**
   * With null args, both values come from prompts. Otherwise -usr and -pwd are used, and only
   * missing values are prompted for, unless -noinput is set.
   */
  public BUsernameAndPassword getCredentials(BDaemonSession session,
                                             CommandLineArguments args)
    throws ConnectException
  {
    String usrArg = args == null ? null : args.getOption("usr");
    char[] pwdArg;
    if (args == null)
    {
      pwdArg = null;
    }
    else
    {
      pwdArg = args.hasOption("pwd") ? args.getOption("pwd").toCharArray() : null;
    }
    
    if ((usrArg == null)
      && ((args == null) || !args.hasOption("noinput")))
    {
      usrArg = promptString("User: ");
    }
    if ((pwdArg == null)
      && ((args == null) || !args.hasOption("noinput")))
    {
      pwdArg = promptPassword("Password: ");
    }
    
    // A missing value under -noinput gives null rather than partial credentials.
    if ((usrArg == null) || (pwdArg == null))
    {
      return null;
    }
    
    BUsernameAndPassword result =
      (BUsernameAndPassword)session.makeCredentials();
    result.setUsername(usrArg);
    result.setPassword(BPassword.make(pwdArg));
    return result;
  }
  
  
  // daemon session task listener
  public void taskStarted(DaemonSessionTask task)
  {
    // Repeated messages are printed only once.
    if (!task.getMessage().equals(lastTaskMessage))
    {
      System.out.println(task.getMessage());
      lastTaskMessage = task.getMessage();
    }
  }

  public void taskUpdated(DaemonSessionTask task)
  {
    // Updates go through the same check, so a changed message is printed and an unchanged one is
    // not.
    taskStarted(task);
  }

  public void taskFinished(DaemonSessionTask task)
  {
  }

  /**
   * These commands never offer task cancellation.
   */
  public boolean isCancelEnabled()
  {
    return false;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String lastTaskMessage = null;
}
