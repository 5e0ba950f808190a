package com.tridium.workbench.auth;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * The content of the Connect dialog: a choice of the connection handlers given (fox,
 * foxs, ...) and the address editor of the one chosen.
 */
public class BCnxConfigPane
  extends BEdgePane
{
  public static final Action handlerSelected = newAction(0, null);
  public void handlerSelected() { invoke(handlerSelected, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCnxConfigPane.class);

  public BCnxConfigPane() { this(new BCnxHandler[0]); }

  public BCnxConfigPane(BCnxHandler[] handlers)
  {
    this.handlers = handlers;
    UiLexicon lex = UiLexicon.bajaui();
    setTop(new BWizardHeader(logo, lex.get("auth.connect", "Connect"), lex.get("auth.connect.description", "Choose the connection and its address")));

    BGridPane choice = new BGridPane(2);
    choice.add(null, new BLabel(lex.get("auth.type", "Type")));
    choice.add(null, typeDropDown);
    for (BCnxHandler h : handlers) typeDropDown.getList().addItem(h.getDisplayName());
    linkTo(null, typeDropDown, BListDropDown.listActionPerformed, handlerSelected);

    BEdgePane center = new BEdgePane();
    center.setTop(choice);
    center.setCenter(editorPane);
    setCenter(center);
    if (handlers.length > 0) typeDropDown.setSelectedIndex(0);
    doHandlerSelected();
  }

  /** Show the address editor of the handler chosen. */
  public void doHandlerSelected()
  {
    editorPane.setCenter(new BNullWidget());
    BCnxHandler h = getSelectedHandler();
    if (h != null) editorPane.setCenter(h.getEditor());
  }

  /** The handler chosen, or null when there are none. */
  public BCnxHandler getSelectedHandler()
  {
    int i = typeDropDown.getSelectedIndex();
    return i < 0 || i >= handlers.length ? null : handlers[i];
  }

  /** The handler chosen, with the address entered; the caller saves and opens it. */
  public BCnxHandler saveCnxHandler() throws Exception
  {
    BCnxHandler h = getSelectedHandler();
    if (h == null) throw new IllegalStateException(UiLexicon.bajaui().get("auth.noConnection", "No connection type"));
    return h;
  }

  /** Put every handler back to its empty address. */
  public void clearCnxHandlers()
  {
    for (BCnxHandler h : handlers) h.clearCnx();
  }

  public BCnxHandler[] getHandlers() { return handlers.clone(); }

  /** The Connect dialog's header image (a blank placeholder). */
  public static final BImage logo = BImage.make("module://workbench/com/tridium/workbench/auth/connect.png");

  private final BCnxHandler[] handlers;
  private final BListDropDown typeDropDown = new BListDropDown();
  private final BEdgePane editorPane = new BEdgePane();
}
