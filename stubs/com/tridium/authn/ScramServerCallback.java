// Stand-in for the station's sign-in framework (com.tridium.authn): the JAAS callback a SCRAM login
// fills in: the user name the client gave and the server that ran the exchange.
package com.tridium.authn;

import javax.security.auth.callback.Callback;

import com.tridium.nre.auth.ScramServer;

public class ScramServerCallback
  implements Callback
{
  public String getUsername() { return username; }
  public void setUsername(String username) { this.username = username; }

  public ScramServer getServer() { return server; }
  public void setServer(ScramServer server) { this.server = server; }

  private String username;
  private ScramServer server;
}
