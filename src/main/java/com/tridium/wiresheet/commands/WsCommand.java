package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;

import javax.baja.ui.Command;
import javax.baja.ui.util.UiLexicon;

/**
 * WsCommand is a command on a wire sheet pane; its label comes from the
 * toolkit lexicon under the key base.  It is owned by the shell when
 * there is one, else by the pane.
 */
public abstract class WsCommand
  extends Command
{
  protected WsCommand(BWireSheetPane ws, String keyBase)
  {
    super(ws.getShell() != null ? ws.getShell() : ws, UiLexicon.bajaui().module, keyBase);
    this.ws = ws;
  }

  protected final BWireSheetPane ws;
}
