/*
 * Supplies the robot editor's view menu and toolbar. Both compile commands call the editor's
 * compiler, passing false or true for submitting on success; the rest happens in
 * ProvisioningCompiler's console callback.
 */
package com.tridium.provisioningNiagara.ui.program;

import com.tridium.workbench.shell.BNiagaraWbShell;

import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

public class ProvisioningRobotEditorCommands
{
  public ProvisioningRobotEditorCommands(BProvisioningRobotEditor editor)
  {
    this.editor = editor;
    compile             = new CompileCommand();
    compileAndSubmit    = new CompileAndSubmitCommand();
  }

  public class RobotEditorCommand extends Command
  {
    public RobotEditorCommand(String keyBase)
    {
      // The label and icon come from the bajaui lexicon under keyBase.
      super(editor, lex.module, keyBase);
    }

    public CommandArtifact doInvoke() throws Exception
    {
      BDialog.message(editor, "Incomplete: " + getLabel());
      return null;
    }
  }

  /**
   * The menu holds only the compile command, not compile and submit.
   */
  public BMenu[] getViewMenus()
  {
    BMenu menu;
          
    menu = lex.buildMenu("robotEditor.menu.label");
    menu.add("compile",   compile);
    
    return new BMenu[] { menu };
  }
  
  public BToolBar getViewToolBar()
  {
    // Find, replace and console navigation are the shell's own commands. The cast throws if the
    // editor is not hosted in a BNiagaraWbShell.
    BNiagaraWbShell shell = (BNiagaraWbShell)editor.getShell();
    BToolBar bar;
    
    bar = new BToolBar();
    bar.add("find",     shell.commands.find);
    bar.add("replace",  shell.commands.replace);
    bar.add("sep1", new BSeparator());
    bar.add("compile",  compile);
    bar.add("compileSubmit",  compileAndSubmit);    
    bar.add("sep2", new BSeparator());
    bar.add("consolePrev", shell.commands.consolePrev);
    bar.add("consoleNext", shell.commands.consoleNext);
    
    return bar;
  }

  public class CompileCommand extends Command
  {
    public CompileCommand()
    {
      // Text comes from the provisioningNiagara lexicon. Passing false means the job is not
      // submitted after a successful compile.
      super(editor, Lexicon.make("provisioningNiagara"), "ProvisioningRobotEditor.compileAndSave");
    }

    public CommandArtifact doInvoke()  throws Exception
    {
      editor.compiler.compile(false);
      return null;
    }
  }

  public class CompileAndSubmitCommand extends Command
  {
    public CompileAndSubmitCommand()
    {
      super(editor, Lexicon.make("provisioningNiagara"), "ProvisioningRobotEditor.compileAndSubmit");
    }

    public CommandArtifact doInvoke()  throws Exception
    {
      // Passing true makes compileSuccess submit the job once signing and saving finish.
      editor.compiler.compile(true);
      return null;
    }
  }

  static UiLexicon lex = UiLexicon.bajaui();

  public final BProvisioningRobotEditor editor;
  public final Command compile;
  public final Command compileAndSubmit;

}
