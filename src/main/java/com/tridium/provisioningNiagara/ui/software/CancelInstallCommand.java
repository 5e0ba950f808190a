/*
 * Lets the user cancel selected pending installs, reinstalls, upgrades or downgrades in the
 * station software table, then re-solves the install scenario without them. The four factory
 * methods differ only in the lexicon key of the command label. cancelInstall maps pending
 * installables by part spec, records their dependencies, marks the selected rows as cancelled,
 * then cascades to other pending installables whose dependency on a cancelled part the target
 * platform cannot meet. If the cascade adds entries, the user must confirm a list of their file
 * names before the table model gets the newly solved scenario.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.DependencyMap;
import com.tridium.install.InstallScenario;
import com.tridium.install.PartSpec;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.part.BPart;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.baja.sys.BajaRuntimeException;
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

////////////////////////////////////////////////////////////////
// CancelInstallCommand
////////////////////////////////////////////////////////////////
public class CancelInstallCommand extends AsyncCommand
{
  public static CancelInstallCommand makeCancelInstall(BWidget owner, SoftwareTableModel tableModel)
  {
    return new CancelInstallCommand(owner, tableModel, "StationSoftwareView.command.cancelInstallSelected");
  }

  public static CancelInstallCommand makeCancelReinstall(BWidget owner, SoftwareTableModel tableModel)
  {
    return new CancelInstallCommand(owner, tableModel, "StationSoftwareView.command.cancelReinstallSelected");
  }

  public static CancelInstallCommand makeCancelUpgrade(BWidget owner, SoftwareTableModel tableModel)
  {
    return new CancelInstallCommand(owner, tableModel, "StationSoftwareView.command.cancelUpgradeSelected");
  }

  public static CancelInstallCommand makeCancelDowngrade(BWidget owner, SoftwareTableModel tableModel)
  {
    return new CancelInstallCommand(owner, tableModel, "StationSoftwareView.command.cancelDowngradeSelected");
  }

  /**
   * lexKey only picks the command label from the provisioningNiagara lexicon; every variant runs
   * the same cancelInstall logic.
   */
  protected CancelInstallCommand(BWidget owner, SoftwareTableModel tableModel, String lexKey)
  {
    super(owner, lex, lexKey);
    this.tableModel = tableModel;
  }

  /**
   * Static so it can cancel given table rows without a command instance. The workbench shell, when
   * present, is put into busy state, and the finally block always releases it.
   */
  public static void cancelInstall(BWidget          owner,
                                   SoftwareTableModel tableModel,
                                   int[]        rows)
  {
    BWbShell shell = BWbShell.getWbShell(owner);

    try
    {
      if (shell != null)
      {
        shell.enterBusy();
      }
      BInstallable[]                instPre    = tableModel.getScenario().getToInstall();
      // For each pending installable, every dependency it declares is recorded against its part
      // spec, so the cascade can ask which pending installables depend on a given part.
      DependencyMap                 deps       = new DependencyMap();
      // Keyed by PartSpec in a TreeMap; if two pending installables share a spec, the later one
      // replaces the earlier.
      Map<PartSpec, BInstallable> instByPartSpec = new TreeMap<PartSpec, BInstallable>();
      for (BInstallable anInstPre : instPre)
      {
        instByPartSpec.put(anInstPre.getPartSpec(), anInstPre);
        BDependency[] instDeps = anInstPre.getAllDependencies();
        for (BDependency instDep : instDeps)
        {
          deps.addDependency(anInstPre.getPartSpec(), instDep);
        }
      }

      // allCancels holds the selected specs plus the cascaded ones; newCancels holds only the
      // cascaded ones, which are the ones the user must confirm.
      Set<PartSpec> allCancels = new TreeSet<PartSpec>();
      Set<PartSpec> newCancels = new TreeSet<PartSpec>();
      for (int row : rows)
      {
        allCancels.add(tableModel.getInstallableAt(row).getPartSpec());
      }
      // The cascade runs only after every selected spec is in allCancels, so a selected row is
      // never reported again as an extra cancel.
      for (int row : rows)
      {
        BPart current = tableModel.getInstallableAt(row).getPart();
        // A row whose installable has no part is still cancelled but does not cascade.
        if (current != null)
        {
          cascadeDepCancels(deps, current, tableModel.getScenario().getTargetPlatform(), allCancels,
                  newCancels, instByPartSpec);
        }
      }

      // With nothing cascaded the cancel goes ahead without a dialog; otherwise it goes ahead only
      // when confirm returns 1, and any other answer leaves the scenario unchanged.
      if (newCancels.size() == 0
              || 1 == BDialog.confirm(owner, lex.getText("CancelInstallCommand.alsoCancel.title"),
              makeAlsoCancelDetailsPane(newCancels, instByPartSpec), 3))
      {
        // Sized as the pending count minus the cancelled count, e.g. 5 pending with 2 cancelled
        // keeps 3 in their original order; this holds only when every cancelled spec is one of the
        // pending installables.
        BInstallable[] instPost = new BInstallable[instPre.length - allCancels.size()];
        for (int i = 0, ixPost = 0; i < instPre.length; i++)
        {
          if (!allCancels.contains(instPre[i].getPartSpec()))
          {
            instPost[ixPost++] = instPre[i];
          }
        }

        // The scenario is solved afresh from the target platform, the existing uninstall list and
        // the kept installables, so dependency resolution is redone.
        tableModel.setScenario(
                InstallScenario.solve(tableModel.getScenario().getTargetPlatform(), null,
                        tableModel.getScenario().getModulesToUninstall(),
                        null, instPost, null,
                        tableModel.getInstallableRegistry(),
                        tableModel.getCertValidator()));
      }
    }
    catch (RuntimeException re)
    {
      // Runtime exceptions pass through unchanged, while checked ones are wrapped in
      // BajaRuntimeException, so the method declares no throws clause.
      throw re;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
    finally
    {
      if (shell != null)
      {
        shell.exitBusy();
      }
    }
  }

  public void doInvokeAsync()
  {
    try
    {
      // Acts on the table's current selection; any failure is reported through CommandUtil.error
      // rather than thrown out of the async command.
      cancelInstall(getOwner(), tableModel, tableModel.getTable().getSelection().getRows());
    }
    catch (Throwable t)
    {
      CommandUtil.error(this, t);
    }
  }

  /**
   * Recursively cancels pending installables that depend on part. A dependent stays when the
   * target platform already meets its dependency; otherwise its spec is added to both sets and its
   * own dependents are checked. For example, cancelling A, where pending B needs A in a form the
   * platform lacks and pending C likewise needs B, cancels B and then C. Because the stream filter
   * is checked per element after earlier additions, a spec is never cancelled twice.
   */
  private static void cascadeDepCancels(DependencyMap deps,
                                        BPart part,
                                        BDaemonPlatform platform,
                                        final Set<PartSpec> allCancels,
                                        final Set<PartSpec> newCancels,
                                        final Map<PartSpec, BInstallable> instByPartSpec)
  {
    if (part == null)
    {
      return;
    }
    final Map<PartSpec, BDependency> partDeps = deps.getDependenciesOn(part);
    if (partDeps == null)
    {
      return;
    }

    partDeps.keySet().stream()
            .filter(instSpec -> !allCancels.contains(instSpec))
            .forEach(instSpec -> {
              BDependency dep = partDeps.get(instSpec);
              if (!platform.meets(dep))
              {
                allCancels.add(instSpec);
                newCancels.add(instSpec);

                BPart instPart = instByPartSpec.get(instSpec).getPart();
                cascadeDepCancels(deps, instPart, platform, allCancels, newCancels, instByPartSpec);
              }
            });
  }

  /**
   * Builds the confirmation body: a heading, then the installable file name of each cascaded spec
   * indented below it, inside a scroll pane fixed at 275 by 160 so long lists scroll.
   */
  private static BWidget makeAlsoCancelDetailsPane(Set<PartSpec> alsoCancelSpecs,
                                                   Map<PartSpec, BInstallable> instByPartSpec)
  {
    BIndentPane pane = new BIndentPane();
    pane.add(LexiconText.make("provisioningNiagara", "CancelInstallCommand.alsoCancel.heading"));
    pane.indent();
    for (PartSpec alsoCancelSpec : alsoCancelSpecs)
    {
      pane.add(instByPartSpec.get(alsoCancelSpec).getInstallableFileName());
    }
    pane.unindent();

    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 5, 5, 5, 5));
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    BConstrainedPane cpane = new BConstrainedPane(scroll);
    cpane.setFixedSize(275, 160);

    return new BEdgePane(null, null, null, null, cpane);
  }

  private SoftwareTableModel tableModel;

  private static Lexicon lex = Lexicon.make("provisioningNiagara");
}
