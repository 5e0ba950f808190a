package javax.baja.obix.driver.lobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.control.BNumericWritable;
import javax.baja.obix.driver.BObixServer;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import com.tridium.obix.naming.BObixOrdScheme;
import com.tridium.obix.server.BObixAbout;
import com.tridium.obix.util.BadUriErr;
import com.tridium.obix.watch.BObixWatchService;

/**
 * The server's lobby finds its agents in the registry, those its modules declare on the lobby's
 * type (by annotation or in the module's list), and resolves a lobby URI through the agent of that
 * name.
 */
class ObixLobbyTest
{
  @Test
  void theLobbyResolvesThroughTheAgentsDeclaredOnItsType()
  {
    BObixLobby lobby = new BObixServer().getLobby();

    assertEquals(Sys.getStation(), lobby.resolve("/config", null).get());
    assertTrue(lobby.get("about") instanceof BObixAbout);
    assertTrue(lobby.get("watchService") instanceof BObixWatchService);
    assertThrows(BadUriErr.class, () -> lobby.resolve("/nosuch", null));
  }

  /** A "~name" of a lobby URI is an obix: ord whose sub-scheme the module defs name. */
  @Test
  void aTildeResolvesThroughTheSubSchemeOfItsName()
  {
    assertEquals("obix", BObixOrdScheme.INSTANCE.getId());   // made here: nothing registers the scheme yet
    BObixServer server = new BObixServer();
    assertTrue(server.resolve("/obix/config/Drivers/~contract/control:NumericWritable", null).get() instanceof BNumericWritable);
    RuntimeException x = assertThrows(RuntimeException.class, () -> server.resolve("/obix/config/Drivers/~nosuch", null));
    assertTrue(String.valueOf(x.getMessage()).contains("Invalid subscheme"), x.toString());
  }
}
