package com.tridium.workbench.auth;

import java.util.ArrayList;
import java.util.List;

import javax.baja.agent.AgentInfo;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BICredentials;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 * A BCnxHandler knows how to open one kind of connection (a station over fox or foxs,
 * a platform daemon): it gives the editor of the address in the Connect dialog
 * (BCnxConfigPane), saves or clears that address, and makes the ord the shell
 * hyperlinks to and the realm the credentials are kept under. Handlers are agents
 * on a connection type (BStationCnxType, BPlatformCnxType).
 */
public abstract class BCnxHandler
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCnxHandler.class);

  protected BCnxHandler(Lexicon lex, String key)
  {
    this.lex = lex;
    this.key = key;
  }

////////////////////////////////////////////////////////////////
// Handlers
////////////////////////////////////////////////////////////////

  /**
   * New instances of the handlers registered as agents on the connection type, set
   * to the host when one is given.
   */
  public static BCnxHandler[] getHandlersOnType(TypeInfo cnxType, BHost host)
  {
    List<BCnxHandler> list = new ArrayList<>();
    for (AgentInfo agent : Sys.getRegistry().getAgents(cnxType).list())
    {
      BObject instance = agent.getInstance();
      if (!(instance instanceof BCnxHandler)) continue;
      BCnxHandler handler = (BCnxHandler)instance;
      if (host != null) handler.setHost(host);
      list.add(handler);
    }
    return list.toArray(new BCnxHandler[0]);
  }

  /**
   * One command per connection type (station, platform) that has handlers: each
   * opens the Connect dialog for that host.
   */
  public static Command[] getCnxCommands(BWidget owner, BHost host)
  {
    List<Command> list = new ArrayList<>();
    for (Type cnxType : new Type[] { BStationCnxType.TYPE, BPlatformCnxType.TYPE })
    {
      BCnxHandler[] handlers = getHandlersOnType(cnxType.getTypeInfo(), host);
      if (handlers.length > 0) list.add(new CnxCommand(owner, cnxType.getTypeName(), handlers));
    }
    return list.toArray(new Command[0]);
  }

////////////////////////////////////////////////////////////////
// Connection
////////////////////////////////////////////////////////////////

  /** The name of this kind of connection, from the lexicon key's label. */
  public String getDisplayName()
  {
    return lex == null ? key : lex.get(key + ".label", key);
  }

  public String getKey() { return key; }

  public Lexicon getLexicon() { return lex; }

  /** True if the connection is encrypted (foxs, secure platform). */
  public boolean isSecure() { return false; }

  /** The widget that edits this connection's address in the Connect dialog. */
  public abstract BWidget getEditor();

  /** Point the connection at a host. */
  public void setHost(BHost host) {}

  /** The ord the shell hyperlinks to once the connection is chosen. */
  public abstract BOrd toHyperlink();

  /** The realm name the connection's credentials are saved under. */
  public abstract String toAuthenticationRealm();

  public abstract BICredentials getCredentials();

  public abstract void setCredentials(BICredentials credentials);

  /** Keep the address entered (in the editor's history). */
  public final void saveCnx() { doSaveCnx(); }

  /** Put the handler back to its empty address and credentials. */
  public final void clearCnx() { doClearCnx(); }

  protected abstract void doSaveCnx();

  protected abstract void doClearCnx();

  public String toString() { return getDisplayName(); }

////////////////////////////////////////////////////////////////
// CnxCommand
////////////////////////////////////////////////////////////////

  /**
   * Opens the Connect dialog (AuthUtil.connect) with the handlers of one connection
   * type.
   */
  public static class CnxCommand
    extends Command
  {
    public CnxCommand(BWidget owner, String cnxType, BCnxHandler[] handlers)
    {
      super(owner, handlers[0].getLexicon(), handlers[0].getKey());
      this.cnxType = cnxType;
      this.handlers = handlers;
      this.keyBase = handlers[0].getKey();
    }

    /** The lexicon key the command's label comes from. */
    public String getKeyBase() { return keyBase; }

    public String getCnxType() { return cnxType; }

    public CommandArtifact doInvoke()
    {
      AuthUtil.connect(getOwner(), handlers);
      return null;
    }

    private final String cnxType;
    private final BCnxHandler[] handlers;
    private final String keyBase;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected final Lexicon lex;
  protected final String key;
}
