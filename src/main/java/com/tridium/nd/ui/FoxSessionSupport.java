/*
 * Finds or opens a fox session to a named station for a manager, logging in with the credentials
 * of the target session given at construction. All three connect overloads end in connect(String,
 * BOrd, int, boolean). It reuses an existing session whose station name matches, or makes a new
 * one, then resolves that session's nav ord through the workbench shell if it isn't connected.
 * Every failure path except an unexpected unconnected state shows an error dialog and returns
 * null.
 */
package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraStation;
import com.tridium.workbench.shell.BNiagaraWbShell;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BICredentials;
import javax.baja.sys.BValue;
import javax.baja.ui.BDialog;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;

/*
 *  helper class for resolving connections given a fox session
 */
public class FoxSessionSupport
{

  public FoxSessionSupport(BAbstractManager manager, BFoxSession targetSession)
  {
    this.manager = manager;
    this.targetSession = targetSession;
  }

  public BFoxSession getTargetSession()
  {
    return targetSession;
  }

  public BFoxSession connect(BNiagaraStation s)
  {
    // Leases the station before reading its client connection, and passes its component name as
    // the station name that the session must match.
    s.lease(1);
    return connect(s.getName(), s.getAddress(), s.getClientConnection().getPort(), s.getClientConnection().getUseFoxs());
  }

  public BFoxSession connect(BLearnStation s)
  {
    boolean useFoxs = false;
    // A scheme of "foxs" in any letter case selects foxs; any other scheme uses plain fox.
    if (s.getScheme().equalsIgnoreCase("foxs")) { useFoxs = true; }
    return connect(s.getStationName(), BOrd.make("ip:" + s.getHostAddress()), s.getFoxPort(), useFoxs);
  }

  public BFoxSession connect(String stationName, BOrd host, int foxPort, boolean useFoxs)
  {
    if (targetSession == null)
    {
      BDialog.error(manager, lex.getText("mgr.connect.noTargetSession"));
      return null;
    }

    BFoxSession sourceSession = null;

    BFoxSession[] sessions = BFoxSession.list();
  
    // The first listed session with an equal station name is taken, connected or not.
    for (int i=0; i<sessions.length; ++i)
    {
      if (stationName.equals(sessions[i].getStationName()))
      {
        sourceSession = sessions[i];
        break;
      }
    }

    if (sourceSession == null)
    {
      // The host ord is only resolved when no session matched; an ord that doesn't resolve to a
      // BHost throws here.
      BHost hostInstance = (BHost)host.get();
      sourceSession = BFoxSession.make(stationName, hostInstance, foxPort, useFoxs);
    }


    if (!sourceSession.isConnected())
    {
      BOrd ord = sourceSession.getNavOrd();
      BNiagaraWbShell shell = (BNiagaraWbShell)manager.getWbShell();
      try
      {
        BICredentials credentials = targetSession.getCredentials();
        // BValue credentials are copied first, so the new session gets a copy rather than the
        // target session's own object.
        if (credentials != null && credentials instanceof BValue) credentials = (BICredentials)((BValue)credentials).newCopy(true);
        shell.resolve(ord, credentials);
      }
      catch (Throwable e)
      {
        // Unwraps an UnresolvedException so the dialog shows its underlying cause.
        if (e instanceof UnresolvedException) e=e.getCause();

        String msg;
        if (shell.isAppletOrWebStart())
          msg = lex.getText("mgr.connect.cannotConnect.applet");
        else
          msg = lex.getText("mgr.connect.cannotConnect", new Object[] {stationName, ord });
        BDialog.error(manager, BDialog.TITLE_ERROR, msg, e);

        return null;
      }
    }

    // A resolve that returns normally but leaves the session unconnected ends in an
    // IllegalStateException.
    if (!sourceSession.isConnected()) throw new IllegalStateException();

    // Rejects a session whose station reports a different name than requested, as when the host
    // and port reach another station.
    if (!stationName.equals(sourceSession.getStationName()))
    {
      BDialog.error(manager, lex.getText("mgr.connect.mismatchStationName",
                                         new Object[] { host, sourceSession.getStationName(), stationName }));
      return null;
    }

    return sourceSession;
  }

  static Lexicon lex = Lexicon.make(FoxSessionSupport.class);
  BAbstractManager manager;
  BFoxSession targetSession;
}
