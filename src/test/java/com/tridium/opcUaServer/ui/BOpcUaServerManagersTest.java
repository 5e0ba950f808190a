/*
 * Loads a server with one namespace into the namespace manager and expects one row, then checks
 * that the security modes field editor saves the same bits it loaded.
 */
package com.tridium.opcUaServer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.opcUaCore.BOpcTcpSecurityModes;
import com.tridium.opcUaServer.BOpcUaNamespace;
import com.tridium.opcUaServer.BOpcUaServer;

import org.junit.jupiter.api.Test;

/** The server's namespace manager lists namespaces; the security mode editor saves the ticked bits. */
class BOpcUaServerManagersTest
{
  @Test
  void namespaceManagerListsNamespacesAndModesEditorSavesBits() throws Exception
  {
    BOpcUaServer server = new BOpcUaServer();
    server.add("ns1", new BOpcUaNamespace());
    BOpcUaServerDeviceManager mgr = new BOpcUaServerDeviceManager();
    mgr.loadValue(server);
    assertEquals(1, mgr.getModel().getTable().getModel().getRowCount());

    BOpcTcpSecurityModesFE fe = new BOpcTcpSecurityModesFE();
    // Load then save with no edit must return the same bits: 2 in, 2 out.
    fe.loadValue(BOpcTcpSecurityModes.make(2));
    assertEquals(2, ((BOpcTcpSecurityModes)fe.saveValue()).getBits());
  }
}
