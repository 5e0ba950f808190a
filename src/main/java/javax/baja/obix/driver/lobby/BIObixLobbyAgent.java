package javax.baja.obix.driver.lobby;

import javax.baja.agent.BIAgent;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIObixLobbyAgent is used to represent an Agent inside a BObixLobby
 * which represents one agent for a sub-URI which is mapped into
 * the oBIX URI space.
 */
@NiagaraType
public interface BIObixLobbyAgent
  extends BIAgent 
{

/////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
/////////////////////////////////////////////////////////////////

/**
 * Get the sub name of the lobby this agent represents.
 */
public String getLobbyName();

/**
 * Resolve an oBIX URI sub-path relative to this lobby agent.
 */
public OrdTarget resolve(String uri, Context cx);

/**
 * Encode a virtual child XML document for this lobby agent.
 */
public void encodeLobbyChild(ObixEncoder out, Context cx);

/////////////////////////////////////////////////////////////////
// Meta Data
/////////////////////////////////////////////////////////////////

/**
 * Static type reference.
 */
public static final Type TYPE = Sys.loadType(BIObixLobbyAgent.class);

}
