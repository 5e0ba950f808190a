package com.tridium.platDaemon.ui.distinstall;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.SignedDistFilter;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;

/**
 * The distribution files of a directory, one row each, with their state on the host of the
 * daemon session: not installable (the file is no valid distribution, its signature fails, the
 * host does not meet its platform dependencies or has a part it excludes), installable, or
 * installed (the host has each of its parts at its version; it may be installed again).
 */
class DistInstallerTableModel
  extends TableModel
{
  static final int NOT_INSTALLABLE = 0;
  static final int INSTALLABLE = 1;
  static final int INSTALLED = 2;

  /**
   * Loads the distributions of the directory for the session's host.
   */
  void init(BDaemonSession session, BDirectory dir, DaemonSessionTaskListener listener, ICancelHint cancelHint)
    throws Exception
  {
    this.session = session;
    this.listener = listener;
    this.cancelHint = cancelHint;
    load(dir);
  }

  /** Loads the distributions of another directory. */
  void setSourceDirectory(BDirectory dir)
    throws Exception
  {
    load(dir);
  }

  /** Loads the directory again, against the host as it is now (after an install). */
  void reload()
    throws Exception
  {
    platform = null;
    load(dir);
  }

  private void load(BDirectory dir)
    throws Exception
  {
    this.dir = dir;
    if (platform == null) platform = BRemoteDaemonPlatform.make(session, listener);
    List<Row> loaded = new ArrayList<>();
    if (dir != null)
    {
      for (BIFile file : dir.listFiles())
      {
        if (file.isDirectory() || !"dist".equalsIgnoreCase(file.getExtension())) continue;
        if (cancelHint != null && cancelHint.isCanceled()) throw new ICancelHint.CanceledException();
        loaded.add(new Row(new BDistribution(file, cancelHint)));
      }
    }
    loaded.sort((a, b) -> a.dist.getInstallableFileName().compareToIgnoreCase(b.dist.getInstallableFileName()));
    rows = loaded;
    updateTable();
  }

  /** A distribution with what the host says to it. */
  private final class Row
  {
    Row(BDistribution dist)
    {
      this.dist = dist;
      if (!dist.getIsValid() || !new SignedDistFilter().acceptInstallable(dist))
      {
        status = NOT_INSTALLABLE;
        return;
      }

      for (BDependency dep : dist.getUnmetPlatformDependencies(platform))
      {
        UnmeetableDependency unmeetable = new UnmeetableDependency(dep);
        unmeetable.isUnsolvable = true;
        unmet.add(unmeetable);
      }
      for (BDependency exclusion : dist.getAllExclusions())
      {
        BPart part = platform.getPart(exclusion);
        if (part != null && part.meets(exclusion)) excluded.put(exclusion, part);
      }
      if (!unmet.isEmpty() || !excluded.isEmpty())
      {
        status = NOT_INSTALLABLE;
        return;
      }

      boolean installed = dist.getParts().getPropertyCount() > 0;
      for (SlotCursor<Property> c = dist.getParts().getProperties(); installed && c.next(); )
      {
        BPart part = (BPart)c.get();
        BPart current = platform.getPart(part);
        installed = current != null && current.getVersion().equivalent(part.getVersion());
      }
      status = installed ? INSTALLED : INSTALLABLE;
    }

    final BDistribution dist;
    final int status;
    final List<UnmeetableDependency> unmet = new ArrayList<>();
    final Map<BDependency, BPart> excluded = new LinkedHashMap<>();
  }

////////////////////////////////////////////////////////////////
// Rows
////////////////////////////////////////////////////////////////

  BDistribution getDistribution(int row) { return rows.get(row).dist; }

  /** NOT_INSTALLABLE, INSTALLABLE or INSTALLED. */
  int getStatus(int row) { return rows.get(row).status; }

  boolean canInstall(int row) { return getStatus(row) != NOT_INSTALLABLE; }

  /** The platform dependencies of the row's distribution that the host does not meet. */
  UnmeetableDependency[] getUnmeetableDependencies(int row)
  {
    return rows.get(row).unmet.toArray(new UnmeetableDependency[0]);
  }

  /** The exclusions of the row's distribution that parts of the host meet, with those parts. */
  Map<BDependency, BPart> getExcludedPlatformParts(int row) { return rows.get(row).excluded; }

////////////////////////////////////////////////////////////////
// TableModel
////////////////////////////////////////////////////////////////

  public int getRowCount() { return rows.size(); }
  public int getColumnCount() { return COLUMNS.length; }
  public String getColumnName(int col) { return lex.getText("DistInstaller.column." + COLUMNS[col]); }

  public Object getValueAt(int row, int col)
  {
    BDistribution dist = getDistribution(row);
    switch (col)
    {
      case 0: return dist.getInstallableFileName();
      case 1: return lex.getText("DistInstaller.status." + STATUS_NAMES[getStatus(row)]);
      case 2: return dist.getIsValid() ? dist.getVersion().toString() : "";
      default: return dist.getDescription();
    }
  }

  public BImage getRowIcon(int row) { return BImage.make(getDistribution(row).getIcon()); }

  public Object getSubject(int row) { return getDistribution(row); }

  private static final String[] COLUMNS = { "file", "status", "version", "description" };
  private static final String[] STATUS_NAMES = { "notInstallable", "installable", "installed" };
  private static final Lexicon lex = Lexicon.make("platDaemon");

  private BDaemonSession session;
  private DaemonSessionTaskListener listener;
  private ICancelHint cancelHint;
  private BDaemonPlatform platform;
  private BDirectory dir;
  private List<Row> rows = new ArrayList<>();
}
