package com.tridium.workbench.shell;

import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

/**
 * WbCommands holds the commands of a workbench shell: the tab
 * commands and the toggles of the shell's parts.
 */
public class WbCommands
{
  public WbCommands(BNiagaraWbShell shell)
  {
    this.shell = shell;
    newTab = new Command(shell, lex, "newTab")
    {
      public CommandArtifact doInvoke() { views().addTab(); return null; }
    };
    closeTab = makeCloseTab(null);
    closeOtherTabs = makeCloseOtherTabs(null);
    nextTab = new Command(shell, lex, "nextTab")
    {
      public CommandArtifact doInvoke() { views().selectNextTab(); return null; }
    };
    prevTab = new Command(shell, lex, "prevTab")
    {
      public CommandArtifact doInvoke() { views().selectPrevTab(); return null; }
    };
    refreshTabs = new Command(shell, lex, "refreshTabs")
    {
      public CommandArtifact doInvoke()
      {
        for (BViewTab t : views().getTabs()) if (t.getOrd() != null) t.hyperlink(t.getOrd());
        return null;
      }
    };
    refresh = new Command(shell, UiLexicon.bajaui(), "commands.refresh")
    {
      public CommandArtifact doInvoke() { BViewTab t = shell.tab(); if (t.getOrd() != null) t.hyperlink(t.getOrd()); return null; }
    };
    save = new Command(shell, UiLexicon.bajaui(), "commands.save")
    {
      public CommandArtifact doInvoke() throws Exception
      {
        BViewTab t = shell.tab();
        try
        {
          if (t.view != null && t.view.isModified()) t.view.saveValue();
        }
        catch (Exception e)
        {
          BDialog.error(shell, getLabel(), e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause()), e);
        }
        return null;
      }
    };
    back = new Command(shell, UiLexicon.bajaui(), "commands.back")
    {
      public CommandArtifact doInvoke() { shell.back(); return null; }
    };
    exit = new Command(shell, lex, "exit")
    {
      public CommandArtifact doInvoke() { shell.close(); return null; }
    };
    showSideBar = new ToggleCommand(shell, lex, "showSideBar", true);
    console = new ToggleCommand(shell, lex, "console");
    pathBarUsesNavFile = new ToggleCommand(shell, lex, "pathBarUsesNavFile", true);
  }

  BViewTabbedPane views() { return shell.pane.views; }

  /** Close the tab, or the selected tab when null. */
  public Command makeCloseTab(final BViewTab tab)
  {
    return new Command(shell, lex, "closeTab")
    {
      public CommandArtifact doInvoke() { (tab == null ? shell.tab() : tab).closeTab(); return null; }
    };
  }

  /** Close every tab but this one (or the selected one when null). */
  public Command makeCloseOtherTabs(final BViewTab tab)
  {
    return new Command(shell, lex, "closeOtherTabs")
    {
      public CommandArtifact doInvoke()
      {
        BViewTab keep = tab == null ? shell.tab() : tab;
        for (BViewTab t : views().getTabs()) if (t != keep) t.closeTab();
        return null;
      }
    };
  }

  static final Lexicon lex = Lexicon.make(WbCommands.class);

  final BNiagaraWbShell shell;
  public final Command newTab;
  public final Command closeTab;
  public final Command closeOtherTabs;
  public final Command nextTab;
  public final Command prevTab;
  public final Command refreshTabs;
  public final Command refresh;
  public final Command save;
  public final Command back;
  public final Command exit;
  public final ToggleCommand showSideBar;
  public final ToggleCommand console;
  public final ToggleCommand pathBarUsesNavFile;
}
