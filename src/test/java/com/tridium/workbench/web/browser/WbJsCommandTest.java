/*
 * Tests the bridge between the JSON command descriptions that a web widget's page sends and
 * workbench commands. Construction reads the id, label and enabled flag; sync replaces them;
 * invoke calls back into the page through window.wbWidget. The first test needs a running browser
 * engine, so its widget is started under root, which stop tears down. The toggle test never starts
 * its widget and only checks that the selected state comes from sync.
 */
package com.tridium.workbench.web.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.teamdev.jxbrowser.chromium.JSFunctionCallback;
import com.teamdev.jxbrowser.chromium.JSObject;
import com.tridium.json.JSONObject;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.ui.BButton;
import javax.baja.ui.BToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The commands of a web widget's page show in the workbench and run the page's commands. */
class WbJsCommandTest
{
  /**
   * root owns every widget a test starts, so stop can find each browser to close.
   */
  private final BComponent root = new BComponent();

  @AfterEach
  void stop()
  {
    // Browsers are closed before root stops.
    for (BWebWidget w : root.getChildren(BWebWidget.class)) w.getBrowser().close();
    root.stop();
  }

  @Test
  void pageCommandsSyncAndInvoke()
    throws Exception
  {
    BWebWidget widget = new BWebWidget();
    widget.add("forceInitialize", BBoolean.TRUE);   // as a PDF export drives it: the engine runs here
    root.add("widget", widget);
    root.start();
    // Loading an empty page gives the browser a window object to set wbWidget on.
    widget.getBrowser().load(BString.make("<html/>"), null);

    // the page's widget: its command group finds command 7, whose invoke the workbench calls
    CompletableFuture<Object> invoked = new CompletableFuture<>();
    JSObject command = new JSObject();
    command.setProperty("invoke", (JSFunctionCallback)args -> invoked.complete("yes"));
    JSObject group = new JSObject();
    // JavaScript numbers arrive as Double, so the id is compared after intValue; any id other than
    // 7 yields null.
    group.setProperty("findCommand", (JSFunctionCallback)args -> ((Double)args[0]).intValue() == 7 ? command : null);
    JSObject page = new JSObject();
    page.setProperty("getCommandGroup", (JSFunctionCallback)args -> group);
    widget.getBrowser().executeScript("window").setMember("wbWidget", page);

    WbJsCommand cmd = new WbJsCommand(widget, new JSONObject(
      "{id: 7, displayName: 'Refresh', description: 'Reload it', icon: '', enabled: true, toggle: false}"));
    // Binding a button lets the later asserts show that the enabled flag from sync reaches widgets
    // bound to the command.
    BButton button = new BButton(cmd);
    assertEquals(7, cmd.getId());
    assertEquals("Refresh", cmd.getLabel());

    cmd.sync(new JSONObject("{id: 7, displayName: 'Reload', description: '', icon: '', enabled: false, toggle: false}"));
    assertEquals("Reload", cmd.getLabel());
    assertFalse(button.isEnabled(), "the button follows the page command");

    cmd.sync(new JSONObject("{id: 7, displayName: 'Reload', description: '', icon: '', enabled: true, toggle: false}"));
    assertTrue(button.isEnabled());
    cmd.invoke();
    // The callback may complete on another thread, so the test waits up to five seconds for it.
    assertEquals("yes", invoked.get(5, TimeUnit.SECONDS));
  }

  @Test
  void toggleCommandTakesItsStateFromThePageOnly()
  {
    BWebWidget widget = new BWebWidget();
    // This widget is never added to a started component; the command works from its JSON alone.
    WbJsToggleCommand cmd = new WbJsToggleCommand(widget, new JSONObject(
      "{id: 3, displayName: 'Pin', description: '', icon: '', enabled: true, toggle: true, selected: true}"));
    BToggleButton button = new BToggleButton(cmd);
    assertTrue(cmd.isSelected());

    cmd.setSelected(false);   // a click on the button
    assertTrue(cmd.isSelected(), "the page decides");

    // Only this sync, carrying selected false, changes the state, and the bound button follows it.
    cmd.sync(new JSONObject("{id: 3, displayName: 'Pin', description: '', icon: '', enabled: true, toggle: true, selected: false}"));
    assertFalse(cmd.isSelected());
    assertFalse(button.isSelected());
  }
}
