package com.tridium.workbench.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.workbench.auth.BCnxHandler;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

import javax.baja.naming.BHost;
import javax.baja.naming.BIpHost;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The host menu of the nav tree: connection commands of the registered handlers, and close after a confirm. */
class BHostMenuAgentTest
{
  final ToIntFunction<BDialog> oldResponder = BDialog.responder;

  @AfterEach
  void restoreResponder() { BDialog.responder = oldResponder; }

  @Test
  void hostMenuOffersTheConnectionsAndClosesTheHostOnceConfirmed() throws Exception
  {
    BIpHost host = new BIpHost("127.0.0.2");
    BHost.mount(host);
    BMenu menu = new BHostMenuAgent().makeMenu(new BNiagaraWbShell(), host);
    List<Command> commands = new ArrayList<>();
    for (BWidget w : menu.getChildWidgets())
      if (w instanceof BAbstractButton && ((BAbstractButton)w).getCommand() != null) commands.add(((BAbstractButton)w).getCommand());

    List<String> cnx = new ArrayList<>();
    for (Command c : commands) if (c instanceof BCnxHandler.CnxCommand) cnx.add(((BCnxHandler.CnxCommand)c).getCnxType());
    assertEquals(Arrays.asList("StationCnxType", "PlatformCnxType"), cnx);

    Command close = commands.stream().filter(c -> c instanceof BHostMenuAgent.Close).findFirst().get();
    BDialog.responder = d -> BDialog.NO;
    close.invoke();
    assertTrue(Arrays.asList(BHost.getAllHosts()).contains(host));
    BDialog.responder = d -> BDialog.YES;
    close.invoke();
    assertFalse(Arrays.asList(BHost.getAllHosts()).contains(host));
  }

  @Test
  void theNavTreesPopupOnAHostIsTheHostMenu()
  {
    BMenu[] opened = new BMenu[1];
    javax.baja.nav.BNavContainer hosts = new javax.baja.nav.BNavContainer("hosts");
    hosts.addNavChild(new BIpHost("127.0.0.3"));
    javax.baja.workbench.nav.tree.BNavTree tree = new javax.baja.workbench.nav.tree.BNavTree(hosts);
    tree.setController(new javax.baja.workbench.nav.tree.NavTreeController()
    {
      @Override protected BMenu makePopup(javax.baja.ui.tree.TreeSubject subject) { return opened[0] = super.makePopup(subject); }
    });
    javax.baja.ui.tree.TreeNode host = tree.getModel().getRoot(0);
    tree.yToTreeNode(0);
    tree.getController().mousePressed(new javax.baja.ui.event.BMouseEvent(javax.baja.ui.event.BMouseEvent.MOUSE_PRESSED, tree, 0, host.getX() + 1, host.getY() + 1, 1, true));
    List<Command> commands = new ArrayList<>();
    for (BWidget w : opened[0].getChildWidgets())
      if (w instanceof BAbstractButton && ((BAbstractButton)w).getCommand() != null) commands.add(((BAbstractButton)w).getCommand());
    assertTrue(commands.stream().anyMatch(c -> c instanceof BHostMenuAgent.Close), commands.toString());
  }
}
