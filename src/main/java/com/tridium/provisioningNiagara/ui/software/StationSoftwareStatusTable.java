/*
 * Builds a three-column table of station name, installed part version and status for each station
 * device in the network ext's network, then shows it in a message dialog titled with the
 * installable's name. show walks the devices and add asks each station's platform, through its
 * daemon session, for the part the installable names, turning the comparison into a status string.
 * Any failure on the way becomes that row's status text instead. Rows are kept in a list in the
 * order added, which the TableModel getters read.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.part.BPart;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.BDevice;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

/**
 * StationSoftwareStatusTable shows, for each station of the network, how the
 * version of an installable's part on the station's host compares to the
 * supervisor's installable.
 */
class StationSoftwareStatusTable
  extends TableModel
{
  /**
   * Ask each station's platform for the installable's part and show the table.
   */
  static void show(BWidget owner, BProvisioningNiagaraNetworkExt ext, BInstallable installable,
                   DaemonSessionTaskListener listener)
  {
    StationSoftwareStatusTable model = new StationSoftwareStatusTable(installable);
    for (BDevice d : ext.getNetwork().getDevices())
    {
      // Devices of other types are skipped and get no row.
      if (!(d instanceof BNiagaraStation)) continue;
      model.add((BNiagaraStation)d, listener);
    }
    // The dialog is built only after every station has been asked, since add gets the part before
    // it returns.
    BDialog.message(owner, installable.getInstallableName(), new BTable(model));
  }

  private StationSoftwareStatusTable(BInstallable installable)
  {
    this.installable = installable;
  }

  private void add(BNiagaraStation station, DaemonSessionTaskListener listener)
  {
    // Starts empty so a row built on the failure path still has a value in the Installed column.
    String installed = "";
    String status;
    try
    {
      BPlatformConnection conn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
      BDaemonSession session = conn == null ? null : conn.getDaemonSession();
      // No connection gives the fixed message; a connection without a session gives its fault
      // cause. Either way the catch below turns the message into the row's status.
      if (session == null)
        throw new Exception(conn == null ? "no platform connection" : conn.getFaultCause());
      BPart current = BRemoteDaemonPlatform.make(session, listener).getPart(installable.getPart());
      SoftwareTableRow row = new SoftwareTableRow(installable.getInstallableName(), current, installable, null);
      // A host without the part shows an empty Installed value.
      installed = current == null ? "" : String.valueOf(current.getVersion());
      status = BStationSoftwareFilter.statusToString(row.getStatus());
    }
    catch (Exception e)
    {
      // String.valueOf turns a null message into the text "null".
      status = String.valueOf(e.getMessage());
    }
    // Exactly one row per station, whether the lookup succeeded or failed.
    rows.add(new String[] { station.getStationName(), installed, status });
  }

  @Override public int getRowCount() { return rows.size(); }
  @Override public int getColumnCount() { return 3; }
  /**
   * A column outside 0..2 throws ArrayIndexOutOfBoundsException.
   */
  @Override public String getColumnName(int col) { return new String[] { "Station", "Installed", "Status" }[col]; }
  @Override public Object getValueAt(int row, int col) { return rows.get(row)[col]; }

  private final BInstallable installable;
  private final List<String[]> rows = new ArrayList<>();
}
