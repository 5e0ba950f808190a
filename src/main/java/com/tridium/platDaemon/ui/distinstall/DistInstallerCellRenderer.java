package com.tridium.platDaemon.ui.distinstall;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.ui.table.TableCellRenderer;

/**
 * Renders the distribution installer's table: a distribution the host cannot take shows in the
 * error color, an installed one in grey, and the status column is bold.
 */
class DistInstallerCellRenderer
  extends TableCellRenderer
{
  public BBrush getForeground(Cell cell)
  {
    DistInstallerTableModel model = (DistInstallerTableModel)cell.table.getModel();
    switch (model.getStatus(cell.row))
    {
      case DistInstallerTableModel.NOT_INSTALLABLE: return NOT_INSTALLABLE;
      case DistInstallerTableModel.INSTALLED: return INSTALLED;
      default: return super.getForeground(cell);
    }
  }

  public BFont getFont(Cell cell)
  {
    return cell.column == 1 ? super.getFont(cell).toBold() : super.getFont(cell);
  }

  private static final BBrush NOT_INSTALLABLE = BBrush.makeSolid(BColor.make(0xc0, 0x00, 0x00));
  private static final BBrush INSTALLED = BBrush.makeSolid(BColor.make(0x80, 0x80, 0x80));
}
