/*
 * Cancels pending module uninstalls selected in the station software table, then re-solves the
 * install scenario with the uninstalls that remain. For each selected row, cascade drops the row's
 * current part from the uninstall set and looks up an installable for it, first in the table
 * model's registry by exact version, then by module name in the local registry. Any module
 * dependency of that installable still queued for uninstall is also cancelled, recursively. Those
 * extra names must be confirmed before the new scenario is applied.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.InstallableRegistry;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.baja.platform.install.BVersionRelation;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;

class CancelUninstallCommand extends AsyncCommand
{
  public CancelUninstallCommand(BWidget owner, SoftwareTableModel tableModel)
  {
    super(owner, lex, "StationSoftwareView.command.cancelUninstallSelected");
    this.tableModel = tableModel;
  }

  public void doInvokeAsync()
  {
    BWbShell shell = BWbShell.getWbShell(getOwner());

    try
    {
      if (shell != null)
      {
        shell.enterBusy();
      }
      // All work runs under the shell's busy state, which the finally block releases even when an
      // error is reported.
      int[] rows = tableModel.getTable().getSelection().getRows();

      Set<String> newCancels = new TreeSet<String>();

      Set<String>   remainingUninstalls = new TreeSet<String>();
      InstallScenario initialScenario     = tableModel.getScenario();

      // Starts from every module queued for uninstall; cascade removes names from this set as they
      // are cancelled.
      Collections.addAll(remainingUninstalls, initialScenario.getModulesToUninstall());

      for (int row : rows)
      {
        cascade(tableModel.getCurrentPartAt(row), initialScenario.getTargetPlatform(), remainingUninstalls,
                newCancels, tableModel.getInstallableRegistry());
      }

      // With no cascaded names the change applies at once; otherwise only a confirm result of 1
      // applies it, and any other answer keeps the current scenario.
      if (newCancels.size() == 0
              || 1 == BDialog.confirm(getOwner(), lex.getText("CancelUninstallCommand.alsoCancel.title"),
              makeAlsoCancelDetailsPane(newCancels), 3))
      {
        String[] remaining = new String[remainingUninstalls.size()];
        remainingUninstalls.toArray(remaining);

        // Pending installs and the cert validator are carried over from the initial scenario; only
        // the uninstall list changes.
        tableModel.setScenario(
                InstallScenario.solve(initialScenario.getTargetPlatform(), null,
                        remaining,
                        null, initialScenario.getToInstall(), null,
                        tableModel.getInstallableRegistry(),
                        initialScenario.getCertValidator()));
      }
    }
    catch (Throwable t)
    {
      // Any failure, including one from solving the scenario, is reported through CommandUtil
      // instead of being thrown.
      CommandUtil.error(this, t);
    }
    finally
    {
      if (shell != null)
      {
        shell.exitBusy();
      }
    }
  }

  /**
   * The part's name is removed before its dependencies are followed, so a module reached again is
   * no longer queued and is not revisited. Only dependencies that are module parts still queued
   * for uninstall are followed. For example, cancelling A, which depends on queued module B,
   * cancels B and then checks B's dependencies. The selected part itself is never added to
   * newCancels.
   */
  private void cascade(BPart part,
                       BDaemonPlatform platform,
                       final Set<String> remainingUninstalls,
                       Set<String> newCancels,
                       InstallableRegistry registry)
          throws Exception
  {
    remainingUninstalls.remove(part.getPartName());

    BInstallable installable = registry.findInstallable(BDependency.forPart(part, BVersionRelation.exact), null);

    if (installable == null)
    {
      // If we cannot find installable in live install scenario resources, so check statically registered installables in local registry.
      installable = LocalInstallableRegistry.getInstance().findInstallable(BDependency.forModule(part.getPartName()), null);
    }

    if (installable != null)
    {
      for (BDependency instDep : installable.getAllDependencies())
      {
        if (instDep.getPartTypeSpec().equals(BModulePart.TYPE.getTypeSpec())
                && remainingUninstalls.contains(instDep.getPartName()))
        {
          String moduleName = instDep.getPartName();
          newCancels.add(moduleName);
          cascade(platform.getPart(moduleName, BModulePart.TYPE.getTypeSpec()), platform,
                  remainingUninstalls,
                  newCancels, registry);
        }
      }
    }
  }

  /**
   * The dialog body has a heading, the cascaded module names indented in sorted TreeSet order, and
   * a scroll pane fixed at 275 by 160.
   */
  private BWidget makeAlsoCancelDetailsPane(Set<String> partNames)
  {
    BIndentPane pane = new BIndentPane();
    pane.add(LexiconText.make("provisioningNiagara", "CancelUninstallCommand.alsoCancel.heading"));
    pane.indent();
    partNames.forEach(pane::add);
    pane.unindent();

    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 5, 5, 5, 5));
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    BConstrainedPane cpane = new BConstrainedPane(scroll);
    cpane.setFixedSize(275, 160);

    return new BEdgePane(null, null, null, null, cpane);
  }

  private SoftwareTableModel tableModel;
  private static Lexicon    lex = Lexicon.make("provisioningNiagara");
}
