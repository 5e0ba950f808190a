/*
 * Adds an email service with one outgoing and one incoming account to the running station, loads
 * it into the account manager and checks the manager's rendered rows; teardown removes the service
 * by its slot name.
 */
package com.tridium.email.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.email.BEmailService;
import javax.baja.email.BIncomingAccount;
import javax.baja.email.BOutgoingAccount;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The email account manager lists outgoing and incoming accounts: the protocol column shows the transport or the store. */
class BEmailAccountManagerTest
{
  @AfterEach
  void tearDown() { Sys.getStation().getServices().remove("emailMgrTest"); }

  @Test
  void listsOutgoingAndIncomingAccounts()
  {
    BEmailService service = new BEmailService();
    Sys.getStation().getServices().add("emailMgrTest", service);
    service.add("Out", new BOutgoingAccount());
    service.add("In", new BIncomingAccount());

    BEmailAccountManager manager = new BEmailAccountManager();
    manager.loadValue(service);
    String tree = manager.toTreeString();
    // Both default accounts show localhost and 25, and they differ in the protocol column, smtp
    // against pop3, and in the last column.
    assertTrue(tree.contains("| Out | true | smtp | localhost | 25 | false |"), tree);
    assertTrue(tree.contains("| In | true | pop3 | localhost | 25 | true |"), tree);
  }
}
