/*
 * Builds each command of one shell once, in the constructor, as anonymous Command subclasses that
 * read the shell's state only when invoked: tab commands go through views(), the others through
 * shell.tab(), the selected tab. makeToolBar and fillMenus place these ready commands into bars,
 * and makeCloseTab and makeCloseOtherTabs can also make commands bound to one tab. Because the
 * shell makes its commands before its pane, no command may touch shell.pane until it runs.
 */
package com.tridium.workbench.shell;

import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;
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
    // Made with a null tab, so each acts on whichever tab is selected when it runs.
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
        // Re-resolves each tab's ord and rebuilds its view; tabs with no ord, such as blank or
        // logged-off ones, are skipped. Calling the tab directly, not shell.hyperlink, leaves the
        // back history unchanged.
        for (BViewTab t : views().getTabs()) if (t.getOrd() != null) t.hyperlink(t.getOrd());
        return null;
      }
    };
    refresh = new Command(shell, UiLexicon.bajaui(), "commands.refresh")
    {
      // Same as refreshTabs for the selected tab only, again without touching the history.
      public CommandArtifact doInvoke() { BViewTab t = shell.tab(); if (t.getOrd() != null) t.hyperlink(t.getOrd()); return null; }
    };
    save = new Command(shell, UiLexicon.bajaui(), "commands.save")
    {
      public CommandArtifact doInvoke() throws Exception
      {
        BViewTab t = shell.tab();
        try
        {
          // Saves only when the view reports changes; a blank or faulted tab has a null view and
          // nothing is saved.
          if (t.view != null && t.view.isModified()) t.view.saveValue();
        }
        catch (Exception e)
        {
          // The exception is shown rather than rethrown, so the command still returns normally.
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
    // openConsole selects this toggle whenever consolePrev or consoleNext opens the console.
    console = new ToggleCommand(shell, lex, "console");
    pathBarUsesNavFile = new ToggleCommand(shell, lex, "pathBarUsesNavFile", true);
    helpOnView = new Command(shell, lex, "helpOnView")
    {
      public CommandArtifact doInvoke() { return help(shell.tab().getView()); }
    };
    helpGuideOnTarget = new Command(shell, lex, "helpGuideOnTarget")
    {
      // A faulted tab has a null target, so help gets null and shows the no-help message.
      public CommandArtifact doInvoke() { return help(shell.tab().getTarget() == null ? null : shell.tab().getTarget().get()); }
    };
    about = new Command(shell, lex, "about")
    {
      public CommandArtifact doInvoke()
      {
        BDialog.message(shell, getLabel(), WbMain.brandTitle + " " + javax.baja.sys.Sys.getBajaVersion());
        return null;
      }
    };
    // Forwarded to the active view by id through viewCommand.
    find = viewCommand("find", 6);
    replace = viewCommand("replace", 9);
    consolePrev = new Command(shell, lex, "consolePrev")
    {
      // openConsole makes the console on first use, so these work before it was ever shown.
      public CommandArtifact doInvoke() { shell.openConsole().showPrev(); return null; }
    };
    consoleNext = new Command(shell, lex, "consoleNext")
    {
      public CommandArtifact doInvoke() { shell.openConsole().showNext(); return null; }
    };
  }

  /** A command that the active view carries out (its invokeCommand of the id). */
  private Command viewCommand(String keyBase, int id)
  {
    return new Command(shell, lex, keyBase)
    {
      public CommandArtifact doInvoke() throws Exception
      {
        javax.baja.workbench.view.BWbView v = shell.getActiveView();
        // Null both when no view is active and when the view disables the id, so the invocation
        // just does nothing.
        return v == null || !v.isCommandEnabled(id) ? null : v.invokeCommand(id);
      }
    };
  }

  /** Show the reference help of the object's type in a new tab, if its module has a page. */
  CommandArtifact help(javax.baja.sys.BObject obj)
  {
    // Anything that is not a BValue, null included, gets the null ord and so the message; the
    // lexicon defaults apply when the keys are absent.
    BOrd ord = obj instanceof BValue ? HelpUtil.getReferenceHelpOrd((BValue)obj) : BOrd.NULL;
    if (ord.isNull()) BDialog.message(shell, lex.get("help.label", "Help"), lex.get("help.none", "No help for this view"));
    else shell.hyperlink(new javax.baja.ui.HyperlinkInfo(ord, javax.baja.ui.BHyperlinkMode.newTab));
    return null;
  }

  /** The shell's tool bar: back, refresh and save. */
  public javax.baja.ui.BToolBar makeToolBar()
  {
    javax.baja.ui.BToolBar bar = new javax.baja.ui.BToolBar();
    bar.add("back", back);
    bar.add("refresh", refresh);
    bar.add("save", save);
    return bar;
  }

  /** Fill the default menus of a menu bar: file, window and help. */
  public void fillMenus(javax.baja.ui.menu.BIMenuBar bar)
  {
    javax.baja.ui.menu.BIMenu file = bar.getMenu("file");
    file.addItem("save", save);
    file.addSeparator();
    file.addItem("exit", exit);
    javax.baja.ui.menu.BIMenu window = bar.getMenu("window");
    window.addItem("newTab", newTab);
    window.addItem("closeTab", closeTab);
    window.addItem("nextTab", nextTab);
    window.addItem("prevTab", prevTab);
    javax.baja.ui.menu.BIMenu help = bar.getMenu("help");
    help.addItem("onView", helpOnView);
    help.addItem("guideOnTarget", helpGuideOnTarget);
    help.addSeparator();
    help.addItem("about", about);
  }

  /**
   * Read at invoke time, because shell.pane is still null while this constructor runs.
   */
  BViewTabbedPane views() { return shell.pane.views; }

  /** Close the tab, or the selected tab when null. */
  public Command makeCloseTab(final BViewTab tab)
  {
    return new Command(shell, lex, "closeTab")
    {
      // A bound tab stays the target even when another is selected; BViewTab.closeTab refuses to
      // remove the last tab.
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
        // keep is never closed, and each other tab closes in turn while more than one remains.
        for (BViewTab t : views().getTabs()) if (t != keep) t.closeTab();
        return null;
      }
    };
  }

  /**
   * Labels for the commands keyed by their names, such as "newTab"; refresh, save and back use the
   * bajaui lexicon instead.
   */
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
  public final Command helpOnView;
  public final Command helpGuideOnTarget;
  public final Command about;
  public final Command find;
  public final Command replace;
  public final Command consolePrev;
  public final Command consoleNext;

  /**
   * The reference help of types: a module's page "doc/<type name>.html" among its files.
   */
  public static final class HelpUtil
  {
    private HelpUtil() {}

    /** Help pages are looked up in the modules' own files, which every workbench has. */
    public static boolean helpSystemExists() { return true; }

    /** The help page of the value's type; the null ord when its module has none. */
    public static BOrd getReferenceHelpOrd(BValue value)
    {
      Type type = value.getType();
      FilePath path = new FilePath("doc/" + type.getTypeName() + ".html");
      // Returns the null ord, not null, so callers test isNull as help does.
      if (type.getModule().findFile(path) == null) return BOrd.NULL;
      return BOrd.make("module://" + type.getModuleName() + "/" + path.getBody());
    }
  }
}
