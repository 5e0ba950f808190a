/*
 * Table model listing a host's modules under an install scenario. setScenario first makes one row
 * per part name from the target platform's module installables, each paired with the registry's
 * installable. It then overlays the scenario's to-install list, so a part being installed shows
 * the new installable. Rows stay sorted by part name, and the table is refreshed after each
 * rebuild.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.crypto.core.cert.CertificateChainValidator;
import com.tridium.install.BDependency;
import com.tridium.install.BPartInstallStatus;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.InstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.table.TableModel;

/**
 * SoftwareTableModel is the table of a host's software under an install
 * scenario: each module the host has or the scenario installs, with its
 * installed version, the supervisor's version and the scenario's change.
 */
class SoftwareTableModel
  extends TableModel
{
  SoftwareTableModel(InstallScenario scenario, InstallableRegistry registry, CertificateChainValidator certValidator)
  {
    this.registry = registry;
    this.certValidator = certValidator;
    setScenario(scenario);
  }

  InstallScenario getScenario() { return scenario; }

  /** Show the scenario's changes. */
  void setScenario(InstallScenario scenario)
  {
    this.scenario = scenario;
    // Keying a TreeMap by part name sorts the rows alphabetically. It also lets a to-install entry
    // replace the platform row for the same part instead of adding a duplicate.
    Map<String, SoftwareTableRow> byName = new TreeMap<>();
    SlotCursor<Property> c = scenario.getTargetPlatform().getModuleList().getModules().getProperties();
    while (c.next(BModuleInstallable.class))
    {
      BModulePart part = ((BModuleInstallable)c.get()).getModulePart();
      byName.put(part.getPartName(), new SoftwareTableRow(part.getPartName(), part, local(part), status(part)));
    }
    for (BInstallable inst : scenario.getToInstall())
    {
      BPart part = inst.getPart();
      // An installable without a part has no name to key on, so it is skipped.
      if (part == null) continue;
      // The installed part is taken from the target platform, so the Installed column still shows
      // the host's current version.
      BPart current = scenario.getTargetPlatform().getPart(part);
      byName.put(part.getPartName(), new SoftwareTableRow(part.getPartName(), current, inst, status(part)));
    }
    rows = new ArrayList<>(byName.values());
    updateTable();
  }

  private BInstallable local(BPart part)
  {
    // With no registry, or if the lookup throws, the row has no installable and its Available cell
    // is empty.
    try { return registry == null ? null : registry.findInstallable(BDependency.forPart(part), null); }
    catch (Exception e) { return null; }
  }

  private BPartInstallStatus status(BPart part)
  {
    // If the scenario throws IllegalStateException for a part, that part shows as noChange instead
    // of breaking the rebuild.
    try { return scenario.getPartStatus(part); }
    catch (IllegalStateException e) { return BPartInstallStatus.noChange; }
  }

  BInstallable getInstallableAt(int row) { return rows.get(row).getInstallable(); }
  BPart getCurrentPartAt(int row) { return rows.get(row).getCurrentPart(); }
  SoftwareTableRow getRow(int row) { return rows.get(row); }
  InstallableRegistry getInstallableRegistry() { return registry; }
  CertificateChainValidator getCertValidator() { return certValidator; }

  @Override public int getRowCount() { return rows.size(); }
  @Override public int getColumnCount() { return COLUMNS.length; }
  @Override public String getColumnName(int col) { return COLUMNS[col]; }

  @Override
  public Object getValueAt(int row, int col)
  {
    SoftwareTableRow r = rows.get(row);
    switch (col)
    {
      case 0: return r.getPartName();
      // A missing part or installable shows as an empty cell, not as the text "null".
      case 1: return r.getCurrentPart() == null ? "" : String.valueOf(r.getCurrentPart().getVersion());
      case 2: return r.getInstallable() == null ? "" : String.valueOf(r.getInstallable().getVersion());
      // The last column joins the version comparison text from BStationSoftwareFilter with the
      // scenario's install status tag, separated by a space.
      default: return BStationSoftwareFilter.statusToString(r.getStatus()) + " " + r.getInstallStatus().getTag();
    }
  }

  @Override
  public Object getSubject(int row) { return rows.get(row); }

  private static final String[] COLUMNS = { "Part", "Installed", "Available", "Status" };

  private InstallScenario scenario;
  private final InstallableRegistry registry;
  private final CertificateChainValidator certValidator;
  private List<SoftwareTableRow> rows = new ArrayList<>();
}
